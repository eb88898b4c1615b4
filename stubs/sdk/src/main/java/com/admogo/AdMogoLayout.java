package com.admogo;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

/** Stand-in for the AdMogo ad SDK's banner view: shows a placeholder banner, fetches no ad; not the real AdMogo. */
public class AdMogoLayout extends TextView {
	public AdMogoLayout(Activity activity, String appId) {
		super(activity);
		AdMogoManager.appId = appId;
		setGravity(Gravity.CENTER);
		setPadding(0, 12, 0, 12);
		setText("Ad banner: " + AdMogoTargeting.appName);
	}
}
