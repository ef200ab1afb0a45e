package com.cyveria;

import java.io.Serializable;

/**
 * <p>This class holds a social sharing app item.</p>
 */
public class SocialItem implements Serializable {

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    // image resource id
    public int resId;
    // app name
    public String appname;
    // package name
    public String packagename;
    // class name
    public String classname;
    // social actionID
    public String socialActionId;
    // display order
    public int displayOrder;
    // text color
    public int textColor;
    // custom flag
    public boolean isCustom;

    /**
     * Stores every argument as given, with no checks. The package name comes before the class name
     * in the arguments. resId is an Android resource id, valid only in the app that created it.
     */
    public SocialItem(int resId, String appname, String packagename, String classname, String socialActionId, int displayOrder, int textColor,
                      boolean isCustom) {

        this.resId = resId;
        this.appname = appname;
        this.classname = classname;
        this.packagename = packagename;
        this.socialActionId = socialActionId;
        this.displayOrder = displayOrder;
        this.textColor = textColor;
        this.isCustom = isCustom;
    }
}
