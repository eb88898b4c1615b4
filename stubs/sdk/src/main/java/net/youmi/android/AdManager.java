package net.youmi.android;

/** Stand-in for the Youmi ad SDK: keeps only whether its update prompt is turned off; not the real Youmi SDK. */
public class AdManager {
	static boolean updateAppDisabled;

	public static void disableUpdateApp() {
		updateAppDisabled = true;
	}
}
