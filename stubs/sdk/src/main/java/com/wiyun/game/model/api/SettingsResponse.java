package com.wiyun.game.model.api;

import java.util.List;

/** Stand-in for the game network SDK's settings answer: the game's leaderboards, achievement ids and flags; not the real SDK. */
public class SettingsResponse {
	private List<Leaderboard> leaderboards;
	private List<String> achievements;
	private boolean enabled, restricted;

	public SettingsResponse(List<Leaderboard> leaderboards, List<String> achievements, boolean enabled, boolean restricted) {
		this.leaderboards = leaderboards;
		this.achievements = achievements;
		this.enabled = enabled;
		this.restricted = restricted;
	}

	public List<Leaderboard> getLeaderboards() { return leaderboards; }
	public List<String> getAchievements() { return achievements; }
	public boolean isEnabled() { return enabled; }
	public boolean isRestricted() { return restricted; }
}
