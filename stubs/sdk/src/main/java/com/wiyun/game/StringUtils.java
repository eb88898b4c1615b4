package com.wiyun.game;

import android.util.Base64;

/** Stand-in for the game network SDK's string helpers; not the real SDK. */
class StringUtils {
	/** Decodes the Base64 text the server sends its options in ("" for none). */
	static String decode(String s) {
		return s == null ? "" : new String(Base64.decode(s, Base64.DEFAULT));
	}

	static String concat(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

	/** The number in s, or 0 when s is not a number. */
	static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
