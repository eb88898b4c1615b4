package com.wiyun.game;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Stand-in for the game network SDK's list row holder: the row's type and views; not the real class.
 */
public class ItemHolder {
	public int type;
	public TextView text;
	public TextView text2;
	public TextView text3;
	public TextView text4;
	public TextView text5;
	public TextView text6;
	public TextView text7;
	public TextView text8;
	public ImageView image;
	public ImageView image2;
}
