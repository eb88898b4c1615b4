package com.wiyun.game.model.entity;

/**
 * Stand-in for the game network SDK's per-game challenge score; not the real class.
 */
public class ChallengeScore {
	private AppInfo appInfo;
	private int challengeCount;
	private int winCount;
	private int lossCount;
	private int tieCount;
	private int pointsWon;
	private int pointsLost;

	public ChallengeScore(AppInfo appInfo, int challengeCount, int winCount, int lossCount, int tieCount, int pointsWon, int pointsLost) {
		this.appInfo = appInfo;
		this.challengeCount = challengeCount;
		this.winCount = winCount;
		this.lossCount = lossCount;
		this.tieCount = tieCount;
		this.pointsWon = pointsWon;
		this.pointsLost = pointsLost;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public int getChallengeCount() {
		return challengeCount;
	}

	public int getWinCount() {
		return winCount;
	}

	public int getLossCount() {
		return lossCount;
	}

	public int getTieCount() {
		return tieCount;
	}

	public int getPointsWon() {
		return pointsWon;
	}

	public int getPointsLost() {
		return pointsLost;
	}
}
