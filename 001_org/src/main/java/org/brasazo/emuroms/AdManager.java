/*
 * Attaches a full-width, content-height AdMogo banner layout to a caller-supplied ViewGroup, after
 * disabling the youmi SDK's update-app behavior and setting the targeting app name. destroyAdViews
 * clears AdMogoManager's state.
 */
package org.brasazo.emuroms;

import android.app.Activity;
import android.view.ViewGroup;

import com.admogo.AdMogoLayout;
import com.admogo.AdMogoManager;
import com.admogo.AdMogoTargeting;

public class AdManager {
	static void setAdViews(Activity ctx, ViewGroup vg) {
		net.youmi.android.AdManager.disableUpdateApp();
		
		AdMogoTargeting.setAppName("org.brasazo.emuroms");
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		AdMogoLayout adMogoLayout = new AdMogoLayout(ctx,
				"YOUR_ADMOGO_APP_ID");
		vg.addView(adMogoLayout, layoutParams);
		adMogoLayout.invalidate();
	}

	static void destroyAdViews() {
		AdMogoManager.clear();
	}
};
