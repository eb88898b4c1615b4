package com.wiyun.game;

import android.content.Context;

/**
 * Stand-in for the game network SDK's resource finder: looks the SDK screens' wy_ resources up by name
 * in the app's package; not the real class.
 */
public class Res {
	public static final class id {
		public static final int wy_text = getId("wy_text");
		public static final int wy_text2 = getId("wy_text2");
		public static final int wy_text3 = getId("wy_text3");
		public static final int wy_text4 = getId("wy_text4");
		public static final int wy_text5 = getId("wy_text5");
		public static final int wy_text6 = getId("wy_text6");
		public static final int wy_text7 = getId("wy_text7");
		public static final int wy_text8 = getId("wy_text8");
		public static final int wy_image = getId("wy_image");
		public static final int wy_image2 = getId("wy_image2");
	}

	public static final class drawable {
		public static final int wy_icon_win = find("drawable", "wy_icon_win");
		public static final int wy_icon_loss = find("drawable", "wy_icon_loss");
		public static final int wy_icon_tie = find("drawable", "wy_icon_tie");
		public static final int wy_icon_reject = find("drawable", "wy_icon_reject");
	}

	public static int getStringId(String name) {
		return find("string", name);
	}

	public static String getString(String name) {
		return WiGame.getContext().getString(getStringId(name));
	}

	public static int getLayout(String name) {
		return find("layout", name);
	}

	public static int getId(String name) {
		return find("id", name);
	}

	private static int find(String type, String name) {
		Context context = WiGame.getContext();
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
