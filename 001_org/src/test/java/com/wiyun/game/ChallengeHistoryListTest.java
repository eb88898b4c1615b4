/*
 * Robolectric tests of the challenge history screen, opened for app1 and def1, with one tab for
 * sent and one for received challenges. Each test fills the static RechargeApi store and opens the
 * screen. It then switches tabs through replyOnCallbackThread, so the reply arrives on another
 * thread, and checks rows by their text and icon resource. The store is static, so clearStore
 * empties it after each test.
 */
package com.wiyun.game;

import static com.wiyun.game.ChallengeListTest.APP;
import static com.wiyun.game.ChallengeListTest.row;
import static com.wiyun.game.ChallengeListTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.wiyun.game.model.entity.Challenge;
import com.wiyun.game.model.entity.ChallengeEntry;
import com.wiyun.game.model.entity.ChallengeRecord;
import com.wiyun.game.model.entity.ChallengeResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChallengeHistoryListTest extends SdkScreenTestBase {
	private ListView list;

	private ChallengeHistoryList open() {
		ChallengeHistoryList screen = start(ChallengeHistoryList.class, new Intent().putExtra("app_id", "app1")
				.putExtra("challenge_defid", "def1").putExtra("challenge_defname", "Tetris"));
		list = screen.getListView();
		return screen;
	}

	private static Challenge challenge(String id) {
		return new Challenge(id, "u1", "Bob", "Beat 100", 10, null, 0);
	}

	/**
	 * Reads, through Robolectric's shadow, the resource id that the row's image2 drawable was made
	 * from, so it can be compared with Res.drawable ids.
	 */
	private int icon(int position) {
		return shadowOf(row(list, position).image2.getDrawable()).getCreatedFromResId();
	}

	@After
	public void clearStore() {
		// These lists are static and shared by every test; leftovers would change another test's
		// row counts.
		RechargeApi.challengeRecords.clear();
		RechargeApi.challengeEntries.clear();
	}

	@Test
	public void receivedChallengesShowOutcomesAndOpenDetail() throws Exception {
		// One record per outcome, in the same order as points and icons below. For the 10-point
		// bid, outcome -1 shows -10 with the loss icon, 1 shows +10 with the win icon, and 2 shows
		// 0 with the reject icon.
		int[] outcomes = { -1, 0, 1, 2 };
		for (int outcome : outcomes) {
			RechargeApi.challengeRecords.add(new ChallengeRecord(APP, challenge("c" + outcome),
					new ChallengeResult(outcome)));
		}
		ChallengeHistoryList screen = open();
		// Before any tab is clicked, row 0 is the header and row 1 is the empty-list message.
		assertEquals("Challenge history", text(list, 0, 1));
		assertEquals("No challenges sent by you", text(list, 1, 1));

		replyOnCallbackThread(screen, () -> view(screen, "wy_tab2").performClick());
		// Still the two rows above: the reply was handed over on another thread, and the list only
		// changes once the main looper runs.
		assertEquals(2, list.getAdapter().getCount()); // the page is taken on the UI thread
		idle();
		// Six rows now: the header at 0 and the four records at positions 1 to 4, which the loop
		// below checks.
		assertEquals(6, list.getCount());
		String[] points = { "-10", "0", "+10", "0" };
		int[] icons = { Res.drawable.wy_icon_loss, Res.drawable.wy_icon_tie, Res.drawable.wy_icon_win,
				Res.drawable.wy_icon_reject };
		for (int i = 0; i < 4; i++) {
			assertEquals(points[i], text(list, i + 1, 4));
			assertEquals(icons[i], icon(i + 1));
		}

		// Position 1 is the first record, whose challenge id is c-1 from outcome -1.
		list.performItemClick(null, 1, 1);
		Intent detail = nextStarted();
		assertEquals(ChallengeDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("c-1", detail.getStringExtra("challenge_id"));
	}

	@Test
	public void sentChallengesShowTheChallengersSideOnceSettled() throws Exception {
		RechargeApi.challengeEntries.add(new ChallengeEntry(APP, challenge("c1"), "Ann", null, 1, 1));
		// This entry differs from the first only in the fifth argument (0 instead of 1). Its row
		// hides the points text (text4), as the last assertion checks.
		RechargeApi.challengeEntries.add(new ChallengeEntry(APP, challenge("c2"), "Ann", null, 0, 1));
		ChallengeHistoryList screen = open();
		replyOnCallbackThread(screen, () -> view(screen, "wy_tab").performClick());
		assertEquals(2, list.getAdapter().getCount()); // the page is taken on the UI thread
		idle();
		// Row 1 is c1: it names the recipient as "To Ann" and shows -10 with the loss icon.
		assertEquals("To Ann", text(list, 1, 2));
		assertEquals("-10", text(list, 1, 4));
		assertEquals(Res.drawable.wy_icon_loss, icon(1));
		assertEquals(View.GONE, row(list, 2).text4.getVisibility());
	}
}
