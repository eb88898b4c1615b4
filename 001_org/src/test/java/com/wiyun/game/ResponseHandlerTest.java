/*
 * Tests how the SDK applies replies from the local ServerClient to WiGame's static state. The
 * cases are login, failed logins per cause, re-login after an expired session, failed settings,
 * adopting the only account, challenge lists and failed purchases. Before each test, the server's
 * user table is cleared and WiGame is started fresh on a new activity. Results are read from
 * WiGame fields and from which message codes are queued on WiGame.handler.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ResponseHandler applies the answers of the SDK's local server to the SDK's state. */
@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerTest {
	private Activity activity;

	@Before
	public void start() {
		ServerClient.users.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		init(ServerClient.APP_KEY);
	}

	@After
	public void stop() {
		WiGame.destroy(activity);
	}

	/**
	 * Destroys before init, so a second call within one test, as in lookupWithOneAccountAdoptsIt,
	 * starts from a clean state. Running the main looper lets the startup requests finish.
	 */
	private void init(String appKey) {
		WiGame.destroy(activity);
		WiGame.init(activity, appKey, ServerClient.SECRET);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginFillsThePlayerAndTheSession() {
		String id = WiGame.getMyId();
		// The session key the SDK holds maps, on the server, to the same user id.
		assertEquals(id, ServerClient.sessions.get(WiGame.sessionKey));
		assertEquals("player_" + id, WiGame.myself.getName());
		assertTrue(WiGame.userInfoLoaded && WiGame.enabled && !WiGame.restricted);
	}

	@Test
	public void failedLoginsByStatus() {
		String id = WiGame.getMyId();
		// For a forbidden user, login clears the id, the login state and the saved wiyun_id file,
		// and leaves message 1001 queued.
		ServerClient.forbidden.add(id);
		ServerClient.login(id);
		assertNull(WiGame.getMyId());
		assertFalse(WiGame.isLoggedIn());
		assertFalse(new File(activity.getFilesDir(), "wiyun_id").exists());
		assertTrue(WiGame.handler.hasMessages(1001));

		// A wrong secret queues 13 but not 2; once the app key is unknown as well, 2 is queued
		// too.
		WiGame.secretKey = "wrong";
		ServerClient.login(null);
		assertTrue(WiGame.handler.hasMessages(13));
		assertFalse(WiGame.handler.hasMessages(2));
		WiGame.appKey = "unknown";
		ServerClient.login(null);
		assertTrue(WiGame.handler.hasMessages(2));
	}

	@Test
	public void unauthorizedRequestLogsInAgainWithoutNotifying() {
		String id = WiGame.getMyId();
		// An expired key makes the refresh fail as unauthorized. The SDK logs in again and gets a
		// new session for the same user, with 1004 queued but not 1005, and nothing left in the
		// server queue.
		WiGame.setSessionKey("expired");
		ServerClient.refreshUser(id);
		assertNotEquals("expired", WiGame.sessionKey);
		assertEquals(id, ServerClient.sessions.get(WiGame.sessionKey));
		assertFalse(WiGame.handler.hasMessages(1005));
		assertTrue(WiGame.handler.hasMessages(1004));
		assertTrue(ServerClient.queue.isEmpty());
	}

	@Test
	public void failedSettingsLeaveTheGameDisabledAndRestricted() {
		// With an unknown key the settings still count as loaded, but the game stays disabled and
		// restricted.
		init("UNKNOWN_KEY");
		assertTrue(WiGame.settingsLoaded);
		assertFalse(WiGame.enabled);
		assertTrue(WiGame.restricted);
	}

	@Test
	public void lookupWithOneAccountAdoptsIt() {
		String id = WiGame.getMyId();
		// After clearAccount, init finds the single account on the server and logs in as it.
		WiGame.clearAccount();
		init(ServerClient.APP_KEY);
		assertEquals(id, WiGame.getMyId());
		assertTrue(WiGame.isLoggedIn());
	}

	@Test
	public void challengesReplacedInPlaceAndPurchaseHandedBack() {
		ServerClient.challenges.clear();
		ServerClient.challenges.add("a");
		ServerClient.send(90, null);
		// The list object handed out stays the same across updates and only its contents are
		// replaced, so holders of the reference see "b".
		ArrayList<Object> shown = WiGame.challenges;
		ServerClient.challenges.set(0, "b");
		ServerClient.send(90, null);
		assertSame(shown, WiGame.challenges);
		assertEquals(Arrays.asList("b"), shown);

		// For the pending item, this reply queues 1013 with the item id and also 5, clears
		// pendingPurchase and saves the item under failed_purchase.
		WiGame.pendingPurchase = "coins_100";
		ServerClient.send(53, null, "item_id", "coins_100");
		assertTrue(WiGame.handler.hasMessages(1013, "coins_100"));
		assertTrue(WiGame.handler.hasMessages(5));
		assertNull(WiGame.pendingPurchase);
		assertEquals("coins_100", GameCache.prefs().getString("failed_purchase", null));
	}
}
