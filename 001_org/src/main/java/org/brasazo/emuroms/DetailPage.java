/*
 * Shows one ROM entry and manages its local files. onCreate reads the entry's title, id and type
 * from the launching Intent. It then fetches the entry's details over Hprose RPC and renders them
 * as HTML in a WebView. The same response supplies the download link and the data stored as a
 * favorite. A DownloadThread or UnzipPSXThread does the file work off the UI thread, and guards
 * keep at most one of them stored at a time. Progress reaches the UI through shared volatile
 * counters that a Handler polls once a second, and Runnables posted to that Handler report the
 * outcome and reset the buttons.
 */
package org.brasazo.emuroms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import hprose.client.HproseHttpClient;
import hprose.common.HproseCallback;
import hprose.common.HproseErrorEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class DetailPage extends Activity {
	/**
	 * RPC client for the detail request; onCreate points it at the primary server and the error
	 * handler may switch it to the backup.
	 */
	private final HproseHttpClient client = new HproseHttpClient();
	/**
	 * Set after the first RPC failure and never cleared, so the backup server gets exactly one
	 * retry before the no-connection view is shown.
	 */
	private boolean backupServer = false;
	private DbAdapter db;
	private SharedPreferences sp;
	/**
	 * lang, type and id are the three arguments of every "get" RPC call; initTopViews fills them
	 * from the Intent and C before initDetailViews sends the request.
	 */
	private String lang;
	private String type;
	private String id;
	private String name;
	private String download_url;
	/**
	 * Index into the C tables (ROM_TYPE, ROM_PATH, TYPE_ICON_IDS, MIME_TYPE, PROMOTE_EMULATORS);
	 * the code treats 2 and 4 specially, adding the GBA bios button and the PSX unzip flow
	 * respectively.
	 */
	private int typeid;
	private int iconid;
	/**
	 * Non-null while a ROM or bios download runs; the completion Runnables set it back to null,
	 * and start actions check it to refuse a second concurrent job.
	 */
	private DownloadThread downloadThread;
	private UnzipPSXThread unzipPSXThread;
	/**
	 * Target folder, used by plain string concatenation with file names (path + name + ".zip"), so
	 * it must end with a separator; it is remembered per ROM type in SharedPreferences.
	 */
	private String path;
	private View no_connection;
	private Button retry_button;
	private WebView detail;
	private View loading_more;
	private ViewGroup button_bar;
	private View path_bar;
	private TextView path_view;
	private ImageButton path_btn;
	private Button download_btn;
	private Button play_btn;
	private Button unzip_btn;
	private Button resume_btn;
	private Button delete_btn;
	private TextView downloading_file;
	private TextView existed_file;
	private View progress;
	private TextView speed_view;
	private TextView bytes_view;
	private ProgressBar progress_bar;
	private TextView percent_view;
	private TextView time_view;
	private Button cancel_btn;
	private View action_bar;
	private ViewGroup adbar;
	private Button setting_gba_bios;
	private Button download_psx_bios;

	/**
	 * Setup order matters: initTopViews sets typeid, name and id from the Intent, restorePath
	 * needs typeid, initButtonBar needs path and name, and initDetailViews sends the RPC that uses
	 * type, id and lang.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		db = DbAdapter.open(getApplicationContext());
		client.useService(C.getHproseServerUrl(this));
		client.setTimeout(5000);
		// Hprose reports errors off the UI thread, so the handler hops to the UI thread; on the
		// first failure it switches to the backup URL and replays the request by clicking retry,
		// and on the second it shows the retry view.
		client.onError = new HproseErrorEvent() {
			public void handler(String name, Throwable e) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (backupServer) {
							loading_more.setVisibility(View.GONE);
							no_connection.setVisibility(View.VISIBLE);
						}
						else {
							backupServer = true;
							client.useService(C.getHproseServerBackupUrl());
							retry_button.performClick();
						}
					}
				});
			}
		};
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		initTopViews();
		restorePath();
		initButtonBar();
		initDetailViews();
		initAdBarView();
	}

	/**
	 * Picks the largest unit that keeps the value below 1024 and formats two decimals, e.g. 1536
	 * gives 1536/1024.0 = 1.50, so "1.50KB"; values under 1024 print as whole bytes.
	 */
	private String sizeToString(long bytes) {
		String sizeString;
		if (bytes < 1024) {
			sizeString = String.format("%dBytes", bytes);
		}
		else if (bytes < 1024 * 1024) {
			sizeString = String.format("%.02fKB", bytes / 1024.0);
		}
		else if (bytes < 1024 * 1024 * 1024) {
			sizeString = String.format("%.02fMB", bytes / (1024.0 * 1024));
		}
		else {
			sizeString = String.format("%.02fGB", bytes / (1024.0 * 1024 * 1024));
		}
		return sizeString;
	}

	/**
	 * Same unit ladder for seconds: under 60 prints whole seconds, then minutes, hours and days
	 * with two decimals, e.g. 90 gives 90/60.0 = "1.50min".
	 */
	private String timeToString(long totalSec) {
		String timeString;
		if (totalSec < 60) {
			timeString = String.format("%dsec", totalSec);
		}
		else if (totalSec < 60 * 60) {
			timeString = String.format("%.02fmin", totalSec / 60.0);
		}
		else if (totalSec < 60 * 60 * 24) {
			timeString = String.format("%.02fhour", totalSec / (60.0 * 60));
		}
		else {
			timeString = String.format("%.02fday", totalSec / (60.0 * 60 * 24));
		}
		return timeString;
	}

	/**
	 * Makes sure path is a directory, creating parents as needed and replacing a plain file of
	 * that name; it returns false only when one of these calls throws, not when mkdirs merely
	 * reports failure.
	 */
	private boolean checkPath(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			try {
				dir.mkdirs();
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		else {
			if (!dir.isDirectory()) {
				try {
					dir.delete();
					dir.mkdirs();
				}
				catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Each ROM type keeps its own last folder under the key ROM_TYPE[typeid] + "_path", falling
	 * back to that type's default in C.ROM_PATH.
	 */
	private void restorePath() {
		path = sp.getString(C.ROM_TYPE[typeid] + "_path", C.ROM_PATH[typeid]);
	}

	private void savePath() {
		sp.edit().putString(C.ROM_TYPE[typeid] + "_path", path).commit();
	}

	/**
	 * Saves the folder and interrupts a running download before the Activity goes away; the thread
	 * notices the interrupt between reads and posts its canceled Runnable.
	 */
	@Override
	protected void onDestroy() {
		savePath();
		cancelDownload();
		super.onDestroy();
	}

	private void initAdBarView() {
		adbar = (ViewGroup)findViewById(R.id.adbar);
		AdManager.setAdViews(this, adbar);
	}

	/**
	 * Binds the download area and chooses its starting state from what exists on disk; the whole
	 * bar stays hidden until the RPC reply supplies a download link.
	 */
	private void initButtonBar() {
		button_bar = (ViewGroup)findViewById(R.id.button_bar);
		button_bar.setVisibility(View.GONE);
		path_bar = findViewById(R.id.path_bar);
		path_view = (TextView)findViewById(R.id.path);
		path_btn = (ImageButton)findViewById(R.id.path_btn);
		download_btn = (Button)findViewById(R.id.download_btn);
		downloading_file = (TextView)findViewById(R.id.downloading_file);
		existed_file = (TextView)findViewById(R.id.existed_file);
		progress = findViewById(R.id.progress);
		speed_view = (TextView)findViewById(R.id.speed);
		bytes_view = (TextView)findViewById(R.id.bytes);
		progress_bar = (ProgressBar)findViewById(R.id.progress_bar);
		percent_view = (TextView)findViewById(R.id.percent);
		time_view = (TextView)findViewById(R.id.time);
		cancel_btn = (Button)findViewById(R.id.cancel_btn);
		action_bar = findViewById(R.id.action_bar);
		play_btn = (Button)findViewById(R.id.play_btn);
		resume_btn = (Button)findViewById(R.id.resume_btn);
		unzip_btn = (Button)findViewById(R.id.unzip_btn);
		delete_btn = (Button)findViewById(R.id.delete_btn);
		path_view.setText(getString(R.string.download_to) + " " + path);
		setting_gba_bios = (Button)findViewById(R.id.setting_gba_bios);
		// The GBA bios button is shown and wired only for type 2, and the PSX bios button only for
		// type 4.
		if (typeid == 2) {
			setting_gba_bios.setVisibility(View.VISIBLE);
			setting_gba_bios.setOnClickListener(settingGbaBiosClickListener);
		}
		download_psx_bios = (Button)findViewById(R.id.download_psx_bios);
		if (typeid == 4) {
			download_psx_bios.setVisibility(View.VISIBLE);
			download_psx_bios.setOnClickListener(downloadPsxBiosClickListener);
		}
		downloading_file.setText(name + ".zip");
		downloading_file.setSelected(true);
		existed_file.setText(name + ".zip");
		existed_file.setSelected(true);
		path_btn.setOnClickListener(pathClickListener);
		download_btn.setOnClickListener(downloadClickListener);
		play_btn.setOnClickListener(playClickListener);
		unzip_btn.setOnClickListener(unzipPSXClickListener);
		resume_btn.setOnClickListener(downloadClickListener);
		delete_btn.setOnClickListener(deleteClickListener);
		// For PSX the check order is: an extracted image means ready to play, a finished zip means
		// it still needs unzipping, and a ".downloading" partial file means a resume is possible;
		// with none of these the layout's default download state stays.
		if (typeid == 4) {
			String ext = getPSXExtName();
			if (ext != null) {
				path_bar.setVisibility(View.GONE);
				download_btn.setVisibility(View.GONE);
				existed_file.setText(name + ext);
				existed_file.setVisibility(View.VISIBLE);
				action_bar.setVisibility(View.VISIBLE);
				play_btn.setVisibility(View.VISIBLE);
				resume_btn.setVisibility(View.GONE);
				unzip_btn.setVisibility(View.GONE);
			}
			else {
				File file = new File(path + name + ".zip");
				if (file.exists()) {
					path_bar.setVisibility(View.GONE);
					download_btn.setVisibility(View.GONE);
					existed_file.setVisibility(View.VISIBLE);
					action_bar.setVisibility(View.VISIBLE);
					unzip_btn.setVisibility(View.VISIBLE);
					play_btn.setVisibility(View.GONE);
					resume_btn.setVisibility(View.GONE);
				}
				else {
					// A partial download is kept as "<name>.zip.downloading"; the folder button is
					// disabled so the resume keeps writing into the same folder.
					File downloadingFile = new File(file.getPath() + ".downloading");
					if (downloadingFile.exists()) {
						path_btn.setEnabled(false);
						download_btn.setVisibility(View.GONE);
						action_bar.setVisibility(View.VISIBLE);
						play_btn.setVisibility(View.GONE);
						unzip_btn.setVisibility(View.GONE);
						resume_btn.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		else {
			// Other types play the zip directly, so a finished zip goes straight to the play
			// button, with the same partial-file check for resume.
			File file = new File(path + name + ".zip");
			if (file.exists()) {
				path_bar.setVisibility(View.GONE);
				download_btn.setVisibility(View.GONE);
				existed_file.setVisibility(View.VISIBLE);
				action_bar.setVisibility(View.VISIBLE);
				play_btn.setVisibility(View.VISIBLE);
				resume_btn.setVisibility(View.GONE);
				unzip_btn.setVisibility(View.GONE);
			}
			else {
				File downloadingFile = new File(file.getPath() + ".downloading");
				if (downloadingFile.exists()) {
					path_btn.setEnabled(false);
					download_btn.setVisibility(View.GONE);
					action_bar.setVisibility(View.VISIBLE);
					play_btn.setVisibility(View.GONE);
					unzip_btn.setVisibility(View.GONE);
					resume_btn.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Probes for extracted PSX output in the listed order and returns the first suffix that
	 * exists, or null; "/EBOOT.PBP" is a file inside a folder named after the ROM, while the
	 * others are sibling files.
	 */
	private String getPSXExtName() {
		String ext = null;
		String[] exts = new String[]{"/EBOOT.PBP", ".BIN", ".ISO", ".IMG", ".Z", ".ZNX"};
		for (String exts_item : exts) {
			File file = new File(path + name + exts_item);
			if (file.exists()) {
				ext = exts_item;
				break;
			}
		}
		return ext;
	}

	/**
	 * Reads the entry fields from the Intent, fills the header, derives the file-safe name and
	 * sets up the favorite toggle.
	 */
	private void initTopViews() {
		Intent intent = getIntent();
		WebView top_icon = (WebView)findViewById(R.id.top_icon);
		TextView top_title = (TextView)findViewById(R.id.top_title);
		TextView language = (TextView)findViewById(R.id.language);
		RatingBar rate = (RatingBar)findViewById(R.id.rate);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
		top_title.setKeepScreenOn(sp.getBoolean("keep_awake", true));
		top_title.setTypeface(tf);
		String title = intent.getStringExtra("title");
		top_title.setText(title);
		top_title.setSelected(true);
		// Lowercases the title and replaces whitespace and the characters : \ / * ? " < > | with
		// underscores, e.g. "Final Fight: 2" becomes "final_fight__2"; this name is the base of
		// every local file the page touches.
		name = title.toLowerCase().replaceAll("[\\s:\\\\\\/\\*\\?\\\"\\<\\>\\|]", "_");
		top_icon.getSettings().setJavaScriptEnabled(true);
		top_icon.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		top_icon.getSettings().setAppCacheEnabled(true);
		top_icon.getSettings().setAppCacheMaxSize(1024 * 1024 * 100);
		top_icon.getSettings().setSupportZoom(false);
		// Shows a bundled placeholder icon and lets an inline script swap in the remote picture
		// once it loads; the picture URL is escaped so it cannot end the single-quoted script
		// string or the surrounding HTML.
		top_icon.loadDataWithBaseURL(
				C.getBaseUrl(this),
				"<body scroll=\"no\" style=\"margin:0;border:0;padding:0;overflow:hidden;\">"
				+ "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"48\" height=\"48\">"
				+ "<tr><td valign=\"middle\">"
				+ "<img id=\"p\" src=\"file:///android_asset/images/unknown.png\" width=\"48\" />"
				+ "<script type='text/javascript'>"
				+ "var pic = new Image();"
				+ "pic.src = '" + escapeJsString(String.valueOf(intent.getStringExtra("title_pic"))) + "';"
				+ "pic.onload = function() {"
				+ "document.getElementById('p').src=pic.src;"
				+ "}</script></td></tr></table></body>",
				"text/html",
				"utf-8",
				null
		);
		top_icon.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		language.setTypeface(tf);
		language.setText(intent.getStringExtra("game_lng"));
		rate.setRating(intent.getFloatExtra("game_point", 0));
		lang = C.getLanguage(this);
		id = intent.getStringExtra("id");
		Log.d("id",id);
		// A missing "type" extra falls back to index 0, which then selects the entries of every C
		// table used here.
		typeid = intent.getIntExtra("type", 0);
		iconid = C.TYPE_ICON_IDS[typeid];
		type = C.ROM_TYPE[typeid];
		favorite_button = (ImageButton)findViewById(R.id.favorite_button);
		non_favorite_button = (ImageButton)findViewById(R.id.non_favorite_button);
		// Adding a favorite needs the fields of the RPC reply, so this button stays disabled until
		// hproseCallback wires and enables it.
		non_favorite_button.setEnabled(false);
		// Database work runs on a plain background thread, and only the button swap and toast go
		// back to the UI thread.
		favorite_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread() {
					public void run() {
						if (db != null) {
							db.delete(id, typeid);
							runOnUiThread(new Runnable() {
								public void run() {
									favorite_button.setVisibility(View.GONE);
									non_favorite_button.setVisibility(View.VISIBLE);
									Toast.makeText(DetailPage.this, R.string.remove_from_favorites, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}.start();
			}
		});
		// Chooses which of the two favorite buttons to show from the database on a background
		// thread, because the lookup may block.
		new Thread() {
			public void run() {
				if (db != null && db.contains(id, typeid)) {
					runOnUiThread(new Runnable() {
						public void run() {
							non_favorite_button.setVisibility(View.GONE);
							favorite_button.setVisibility(View.VISIBLE);
						}
					});
				}
				else {
					runOnUiThread(new Runnable() {
						public void run() {
							favorite_button.setVisibility(View.GONE);
							non_favorite_button.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Escapes every character that could end a JavaScript string or break the enclosing HTML:
	 * backslash, both quotes, angle brackets, ampersand, control characters and the two JS line
	 * separators.
	 */
	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int)c));
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Shows the loading indicator in place of the detail WebView and sends the first request; the
	 * reply arrives in hproseCallback and errors go to client.onError.
	 */
	private void initDetailViews() {
		detail = (WebView)findViewById(R.id.detail);
		detail.setVisibility(View.GONE);
		loading_more = findViewById(R.id.loading_more);
		loading_more.setVisibility(View.VISIBLE);
		no_connection = findViewById(R.id.no_connection);
		retry_button = (Button)findViewById(R.id.retry_button);
		retry_button.setOnClickListener(retryClickListener);
		client.invoke("get", new Object[]{type, id, lang}, hproseCallback, (Class)HashMap.class);
	}

	/**
	 * Used both by the user and by the error handler's backup switch; it hides the error view and
	 * repeats the same "get" call.
	 */
	private final View.OnClickListener retryClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			no_connection.setVisibility(View.GONE);
			loading_more.setVisibility(View.VISIBLE);
			client.invoke("get", new Object[]{type, id, lang}, hproseCallback);
		}
	};

	/**
	 * Receives the RPC result map and, on the UI thread, builds the detail HTML, stores the
	 * download link and enables adding to favorites.
	 */
	@SuppressWarnings({"unchecked" })
	private final HproseCallback<HashMap<String, ?>> hproseCallback = new HproseCallback<HashMap<String, ?>>() {
		public void handler(final HashMap<String, ?> result, Object[] args) {
			runOnUiThread(new Runnable() {
				public void run() {
					loading_more.setVisibility(View.GONE);
					detail.setVisibility(View.VISIBLE);
					detail.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					detail.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
					detail.getSettings().setAppCacheEnabled(true);
					detail.getSettings().setAppCacheMaxSize(1024 * 1024 * 100);
					ArrayList<String> screenshots = (ArrayList<String>)result.get("content_pics");
					ArrayList<HashMap<String, String>> dl = (ArrayList<HashMap<String, String>>)result.get("dl");
					StringBuilder sb = new StringBuilder(
							"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
							"<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n"
					);
					sb.append(
							"<style type=\"text/css\">\n" +
							"body {\n" +
							"    background-image: url(file:///android_asset/images/bg_rom.png);\n" +
							"    background-repeat: repeat;\n" +
							"    background-position: left center;\n" +
							"    width: 100%}\n" +
							"th {\n" +
							"    color: #669900;\n" +
							"}\n" +
							"#screenshots {\n" +
							"    width: 100%;\n" +
							"    background-image: url(file:///android_asset/images/bg_screenshots.png);\n" +
							"    background-repeat: repeat;\n" +
							"    background-position: left center;\n" +
							"    }\n" +
							"#screenshots img {\n" +
							"    width: 320px;\n" +
							"    height: 240px;\n" +
							"}\n" +
							"</style>\n"
					);
					sb.append("</head>\n<body style=\"margin:0;border:0;padding:0;\">\n");
					sb.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"4\">\n");
					// Each info row is added only when its field is present and not empty, and
					// every server value is HTML-encoded before it goes into the markup.
					if (result.get("click_point") != null && !"".equals(result.get("click_point").toString())) {
						sb.append(
								"  <tr>\n" +
								"    <th width=\"100\" align=\"right\">" + getString(R.string.downloaded) + "</th>\n" +
								"    <td>" + TextUtils.htmlEncode(result.get("click_point").toString()) + "</td>\n" +
								"  </tr>\n"
						);
					}
					if (result.get("game_size") != null && !"".equals(result.get("game_size").toString())) {
						sb.append(
								"  <tr>\n" +
								"    <th align=\"right\">" + getString(R.string.size) + "</th>\n" +
								"    <td>" + TextUtils.htmlEncode(result.get("game_size").toString()) + "</td>\n" +
								"  </tr>\n"
						);
					}
					if (result.get("game_type") != null && !"".equals(result.get("game_type").toString())) {
						sb.append(
								"  <tr>\n" +
								"    <th align=\"right\">" + getString(R.string.category) + "</th>\n" +
								"    <td>" + TextUtils.htmlEncode(result.get("game_type").toString()) + "</td>\n" +
								"  </tr>\n"
						);
					}
					sb.append("</table>\n");
					sb.append("<center id=\"screenshots\">\n");
					// With no screenshots the title picture is shown instead; String.valueOf turns
					// a missing title_pic into the text "null" rather than throwing.
					if (screenshots != null && screenshots.size() != 0) {
						int n = screenshots.size();
						for (int i = 0; i < n; i++) {
							sb.append("<img src=\"");
							sb.append(TextUtils.htmlEncode(String.valueOf(screenshots.get(i))));
							sb.append("\" />");
						}
					}
					else {
						sb.append("<img src=\"");
						sb.append(TextUtils.htmlEncode(String.valueOf(result.get("title_pic"))));
						sb.append("\" />");
					}
					sb.append("</center>\n");
					sb.append(
							"</body>\n" +
							"</html>"
					);
					detail.loadDataWithBaseURL(C.getBaseUrl(DetailPage.this), sb.toString(), "text/html", "utf-8", null);
					// When several download entries are returned the last one's "link" is used,
					// and the button bar appears only when at least one entry exists.
					if (dl.size() > 0) {
						download_url = dl.get(dl.size() - 1).get("link");
						button_bar.setVisibility(View.VISIBLE);
					}
					// The click copies the reply's fields into ContentValues, using an empty
					// string for any missing one, and db.replace stores them under id and typeid.
					non_favorite_button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							new Thread() {
								public void run() {
									ContentValues values=new ContentValues();
									values.put("title", result.get("title") != null ? result.get("title").toString() : "");
									values.put("title_pic", result.get("title_pic") != null ? result.get("title_pic").toString() : "");
									values.put("game_lng", result.get("game_lng") != null ? result.get("game_lng").toString() : "");
									values.put("click_point", result.get("click_point") != null ? result.get("click_point").toString() : "");
									values.put("game_size", result.get("game_size") != null ? result.get("game_size").toString() : "");
									values.put("game_type", result.get("game_type") != null ? result.get("game_type").toString() : "");
									values.put("game_point", result.get("game_point") != null ? result.get("game_point").toString() : "");
									if (db != null) {
										db.replace(id, typeid, values);
										runOnUiThread(new Runnable() {
											public void run() {
												non_favorite_button.setVisibility(View.GONE);
												favorite_button.setVisibility(View.VISIBLE);
												Toast.makeText(DetailPage.this, R.string.add_to_favorites, Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}.start();
						}
					});
					non_favorite_button.setEnabled(true);
				}
			});
		}
	};

	private final View.OnClickListener cancelDownloadClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			cancelDownload();
		}
	};

	private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			startDownload();
		}
	};

	private final View.OnClickListener cancelUnzipPSXClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			cancelUnzipPSX();
		}
	};

	private final View.OnClickListener unzipPSXClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			startUnzipPSX();
		}
	};

	private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			deleteROMFile();
		}
	};

	private final View.OnClickListener playClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			playGame();
		}
	};

	private final View.OnClickListener pathClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			openPathDialog();
		}
	};

	/**
	 * Created while the Activity is constructed on the UI thread, so Runnables posted from the
	 * worker threads run on the UI thread and may touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each Runnable below only forwards to the UI method of the same name; they are fields so that
	 * a worker can be given them and the progress ones can later be removed with removeCallbacks.
	 */
	private final Runnable downloadFailed = new Runnable() {
		public void run() {
			downloadFailed();
		}
	};

	private final Runnable downloadSuccess = new Runnable() {
		public void run() {
			downloadSuccess();
		}
	};

	private final Runnable unzipPSXFailed = new Runnable() {
		public void run() {
			unzipPSXFailed();
		}
	};

	private final Runnable unzipPSXSuccess = new Runnable() {
		public void run() {
			unzipPSXSuccess();
		}
	};

	private final Runnable unzipPSXCanceled = new Runnable() {
		public void run() {
			unzipPSXCanceled();
		}
	};

	private final Runnable downloadCanceled = new Runnable() {
		public void run() {
			downloadCanceled();
		}
	};

	/**
	 * Resets the UI exactly as a cancel does, leaving the partial file for a later resume, and
	 * then adds the error toast.
	 */
	private void downloadFailed() {
		downloadCanceled();
		Toast.makeText(DetailPage.this, R.string.download_failed, Toast.LENGTH_LONG).show();
	}

	/**
	 * Clearing downloadThread lets new downloads or an unzip start; PSX zips still need unzipping,
	 * so only other types get the play button here.
	 */
	private void downloadSuccess() {
		downloadThread = null;
		downloading_file.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		resume_btn.setVisibility(View.GONE);
		existed_file.setText(name + ".zip");
		existed_file.setVisibility(View.VISIBLE);
		if (typeid == 4) {
			download_psx_bios.setVisibility(View.VISIBLE);
			unzip_btn.setVisibility(View.VISIBLE);
			play_btn.setVisibility(View.GONE);
		}
		else {
			if (typeid == 2) {
				setting_gba_bios.setVisibility(View.VISIBLE);
			}
			play_btn.setVisibility(View.VISIBLE);
			unzip_btn.setVisibility(View.GONE);
		}
		action_bar.setVisibility(View.VISIBLE);
		// Counts successful ROM downloads in the "wigame_score" preference.
		sp.edit().putInt("wigame_score", sp.getInt("wigame_score", 0) + 1).commit();
	}

	/**
	 * Shows resume rather than download, because the ".downloading" file stays on disk and the
	 * next start sends a Range request from its length.
	 */
	private void downloadCanceled() {
		downloadThread = null;
		downloading_file.setVisibility(View.GONE);
		path_bar.setVisibility(View.VISIBLE);
		path_btn.setEnabled(false);
		progress.setVisibility(View.GONE);
		play_btn.setVisibility(View.GONE);
		resume_btn.setVisibility(View.VISIBLE);
		unzip_btn.setVisibility(View.GONE);
		action_bar.setVisibility(View.VISIBLE);
		if (typeid == 2) {
			setting_gba_bios.setVisibility(View.VISIBLE);
		}
		else if (typeid == 4) {
			download_psx_bios.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts only when neither worker is running, which keeps downloadThread and unzipPSXThread
	 * from both being set.
	 */
	private void startDownload() {
		if (downloadThread == null && unzipPSXThread == null) {
			cancel_btn.setOnClickListener(cancelDownloadClickListener);
			if (typeid == 2) {
				setting_gba_bios.setVisibility(View.GONE);
			}
			else if (typeid == 4) {
				download_psx_bios.setVisibility(View.GONE);
			}
			path_bar.setVisibility(View.GONE);
			action_bar.setVisibility(View.GONE);
			download_btn.setVisibility(View.GONE);
			downloading_file.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			progress_bar.setIndeterminate(true);
			// C.getDownloadUrl builds the address from the link returned by the RPC; the thread
			// writes "<name>.zip.downloading" and renames it to "<name>.zip" on success.
			downloadThread = new DownloadThread(C.getDownloadUrl(this, download_url), name + ".zip", downloadFailed, downloadCanceled, downloadSuccess);
			downloadThread.start();
		}
	}

	/**
	 * Only sets the interrupt flag; the thread checks it between 4 KB reads, so a cancel takes
	 * effect at the next chunk.
	 */
	private void cancelDownload() {
		if (downloadThread != null) {
			if (!downloadThread.isInterrupted()) {
				downloadThread.interrupt();
			}
		}
	}
	
	/**
	 * The cancel button is rebound to the unzip job because the same progress area serves both
	 * workers.
	 */
	private void startUnzipPSX() {
		if (downloadThread == null && unzipPSXThread == null) {
			cancel_btn.setOnClickListener(cancelUnzipPSXClickListener);
			download_psx_bios.setVisibility(View.GONE);
			path_bar.setVisibility(View.GONE);
			action_bar.setVisibility(View.GONE);
			existed_file.setText(getString(R.string.unziping) + name + ".zip");
			existed_file.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			progress_bar.setIndeterminate(true);
			unzipPSXThread = new UnzipPSXThread(unzipPSXFailed, unzipPSXCanceled, unzipPSXSuccess);
			unzipPSXThread.start();
		}
	}

	private void cancelUnzipPSX() {
		if (unzipPSXThread != null) {
			if (!unzipPSXThread.isInterrupted()) {
				unzipPSXThread.interrupt();
			}
		}
	}

	/**
	 * Like downloadFailed, this reuses the cancel reset and adds a toast; the zip stays so unzip
	 * can be retried.
	 */
	private void unzipPSXFailed() {
		unzipPSXCanceled();
		Toast.makeText(DetailPage.this, R.string.unzip_failed, Toast.LENGTH_LONG).show();
	}

	/**
	 * Relabels the file with the suffix that getPSXExtName now finds on disk.
	 */
	private void unzipPSXSuccess() {
		unzipPSXThread = null;
		progress.setVisibility(View.GONE);
		resume_btn.setVisibility(View.GONE);
		unzip_btn.setVisibility(View.GONE);
		play_btn.setVisibility(View.VISIBLE);
		action_bar.setVisibility(View.VISIBLE);
		download_psx_bios.setVisibility(View.VISIBLE);
		existed_file.setText(name + getPSXExtName());
	}

	private void unzipPSXCanceled() {
		unzipPSXThread = null;
		progress.setVisibility(View.GONE);
		resume_btn.setVisibility(View.GONE);
		unzip_btn.setVisibility(View.VISIBLE);
		play_btn.setVisibility(View.GONE);
		action_bar.setVisibility(View.VISIBLE);
		download_psx_bios.setVisibility(View.VISIBLE);
		existed_file.setText(name + ".zip");
	}

	/**
	 * Launches the ROM in each emulator listed for this type, in order, stopping at the first that
	 * starts; PSX passes the extracted image and other types pass the zip.
	 */
	private void playGame() {
		int[] emu_ids = C.PROMOTE_EMULATORS[typeid];
		int failures = 0;
		Uri rompath;
		if (typeid == 4) {
			rompath = Uri.fromFile(new File(path + name + getPSXExtName()));
		}
		else {
			rompath = Uri.fromFile(new File(path + name + ".zip"));
		}
		// Each attempt is an explicit-class VIEW Intent carrying the ROM Uri and the type's MIME
		// type from C.MIME_TYPE.
		for (int emu_id : emu_ids) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(
					C.EMULATOR_PACKAGE_NAMES[emu_id], 
					C.EMULATOR_CLASS_NAMES[emu_id]);
			intent.setDataAndType(rompath, C.MIME_TYPE[typeid]);
			try {
				startActivity(intent);
				return;
			}
			catch (ActivityNotFoundException e) {
				failures++;
			}
			catch (Exception t) {
			}
		}
		// Offers to install an emulator only if every attempt failed with "activity not found",
		// which also holds for an empty list; any other exception leads to the load-failed toast.
		if (failures == emu_ids.length) {
			alertToInstallEmulator();
		}
		else {
			Toast.makeText(DetailPage.this, R.string.load_rom_failed, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Offers the single emulator named in C.PROMOTE_EMULATOR for this type and opens a download
	 * page built from its package name; a device with nothing to handle the VIEW Intent gets a
	 * toast instead.
	 */
	private void alertToInstallEmulator() {
		new AlertDialog.Builder(DetailPage.this)
			   .setIcon(iconid)
			   .setTitle(R.string.install_emulator)
			   .setMessage(R.string.do_you_want_to_install_emulator)
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
						String emu_package_name = C.EMULATOR_PACKAGE_NAMES[C.PROMOTE_EMULATOR[typeid]];
					   	try {
			    			Uri uri = Uri.parse("https://downloads.example/android/emulators/" + emu_package_name + ".apk");
			    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    			startActivity(intent);
					   	}
					   	catch(ActivityNotFoundException e) {
			    			Toast.makeText(DetailPage.this, R.string.no_market_found, Toast.LENGTH_SHORT).show();
					   	}
				   }
			   })
			   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   dialog.dismiss();
				   }
			   })
               .show();
	}

	/**
	 * Deletes a file, or a folder after recursively deleting its contents; a path that does not
	 * exist is ignored.
	 */
	private void deleteAll(File path) {
		if (path.exists()) {
			if (path.isFile()) {
				path.delete();
			}
			else {
				File[] files = path.listFiles();
				for (File file : files) {
					deleteAll(file);
				}
				path.delete();
			}
		}
	}

	/**
	 * After confirmation, removes every file the download and unzip steps can create for this
	 * name, then puts the UI back into the download state.
	 */
	private void deleteROMFile() {
		new AlertDialog.Builder(DetailPage.this)
			   .setIcon(R.drawable.cancel)
			   .setTitle(getString(R.string.delete) + ":" + name)
			   .setMessage(R.string.are_you_sure_to_delete_this_rom)
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   	// Covers the partial and finished zip, upper- and lower-case image
					   	// suffixes, the ".table" companions and the folder that holds an extracted
					   	// EBOOT.PBP.
					   	File[] files = new File[]{
					   			new File(path + name + ".zip.downloading"),
					   			new File(path + name + ".zip"),
					   			new File(path + name + ".bin"),
					   			new File(path + name + ".iso"),
					   			new File(path + name + ".img"),
					   			new File(path + name + ".BIN"),
					   			new File(path + name + ".ISO"),
					   			new File(path + name + ".IMG"),
					   			new File(path + name + ".Z"),
					   			new File(path + name + ".Z.table"),
					   			new File(path + name + ".ZNX"),
					   			new File(path + name + ".ZNX.table"),
					   			new File(path + name)
					   	};
					   	// The first exception stops the loop with a toast, so files later in the
					   	// list are left and the UI is not reset.
					   	for (File file : files) {
							try {
								deleteAll(file);
							}
							catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(DetailPage.this, R.string.delete_failed, Toast.LENGTH_LONG).show();
								return;
							}
					   	}
						existed_file.setVisibility(View.GONE);
						action_bar.setVisibility(View.GONE);
						path_bar.setVisibility(View.VISIBLE);
						path_btn.setEnabled(true);
						download_btn.setVisibility(View.VISIBLE);
				   }
			   })
			   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   dialog.dismiss();
				   }
			   })
               .show();
	}

	/**
	 * Worker that downloads one URL into path + name, resuming from an existing ".downloading"
	 * file; it reports through the three Runnables and shares progress through the volatile fields
	 * of DetailPage.
	 */
	private class DownloadThread extends Thread {
		String url;
		String name;
		Runnable downloadFailed, downloadCanceled, downloadSuccess;

		public DownloadThread(String url, String name, Runnable downloadFailed, Runnable downloadCanceled, Runnable downloadSuccess) {
			this.url = url;
			this.name = name;
			this.downloadFailed = downloadFailed;
			this.downloadCanceled = downloadCanceled;
			this.downloadSuccess = downloadSuccess;
		}

		/**
		 * Connect timeout is 5 s and socket read timeout 60 s; every failure path closes the
		 * output and posts downloadFailed.
		 */
		public void run() {
			Log.d("download url", url);
			HttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			params.setParameter("http.connection.timeout", 5000);
			params.setParameter("http.socket.timeout", 60000);
			HttpGet request = new HttpGet(url);
			request.setHeader("User-Agent", "Emulator ROMs");
			// The target folder is created before the file is opened; if that fails the worker
			// posts failure without touching the network.
			if (!checkPath(path)) {
				handler.post(downloadFailed);
				return;
			}
			File file = new File(path + name + ".downloading");
			long fileLength = 0;
			OutputStream outputStream = null;
			int statusCode = HttpStatus.SC_OK;
			try {
				// Resume case: it asks for the bytes from the current length onward and then
				// requires HTTP 206, while a fresh start requires 200; any other status counts as
				// failure.
				if (file.exists()) {
					fileLength = file.length();
					request.setHeader("Range", "bytes=" + fileLength + "-");
					statusCode = HttpStatus.SC_PARTIAL_CONTENT; 
				}
				// Append mode keeps the bytes already downloaded, so resumed data lands after
				// them.
				outputStream = new BufferedOutputStream(new FileOutputStream(file, true));
				boolean canceled = false;
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == statusCode) {
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					// Totals include the bytes already on disk, e.g. 1,000,000 bytes kept and a
					// Content-Length of 3,000,000 give totalBytes 4,000,000 and a start of 25
					// percent; an unknown length (-1) leaves totalBytes at 0 or below and the bar
					// indeterminate.
					totalBytes = entity.getContentLength() + fileLength;
					readAllBytes = fileLength;
					if (totalBytes > 0) {
						percent = (int)(readAllBytes * 100 / totalBytes);
					}
					speed = 0;
					estimatedTime = -1;
					long readed;
					long time;
					long start_time = System.currentTimeMillis();
					// Starts the one-second UI refresh; the thread removes it once the read loop
					// ends.
					handler.post(downloadProgress);
					if (isInterrupted()) {
						canceled = true;
					}
					byte[] buffer = new byte[4096];
					// The interrupt flag is checked before each write, so a canceled download
					// never writes the chunk it was reading.
					while (!canceled && (readed = inputStream.read(buffer)) > -1) {
						if (isInterrupted()) {
							canceled = true;
							break;
						}
						outputStream.write(buffer, 0, (int)readed);
						readAllBytes += readed;
						time = System.currentTimeMillis() - start_time;
						if (time > 0) {
							// Speed counts only bytes from this session; continuing the example,
							// 500,000 new bytes in 2,000 ms give 250,000 B/s, and 2,500,000 left /
							// 250,000 = 10 s remaining.
							speed = (readAllBytes - fileLength) * 1000 / time;
							if (speed > 0) {
								estimatedTime = (totalBytes - readAllBytes) / speed;
							}
						}
						if (totalBytes > 0) {
							percent = (int)(readAllBytes * 100 / totalBytes);
						}
					}
					handler.removeCallbacks(downloadProgress);
					outputStream.close();
					if (canceled) {
						handler.post(downloadCanceled);
					}
					else {
						// Complete when the byte count matches, or when the server gave no length;
						// the rename drops ".downloading", e.g. "x.zip.downloading" becomes
						// "x.zip".
						if (readAllBytes == totalBytes || entity.getContentLength() < 0) {
							file.renameTo(new File(path + name));
							handler.post(downloadSuccess);
						}
						else {
							Log.e("error url", url);
							handler.post(downloadFailed);
						}
					}
				}
				else {
					// Wrong status: the stream opened for appending is closed without writing, so
					// an existing partial file stays as it was.
					try {
						outputStream.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					handler.post(downloadFailed);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				if (outputStream != null) {
					try {
						outputStream.close();
					}
					catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				handler.post(downloadFailed);
			}
		}
	};

	/**
	 * Written by whichever worker runs and read by freshProgress on the UI thread; volatile makes
	 * each write visible, and the single-worker guard keeps the two workers from writing at once.
	 */
	private volatile int percent = 0;
	private volatile long speed = 0;
	private volatile long totalBytes = 0;
	private volatile long readAllBytes = 0;
	private volatile long estimatedTime = 0; 
	/**
	 * Reposts itself every second, refreshing the views until the worker calls removeCallbacks.
	 */
	private final Runnable downloadProgress = new Runnable() {
		public void run() {
			freshProgress();
			handler.postDelayed(downloadProgress, 1000);
		}
	};

	/**
	 * Same loop for the unzip job, kept as a separate instance so each worker removes only its own
	 * callback.
	 */
	private final Runnable unzipPSXProgress = new Runnable() {
		public void run() {
			freshProgress();
			handler.postDelayed(unzipPSXProgress, 1000);
		}
	};

	/**
	 * Uses percentages and "read/total" only when the total is known; otherwise it shows bytes
	 * read while the bar stays indeterminate, and the time stays blank until the worker sets a
	 * non-negative estimate.
	 */
	private void freshProgress() {
		if (totalBytes > 0) {
			progress_bar.setIndeterminate(false);
			progress_bar.setProgress(percent);
			percent_view.setText(String.valueOf(percent) + "%");
			bytes_view.setText(sizeToString(readAllBytes) + "/" + sizeToString(totalBytes));
		}
		else {
			bytes_view.setText(sizeToString(readAllBytes));
		}
		if (estimatedTime >= 0) {
			time_view.setText(timeToString(estimatedTime));
		}
		speed_view.setText(sizeToString(speed) + "/s");
	}

	/**
	 * Worker that extracts the recognized PSX image files from "<name>.zip" next to it, each
	 * through a ".TMP" file that is renamed only after a full copy.
	 */
	private class UnzipPSXThread extends Thread {
		Runnable unzipFailed, unzipCanceled, unzipSuccess;

		public UnzipPSXThread(Runnable unzipFailed, Runnable unzipCanceled, Runnable unzipSuccess) {
			this.unzipFailed = unzipFailed;
			this.unzipCanceled = unzipCanceled;
			this.unzipSuccess = unzipSuccess;
		}

		/**
		 * Opens the zip and walks its entries; entries with unknown suffixes are skipped, and the
		 * job succeeds only if at least one entry matched.
		 */
		public void run() {
			ZipFile zfile;
			String filepath = path + name;
			try {
				zfile = new ZipFile(filepath + ".zip");
			}
			catch (IOException e) {
				e.printStackTrace();
				handler.post(unzipFailed);
				return;
			}
			boolean canceled = false;
			Enumeration<ZipEntry> zList = (Enumeration<ZipEntry>)zfile.entries();
			ZipEntry ze = null;
			byte[] buf = new byte[4096];
			String ext = null;
			while (!canceled && zList.hasMoreElements()) {
				ze = zList.nextElement();
				// Suffixes are matched in upper case; an EBOOT.PBP entry is written inside a
				// folder named after the ROM, so that folder is created first and a plain file in
				// its place is replaced.
				if (ze.getName().toUpperCase().endsWith("/EBOOT.PBP")) {
					ext = "/EBOOT.PBP";
					try {
						File dir = new File(filepath);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						else {
							if (dir.isFile()) {
								dir.delete();
								dir.mkdirs();
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						handler.post(unzipFailed);
						return;
					}
				}
				else if (ze.getName().toUpperCase().endsWith(".BIN")) {
					ext = ".BIN";
				}
				else if (ze.getName().toUpperCase().endsWith(".ISO")) {
					ext = ".ISO";
				}
				else if (ze.getName().toUpperCase().endsWith(".IMG")) {
					ext = ".IMG";
				}
				else if (ze.getName().toUpperCase().endsWith(".Z")) {
					ext = ".Z";
				}
				else if (ze.getName().toUpperCase().endsWith(".Z.TABLE")) {
					ext = ".Z.table";
				}
				else if (ze.getName().toUpperCase().endsWith(".ZNX")) {
					ext = ".ZNX";
				}
				else if (ze.getName().toUpperCase().endsWith(".ZNX.TABLE")) {
					ext = ".ZNX.table";
				}
				else {
					continue;
				}
				InputStream is = null;
				OutputStream os = null;
				long readed;
				// Progress restarts for each extracted entry and uses the entry's uncompressed
				// size, which is -1 when the zip does not record it.
				totalBytes = ze.getSize();
				readAllBytes = 0;
				percent = 0;
				speed = 0;
				estimatedTime = -1;
				long time;
				long start_time = System.currentTimeMillis();
				handler.post(unzipPSXProgress);
				if (isInterrupted()) {
					canceled = true;
					break;
				}
				try {
					// The entry is written to "<name><ext>.TMP", e.g. "<name>.BIN.TMP", so a
					// canceled or failed copy never leaves a file that getPSXExtName would accept
					// as finished.
					File file = new File(filepath + ext + ".TMP");
					os = new BufferedOutputStream(new FileOutputStream(file));
					is = new BufferedInputStream(zfile.getInputStream(ze));
					while (!canceled && (readed = is.read(buf)) != -1) {
						if (isInterrupted()) {
							canceled = true;
							break;
						}
						os.write(buf, 0, (int)readed);
						readAllBytes += readed;
						time = System.currentTimeMillis() - start_time;
						if (time > 0) {
							speed = readAllBytes * 1000 / time;
							if (speed > 0) {
								estimatedTime = (totalBytes - readAllBytes) / speed;
							}
						}
						if (totalBytes > 0) {
							percent = (int)(readAllBytes * 100 / totalBytes);
						}
					}
					handler.removeCallbacks(unzipPSXProgress);
					is.close();
					os.close();
					// A canceled copy leaves its ".TMP" file behind and only the complete copy is
					// renamed.
					if (!canceled) {
						file.renameTo(new File(filepath + ext));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					if (os != null) {
						try {
							os.close();
						}
						catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					if (is != null) {
						try {
							is.close();
						}
						catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					handler.post(unzipFailed);
					return;
				}
				// Checked again after each entry so a cancel stops further entries.
				if (isInterrupted()) {
					canceled = true;
				}
			}
			try {
				zfile.close();
			}
			catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// ext holds the last matched suffix, and null means the archive had no recognized
			// image, which is reported as a failure.
			if (canceled) {
				handler.post(unzipCanceled);
			}
			else {
				if (ext == null) {
					handler.post(unzipFailed);
				}
				else {
					handler.post(unzipSuccess);
				}
			}
		}
	};
	
	// Gba Bios
	private final Runnable downloadGbaBiosFailed = new Runnable() {
		public void run() {
			downloadGbaBiosFailed();
		}
	};

	private final Runnable downloadGbaBiosSuccess = new Runnable() {
		public void run() {
			downloadGbaBiosSuccess();
		}
	};

	private final Runnable downloadGbaBiosCanceled = new Runnable() {
		public void run() {
			downloadGbaBiosCanceled();
		}
	};

	/**
	 * Uses an existing "gba_bios.zip" at once; otherwise it downloads it with the shared
	 * DownloadThread, whose success handler then applies the bios.
	 */
	private final View.OnClickListener settingGbaBiosClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			File file = new File(path + "gba_bios.zip");
			if (file.exists()) {
				settingGbaBios();
			}
			else {
				// Same single-worker guard as ROM downloads; the four download-area views are
				// saved so the bios callbacks can restore them.
				if (downloadThread == null && unzipPSXThread == null) {
					saveVisibilityStates();
					progress_bar.setIndeterminate(true);
					downloadThread = new DownloadThread(C.getGbaBiosUrl(DetailPage.this), "gba_bios.zip", downloadGbaBiosFailed, downloadGbaBiosCanceled, downloadGbaBiosSuccess);
					downloadThread.start();
				}
			}
		}
	};

	private final Runnable downloadPsxBiosFailed = new Runnable() {
		public void run() {
			downloadPsxBiosFailed();
		}
	};

	private final Runnable downloadPsxBiosSuccess = new Runnable() {
		public void run() {
			downloadPsxBiosSuccess();
		}
	};

	private final Runnable downloadPsxBiosCanceled = new Runnable() {
		public void run() {
			downloadPsxBiosCanceled();
		}
	};

	/**
	 * Lists only the bios names from the R.array.psx_bios resource that are not yet in the folder,
	 * and shows no dialog when all of them exist.
	 */
	private final View.OnClickListener downloadPsxBiosClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String[] psx_bios = getResources().getStringArray(R.array.psx_bios);
			ArrayList<String> psx_bios_list = new ArrayList<String>();
			for (String psx_bios_item : psx_bios) {
				File file = new File(path + psx_bios_item);
				if (!file.exists()) {
					psx_bios_list.add(psx_bios_item);
				}
			}
			final String[] bios = psx_bios_list.toArray(new String[0]);
			if (bios.length != 0) {
				new AlertDialog.Builder(DetailPage.this)
					   .setTitle(R.string.psx_bios)
					   .setItems(bios, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
								File file = new File(path + bios[which]);
								if (!file.exists()) {
									// Each chosen file is downloaded under its own name into the
									// ROM folder, through the same ".downloading" then rename
									// steps.
									if (downloadThread == null && unzipPSXThread == null) {
										saveVisibilityStates();
										progress_bar.setIndeterminate(true);
										downloadThread = new DownloadThread(C.getPsxBiosUrl(DetailPage.this, bios[which]), bios[which], downloadPsxBiosFailed, downloadPsxBiosCanceled, downloadPsxBiosSuccess);
										downloadThread.start();
									}
								}
						   }
					   })
	               .show();
			}
		}
	};

	/**
	 * Bios callbacks clear downloadThread and restore the saved views; failure and success add a
	 * toast or apply the bios on top of that.
	 */
	private void downloadGbaBiosFailed() {
		downloadGbaBiosCanceled();
		Toast.makeText(DetailPage.this, R.string.download_failed, Toast.LENGTH_LONG).show();
	}

	private void downloadGbaBiosSuccess() {
		downloadGbaBiosCanceled();
		settingGbaBios();
	}

	/**
	 * Copies the first non-directory entry of "gba_bios.zip" to a fixed output file and ignores
	 * the rest; any IO error reaches settingGbaBios as an exception.
	 */
	private void upZipGbaBios() throws IOException {
		ZipFile zfile = new ZipFile(path + "gba_bios.zip");
		Enumeration<ZipEntry> zList = (Enumeration<ZipEntry>)zfile.entries();
		ZipEntry ze = null;
		byte[] buf = new byte[4096];
		while (zList.hasMoreElements()) {
			ze = zList.nextElement();
			if (!ze.isDirectory()) {
				OutputStream os = new BufferedOutputStream(
						new FileOutputStream("/sdcard/roms/gba/gba_bios.bin"));
				InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
				int readLen = 0;
				while ((readLen = is.read(buf)) != -1) {
					os.write(buf, 0, readLen);
				}
				is.close();
				os.close();
				break;
			}
		}
		zfile.close();
	}

	/**
	 * Extracts the bios itself when a particular GBA emulator package is installed; otherwise it
	 * sends the zip in a SPECIFY_BIOS Intent, and a missing handler throws and shows the failure
	 * toast.
	 */
	private void settingGbaBios() {
		try {
			try {
				getPackageManager().getPackageInfo("com.tiger.gba", 0);
				upZipGbaBios();
			}
			catch (PackageManager.NameNotFoundException e) {
				Intent intent = new Intent("com.androidemu.gba.action.SPECIFY_BIOS");
				intent.setDataAndType(Uri.fromFile(new File(path + "gba_bios.zip")), "application/x-gba-rom");
				startActivity(intent);
			}
			Toast.makeText(DetailPage.this, R.string.setting_gba_bios_success, Toast.LENGTH_LONG).show();
		}
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(DetailPage.this, R.string.setting_gba_bios_failed, Toast.LENGTH_LONG).show();
		}
	}

	private void downloadGbaBiosCanceled() {
		downloadThread = null;
		restoreVisibilityStates();
	}

	/**
	 * Holds the visibility of existed_file, action_bar, path_bar and download_btn, in that order,
	 * from before a bios download.
	 */
	private final int[] visibilityStates = new int[4];
	/**
	 * Must run before a bios DownloadThread starts, because restoreVisibilityStates reads the
	 * array and has no defaults of its own.
	 */
	private void saveVisibilityStates() {
		visibilityStates[0] = existed_file.getVisibility();
		visibilityStates[1] = action_bar.getVisibility();
		visibilityStates[2] = path_bar.getVisibility();
		visibilityStates[3] = download_btn.getVisibility();
		existed_file.setVisibility(View.GONE);
		action_bar.setVisibility(View.GONE);
		path_bar.setVisibility(View.GONE);
		download_btn.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		if (typeid == 2) {
			setting_gba_bios.setVisibility(View.GONE);
		}
		else if (typeid == 4) {
			download_psx_bios.setVisibility(View.GONE);
		}
	}

	/**
	 * The type's bios button is shown again unconditionally, since saveVisibilityStates hid it.
	 */
	private void restoreVisibilityStates() {
		progress.setVisibility(View.GONE);
		existed_file.setVisibility(visibilityStates[0]);
		action_bar.setVisibility(visibilityStates[1]);
		path_bar.setVisibility(visibilityStates[2]);
		download_btn.setVisibility(visibilityStates[3]);
		if (typeid == 2) {
			setting_gba_bios.setVisibility(View.VISIBLE);
		}
		else if (typeid == 4) {
			download_psx_bios.setVisibility(View.VISIBLE);
		}
	}

	private void downloadPsxBiosFailed() {
		downloadPsxBiosCanceled();
		Toast.makeText(DetailPage.this, R.string.download_psx_bios_failed, Toast.LENGTH_LONG).show();
	}

	private void downloadPsxBiosSuccess() {
		downloadPsxBiosCanceled();
		Toast.makeText(DetailPage.this, R.string.download_psx_bios_success, Toast.LENGTH_LONG).show();
	}

	private void downloadPsxBiosCanceled() {
		downloadThread = null;
		restoreVisibilityStates();
	}

	private ImageButton favorite_button;
	private ImageButton non_favorite_button;

	/**
	 * Lists only the subfolders of file, sorted by path, into the dirs field shared with
	 * listAdapter and the item click handler; an unreadable folder gives null dirs and an empty
	 * list.
	 */
	private void listSortedFiles(TextView dirview, File file) {
		dirview.setText(file.getPath());
		dirs = file.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		if (dirs != null) {
			Arrays.sort(dirs, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					return file1.compareTo(file2);
				}
			});
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Directory picker: the text view keeps the folder being browsed, and OK stores it into path.
	 */
	private void openPathDialog() {
		// If the saved folder cannot be created, browsing starts from the external storage root.
		if (!checkPath(path)) {
			path = Environment.getExternalStorageDirectory().getPath();
		}
		View folderDialogView = getLayoutInflater().inflate(R.layout.folder_dialog, null);
		final TextView dirview = (TextView)folderDialogView.findViewById(R.id.directory);
		listSortedFiles(dirview, new File(path));
		ImageButton folderAdd = (ImageButton)folderDialogView.findViewById(R.id.folder_add);
		ImageButton folderUp = (ImageButton)folderDialogView.findViewById(R.id.folder_up);
		ListView dirlist = (ListView)folderDialogView.findViewById(R.id.list);
		dirlist.setAdapter(listAdapter);
		View.OnClickListener folderAddClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				View view = getLayoutInflater().inflate(R.layout.new_folder, null);
				TextView pathname = (TextView)view.findViewById(R.id.pathname);
				final EditText foldername = (EditText)view.findViewById(R.id.foldername);
				pathname.setText(dirview.getText());
				final DialogInterface.OnClickListener saveClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						File dir = new File(dirview.getText().toString());
						File newDir = new File(dir, foldername.getText().toString());
						newDir.mkdir();
						listSortedFiles(dirview, dir);
					}
				};
				final AlertDialog dialog = new AlertDialog.Builder(DetailPage.this)
					   .setTitle(R.string.new_folder)
					   .setView(view)
					   .setPositiveButton(R.string.ok, saveClickListener)
					   .setNegativeButton(R.string.cancel, null)
					   .create();
				// Returns an empty string, dropping the text, when the inserted text as a whole
				// occurs in the list of forbidden characters, e.g. a typed "?" or "|"; other text
				// passes with its spans copied.
				foldername.setFilters(new InputFilter[]{new InputFilter() {
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						if ("\\/:*?<>\"|".contains(source.subSequence(start, end))) {
							return "";
						}
						CharSequence result = source.subSequence(start, end);
						if (source instanceof Spanned || source instanceof Spannable) {
							result = SpannableString.valueOf(result);
							TextUtils.copySpansFrom((Spanned)source, start, end, Object.class, (Spannable)result, 0);
						}
						return result;
					}
				}});
				// Enter runs the same save as OK and closes the dialog; returning false still lets
				// the key reach the text field.
				foldername.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v,int keyCode,KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_ENTER) {
							saveClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
							dialog.dismiss();
						}
						return false; 
					}
				});
				// OK is enabled only while the folder name is not empty.
				foldername.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() > 0);
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
				dialog.show();
			}
		};
		View.OnClickListener folderUpClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Going up stops at the root, where getParentFile returns null.
				File file = new File(dirview.getText().toString()).getParentFile();
				if (file != null) {
					listSortedFiles(dirview, file);
				}
			}
		};
		AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions map straight into dirs, which listSortedFiles replaces before each
				// notifyDataSetChanged, so the list and the array stay in step.
				File file = dirs[position];
				listSortedFiles(dirview, file);
			}
		};
		folderAdd.setOnClickListener(folderAddClickListener);
		folderUp.setOnClickListener(folderUpClickListener);
		dirlist.setOnItemClickListener(listItemClickListener);
		new AlertDialog.Builder(DetailPage.this)
			   .setIcon(R.drawable.folder)
			   .setTitle(R.string.download_to)
			   .setView(folderDialogView)
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   	// A trailing separator is added because the rest of the class concatenates
					   	// path and file names directly.
					   	path = dirview.getText().toString();
					   	if (!path.endsWith("/")) {
					   		path += "/";
					   	}
					   	path_view.setText(getString(R.string.download_to) + " " + path);
						// Switches to the existing-file layout when the zip is already in the
						// chosen folder.
						File file = new File(path + name + ".zip");
						if (file.exists()) {
							path_bar.setVisibility(View.GONE);
							download_btn.setVisibility(View.GONE);
							existed_file.setVisibility(View.VISIBLE);
							action_bar.setVisibility(View.VISIBLE);
						}
				   }
			   })
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   dialog.dismiss();
				   }
	           })
	           .show();
	}

	private File[] dirs;
	/**
	 * Adapter over the dirs field: one row per subfolder showing its name, and zero rows while
	 * dirs is null.
	 */
	private final BaseAdapter listAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			File dir = dirs[position];
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.dir_list_item, null);
			}
			TextView name = (TextView)convertView.findViewById(R.id.name);
			name.setText(dir.getName());
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return dirs[position];
		}

		@Override
		public int getCount() {
			if (dirs != null) {
				return dirs.length;
			}
			return 0;
		}
	};
}
