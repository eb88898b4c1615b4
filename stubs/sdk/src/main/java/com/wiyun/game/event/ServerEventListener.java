package com.wiyun.game.event;

/**
 * Stand-in for the game network SDK's server event listener: type 52 (a challenge handled) goes to
 * onChallengeUpdated, every other event to onServerEvent; not the real interface.
 */
public interface ServerEventListener {
	void onServerEvent(CallbackMessage event);

	void onChallengeUpdated(CallbackMessage message);
}
