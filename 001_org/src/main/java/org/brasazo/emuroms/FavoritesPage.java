/*
 * Lists the favorites stored in DbAdapter and opens the detail page for a tapped entry. The
 * favorites query runs on a worker thread, and the adapter and list are built in a runnable posted
 * back to the UI thread. A header view is shown when there are no rows, and it also shifts every
 * item position by one. Each later onResume reloads the cursor the same way. onDestroy closes the
 * cursor that is current at that point.
 */
package org.brasazo.emuroms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class FavoritesPage extends Activity {

	/**
	 * Null until initList's posted runnable runs; onResume checks this to tell a first load from a
	 * reload.
	 */
	private SimpleCursorAdapter adapter;
	private View no_more;
	private View no_more_msg;
	private DbAdapter db;
	/**
	 * The cursor the adapter currently shows; it is replaced on each reload.
	 */
	private Cursor cursor;

	// Escapes a value so it stays inside a single-quoted JavaScript string in an inline script
	private static String escapeForScript(final String value) {
		// Backslashes are escaped first so the backslashes added for quotes are not doubled.
		// Turning "<" into \x3c keeps a "</script>" inside the value from ending the script block.
		// A null value becomes the text "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
	}

	private final SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
		public boolean setViewValue(final View view, final Cursor cursor, final int index) {
			// The "title_pic" column is bound to the icon view. The page shows the bundled
			// placeholder image and swaps in the remote picture only after it loads, so a URL that
			// fails keeps the placeholder.
			if (view instanceof WebView) {
				((WebView)view).getSettings().setJavaScriptEnabled(true);
				((WebView)view).getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				((WebView)view).getSettings().setAppCacheEnabled(true);
				((WebView)view).getSettings().setAppCacheMaxSize(1024*1024*100); // 100mb

				((WebView)view).loadDataWithBaseURL(C.getBaseUrl(FavoritesPage.this),
					"<body style=\"margin:0;border:0;padding:0;\"><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"72\" height=\"72\"><tr><td valign=\"middle\"><img id=\"p\" src=\"file:///android_asset/images/unknown.png\" width=\"72\" /><script type='text/javascript'>var pic = new Image();pic.src = '"+
						escapeForScript(cursor.getString(index))
						+"';pic.onload = function() {document.getElementById('p').src=pic.src;}</script></td></tr></table></body>",
					"text/html", "utf-8", null);
				((WebView)view).setFocusable(false);
				((WebView)view).setFocusableInTouchMode(false);
				((WebView)view).setClickable(false);
				((WebView)view).setBackgroundColor(android.graphics.Color.TRANSPARENT);
				return true;
			}
			// Ratings are stored as text on a 10-point scale and halved for the bar, so "7" shows
			// 3.5 stars; a null or non-numeric value throws NumberFormatException.
			if (view instanceof RatingBar) {
				((RatingBar)view).setRating(Float.parseFloat(cursor.getString(index)) / 2);
				return true;
			}
			// Returning false lets SimpleCursorAdapter bind the remaining text columns itself.
			return false;
		}
	};

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long rowId) {
			// The no_more header takes list position 0, so the adapter row is position - 1.
			final Cursor cursor = (Cursor)adapter.getItem(position - 1);

			final String id = cursor.getString(cursor.getColumnIndex("id"));
			final int type = cursor.getInt(cursor.getColumnIndex("type"));
			final String title = cursor.getString(cursor.getColumnIndex("title"));
			final String title_pic = cursor.getString(cursor.getColumnIndex("title_pic"));
			final String game_lng =  cursor.getString(cursor.getColumnIndex("game_lng"));
			final String game_point = cursor.getString(cursor.getColumnIndex("game_point"));

			// The stored point value is halved here as it is for the rating bar.
			openDetailPage(id, type, title, title_pic, game_lng, Float.parseFloat(game_point) / 2);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.favorites);

		// The DbAdapter singleton keeps the helper it built from the first context it receives, so
		// the application context is passed rather than this activity.
		db = DbAdapter.open(getApplicationContext());

		initTopViews();
		initList();
		initFooterView();
	}

	@Override
	protected void onDestroy() {
		// Only the latest cursor is closed here; earlier ones were closed when changeCursor
		// replaced them.
		if (cursor != null) cursor.close();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On the first resume the adapter is usually still null because initList's thread has not
		// posted yet; that first load is left to initList.
		if (adapter != null) {
			final ProgressDialog pd = ProgressDialog.show(this, getText(R.string.favorites), getText(R.string.loading));
			new Thread() {
				public void run() {
					// The query runs off the UI thread. The field is assigned inside the posted
					// runnable, with the cursor that this reload opened.
					final Cursor reloaded = db.list();
					runOnUiThread(new Runnable() {
						public void run() {
							cursor = reloaded;
							// changeCursor also closes the previous cursor, so a reload does not
							// leave the old one open.
							adapter.changeCursor(cursor);
							adapter.notifyDataSetChanged();
							// The header is kept in the list and only shown or hidden, so the
							// position offset used in the click listener stays the same.
							if (adapter.getCount() == 0) {
								no_more.setVisibility(View.VISIBLE);
								no_more_msg.setVisibility(View.VISIBLE);
							} else {
								no_more.setVisibility(View.GONE);
								no_more_msg.setVisibility(View.GONE);
							}
							pd.cancel();
						}
					});
				}
			}.start();
		}
	}

	private void initTopViews() {
		final ImageView top_icon = (ImageView) findViewById(R.id.top_icon);
		final TextView top_title = (TextView) findViewById(R.id.top_title);

		final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
		top_title.setKeepScreenOn(PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("keep_awake", true));
		top_title.setTypeface(tf);

		top_icon.setImageResource(R.drawable.favorites);
		top_title.setText(R.string.favorites);
	}

	private void initList() {
		final ProgressDialog pd = ProgressDialog.show(this, getText(R.string.favorites), getText(R.string.loading));
		new Thread() {
			public void run() {
				// The query runs on the worker thread; every view and adapter step below waits for
				// the UI-thread runnable.
				cursor = db.list();
				runOnUiThread(new Runnable() {
					public void run() {
						adapter = new SimpleCursorAdapter(FavoritesPage.this, R.layout.list_item, cursor,
							new String[] { "title", "title_pic", "click_point", 
							"game_type", "game_lng", "game_size", "game_point" },
							new int[] { R.id.title, R.id.icon, R.id.download, R.id.category, R.id.language, R.id.size, R.id.rate });
						adapter.setViewBinder(viewBinder);

						final ListView list = (ListView) findViewById(R.id.list);
						// The header is added before setAdapter, the order ListView has required
						// on older platform versions. Because it is added as not selectable, taps
						// on it do not reach the click listener.
						no_more = getLayoutInflater().inflate(R.layout.no_more, null);
						no_more_msg = no_more.findViewById(R.id.no_more_msg);
						if (cursor.getCount() == 0) {
							no_more.setVisibility(View.VISIBLE);
							no_more_msg.setVisibility(View.VISIBLE);
						} else {
							no_more.setVisibility(View.GONE);
							no_more_msg.setVisibility(View.GONE);
						}
						list.addHeaderView(no_more, null, false);
						list.setHeaderDividersEnabled(true);
						list.setAdapter(adapter);
						list.setOnItemClickListener(itemClickListener);
						pd.cancel();
					}
				});
			}
		}.start();

	}

	private void initFooterView() {
		final ViewGroup footer = (ViewGroup) findViewById(R.id.footer);
		AdManager.setAdViews(this, footer);
	}

	/**
	 * The rating is passed as a float already on the 0 to 5 scale, alongside the other fields
	 * under the same names as the database columns.
	 */
	public void openDetailPage(String id, int type, String title, String pic, String game_lng, float game_point) {
		Intent intent = new Intent(this, DetailPage.class);
		intent.putExtra("id", id);
		intent.putExtra("type", type);
		intent.putExtra("title", title);
		intent.putExtra("title_pic", pic);
		intent.putExtra("game_lng", game_lng);
		intent.putExtra("game_point", game_point);
		startActivity(intent);
	}

}
