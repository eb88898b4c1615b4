package com.wiyun.game.net;

/** Stand-in for the game network SDK's listener of server answers; not the real SDK. */
public interface ResponseListener {
	void onResponse(ApiResponse resp);
}
