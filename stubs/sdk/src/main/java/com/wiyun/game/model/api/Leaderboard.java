package com.wiyun.game.model.api;

/** Stand-in for the game network SDK's leaderboard definition; not the real SDK. */
public class Leaderboard {
	private String id;
	private boolean highScoreMode;

	public Leaderboard(String id, boolean highScoreMode) {
		this.id = id;
		this.highScoreMode = highScoreMode;
	}

	public String getId() { return id; }
	public boolean isHighScoreMode() { return highScoreMode; }
}
