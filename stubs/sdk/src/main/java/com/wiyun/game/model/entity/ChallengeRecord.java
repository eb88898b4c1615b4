package com.wiyun.game.model.entity;

/**
 * Stand-in for the game network SDK's challenge received by the user; not the real class.
 */
public class ChallengeRecord {
	private AppInfo appInfo;
	private Challenge challenge;
	private ChallengeResult result;

	public ChallengeRecord(AppInfo appInfo, Challenge challenge, ChallengeResult result) {
		this.appInfo = appInfo;
		this.challenge = challenge;
		this.result = result;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public Challenge getChallenge() {
		return challenge;
	}

	public ChallengeResult getResult() {
		return result;
	}
}
