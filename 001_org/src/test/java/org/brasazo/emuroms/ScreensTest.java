/*
 * Starts each screen from the intent it would get and checks its views, icons and texts, with the
 * update check off. Icons are compared by the resource id their drawable was made from. The home
 * grid has nine items and the category grid 28. Tab indicators are read from the shadow TabHost's
 * specs. A search started with ACTION_SEARCH and an APP_DATA bundle selects its region tab, and
 * that tab's intent then starts SearchPage. The detail and favorites pages show their titles, and
 * the detail page keeps its progress view hidden before any download.
 */
package org.brasazo.emuroms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/** Each screen opens from a real intent and shows its views, icons and texts. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Before
	public void noUpdateCheck() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("auto_update", false).commit();
	}

	private static <T extends Activity> T start(Class<T> page, Intent intent) {
		return Robolectric.buildActivity(page, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Works only when the drawable was created from a resource id, since the shadow reports that
	 * id.
	 */
	private static int icon(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void homeAndCategoryGrids() {
		HomePage home = start(HomePage.class, new Intent(Intent.ACTION_MAIN));
		GridView grid = (GridView) home.findViewById(R.id.main_grid);
		// Nine items: item 8 is My ROMs, and item 5 must use the wigame icon.
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals(home.getString(R.string.my_roms), ((Map) grid.getAdapter().getItem(8)).get("title"));
		assertEquals(R.drawable.wigame, icon(grid.getAdapter().getView(5, null, grid).findViewById(R.id.griditem_icon)));

		CategoryPage category = start(CategoryPage.class, new Intent().putExtra("type", 2));
		assertEquals(home.getString(R.string.gba), text(category, R.id.top_title));
		assertEquals(R.drawable.gba, icon(category.findViewById(R.id.top_icon)));
		grid = (GridView) category.findViewById(R.id.category_grid);
		// Type 2 gets 28 categories; item 11 must use the slg icon and the title at index 11 of
		// the category array.
		assertEquals(28, grid.getAdapter().getCount());
		View item = grid.getAdapter().getView(11, null, grid);
		assertEquals(R.drawable.slg, icon(item.findViewById(R.id.griditem_icon)));
		assertEquals(category.getResources().getStringArray(R.array.category)[11],
				((TextView) item.findViewById(R.id.griditem_title)).getText().toString());
	}

	private static View indicator(Activity tabs, String tag) {
		ShadowTabHost host = shadowOf((TabHost) tabs.findViewById(R.id.tab_host));
		// The indicator view comes from the tab spec's shadow, found by the tab's tag.
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(host.getSpecByTag(tag))).getIndicatorAsView();
	}

	@Test
	public void tabPages() {
		ListTabPage list = start(ListTabPage.class, new Intent().putExtra("type", 0).putExtra("category", 1));
		// Type 0 with category 1 must label the ch tab with the ch string.
		assertEquals(list.getString(R.string.ch), ((TextView) indicator(list, "ch").findViewById(R.id.title)).getText().toString());

		// Type 4 and region 2 arrive in the APP_DATA bundle instead of as extras, and region 2
		// must select the eu tab.
		Bundle appData = new Bundle();
		appData.putInt("type", 4);
		appData.putInt("region", 2);
		SearchTabPage search = start(SearchTabPage.class, new Intent(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, "final").putExtra(SearchManager.APP_DATA, appData));
		assertEquals("eu", ((TabHost) search.findViewById(R.id.tab_host)).getCurrentTabTag());
		// The selected tab's content intent starts SearchPage, which must show the PSX title.
		SearchPage page = start(SearchPage.class, NavigationTest.currentTabIntent(search));
		assertEquals(search.getString(R.string.psx), text(page, R.id.top_title));
		// downloadPackage must open an https link here as well.
		page.downloadPackage(4);
		assertEquals("https", shadowOf(page).getNextStartedActivity().getData().getScheme());

		RomsTabPage roms = start(RomsTabPage.class, new Intent());
		// The md tab's indicator must use the md icon.
		assertEquals(R.drawable.md, icon(indicator(roms, "md").findViewById(R.id.icon)));
		RomsPage romsPage = start(RomsPage.class, new Intent().putExtra("type", 3));
		assertEquals(list.getString(R.string.my_roms), text(romsPage, R.id.top_title));
	}

	@Test
	public void detailAndFavorites() {
		DetailPage detail = start(DetailPage.class, new Intent().putExtra("type", 3).putExtra("id", "7")
				.putExtra("title", "Sonic").putExtra("game_lng", "English"));
		assertEquals("Sonic", text(detail, R.id.top_title));
		assertEquals("English", text(detail, R.id.language));
		// No download has begun, so the progress view must be GONE.
		assertEquals(View.GONE, detail.findViewById(R.id.progress).getVisibility());

		FavoritesPage favorites = start(FavoritesPage.class, new Intent());
		assertEquals(favorites.getString(R.string.favorites), text(favorites, R.id.top_title));
	}
}
