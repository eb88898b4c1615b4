package com.wiyun.game;

import com.wiyun.game.model.api.Leaderboard;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game network SDK's store of the game's leaderboards and achievements, as the settings delivered them; not the real SDK. */
class LeaderboardStore {
	static List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
	static List<String> achievements = new ArrayList<String>();

	static void setLeaderboards(List<Leaderboard> list) {
		leaderboards = list;
	}

	static void setAchievements(List<String> list) {
		achievements = list;
	}

	static Leaderboard findLeaderboard(String id) {
		for (Leaderboard lb : leaderboards) {
			if (lb.getId().equals(id)) {
				return lb;
			}
		}
		return null;
	}
}
