package com.wiyun.game;

import android.content.SharedPreferences;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game network SDK's local cache, in the app's SharedPreferences "wigame_cache":
 * high scores ("h_" + board), records ("r_" + tag: board,score,submitted), achievements
 * ("a_" + id: synced), the last failed purchase and the sync version; not the real SDK.
 */
class GameCache {
	static SharedPreferences prefs() {
		return WiGame.context.getSharedPreferences("wigame_cache", 0);
	}

	/** Reads the records and achievements into WiGame. */
	static void load() {
		WiGame.records.clear();
		WiGame.achievements.clear();
		WiGame.pendingAchievements.clear();
		for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
			String key = e.getKey();
			if (key.startsWith("r_")) {
				String[] v = ((String) e.getValue()).split(",");
				WiGame.Record r = new WiGame.Record(key.substring(2), v[0], StringUtils.toInt(v[1]));
				r.submitted = Boolean.parseBoolean(v[2]);
				WiGame.records.add(r);
			} else if (key.startsWith("a_")) {
				WiGame.Achievement a = new WiGame.Achievement(key.substring(2));
				a.synced = (Boolean) e.getValue();
				WiGame.achievements.put(a.id, a);
				if (!a.synced) {
					WiGame.pendingAchievements.add(a);
				}
			}
		}
	}

	static int getHighScore(String leaderboardId) {
		return prefs().getInt("h_" + leaderboardId, 0);
	}

	static void setHighScore(String leaderboardId, int score) {
		prefs().edit().putInt("h_" + leaderboardId, score).commit();
	}

	static void saveRecord(WiGame.Record r) {
		prefs().edit().putString("r_" + r.tag, r.leaderboardId + "," + r.score + "," + r.submitted).commit();
	}

	static void saveAchievement(WiGame.Achievement a) {
		prefs().edit().putBoolean("a_" + a.id, a.synced).commit();
	}

	static void savePurchase(String item) {
		prefs().edit().putString("failed_purchase", item).commit();
	}

	/** Keeps the achievements the server holds as unlocked and synced. */
	static void saveSyncData(List<String> achievementIds) {
		SharedPreferences.Editor ed = prefs().edit();
		for (String id : achievementIds) {
			ed.putBoolean("a_" + id, true);
		}
		ed.commit();
		load();
	}

	static String getSyncVersion() {
		return prefs().getString("sync_version", "");
	}

	static void setSyncVersion(String version) {
		prefs().edit().putString("sync_version", version).commit();
	}

	static void clearPending() {
		clear(false);
	}

	static void clearSynced() {
		clear(true);
	}

	/** Removes the records and achievements whose submitted or synced flag is the given one. */
	static void clear(boolean done) {
		SharedPreferences.Editor ed = prefs().edit();
		for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
			if (e.getKey().startsWith("a_") && e.getValue().equals(done)
					|| e.getKey().startsWith("r_") && ((String) e.getValue()).endsWith("," + done)) {
				ed.remove(e.getKey());
			}
		}
		ed.commit();
		load();
	}
}
