package com.wiyun.game.model.entity;

/**
 * Stand-in for the game network SDK's challenge sent by the user; not the real class.
 */
public class ChallengeEntry {
	private AppInfo appInfo;
	private Challenge challenge;
	private String targetName;
	private String targetPortraitUrl;
	private int status;
	private int outcome;

	public ChallengeEntry(AppInfo appInfo, Challenge challenge, String targetName, String targetPortraitUrl, int status, int outcome) {
		this.appInfo = appInfo;
		this.challenge = challenge;
		this.targetName = targetName;
		this.targetPortraitUrl = targetPortraitUrl;
		this.status = status;
		this.outcome = outcome;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public Challenge getChallenge() {
		return challenge;
	}

	public String getTargetName() {
		return targetName;
	}

	public String getTargetPortraitUrl() {
		return targetPortraitUrl;
	}

	public int getStatus() {
		return status;
	}

	public int getOutcome() {
		return outcome;
	}
}
