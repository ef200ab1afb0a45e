/*
 * Serializable share target with its texts, URLs and display order. SdkUtils finds entries by
 * socialActionName, ignoring case.
 */
package com.cyveria;

import java.io.Serializable;

public class SocialAction implements Serializable
{

    protected boolean selected;
    public int displayOrder;
    public String socialActionName;
    public String socialActionId;
    public String shareTitle;
    public String shareMessage;
    public String shareUrl;
    public String shareImageUrl;
}
