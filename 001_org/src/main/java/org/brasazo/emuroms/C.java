/*
 * Lookup tables that the app indexes by a ROM type id or a region id, plus helpers that turn names
 * into those ids and build server addresses. The type arrays (ROM_TYPE, icons, strings, MIME
 * types, ROM folders) are parallel: index i in each refers to the same type, so they must keep the
 * same length and order. getTypeId and getRegionId find that index by linear search. The URL
 * helpers either join a fixed base with a link or read the chosen server from default shared
 * preferences.
 */
package org.brasazo.emuroms;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.wiyun.game.WiGame;

/**
 * The app's constants: ROM types, regions, categories, emulators and the server addresses.
 */
public class C {
	/**
	 * The index in this array is the type id. For example, getTypeId("gba") returns 2, which then
	 * picks R.drawable.gba, "application/x-gba-rom" and the gba ROM folder from the arrays below.
	 */
	final static String[] ROM_TYPE = new String[] { "fc", "sfc", "gba", "md", "psx" };
	final static int[] TYPE_ICON_IDS = new int[] { R.drawable.fc, R.drawable.sfc,
			R.drawable.gba, R.drawable.md, R.drawable.psx };
	final static int[] TYPE_STRING_IDS = new int[] { R.string.fc, R.string.sfc,
			R.string.gba, R.string.md, R.string.psx };
	final static String[] MIME_TYPE = new String[] { "application/x-nes-rom",
			"application/x-snes-rom", "application/x-gba-rom",
			"application/x-genesis-rom", "application/x-psx-rom" };
	final static String[] ROM_PATH = new String[] { "/sdcard/roms/fc/",
			"/sdcard/roms/sfc/", "/sdcard/roms/gba/", "/sdcard/roms/md/",
			"/sdcard/roms/psx/" };

	/**
	 * getRegionId maps a name to its index here, with "all" at index 0.
	 */
	final static String[] REGIONS = new String[] { "all", "us", "eu", "ch", "jp" };
	final static int[] REGION_STRING_IDS = new int[] { R.string.all, R.string.us,
			R.string.eu, R.string.ch, R.string.jp };

	/** One icon per entry of R.array.category, in the same order. */
	final static int[] CATEGORY_ICON_IDS = new int[] { R.drawable.all, R.drawable.action,
			R.drawable.adventure, R.drawable.rpg, R.drawable.strategy, R.drawable.shooting,
			R.drawable.fighting, R.drawable.sport, R.drawable.racing, R.drawable.puzzle,
			R.drawable.board_game, R.drawable.slg, R.drawable.flight_shooting,
			R.drawable.flight_simulator, R.drawable.music, R.drawable.chess, R.drawable.card_battle,
			R.drawable.compilations, R.drawable.simulated_operation, R.drawable.love_adventure,
			R.drawable.gbc, R.drawable.text_adventure, R.drawable.teaching, R.drawable.tools,
			R.drawable.chinese, R.drawable.fps, R.drawable.atari, R.drawable.other };

	/**
	 * The three emulator arrays are parallel to each other and are reached through the numbers in
	 * PROMOTE_EMULATORS and PROMOTE_EMULATOR, not directly by type id. Both of those currently map
	 * type i to emulator i.
	 */
	final static String[] EMULATOR_NAMES = new String[] { "NesBoid", "SNesoid",
			"GameBoid", "Gensoid", "FPse" };
	final static String[] EMULATOR_PACKAGE_NAMES = new String[] {
			"com.androidemu.nes", "com.androidemu.snes", "com.androidemu.gba",
			"com.androidemu.gens", "com.emulator.fpse" };
	final static String[] EMULATOR_CLASS_NAMES = new String[] {
			"com.androidemu.nes.EmulatorActivity",
			"com.androidemu.snes.EmulatorActivity",
			"com.androidemu.gba.EmulatorActivity",
			"com.androidemu.gens.EmulatorActivity",
			"com.emulator.fpse.Main" };
	/** Per type, the emulators to try in order. */
	final static int[][] PROMOTE_EMULATORS = new int[][] { { 0 }, { 1 }, { 2 }, { 3 }, { 4 } };
	/** Per type, the emulator offered for install. */
	final static int[] PROMOTE_EMULATOR = new int[] { 0, 1, 2, 3, 4 };

	private final static String DOWNLOAD_URL = "http://dl.romsite.example/";

	/**
	 * Returns -1 for an unknown or null name, so callers must check the result before indexing the
	 * type arrays.
	 */
	static int getTypeId(String name) {
		return indexOf(ROM_TYPE, name, -1);
	}

	/**
	 * Unlike getTypeId, the caller chooses the result for an unknown name. For example,
	 * getRegionId("kr", 0) gives 0, the "all" region.
	 */
	static int getRegionId(String name, int fallback) {
		return indexOf(REGIONS, name, fallback);
	}

	/**
	 * Compares with equals on the array entry, so a null name never matches and falls through to
	 * the fallback. If there are duplicates, the first index wins.
	 */
	private static int indexOf(String[] names, String name, int fallback) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) return i;
		}
		return fallback;
	}

	/**
	 * The category arrives as a decimal string. Anything that does not parse, null included,
	 * becomes 0, the first entry of CATEGORY_ICON_IDS. A parsed value is returned as is, so it
	 * must lie within CATEGORY_ICON_IDS before setCategoryIconEffect uses it.
	 */
	static int getCategoryId(String category) {
		try {
			return Integer.parseInt(category);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * category must be a valid index into CATEGORY_ICON_IDS; otherwise the array access throws.
	 */
	static void setCategoryIconEffect(ImageView v, int category) {
		v.setImageResource(CATEGORY_ICON_IDS[category]);
	}

	static String getLanguage(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * Falls back to the first entry of R.array.download_server_value while no server is stored
	 * under the "download_server" key by the settings screen.
	 */
	static String getHproseServerUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("download_server",
				context.getResources().getStringArray(R.array.download_server_value)[0]);
	}

	/**
	 * A fixed alternative RPC server, not read from preferences, unlike getHproseServerUrl.
	 */
	static String getHproseServerBackupUrl() {
		return "http://rpc.romsite.example/";
	}

	static String getBaseUrl(Context context) {
		return "http://www.romsite.example/";
	}

	/**
	 * Plain concatenation: the base already ends in a slash, so link should not start with one.
	 */
	static String getDownloadUrl(Context context, String link) {
		return DOWNLOAD_URL + link;
	}

	static String getGbaBiosUrl(Context context) {
		return DOWNLOAD_URL + "bios/gba_bios.zip";
	}

	static String getPsxBiosUrl(Context context, String name) {
		return DOWNLOAD_URL + "bios/" + name;
	}

	static void initWiGame(Activity activity) {
		WiGame.init(activity, "YOUR_APP_KEY", "YOUR_SECRET_KEY");
	}

	static void destroyWiGame(Activity activity) {
		WiGame.destroy(activity);
	}
}
