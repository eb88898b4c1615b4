/*
 * Tests HomePage's WiGame grid item and the ad banner on the app's screens. Clicking the item
 * (grid position 5) reads wigame_score, submits it to the board and syncs achievements by score.
 * It also stores the score as wigame_lastscore and opens ControlPanel. The wigame_cache
 * preferences record each submission and the board's high score, which the first test reads
 * directly. The second test builds each screen and checks the last child of its banner container.
 */
package org.brasazo.emuroms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.GridView;

import com.admogo.AdMogoLayout;
import com.wiyun.game.ControlPanel;
import com.wiyun.game.WiGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HomePage's WiGame item runs on the game-network SDK stand-in; every screen's footer holds the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class HomePageSdkTest {
	private static final String BOARD = "YOUR_LEADERBOARD_ID", ACHIEVEMENT = "YOUR_ACHIEVEMENT_ID_";
	private SharedPreferences sp;

	@Before
	public void noUpdateCheck() {
		sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		sp.edit().putBoolean("auto_update", false).commit();
	}

	private void clickWiGame(HomePage home, int score) {
		// HomePage reads the score to submit from wigame_score at click time.
		sp.edit().putInt("wigame_score", score).commit();
		((GridView) home.findViewById(R.id.main_grid)).performItemClick(null, 5, 5);
	}

	@Test
	public void wiGameItemSubmitsAHigherScoreAndOpensTheSdkUi() {
		HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
		SharedPreferences cache = home.getSharedPreferences("wigame_cache", 0);
		clickWiGame(home, 1500);
		// The submission is cached as board,score,true, and the key h_ plus the board holds the
		// highest score.
		assertTrue(cache.getAll().containsValue(BOARD + ",1500,true"));
		assertEquals(1500, cache.getInt("h_" + BOARD, 0));
		// At 1500 the third achievement is synced but the fourth stays locked; 2500 later syncs
		// the fourth.
		assertTrue(WiGame.findAchievement(ACHIEVEMENT + 3).synced);
		assertFalse(WiGame.isAchievementUnlocked(ACHIEVEMENT + 4));
		assertEquals(1500, sp.getInt("wigame_lastscore", 0));
		assertEquals(ControlPanel.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Only one activity was started: the control panel, and no download page.
		assertNull(shadowOf(home).getNextStartedActivity()); // and no download page

		WiGame.Achievement first = WiGame.findAchievement(ACHIEVEMENT + 1);
		clickWiGame(home, 2500);
		// Achievements already present are kept as the same objects, not recreated.
		assertSame(first, WiGame.findAchievement(ACHIEVEMENT + 1));
		assertTrue(WiGame.findAchievement(ACHIEVEMENT + 4).synced);
		assertEquals(2500, cache.getInt("h_" + BOARD, 0));
		// A lower direct submission is cached but does not lower the high score.
		WiGame.submitScore(BOARD, 900, null, false);
		assertTrue(cache.getAll().containsValue(BOARD + ",900,true"));
		assertEquals(2500, cache.getInt("h_" + BOARD, 0));

		int entries = cache.getAll().size();
		// 2000 is below the last score of 2500, so the click adds no cache entry and
		// wigame_lastscore stays 2500.
		clickWiGame(home, 2000);
		assertEquals(entries, cache.getAll().size());
		assertEquals(2500, sp.getInt("wigame_lastscore", 0));
	}

	@Test
	public void everyScreenFooterHoldsTheAdBanner() {
		// One intent carries the extras the screens need and is handed to each of them.
		Intent intent = new Intent().putExtra("type", 2).putExtra("query", "mario").putExtra("id", "7").putExtra("title", "Mario");
		Class<?>[] screens = { HomePage.class, CategoryPage.class, ListPage.class, SearchPage.class,
				RomsPage.class, FavoritesPage.class, DetailPage.class };
		for (Class<?> screen : screens) {
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) screen, intent).setup().get();
			// DetailPage keeps its banner in adbar and the other screens in footer; either way the
			// banner must be the last child.
			ViewGroup footer = (ViewGroup) a.findViewById(screen == DetailPage.class ? R.id.adbar : R.id.footer);
			assertTrue(screen.getName(), footer.getChildAt(footer.getChildCount() - 1) instanceof AdMogoLayout);
		}
	}
}
