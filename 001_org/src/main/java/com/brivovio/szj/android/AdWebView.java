/*
 * Extends WebView with stored values the view itself never acts on: a width and height, a long
 * time value and two flags, each reached only through its getter and setter.
 */
package com.brivovio.szj.android;

import android.content.Context;
import android.webkit.WebView;

public class AdWebView extends WebView{
	
	private int resWidth;
	private int resHeight;
	private long time;
	private boolean isLast;
	private boolean isTransparent;
	
	public int getResWidth() {
		return resWidth;
	}
	
	public void setResWidth(int resWidth) {
		this.resWidth = resWidth;
	}
	
	public int getResHeight() {
		return resHeight;
	}
	
	public void setResHeight(int resHeight) {
		this.resHeight = resHeight;
	}
	
	public boolean isLast() {
		return isLast;
	}
	
	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}
	
	public long getTime() {
		return time;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public boolean isTransparent() {
		return isTransparent;
	}

	public void setTransparent(boolean isTransparent) {
		this.isTransparent = isTransparent;
	}

	/**
	 * Only a Context constructor is defined, so every added field starts at its Java default of
	 * zero or false.
	 */
	public AdWebView(Context context) {
		super(context);
	}
}
