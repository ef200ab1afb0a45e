/*
 * Serializable description of a social share action that holds ids, display text, share content
 * and ordering. Equality depends only on the case-insensitive name.
 */
package com.cyveria;

import java.io.Serializable;
import java.util.Locale;

public class SocialAction implements Serializable {

    public String socialActionId;
    public String socialActionName;
    public String displayName;
    public boolean isCustom;
    public String shareTitle;
    public String shareMessage;
    public String shareImageUrl;
    public String shareUrl;
    public int shareMsgType;
    public int displayOrder;
    protected boolean enabled;

    public SocialAction() {
    }

    /**
     * Sets only the name and leaves every other field at its default.
     */
    protected SocialAction(String name) {
        this.socialActionName = name;
    }

    /**
     * Two actions are equal, and hash alike, when their names match ignoring case. A null name on
     * this side throws.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SocialAction) {
            return socialActionName.equalsIgnoreCase(((SocialAction) obj).socialActionName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Lowercases with Locale.ROOT, so names such as "Mail" and "MAIL" that equals treats as
        // one also hash the same; a null name hashes to 0.
        return socialActionName == null ? 0 : socialActionName.toLowerCase(Locale.ROOT).hashCode();
    }
}
