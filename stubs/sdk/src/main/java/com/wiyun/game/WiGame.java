package com.wiyun.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.wiyun.game.model.api.UserInfo;
import com.wiyun.game.net.ApiResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for the game network SDK's entry point and shared state: the members the app and
 * ResponseHandler use. Its server is ServerClient's local stand-in; no login screen, no network.
 * The player's account id is kept in the file "wiyun_id", the name in the preferences "wigame".
 */
public class WiGame {
	static boolean initialized;
	static Context context;
	static String appKey, secretKey, sessionKey, syncVersion;
	static Handler handler;
	static Navigator navigator = new Navigator();
	static ActivityHolder activityHolder;
	static ImageCache imageCache = new ImageCache();
	static UserInfo myself = new UserInfo();
	static ArrayList<UserInfo> cachedUsers, boundUsers;
	static ArrayList<Object> challenges;
	static ArrayList<Record> records = new ArrayList<Record>();
	static HashMap<String, Achievement> achievements = new HashMap<String, Achievement>();
	static ArrayList<Achievement> pendingAchievements = new ArrayList<Achievement>();
	static String pendingPurchase;
	static Object pendingRequest;
	static boolean loggingIn, settingsLoaded, userLookupDone, userInfoLoaded, enabled, restricted;
	static boolean hideLoginToast, backgroundLogin, hidePendingToast, hideScoreToast, hideWelcomeBackToast;
	static boolean switchAccountForbidden, hideAlipay, hidePayPal;
	static int lastPendingFriendCount, lastAppPendingChallengeCount, lastUnreadMessageCount, lastNoticeCount;
	static long lastUserFetchTime;
	static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	static int dialogOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	/** A score sent to a leaderboard; tag names it in the server's answer. */
	public static class Record {
		public String tag, leaderboardId;
		public int score;
		public boolean submitted;

		Record(String tag, String leaderboardId, int score) {
			this.tag = tag;
			this.leaderboardId = leaderboardId;
			this.score = score;
		}

		void send() {
			ServerClient.send(12, tag, "leaderboard_id", leaderboardId, "score", String.valueOf(score));
		}
	}

	/** An achievement unlocked here; synced once the server has it. */
	public static class Achievement {
		public String id;
		public boolean synced;

		Achievement(String id) {
			this.id = id;
		}
	}

	/** Opens the SDK's screens. */
	public static class Navigator {
		public void open(Class<?> screen, Intent intent) {
			Intent i = intent == null ? new Intent() : intent;
			context.startActivity(i.setClass(context, screen));
		}
	}

	/** The activity that hosts the SDK's dialogs, when the game sets one. */
	public interface ActivityHolder {
		Activity getActivity();
	}

