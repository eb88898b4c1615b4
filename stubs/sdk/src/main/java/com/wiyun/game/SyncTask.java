package com.wiyun.game;

import java.util.ArrayList;

/** Stand-in for the game network SDK's sync after a login: sends again the scores and achievements the server has not taken, then records the server's sync version; not the real SDK. */
class SyncTask {
	void sync() {
		for (WiGame.Record record : new ArrayList<WiGame.Record>(WiGame.records)) {
			if (!record.submitted) {
				record.send();
			}
		}
		for (WiGame.Achievement a : new ArrayList<WiGame.Achievement>(WiGame.pendingAchievements)) {
			ServerClient.send(41, null, "achievement_id", a.id);
		}
		ServerClient.send(87, null);
	}
}
