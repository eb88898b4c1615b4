/*
 * Shows the app's home screen: a grid of tappable tiles built from the parallel icons and titles
 * arrays, a settings button and an ad footer. onCreate loads the default shared preferences into
 * sp first, because the update check and the view setup both read from it. The update check starts
 * its network request before the grid is built. Taps go through itemClickListener, which sends the
 * first five tiles to the category page and handles the rest by their icon id. The game-service
 * session is started on every resume, and it is torn down on destroy together with the database
 * and the ad views.
 */
package org.brasazo.emuroms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.wiyun.game.WiGame;

import hprose.client.HproseHttpClient;
import hprose.common.HproseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class HomePage extends Activity {
	/**
	 * Parallel to titles: index i pairs icons[i] with titles[i] in the grid. The click handler
	 * switches on icons[position], so reordering one array without the other changes both what a
	 * tile shows and what tapping it does.
	 */
	private static int[] icons = new int[] { R.drawable.fc,
			R.drawable.sfc, R.drawable.gba, R.drawable.md,
			R.drawable.psx, R.drawable.wigame,
			R.drawable.more, R.drawable.favorites,R.drawable.roms };
	private static int[] titles = new int[] { R.string.fc,
			R.string.sfc, R.string.gba, R.string.md,
			R.string.psx, R.string.wigame,
			R.string.more, R.string.favorites, R.string.my_roms };
	/**
	 * Maps grid positions 0 to 4 to the type extra sent to CategoryPage. Here each value equals
	 * its own position.
	 */
	private static int[] types = new int[] { 0, 1, 2, 3, 4 };
	/**
	 * Default shared preferences, assigned in onCreate before any helper reads keep_awake,
	 * auto_update or the score keys.
	 */
	private SharedPreferences sp;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		checkNewVersion();
		initViews();
		initGrid();
		initFooterView();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, not only on create, so the session is set up again whenever the
		// activity comes back to the foreground.
		C.initWiGame(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		C.destroyWiGame(this);
		DbAdapter.close();
		AdManager.destroyAdViews();
		super.onDestroy();
	}

	private void initFooterView() {
		ViewGroup footer = (ViewGroup) findViewById(R.id.footer);
		AdManager.setAdViews(this, footer);
	}

	private void initViews() {
		TextView top_title = (TextView) findViewById(R.id.top_title);
		ImageButton setting_btn = (ImageButton) findViewById(R.id.setting_button);
		// keep_awake defaults to true, so the screen stays on unless the user has turned the
		// setting off.
		top_title.setKeepScreenOn(sp.getBoolean("keep_awake", true));
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
		top_title.setTypeface(tf);
		setting_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomePage.this, PreferencePage.class);
				startActivity(intent);
			}
		});
	}

	private void initGrid() {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < icons.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			// The keys "icon" and "title" must match the from array given to SimpleAdapter below,
			// or the tiles bind nothing.
			item.put("icon", icons[i]);
			item.put("title", getResources().getString(titles[i]));
			data.add(item);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.grid_item,
				new String[] { "icon", "title" }, new int[] {
						R.id.griditem_icon, R.id.griditem_title }) {
			// Overridden so that every text the adapter binds, which here is each tile title, is
			// drawn in the asset font. The font is loaded from assets again on each call.
			public void setViewText(TextView v, String text) {
				super.setViewText(v, text);
				Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
				v.setTypeface(tf);
			}
		};
		GridView main_grid = (GridView) findViewById(R.id.main_grid);
		main_grid.setAdapter(adapter);
		main_grid.setOnItemClickListener(itemClickListener);
	}

	private void checkNewVersion() {
		// The whole check is skipped once the user presses the never button in the update dialog,
		// which writes auto_update as false.
		boolean autoUpdate = sp.getBoolean("auto_update", true);
		if (autoUpdate) {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = null;
			String appName = "";
			int oldVersionCode = 0;
			try {
				packInfo = packageManager.getPackageInfo("org.brasazo.emuroms", 0);
				appName = (String) packInfo.applicationInfo.loadLabel(packageManager);
				oldVersionCode = packInfo.versionCode;
			} catch (Exception e) {
				// If the package info cannot be read, the check ends silently with no request
				// sent.
				return;
			}
			Random random = new Random();
			// Picks one of 29 numbered endpoints: nextInt(29) yields 0 to 28, so the suffix runs
			// from 1 to 29.
			String updateServer = "https://hot.romsite.example/cloud-rpc-" + (random.nextInt(29) + 1) + "/";
			// Final copies so the anonymous callback below can capture them.
			final String appName2 = appName;
			final int oldVersionCode2 = oldVersionCode;
			HproseHttpClient client = new HproseHttpClient(updateServer);
			client.invoke("getVersion", new Object[] { "org.brasazo.emuroms" }, new HproseCallback<HashMap<String, Object>>() {
				public void handler(HashMap<String, Object> result, Object[] args) {
					// The dialog appears only when the server's versionCode is strictly greater
					// than the installed one. For example, installed 12 and remote 13 prompts,
					// while 13 and 13 does not. The dialog is posted through runOnUiThread so that
					// it is built on the UI thread.
					int versionCode = (Integer) result.get("versionCode");
					final String versionName = (String) result.get("versionName");
					Log.e("OldVersionCode", String.valueOf(oldVersionCode2));
					Log.e("VersionCode", String.valueOf(versionCode));
					if (oldVersionCode2 < versionCode) {
						runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(HomePage.this).setTitle(
										R.string.prompt).setMessage(
										String.format(getString(R.string.prompt_new_version), appName2, versionName)).setPositiveButton(
										R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												try {
													Uri uri = Uri
															.parse("https://www.romsite.example/android/EmuRoms.apk");
													Intent intent = new Intent(
															Intent.ACTION_VIEW,
															uri);
													startActivity(intent);
												} catch (Exception e) {
												}
											}
										}).setNeutralButton(
										R.string.never,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Turns off future checks; checkNewVersion reads
												// this key with a default of true.
												PreferenceManager
														.getDefaultSharedPreferences(
																HomePage.this)
														.edit()
														.putBoolean(
																"auto_update",
																false).commit();
											}
										}).setNegativeButton(
										R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
							}
						});
					}
				}
			});
		}
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions 0 to 4 open CategoryPage with types[position]. Higher positions are
			// dispatched on their icon id rather than their index.
			if (position < 5) {
				Intent intent = new Intent(HomePage.this, CategoryPage.class);
				intent.putExtra("type", types[position]);
				startActivity(intent);
			} else {
				switch (icons[position]) {
				case R.drawable.roms: {
					Intent intent = new Intent(HomePage.this, RomsTabPage.class);
					startActivity(intent);
					break;
				}
				case R.drawable.favorites: {
					Intent intent = new Intent(HomePage.this, FavoritesPage.class);
					startActivity(intent);
					break;
				}
				case R.drawable.more: {
					String packageName = "org.brasazo.emuroms.plus";
					String url = "https://www.romsite.example/android/EmuRomsPlus.apk";
					Intent intent;
					try {
						// getPackageInfo throws when the companion package is not installed. In
						// that case its download page is opened and the handler returns; otherwise
						// the package's HomePage activity is launched by explicit class name.
						getPackageManager().getPackageInfo(packageName, 0);
					} catch (Exception e) {
						try {
							Uri uri = Uri.parse(url);
							intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} catch (Exception e1) {
						}
						return;
					}
					intent = new Intent(Intent.ACTION_MAIN);
					intent.setClassName(packageName,
							packageName + ".HomePage");
					startActivity(intent);
					break; }
				case R.drawable.wigame:
					// Does nothing when the game SDK reports that it is not initialised.
					if (WiGame.isInited()) {
						try {
							int score = sp.getInt("wigame_score", 0);
							int lastscore = sp.getInt("wigame_lastscore", 0);
							// A score is submitted only if it is higher than the last submitted
							// score, and wigame_lastscore is then updated so the same score is not
							// sent again. Each threshold is checked on its own, so a score of 600
							// unlocks both the 100 and the 500 achievement if they are still
							// locked.
							if (score > lastscore) {
								WiGame.submitScore("YOUR_LEADERBOARD_ID", score, null, true);
								if (score >= 100 && !WiGame.isAchievementUnlocked("YOUR_ACHIEVEMENT_ID_1")) {
									WiGame.unlockAchievement("YOUR_ACHIEVEMENT_ID_1");
								}
								if (score >= 500 && !WiGame.isAchievementUnlocked("YOUR_ACHIEVEMENT_ID_2")) {
									WiGame.unlockAchievement("YOUR_ACHIEVEMENT_ID_2");
								}
								if (score >= 1000 && !WiGame.isAchievementUnlocked("YOUR_ACHIEVEMENT_ID_3")) {
									WiGame.unlockAchievement("YOUR_ACHIEVEMENT_ID_3");
								}
								if (score >= 2000 && !WiGame.isAchievementUnlocked("YOUR_ACHIEVEMENT_ID_4")) {
									WiGame.unlockAchievement("YOUR_ACHIEVEMENT_ID_4");
								}
								sp.edit().putInt("wigame_lastscore", score).commit();
							}
							// The game UI opens whether or not a new score was submitted. Any SDK
							// exception is only printed.
							WiGame.startUI();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case R.drawable.himarket:
					Uri uri = Uri.parse("http://sc.hiapk.com/Download.aspx?aid=51&sc=1");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		}
	};
}
