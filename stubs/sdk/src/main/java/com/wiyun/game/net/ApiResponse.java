package com.wiyun.game.net;

import java.util.HashMap;

/** Stand-in for the game network SDK's request and its answer (type, params and tag sent; the rest answered); not the real SDK. */
public class ApiResponse {
	public int type;
	public boolean failed;
	public int statusCode;
	public Object data;
	public Object extra;
	public HashMap<String, String> params = new HashMap<String, String>();
	public String tag;
	public int value;
	public boolean shouldNotify = true;

	public String getParam(String name) {
		return params.get(name);
	}
}
