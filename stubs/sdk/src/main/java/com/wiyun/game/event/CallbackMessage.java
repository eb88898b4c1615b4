package com.wiyun.game.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game network SDK's callback message: a billing result (code, payload) or a server
 * event (type, data, request id, total, params), as RechargeApi sends them; not the real class.
 */
public class CallbackMessage {
	public int code;
	public int type;
	public boolean failed;
	public Object payload;
	public Object data;
	public long requestId;
	public int total;
	public final Map<String, String> params = new HashMap<String, String>();

	public String getParam(String name) {
		return params.get(name);
	}
}
