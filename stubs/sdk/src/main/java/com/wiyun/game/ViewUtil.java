package com.wiyun.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the game network SDK's view helpers: panel locking, amount parsing, progress and
 * cached images (a cached bitmap or the default icon; nothing is fetched); not the real class.
 */
public class ViewUtil {
	public static void lockViews(ViewGroup panel) {
		setEnabled(panel, false);
	}

	public static void unlockViews(ViewGroup panel) {
		setEnabled(panel, true);
	}

	private static void setEnabled(ViewGroup panel, boolean enabled) {
		for (int i = 0; i < panel.getChildCount(); i++) {
			View v = panel.getChildAt(i);
			v.setEnabled(enabled);
			if (v instanceof ViewGroup) {
				setEnabled((ViewGroup) v, enabled);
			}
		}
	}

	public static float parseAmount(String text) {
		try {
			return Float.parseFloat(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void showProgress(View progressView) {
		progressView.setVisibility(View.VISIBLE);
	}

	public static void hideProgress(View progressView) {
		progressView.setVisibility(View.GONE);
	}

	public static Bitmap loadIcon(Context context, ImageCache cache, boolean fetch, String prefix, String id,
			String url) {
		Bitmap bitmap = cache.get(prefix + id);
		return bitmap != null ? bitmap
				: BitmapFactory.decodeResource(context.getResources(), android.R.drawable.sym_def_app_icon);
	}

	public static Bitmap loadPortrait(Context context, ImageCache cache, boolean fetch, String prefix, String id,
			String url, int portraitOption) {
		return loadIcon(context, cache, fetch, prefix, id, url);
	}
}