	/**
	 * Starts the SDK for the game with this key and secret: registers ResponseHandler with the
	 * server client, looks up the accounts of this device unless one is stored, loads the settings,
	 * then logs in (checkReady). Called again with the same context, it does nothing.
	 */
	public static void init(Context ctx, String key, String secret) {
		if (initialized && context == ctx) {
			return;
		}
		context = ctx;
		appKey = key;
		secretKey = secret;
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onMessage(msg);
			}
		};
		sessionKey = pendingPurchase = null;
		cachedUsers = boundUsers = null;
		loggingIn = settingsLoaded = userInfoLoaded = false;
		initialized = true;
		ServerClient.listener = new ResponseHandler();
		ServerClient.reset();
		GameCache.load();
		myself = new UserInfo();
		myself.setId(readUserId());
		myself.setName(prefs().getString("username", null));
		userLookupDone = myself.getId() != null;
		if (!userLookupDone) {
			ServerClient.send(4, null);
		}
		ServerClient.send(8, null);
	}

	/** Stops the SDK, if ctx started it: later answers are dropped. */
	public static void destroy(Context ctx) {
		if (ctx != context) {
			return;
		}
		initialized = false;
		handler.removeCallbacksAndMessages(null);
		ServerClient.reset();
	}

	public static boolean isInited() {
		return initialized;
	}

	public static Context getContext() {
		return context;
	}

	/** Opens the SDK's UI: its control panel. */
	public static void startUI() {
		navigator.open(ControlPanel.class, null);
	}

	/** Sends a score; blob, an attachment the network would keep, is not kept here. */
	public static void submitScore(String leaderboardId, int score, byte[] blob, boolean showToast) {
		hideScoreToast = !showToast;
		Record r = new Record(UUID.randomUUID().toString(), leaderboardId, score);
		records.add(r);
		GameCache.saveRecord(r);
		r.send();
	}

	public static boolean isAchievementUnlocked(String id) {
		return achievements.containsKey(id);
	}

	/** Unlocks an achievement here and syncs it to the server. */
	public static void unlockAchievement(String id) {
		Achievement a = new Achievement(id);
		achievements.put(id, a);
		pendingAchievements.add(a);
		GameCache.saveAchievement(a);
		ServerClient.send(41, null, "achievement_id", id);
	}

	public static Achievement findAchievement(String id) {
		return achievements.get(id);
	}

	static Record findRecord(String tag) {
		for (Record r : records) {
			if (r.tag.equals(tag)) {
				return r;
			}
		}
		return null;
	}

	/** Logs in once the settings are loaded and the account lookup is done. */
	static void checkReady() {
		if (cachedUsers != null && cachedUsers.size() > 1) {
			boundUsers = cachedUsers;
		}
		if (settingsLoaded && userLookupDone && !isLoggedIn() && !loggingIn) {
			ServerClient.login(getMyId());
		}
	}

	/** Applies the game's options that the settings carry ("name=1" means on). */
	static void applySettings(String options) {
		Uri u = Uri.parse("?" + options);
		switchAccountForbidden = "1".equals(u.getQueryParameter("forbid_switch"));
		hideAlipay = "1".equals(u.getQueryParameter("hide_alipay"));
		hidePayPal = "1".equals(u.getQueryParameter("hide_paypal"));
	}

	public static boolean isSwitchAccountForbidden() {
		return switchAccountForbidden;
	}

	public static boolean isHideAlipay() {
		return hideAlipay;
	}

	public static boolean isHidePayPal() {
		return hidePayPal;
	}

	public static String getMyId() {
		return myself.getId();
	}

	public static String getCurrentUserId() {
		return getMyId();
	}

	static String getCookieUserId() {
		return getMyId();
	}

	static boolean isLoggedIn() {
		return sessionKey != null;
	}

	static void setSessionKey(String key) {
		sessionKey = key;
	}

	static void setLoggingIn(boolean b) {
		loggingIn = b;
	}

	static void setHideWelcomeBackToast(boolean b) {
		hideWelcomeBackToast = b;
	}

	/** A new login: the player's details are loaded again by the user refresh that follows. */
	static void onLoggedIn() {
		userInfoLoaded = false;
	}

	static SharedPreferences prefs() {
		return context.getSharedPreferences("wigame", 0);
	}

	static String readUserId() {
		File f = new File(context.getFilesDir(), "wiyun_id");
		try {
			return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
		} catch (IOException e) {
			Log.w("WiGame", e);
			return null;
		}
	}

	static void saveUserId(String id) {
		try {
			Files.write(new File(context.getFilesDir(), "wiyun_id").toPath(), id.getBytes());
		} catch (IOException e) {
			Log.w("WiGame", e);
		}
	}

	static void saveUsername(String name) {
		prefs().edit().putString("username", name).commit();
	}

	/** Ends the login: no session, no player. */
	static void clearLogin() {
		sessionKey = null;
		myself = new UserInfo();
		userInfoLoaded = false;
	}

	/** Forgets the stored account too. */
	static void clearAccount() {
		new File(context.getFilesDir(), "wiyun_id").delete();
		prefs().edit().remove("username").commit();
		clearLogin();
	}

	static void showForbidden() {
		Toast.makeText(context, "This account is forbidden on the game network", Toast.LENGTH_LONG).show();
	}

	static void showPendingToast(Context ctx) {
		Toast.makeText(ctx, String.format("%d friend requests, %d challenges, %d messages, %d notices",
				lastPendingFriendCount, lastAppPendingChallengeCount, lastUnreadMessageCount, lastNoticeCount),
				Toast.LENGTH_LONG).show();
	}

	/** The toasts of the message codes ResponseHandler posts; the other codes are not used here. */
	static void onMessage(Message msg) {
		String text = null;
		switch (msg.what) {
		case 1:
			text = "Logged in as " + myself.getName();
			break;
		case 2:
			text = "Login failed";
			break;
		case 13:
			text = "The game network does not accept this game";
			break;
		case 4:
			text = "Purchase done";
			break;
		case 5:
			text = "Purchase failed";
			break;
		case 7:
			text = "Score " + ((ApiResponse) msg.obj).getParam("score") + " submitted";
			break;
		case 8:
			text = "Score not submitted";
			break;
		}
		if (text != null) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}
}
