package com.wiyun.game.model.entity;

/**
 * Stand-in for the game network SDK's challenge waiting for the user; not the real class.
 */
public class PendingChallenge {
	private AppInfo appInfo;
	private Challenge challenge;

	public PendingChallenge(AppInfo appInfo, Challenge challenge) {
		this.appInfo = appInfo;
		this.challenge = challenge;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public Challenge getChallenge() {
		return challenge;
	}
}
