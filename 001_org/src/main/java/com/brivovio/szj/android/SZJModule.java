package com.brivovio.szj.android;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A module of the ad SDK: the launcher (SZJModuleImpl) and every module it loads implement this.
 */
public interface SZJModule {

	public void destory();

	public void initValue(ConcurrentHashMap chm);

	public void reloadModule();

	public void start();

	/**
	 * Takes and returns raw HashMaps, so callers and modules must agree on the keys.
	 */
	public HashMap matchTaskResource(int width, HashMap hm);

	public void saveClickOP(String tid, String type_id, int type);

	public HashMap getSdkConfig();

	/**
	 * Both colour arguments are plain ints handed to the module as given.
	 */
	public AdWebView requestAd(int backColor, int backType);

}
