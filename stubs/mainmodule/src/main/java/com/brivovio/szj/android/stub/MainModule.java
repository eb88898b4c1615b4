package com.brivovio.szj.android.stub;

import android.content.Context;

import com.brivovio.szj.android.AdWebView;
import com.brivovio.szj.android.SZJModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ad SDK's main module ("mainmodule", loaded by SZJClassLoad from modulejar.zip):
 * shows a placeholder ad, reports the settings it was given and keeps the tasks and clicks handed
 * to it; not the real ad service, and it makes no network calls.
 */
public class MainModule implements SZJModule {

	private ConcurrentHashMap values;
	private HashMap config = new HashMap();
	private ArrayList clicks = new ArrayList();

	public void initValue(ConcurrentHashMap chm) {
		values = chm;
		config.put("appsec", chm.get("appsec"));
		config.put("watchertype", chm.get("watchertype"));
		config.put("debugFlag", chm.get("debugFlag"));
	}

	public void start() {
		config.put("started", Boolean.TRUE);
	}

	public void reloadModule() {
	}

	public void destory() {
		config.put("destroyed", Boolean.TRUE);
	}

	public HashMap matchTaskResource(int width, HashMap hm) {
		config.put("task", hm);
		HashMap res = new HashMap(hm);
		res.put("width", width);
		return res;
	}

	public void saveClickOP(String tid, String type_id, int type) {
		clicks.add(tid + "/" + type_id + "/" + type);
		config.put("clicks", clicks);
	}

	public HashMap getSdkConfig() {
		return new HashMap(config);
	}

	public AdWebView requestAd(int backColor, int backType) {
		AdWebView aw = new AdWebView((Context) values.get("context"));
		aw.setTime(System.currentTimeMillis());
		aw.loadData(String.format("<html><body style=\"background:#%06x\">Ad</body></html>", backColor & 0xffffff),
				"text/html", "utf-8");
		return aw;
	}
}
