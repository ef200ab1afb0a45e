/*
 * Serializable description of one shareable app entry: its label, package, class, icon resource,
 * display order and text color.
 */
package com.cyveria;

import java.io.Serializable;

public class Items implements Serializable
{
    public String appname;
    public String packagename;
    public String classname;
    public int resId;
    protected int displayOrder;
    public int textColor;

    /**
     * The parameter order puts packagename before classname, which differs from the field order.
     */
    public Items(int resId, String appname, String packagename, String classname, int displayOrder, int textColor) {
        this.resId = resId;
        this.appname = appname;
        this.classname = classname;
        this.packagename = packagename;
        this.displayOrder = displayOrder;
        this.textColor = textColor;
    }
}
