/*
 * Lists ROMs of one type, category and region in a WebView whose HTML is assembled here and loaded
 * against the asset folder. The page's script reaches this activity under the name emuroms.
 * getPage and setPage hold the page number, getList fetches that page, and getResult returns the
 * fetched text after listCallback is run in the page. getList answers from the local database when
 * that page is cached; otherwise it calls the remote list method and caches the reply. A failed
 * remote call switches to the backup server once and retries, and a later failure runs
 * errorCallback in the page.
 */
package org.brasazo.emuroms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hprose.client.HproseHttpClient;
import hprose.common.HproseCallback;
import hprose.common.HproseErrorEvent;
import hprose.common.HproseResultMode;

public class ListPage extends Activity {
	private DbAdapter db;
	/**
	 * A single client is reused for every request. Its service URL is set in onCreate and is
	 * replaced by the backup URL after the first error.
	 */
	private final HproseHttpClient client = new HproseHttpClient();
	private String lang;
	private String type;
	private int category;
	private int region;
	private int typeid;
	private WebView list;
	/**
	 * The last page text fetched, whether from the cache or the server; the page script reads it
	 * through getResult after listCallback.
	 */
	private String result;
	/**
	 * Set on the first remote error and never cleared, so at most one switch to the backup server
	 * happens per activity.
	 */
	private boolean backupServer = false;
	private int page = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		db = DbAdapter.open(getApplicationContext());
		client.useService(C.getHproseServerUrl(this));
		// Timeout in milliseconds. A timeout is reported through errorEvent like any other
		// failure.
		client.setTimeout(5000);
		initTopViews();
		initList();
		initFooterView();
	}

	private final View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onSearchRequested();
		}
	};

	private void initTopViews() {
		Intent intent = getIntent();
		lang = C.getLanguage(this);
		typeid = intent.getIntExtra("type", 0);
		category = intent.getIntExtra("category", 0);
		region = intent.getIntExtra("region", 0);
		ImageView top_icon = (ImageView) findViewById(R.id.top_icon);
		TextView top_title = (TextView) findViewById(R.id.top_title);
		TextView top_subtitle = (TextView) findViewById(R.id.top_subtitle);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
		top_title.setKeepScreenOn(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_awake", true));
		top_title.setTypeface(tf);
		top_subtitle.setTypeface(tf);
		// typeid indexes the parallel arrays in C, so it must be a valid index into ROM_TYPE,
		// TYPE_ICON_IDS and TYPE_STRING_IDS. category likewise indexes the category string array.
		type = C.ROM_TYPE[typeid];
		top_icon.setImageResource(C.TYPE_ICON_IDS[typeid]);
		top_title.setText(C.TYPE_STRING_IDS[typeid]);
		String[] data = getResources().getStringArray(R.array.category);
		top_subtitle.setText(data[category]);
		ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
		search_button.setOnClickListener(searchClickListener);
	}

	private void initList() {
		list = (WebView) findViewById(R.id.list);
		WebSettings settings = list.getSettings();
		settings.setJavaScriptEnabled(true);
		// Cached resources are used even when stale, and the network is used only on a miss. The
		// app cache is capped at 1024*1024*100 = 104,857,600 bytes.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		settings.setAppCacheEnabled(true);
		settings.setAppCacheMaxSize(1024 * 1024 * 100);
		settings.setSupportZoom(false);
		settings.setLightTouchEnabled(false);
		settings.setLoadsImagesAutomatically(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportMultipleWindows(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		StringBuilder sb = new StringBuilder(4096);
		sb.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\" />\n");
		sb.append("<link rel=\"stylesheet\" href=\"list.css\" type=\"text/css\" />\n");
		sb.append("<style type=\"text/css\">\n#list li {}\n</style>\n");
		sb.append("</head>\n<body>\n");
		sb.append("<div id=\"emulators_download\"><div id=\"emulators_download_link\">");
		// Each promoted emulator id becomes a link that calls downloadPackage(id) through the
		// bridge. Its image file is named after EMULATOR_NAMES[id].
		int[] emu_ids = C.PROMOTE_EMULATORS[typeid];
		for (int id : emu_ids) {
			sb.append("<a href=\"javascript:window.emuroms.downloadPackage(");
			sb.append(id);
			sb.append(");return false;\">");
			sb.append("<img src=\"images/");
			sb.append(C.EMULATOR_NAMES[id]);
			sb.append(".png\" />");
			sb.append("</a>");
		}
		sb.append("</div>\n<div id=\"emulators_download_title\">");
		sb.append(getString(R.string.emulators_download));
		sb.append("</div></div>\n");
		sb.append("<ul id=\"list\"></ul>");
		// The loading block starts visible (class show), while the load-more, no-connection and
		// no-more-result blocks start hidden (class none).
		sb.append("<div id=\"loading\" class=\"show\"><img src=\"images/spinner.png\" class=\"spin\" /><div>");
		sb.append(getString(R.string.loading));
		sb.append("</div></div>");
		sb.append("<div id=\"load_more\" class=\"none\"><a href=\"javascript:loadmore()\">");
		sb.append(getString(R.string.load_more));
		sb.append("</a></div>");
		sb.append("<div id=\"no_connection\" class=\"none\"><img src=\"images/error.png\" /><div>");
		sb.append(getString(R.string.no_connection));
		sb.append("</div><a href=\"javascript:retry()\">");
		sb.append(getString(R.string.retry));
		sb.append("</a></div>");
		sb.append("<div id=\"no_more_result\" class=\"none\"><img src=\"images/error.png\" /><div>");
		sb.append(getString(R.string.no_more_result));
		sb.append("</div></div>");
		sb.append("</body>\n");
		sb.append("<script type=\"text/javascript\" src=\"js/hprose_io_lite.js\"></script>\n");
		sb.append("<script type=\"text/javascript\" src=\"js/list.js\"></script>\n");
		sb.append("</html>");
		// Registered before the page loads, so window.emuroms exists when the scripts run. On API
		// 17 and later, only methods annotated @JavascriptInterface are reachable from the page.
		list.addJavascriptInterface(this, "emuroms");
		// This base URL makes relative paths such as list.css, images/ and js/ resolve from the
		// app's assets.
		list.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "utf-8", null);
	}

	private void initFooterView() {
		ViewGroup footer = (ViewGroup) findViewById(R.id.footer);
		AdManager.setAdViews(this, footer);
	}

	@JavascriptInterface
	public void openDetailPage(String id, String title, String pic, String game_lng, float game_point) {
		Intent intent = new Intent(this, DetailPage.class);
		intent.putExtra("type", typeid);
		intent.putExtra("title", title);
		intent.putExtra("title_pic", pic);
		intent.putExtra("game_lng", game_lng);
		intent.putExtra("game_point", game_point);
		intent.putExtra("id", id);
		startActivity(intent);
	}
	@JavascriptInterface
	public void downloadPackage(int id) {
		String packageName = C.EMULATOR_PACKAGE_NAMES[id];
		try {
			Uri uri = Uri.parse("https://romsite.example/android/emulators/" + packageName + ".apk");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.no_market_found, Toast.LENGTH_SHORT).show();
		}
	}

	@JavascriptInterface
	public String getBaseUrl() {
		return C.getBaseUrl(this);
	}

	@JavascriptInterface
	public String getResult() {
		return result;
	}

	@JavascriptInterface
	public int getPage() {
		return page;
	}

	@JavascriptInterface
	public void setPage(int value) {
		page = value;
	}

	@JavascriptInterface
	public void getList() {
		// The cache is keyed by type, category, lang, page and region. A non-null result is
		// delivered right away. Null means a miss, and the same five values are then sent to the
		// remote list method, whose reply arrives in hproseCallback or errorEvent.
		result = db.list(type, category, lang, page, region);
		if (result == null) {
			// Serialized mode with byte[] keeps the reply undecoded, so it can be stored and
			// handed to the page as text.
			client.invoke("list", new Object[] { type, category, lang, page, region }, hproseCallback, errorEvent, byte[].class, HproseResultMode.Serialized);
		} else {
			// Bridge calls do not arrive on the UI thread, and WebView methods must run there, so
			// loadUrl is posted.
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						list.loadUrl("javascript:listCallback()");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Sends the type id and region as app data with the search request. Returning true marks
		// the request as handled.
		Bundle appData = new Bundle();
		appData.putInt("type", typeid);
		appData.putInt("region", region);
		startSearch(null, false, appData, false);
		return true;
	}

	HproseCallback<byte[]> hproseCallback = new HproseCallback<byte[]>() {
		public void handler(final byte[] output, Object[] arguments) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						// Decodes the reply as UTF-8 and stores it under the same five-part key
						// before telling the page that it is ready.
						result = new String(output, "utf-8");
						db.insert(type, category, lang, page, region, result);
						list.loadUrl("javascript:listCallback()");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	HproseErrorEvent errorEvent = new HproseErrorEvent() {
		public void handler(String functionName, final Throwable ex) {
			runOnUiThread(new Runnable() {
				public void run() {
					ex.printStackTrace();
					// On the first failure, switches to the backup URL and calls getList again,
					// which checks the cache first. Any later failure tells the page through
					// errorCallback.
					if (backupServer) {
						list.loadUrl("javascript:errorCallback()");
					} else {
						backupServer = true;
						client.useService(C.getHproseServerBackupUrl());
						getList();
					}
				}
			});
		}
	};
}
