package com.admogo;

/** Stand-in for the AdMogo ad SDK's shared state: the app id of the banners shown; not the real AdMogo. */
public class AdMogoManager {
	static String appId;

	public static void clear() {
		appId = null;
	}
}
