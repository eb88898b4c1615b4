/*
 * Checks where each screen leads, with the update check turned off before every test. Home grid
 * positions 0 to 4 open CategoryPage with that position as the type. Position 7 opens favorites
 * and 8 opens My ROMs. Position 6 opens the companion app's download page, or the companion app
 * once its package is installed. The settings button opens PreferencePage, and a server chosen
 * there is the one a new ListPage's client uses. View URIs name types by text: an unknown type
 * finishes the page with a toast, and a known one selects the tab and fills the list or search
 * extras.
 */
package org.brasazo.emuroms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * Runs before each test, so that HomePage shows no update dialog that later clicks and started
	 * intents would have to get past.
	 */
	@Before
	public void noUpdateCheck() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("auto_update", false).commit();
	}

	@Test
	public void homeGridOpensEachSystemAndSettingsChooseTheServer() {
		HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.main_grid);
		// Each of the five system positions must start CategoryPage, with the position itself as
		// the type extra.
		for (int i = 0; i < 5; i++) {
			grid.performItemClick(null, i, i);
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(CategoryPage.class.getName(), next.getComponent().getClassName());
			assertEquals(i, next.getIntExtra("type", -1));
		}
		grid.performItemClick(null, 7, 7);
		assertEquals(FavoritesPage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		grid.performItemClick(null, 8, 8);
		assertEquals(RomsTabPage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// More: the companion app's download page, or the app itself once installed
		grid.performItemClick(null, 6, 6);
		assertEquals("https://www.romsite.example/android/EmuRomsPlus.apk", shadowOf(home).getNextStartedActivity().getDataString());
		// The shadow package manager needs applicationInfo set with the same package name to
		// register the package.
		PackageInfo plus = new PackageInfo();
		plus.packageName = "org.brasazo.emuroms.plus";
		plus.applicationInfo = new ApplicationInfo();
		plus.applicationInfo.packageName = plus.packageName;
		shadowOf(home.getPackageManager()).installPackage(plus);
		grid.performItemClick(null, 6, 6);
		assertEquals("org.brasazo.emuroms.plus.HomePage", shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.setting_button).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(PreferencePage.class.getName(), next.getComponent().getClassName());

		PreferencePage settings = Robolectric.buildActivity(PreferencePage.class, next).setup().get();
		assertNotNull(settings.findPreference("keep_awake"));
		assertNotNull(settings.findPreference("auto_update"));
		ListPreference server = (ListPreference) settings.findPreference("download_server");
		// Index 1 is picked so the stored value differs from what the first entry would give;
		// setValue writes it to the default preferences.
		String second = server.getEntryValues()[1].toString();
		server.setValue(second);
		// The ListPage is built after the preference changed, and the assertion reads its private
		// client field and then that object's uri field by reflection.
		ListPage list = Robolectric.buildActivity(ListPage.class, new Intent().putExtra("type", 1)).setup().get();
		assertEquals(second, ReflectionHelpers.getField(ReflectionHelpers.getField(list, "client"), "uri"));
		// downloadPackage must open an https URI in a browser intent.
		list.downloadPackage(1);
		assertEquals("https", shadowOf(list).getNextStartedActivity().getData().getScheme());
	}

	@Test
	public void viewUriWithUnknownTypeIsRefused() {
		// n64 is not a type these pages accept, so each of the three must finish during setup and
		// toast the not-supported text.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("emuroms://list?type=n64"));
		for (Class<? extends Activity> page : new Class[] { CategoryPage.class, ListTabPage.class, SearchTabPage.class }) {
			Activity activity = Robolectric.buildActivity(page, view).setup().get();
			assertTrue(page.getName(), activity.isFinishing());
			assertEquals(activity.getString(R.string.not_support_the_type_rom), ShadowToast.getTextOfLatestToast());
		}
	}

	/** Robolectric's TabHost keeps the tabs' intents instead of starting them. */
	static Intent currentTabIntent(Activity tabs) {
		// The shadow TabHost keeps each tab's content intent, and the current spec's shadow gives
		// it back.
		ShadowTabHost host = shadowOf((TabHost) tabs.findViewById(R.id.tab_host));
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(host.getCurrentTabSpec())).getContentAsIntent();
	}

	@Test
	public void viewUriSelectsTypeCategoryAndRegion() {
		// The type name gba must become type extra 2, the region jp must select tab jp with region
		// extra 4, and category 3 must pass through unchanged.
		ActivityGroup tabs = Robolectric.buildActivity(ListTabPage.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("emuroms://list?type=gba&category=3&region=jp"))).setup().get();
		assertEquals("jp", ((TabHost) tabs.findViewById(R.id.tab_host)).getCurrentTabTag());
		Intent list = currentTabIntent(tabs);
		assertEquals(2, list.getIntExtra("type", -1));
		assertEquals(3, list.getIntExtra("category", -1));
		assertEquals(4, list.getIntExtra("region", -1));

		// On the search tabs, md must become type 3, eu must select its tab, and the query must
		// pass through as a string extra.
		tabs = Robolectric.buildActivity(SearchTabPage.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("emuroms://search?type=md&region=eu&query=sonic"))).setup().get();
		assertEquals("eu", ((TabHost) tabs.findViewById(R.id.tab_host)).getCurrentTabTag());
		Intent search = currentTabIntent(tabs);
		assertEquals(3, search.getIntExtra("type", -1));
		assertEquals("sonic", search.getStringExtra("query"));
	}
}
