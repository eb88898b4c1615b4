package com.wiyun.game;

import android.graphics.Bitmap;

import java.util.HashMap;

/** Stand-in for the game network SDK's picture cache: pictures by key ("p_" + user id for portraits); nothing is fetched; not the real SDK. */
public class ImageCache extends HashMap<String, Bitmap> {
	public void evict(String key) {
		remove(key);
	}
}
