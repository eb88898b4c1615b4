package com.admogo;

/** Stand-in for the AdMogo ad SDK's targeting: keeps the app name the banners are for; not the real AdMogo. */
public class AdMogoTargeting {
	static String appName;

	public static void setAppName(String name) {
		appName = name;
	}
}
