/*
 * Robolectric tests of the pending-challenge list and its results tab, plus row helpers that the
 * history test shares. row reads the ItemHolder the adapter stores as a view tag, and text picks
 * one of its text fields by number. The first test checks paging of 30 pending challenges and that
 * the reply to an earlier reload is dropped. The second checks the points text of ChallengeScore
 * rows and that a click opens the history screen.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.wiyun.game.model.entity.AppInfo;
import com.wiyun.game.model.entity.Challenge;
import com.wiyun.game.model.entity.ChallengeScore;
import com.wiyun.game.model.entity.PendingChallenge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChallengeListTest extends SdkScreenTestBase {
	static final AppInfo APP = new AppInfo("def1", "app1", "Tetris", null);

	private ChallengeList screen;

	/**
	 * Builds a fresh row view for position and returns its tag, so the adapter must tag each row
	 * with an ItemHolder.
	 */
	static ItemHolder row(ListView list, int position) {
		return (ItemHolder) list.getAdapter().getView(position, null, list).getTag();
	}

	/**
	 * n selects the field: 1, 2, 4, 6 and 7 map to text, text2, text4, text6 and text7, and any
	 * other number, such as 8, reads text8.
	 */
	static String text(ListView list, int position, int n) {
		ItemHolder h = row(list, position);
		return (n == 1 ? h.text : n == 2 ? h.text2 : n == 4 ? h.text4 : n == 6 ? h.text6 : n == 7 ? h.text7 : h.text8)
				.getText().toString();
	}

	@After
	public void clearStore() {
		RechargeApi.pendingChallenges.clear();
		RechargeApi.challengeScores.clear();
	}

	@Test
	public void pendingRowsPageInAndStaleRepliesAreDropped() throws Exception {
		screen = start(ChallengeList.class, new Intent().putExtra("app_id", "app1"));
		ListView list = screen.getListView();
		// With the store empty, only the message row is shown.
		assertEquals(1, list.getCount());
		assertEquals("No pending challenges", text(list, 0, 1));

		for (int i = 0; i < 30; i++) {
			RechargeApi.pendingChallenges.add(new PendingChallenge(APP, new Challenge("c" + i, "u" + i, "Bob",
					"Beat 100", 10, null, 0)));
		}
		// two reloads in a row: only the reply to the second is taken
		view(screen, "wy_tab").performClick();
		view(screen, "wy_tab").performClick();
		idle();
		// 26 rows: a first page of 25 challenges plus the loading row at position 25. The earlier
		// reload's reply did not add a second copy.
		assertEquals(26, list.getCount());
		assertEquals("Challenge from Bob", text(list, 0, 2));
		assertEquals("Bid: 10", text(list, 0, 4));

		// Clicking the loading row asks for the next page; the reply is held and then delivered
		// off the main thread.
		replyOnCallbackThread(screen, () -> list.performItemClick(null, 25, 25)); // the loading row
		assertEquals(26, list.getAdapter().getCount()); // the page is taken on the UI thread
		idle();
		// 31 rows once the next page is taken on the main thread, with the remaining challenges
		// added.
		assertEquals(31, list.getCount());
		// Position 29 is challenge c29, the last one added.
		list.performItemClick(null, 29, 29);
		Intent detail = nextStarted();
		assertEquals(ChallengeDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("app1", detail.getStringExtra("app_id"));
		assertEquals("c29", detail.getStringExtra("challenge_id"));
	}

	@Test
	public void resultsShowPointsAndOpenTheirHistory() {
		RechargeApi.challengeScores.add(new ChallengeScore(APP, 5, 3, 1, 1, 30, -12));
		RechargeApi.challengeScores.add(new ChallengeScore(APP, 1, 1, 0, 0, 10, 0));
		screen = start(ChallengeList.class, new Intent().putExtra("app_id", "app1"));
		ListView list = screen.getListView();
		view(screen, "wy_tab2").performClick();
		idle();
		assertEquals("+30", text(list, 0, 6));
		assertEquals("-12", text(list, 0, 7));
		// The balance is the sum of the two point fields: 30 + (-12) = +18.
		assertEquals("Balance: +18", text(list, 0, 8));
		// The lost-points field keeps its minus sign even when it is 0.
		assertEquals("-0", text(list, 1, 7));

		// Opening a result passes the def id and name of its AppInfo to the history screen.
		list.performItemClick(null, 0, 0);
		Intent history = nextStarted();
		assertEquals(ChallengeHistoryList.class.getName(), history.getComponent().getClassName());
		assertEquals("def1", history.getStringExtra("challenge_defid"));
		assertEquals("Tetris", history.getStringExtra("challenge_defname"));
	}
}
