/*
 * Drives the app's screens against RomServer on port 80, with every ROM type's folder preference
 * set to a temporary directory and the update check off. Server answers and downloads arrive on
 * other threads, so await drains the main looper until a condition holds or ten seconds pass. List
 * and search pages report a finished load by loading CALLBACK into their WebView, and the hprose
 * result is decoded to compare titles. The tests cover list caching and the backup server, search,
 * favorites, a download that is cancelled and resumed, BIOS and PSX unzip, and the update check.
 * The server and the DbAdapter are started and closed around each test.
 */
package org.brasazo.emuroms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import hprose.io.HproseFormatter;

import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import romserver.RomServer;

/** The app's server calls and downloads through its screens, against the ROM server stand-in on port 80. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	/**
	 * ListPage and SearchPage load this URL once a result is ready, including an empty one; a
	 * failed load gives javascript:errorCallback() instead.
	 */
	private static final String CALLBACK = "javascript:listCallback()";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Kept so tests can switch its chunked, versionCode and versionName fields.
	 */
	private RomServer server;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// DbAdapter is closed through a static call at both ends of each test, so no database
		// stays open from one test into the next.
		DbAdapter.close();
		server = RomServer.start(80);
		dir = tmp.getRoot();
		SharedPreferences.Editor edit = sp().edit().putBoolean("auto_update", false);
		// Every ROM type's folder is the temporary directory, with a trailing slash, so downloads,
		// BIOS files and unzipped games all land in dir.
		for (String type : C.ROM_TYPE) {
			edit.putString(type + "_path", dir.getPath() + "/");
		}
		edit.commit();
	}

	@After
	public void tearDown() {
		RomServer.stop();
		DbAdapter.close();
	}

	private static SharedPreferences sp() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Runs the UI thread's posted work until done holds (hprose and downloads answer on other threads). */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// The deadline is ten seconds; each pass drains the looper, checks the condition, then
		// fails with "timed out" or sleeps 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static List<Object> titles(String result) throws Exception {
		List<Object> titles = new ArrayList<Object>();
		// A result is an hprose-serialized list of maps; its UTF-8 bytes are decoded and each
		// row's title is taken in order.
		for (Object row : (List<?>) HproseFormatter.unserialize(ByteBuffer.wrap(result.getBytes("UTF-8")))) {
			titles.add(((Map<?, ?>) row).get("title"));
		}
		return titles;
	}

	private static ShadowWebView web(Activity page) {
		// On the list and search pages R.id.list is a WebView, unlike the ListView of RomsPage.
		return shadowOf((WebView) page.findViewById(R.id.list));
	}

	private static DetailPage detail(int type, String id, String title) {
		// These are the extras DetailPage is given; title_pic, game_lng and game_point are fixed,
		// since only type, id and title vary.
		return Robolectric.buildActivity(DetailPage.class, new Intent().putExtra("type", type).putExtra("id", id)
				.putExtra("title", title).putExtra("title_pic", "pics/t.png").putExtra("game_lng", "EN")
				.putExtra("game_point", 4f)).setup().get();
	}

	private static boolean shown(Activity page, int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void click(Activity page, int id) {
		page.findViewById(id).performClick();
	}

	private static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listPageFetchesCachesAndFallsBackToTheBackupServer() throws Exception {
		// Type 0 with region 4; getList is called explicitly and the test waits for the callback.
		ListPage page = Robolectric.buildActivity(ListPage.class, new Intent().putExtra("type", 0).putExtra("region", 4)).setup().get();
		page.getList();
		await(() -> CALLBACK.equals(web(page).getLastLoadedUrl()));
		String result = page.getResult();
		assertEquals(Arrays.asList("Castle Quest", "Dragon Quest Tale"), titles(result));
		// The fetched string is cached: DbAdapter.list for the same type and region returns it
		// unchanged.
		assertEquals(result, DbAdapter.open(page).list("fc", 0, C.getLanguage(page), 0, 4));

		// With the server down and the WebView reset to about:blank, the callback right after
		// getList, without waiting, shows that page 0 comes from the cache.
		RomServer.stop();
		((WebView) page.findViewById(R.id.list)).loadUrl("about:blank");
		page.getList();
		assertEquals(CALLBACK, web(page).getLastLoadedUrl());
		assertEquals(result, page.getResult());

		// Page 1 was never fetched, so with no server the page must load errorCallback.
		page.setPage(1);
		page.getList();
		await(() -> "javascript:errorCallback()".equals(web(page).getLastLoadedUrl()));

		RomServer.start(80);
		// The server is back but download_server points at an unreachable port, yet type 3's list
		// still arrives, so another server is tried.
		sp().edit().putString("download_server", "http://127.0.0.1:1/").commit();
		ListPage backup = Robolectric.buildActivity(ListPage.class, new Intent().putExtra("type", 3)).setup().get();
		backup.getList();
		await(() -> CALLBACK.equals(web(backup).getLastLoadedUrl()));
		assertEquals(Arrays.asList("Sonic Drift", "Street Brawl", "Space Quest Zero"), titles(backup.getResult()));
	}

	@Test
	public void searchReturnsOnlyMatchingTitlesAndCallsBackWhenNoneMatch() throws Exception {
		// QUEST matches the titles written Quest, so matching ignores case; zzz matches nothing
		// and must still load CALLBACK with an empty list.
		String[] queries = { "QUEST", "zzz" };
		List<?>[] found = { Arrays.asList("Castle Quest", "Dragon Quest Tale"), Arrays.asList() };
		for (int i = 0; i < queries.length; i++) {
			SearchPage page = Robolectric.buildActivity(SearchPage.class, new Intent().putExtra("query", queries[i])).setup().get();
			page.getList();
			await(() -> CALLBACK.equals(web(page).getLastLoadedUrl()));
			assertEquals(found[i], titles(page.getResult()));
		}
	}

	@Test
	public void detailShowsTheRomAndFavoritesListAndOpenIt() throws Exception {
		DetailPage page = detail(0, "1002", "Castle Quest");
		await(() -> shown(page, R.id.button_bar));
		// The detail HTML, loaded with a base URL, must hold data from the server such as the
		// genre and the screenshot path for 1002.
		String html = shadowOf((WebView) page.findViewById(R.id.detail)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("2210") && html.contains("Adventure") && html.contains("pics/fc/1002_1.png"));

		DbAdapter db = DbAdapter.open(page);
		click(page, R.id.non_favorite_button);
		// Adding to favorites ends when the favorite button shows and the database holds id 1002
		// for type 0.
		await(() -> shown(page, R.id.favorite_button) && db.contains("1002", 0));
		FavoritesPage favorites = Robolectric.buildActivity(FavoritesPage.class).setup().get();
		ListView list = (ListView) favorites.findViewById(R.id.list);
		await(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 must open 1002 with game point 4.5, not the 4 that the detail intent carried.
		list.performItemClick(null, 1, 0);
		Intent open = shadowOf(favorites).getNextStartedActivity();
		assertEquals("1002", open.getStringExtra("id"));
		assertEquals(4.5f, open.getFloatExtra("game_point", 0), 0);

		click(page, R.id.favorite_button);
		await(() -> shown(page, R.id.non_favorite_button) && !db.contains("1002", 0));
	}

	@Test
	public void downloadCancelResumePlayAndDelete() throws Exception {
		DetailPage page = detail(0, "1001", "Star Blaster");
		await(() -> shown(page, R.id.button_bar));
		click(page, R.id.download_btn);
		// Cancelling at once leaves a .downloading file and shows the resume button.
		click(page, R.id.cancel_btn);
		await(() -> shown(page, R.id.resume_btn));
		File part = new File(dir, "star_blaster.zip.downloading");
		File rom = new File(dir, "star_blaster.zip");
		assertTrue(part.exists());
		// The whole zip is fetched, and the partial file is cut to its first 10000 bytes; after
		// resuming, the finished file must equal the whole zip and the partial must be gone.
		byte[] zip = new URL("http://dl.romsite.example/roms/fc/1001.zip").openStream().readAllBytes();
		Files.write(part.toPath(), Arrays.copyOf(zip, 10000));
		click(page, R.id.resume_btn);
		// Progress must be visible straight after the resume click, before any waiting.
		assertTrue(shown(page, R.id.progress));
		await(() -> shown(page, R.id.play_btn));
		assertArrayEquals(zip, Files.readAllBytes(rom.toPath()));
		assertFalse(part.exists());

		click(page, R.id.play_btn);
		Intent play = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("com.androidemu.nes.EmulatorActivity", play.getComponent().getClassName());
		assertEquals(Uri.fromFile(rom), play.getData());
		// With unresolvable intents made to throw, play must show the install dialog, whose
		// positive button opens an https link.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(page, R.id.play_btn);
		assertEquals(page.getString(R.string.install_emulator), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("https", shadowOf(page).getNextStartedActivity().getData().getScheme());

		// Deleting asks for confirmation; after it the file is gone and the download button is
		// back.
		click(page, R.id.delete_btn);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(rom.exists());
		assertTrue(shown(page, R.id.download_btn));
	}

	@Test
	public void biosDownloadsAndPsxUnzip() throws Exception {
		DetailPage gba = detail(2, "3002", "Metal Runner");
		// The GBA BIOS button downloads gba_bios.zip into dir, then starts the SPECIFY_BIOS action
		// on that file, and the zip must hold gba_bios.bin.
		click(gba, R.id.setting_gba_bios);
		await(() -> shadowOf(gba).peekNextStartedActivity() != null);
		Intent bios = shadowOf(gba).getNextStartedActivity();
		assertEquals("com.androidemu.gba.action.SPECIFY_BIOS", bios.getAction());
		assertEquals(Uri.fromFile(new File(dir, "gba_bios.zip")), bios.getData());
		assertNotNull(new ZipFile(new File(dir, "gba_bios.zip")).getEntry("gba_bios.bin"));

		DetailPage psx = detail(4, "5002", "Racing Legends");
		// With scph1001.bin already present, the choice must offer only scph5501.bin and
		// scph7502.bin.
		assertTrue(new File(dir, "scph1001.bin").createNewFile());
		click(psx, R.id.download_psx_bios);
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[scph5501.bin, scph7502.bin]", Arrays.toString(choice.getItems()));
		choice.clickOnItem(0);
		await(() -> psx.getString(R.string.download_psx_bios_success).equals(ShadowToast.getTextOfLatestToast()));
		// The chosen image must be written in full, 64 KiB.
		assertEquals(64 * 1024, new File(dir, "scph5501.bin").length());

		await(() -> shown(psx, R.id.button_bar));
		click(psx, R.id.download_btn);
		// A PSX zip shows unzip rather than play; unzipping gives racing_legends/EBOOT.PBP, which
		// the page shows as the existing file.
		await(() -> shown(psx, R.id.unzip_btn));
		click(psx, R.id.unzip_btn);
		await(() -> shown(psx, R.id.play_btn));
		assertEquals("racing_legends/EBOOT.PBP", ((TextView) psx.findViewById(R.id.existed_file)).getText().toString());
		assertTrue(new File(dir, "racing_legends/EBOOT.PBP").isFile());

		// sent without a length; the image is unzipped as .BIN and deleted with the game
		server.chunked = true;
		DetailPage saga = detail(4, "5001", "Final Saga");
		await(() -> shown(saga, R.id.button_bar));
		click(saga, R.id.download_btn);
		await(() -> shown(saga, R.id.unzip_btn));
		click(saga, R.id.unzip_btn);
		await(() -> shown(saga, R.id.play_btn));
		// The unzipped image is named after the title with a .BIN suffix, and deleting the game
		// must remove it too.
		File image = new File(dir, "final_saga.BIN");
		assertTrue(image.isFile());
		click(saga, R.id.delete_btn);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(image.exists());
	}

	@Test
	public void updateCheckOffersOnlyANewerVersionAndNeverTurnsItOff() throws Exception {
		sp().edit().putBoolean("auto_update", true).commit();
		Robolectric.buildActivity(HomePage.class).setup();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must show the server's versionName, and its neutral button must set
		// auto_update to false.
		assertTrue(shadowOf(dialog).getMessage().toString().contains(server.versionName));
		clickDialog(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(sp().getBoolean("auto_update", true));

		sp().edit().putBoolean("auto_update", true).commit();
		HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
		// A second HomePage must show a new dialog, whose positive button opens the app's APK URL.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://www.romsite.example/android/EmuRoms.apk", shadowOf(home).getNextStartedActivity().getDataString());
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();

		// With versionCode 1, the wait ends at the third VersionCode log line, and after one more
		// idle the latest dialog must still be the second one.
		server.versionCode = 1;
		Robolectric.buildActivity(HomePage.class).setup();
		await(() -> ShadowLog.getLogsForTag("VersionCode").size() == 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}
}
