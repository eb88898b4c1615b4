package com.wiyun.game;

import android.util.Base64;

import com.wiyun.game.model.api.Leaderboard;
import com.wiyun.game.model.api.LoginResponse;
import com.wiyun.game.model.api.SettingsResponse;
import com.wiyun.game.model.api.UserInfo;
import com.wiyun.game.net.ApiResponse;
import com.wiyun.game.net.ResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * Stand-in for the game network SDK's server client and for the network's server, which is not
 * rebuilt: each request is answered here, at once, from what was sent and the in-memory state
 * below, and the answer is handed to the registered listener (ResponseHandler). No network.
 */
class ServerClient {
	static ResponseListener listener;
	/** Requests sent and not yet settled; those that need a session wait here for the login. */
	static ArrayList<ApiResponse> queue = new ArrayList<ApiResponse>();

	// The network's record of the one game registered here (this app), as its developer set it up.
	static final String APP_KEY = "YOUR_APP_KEY", SECRET = "YOUR_SECRET_KEY";
	static final String[] BOARDS = { "YOUR_LEADERBOARD_ID" };
	static final String[] ACHIEVEMENTS = { "YOUR_ACHIEVEMENT_ID_1", "YOUR_ACHIEVEMENT_ID_2", "YOUR_ACHIEVEMENT_ID_3", "YOUR_ACHIEVEMENT_ID_4" };
	static final String OPTIONS = "forbid_switch=0&hide_alipay=0&hide_paypal=0";
	// The network's state while the process runs: the accounts made on this device, sessions,
	// banned accounts, best scores, synced achievements per account, challenges to the player.
	static HashMap<String, UserInfo> users = new HashMap<String, UserInfo>();
	static HashMap<String, String> sessions = new HashMap<String, String>();
	static HashSet<String> forbidden = new HashSet<String>();
	static HashMap<String, Integer> best = new HashMap<String, Integer>();
	static HashMap<String, ArrayList<String>> synced = new HashMap<String, ArrayList<String>>();
	static ArrayList<Object> challenges = new ArrayList<Object>();

	/** Sends a request: params are name, value pairs. Requests that need a session wait for the login. */
	static void send(int type, String tag, String... params) {
		ApiResponse req = new ApiResponse();
		req.type = type;
		req.tag = tag;
		for (int i = 0; i < params.length; i += 2) {
			req.params.put(params[i], params[i + 1]);
		}
		// the login settles itself in ResponseHandler, so it is not queued
		if (type != 6) {
			queue.add(req);
		}
		if (isAuthExempt(type) || WiGame.isLoggedIn()) {
			answer(req);
		}
	}

	static boolean isAuthExempt(int type) {
		return type == 6 || type == 8 || type == 4;
	}

	static void login(String userId) {
		WiGame.setLoggingIn(true);
		send(6, null, "user_id", userId);
	}

	static void refreshUser(String userId) {
		send(14, null, "user_id", userId);
	}

	static void fetchSyncData(String tag) {
		send(86, tag);
	}

	static void finishRequest(int type) {
		for (ApiResponse req : queue) {
			if (req.type == type) {
				queue.remove(req);
				return;
			}
		}
	}

	static void failRequest(int type) {
		finishRequest(type);
	}

	/** Sends again every request still waiting, after a login. */
	static void flushQueue() {
		for (ApiResponse req : new ArrayList<ApiResponse>(queue)) {
			if (queue.contains(req)) {
				answer(req);
			}
		}
	}

	/** Drops the waiting requests, so they do not run with stale data. */
	static void clearCache() {
		queue.clear();
	}

	static void reset() {
		clearCache();
	}

	/** The network's side: builds the answer the server would send and hands it to the listener. */
	static void answer(ApiResponse req) {
		ApiResponse r = new ApiResponse();
		r.type = req.type;
		r.tag = req.tag;
		r.params = req.params;
		r.statusCode = 200;
		String me = sessions.get(WiGame.sessionKey);
		String id = r.getParam("user_id");
		if (r.type != 6 && WiGame.sessionKey != null && me == null) {
			r.statusCode = 401;
		} else if (!APP_KEY.equals(WiGame.appKey)) {
			r.statusCode = 404;
		} else {
			switch (r.type) {
			case 6:
				if (!SECRET.equals(WiGame.secretKey)) {
					r.statusCode = 406;
				} else if (forbidden.contains(id)) {
					r.statusCode = 403;
				} else {
					// an id it does not hold is taken as an account made here before this process
					UserInfo u = users.get(id);
					if (u == null) {
						u = new UserInfo();
						u.setId(id != null ? id : UUID.randomUUID().toString().substring(0, 8));
						u.setName("player_" + u.getId());
						users.put(u.getId(), u);
					}
					String key = UUID.randomUUID().toString();
					sessions.put(key, u.getId());
					r.data = new LoginResponse(key, u, version(u.getId()));
				}
				break;
			case 8:
				ArrayList<Leaderboard> boards = new ArrayList<Leaderboard>();
				for (String b : BOARDS) {
					boards.add(new Leaderboard(b, true));
				}
				r.data = new SettingsResponse(boards, Arrays.asList(ACHIEVEMENTS), true, false);
				r.extra = Base64.encodeToString(OPTIONS.getBytes(), Base64.NO_WRAP);
				break;
			case 3:
			case 4:
				r.data = new ArrayList<UserInfo>(users.values());
				break;
			case 14:
				r.data = users.get(id);
				if (r.data == null) {
					r.statusCode = 404;
				}
				break;
			case 17:
				users.get(me).setName(r.getParam("username"));
				break;
			case 12:
				String board = r.getParam("leaderboard_id");
				if (!Arrays.asList(BOARDS).contains(board)) {
					r.statusCode = 404;
				} else {
					String k = me + "/" + board;
					r.value = Math.max(StringUtils.toInt(r.getParam("score")), best.containsKey(k) ? best.get(k) : 0);
					best.put(k, r.value);
				}
				break;
			case 41:
				String a = r.getParam("achievement_id");
				if (!Arrays.asList(ACHIEVEMENTS).contains(a)) {
					r.statusCode = 404;
				} else if (!list(me).contains(a)) {
					list(me).add(a);
				}
				break;
			case 86:
				r.data = new ArrayList<String>(list(me));
				r.extra = version(me);
				break;
			case 88:
				list(me).clear();
				// falls through: the answer is the new version
			case 87:
				r.data = version(me);
				break;
			case 90:
				r.data = new ArrayList<Object>(challenges);
				break;
			case 77:
				r.value = users.get(me).getCoins();
				break;
			case 53:
				// the billing answers unpaid
				r.statusCode = 402;
				break;
			default:
				break;
			}
		}
		r.failed = r.statusCode != 200;
		listener.onResponse(r);
	}

	static ArrayList<String> list(String userId) {
		if (!synced.containsKey(userId)) {
			synced.put(userId, new ArrayList<String>());
		}
		return synced.get(userId);
	}

	/** The sync version of an account: it changes whenever its synced data changes. */
	static String version(String userId) {
		return String.valueOf(list(userId).size());
	}
}
