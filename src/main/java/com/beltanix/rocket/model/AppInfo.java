/*
 * Plain holder for one app or process; each producer fills only the fields it needs.
 */
package com.beltanix.rocket.model;

import android.graphics.drawable.Drawable;

public class AppInfo {
	public String appName;
	public String packageName;
	public Drawable icon;
	public boolean userApp;
	public long memorySize;
	public boolean checked;
}
