/*
 * Holds one app entry for a list: icon resource id, app name, package and class names, sort
 * position and text colour, all set once by the package-private constructor.
 */
package com.cyveria;

import java.io.Serializable;

public class Items implements Serializable {
	public String appname;
	public String classname;
	public int resId;
	public String packagename;
	public int textColor;
	protected int displayOrder;
	
	Items(int resId, String appname, String packagename, String classname, int displayOrder, int textColor){
		this.resId = resId;
		this.appname = appname;
		this.classname = classname;
		this.packagename = packagename;
		this.displayOrder = displayOrder;
		this.textColor = textColor;
	}
}
