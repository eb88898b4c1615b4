package com.wiyun.game.event;

/**
 * Stand-in for the game network SDK's billing result listener; not the real interface.
 */
public interface ResultListener {
	void onRechargeResult(CallbackMessage msg);
}
