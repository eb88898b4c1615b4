/*
 * Shows a grid of categories for one ROM type and opens the list page for the category the user
 * taps. The type comes either from a "type" query parameter on the launching URI or from a "type"
 * int extra. A negative type ends the activity at once. Otherwise the header, grid and footer are
 * set up in that order. The grid rows are built once per type in a static cache, which every
 * instance of the page shares.
 */
package org.brasazo.emuroms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryPage extends Activity {

	/**
	 * Index into categories, data, C.TYPE_ICON_IDS and C.TYPE_STRING_IDS; it is set in onCreate
	 * before any of the init methods read it.
	 */
	private int typeid;

	private final View.OnClickListener searchClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			onSearchRequested();
		}
	};

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The grid has no header, so position indexes data[typeid] directly; the tapped row's
			// "category" value is sent along with the type.
			Intent intent = new Intent(CategoryPage.this, ListTabPage.class);
			intent.putExtra("type", typeid);
			intent.putExtra("category", (Integer) data[typeid].get(position).get("category"));
			startActivity(intent);
		}
	};

	/**
	 * One row per type id, each listing indices into the R.array.category string array; type 1,
	 * for example, has no category 3.
	 */
	private final static int[][] categories = new int[][] {
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 },
		{ 0, 1, 2, 4, 5, 6, 7, 8, 9, 11, 14, 15, 17, 27 },
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
			16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27 },
		{ 0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
			17, 18, 22, 23, 24, 25, 26 },
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 15, 17, 19,
			22, 23, 24, 25, 26, 27 },
	};

	/**
	 * Lazily filled cache, one row list per type id; it lives as long as the class, so each type's
	 * list is built at most once per process.
	 */
	private final static ArrayList<HashMap<String, ?>>[] data = new ArrayList[C.TYPE_STRING_IDS.length];

	/**
	 * Returns the cached list when present, otherwise builds one map per entry of
	 * categories[typeid]; for typeid 1, the fourth map is {category=4, title=category_titles[4]}.
	 */
	private static ArrayList<HashMap<String, ?>> getData(Context context, int typeid) {
		if (data[typeid] != null) return data[typeid];

		final String[] category_titles = context.getResources().getStringArray(R.array.category);

		final int[] category = categories[typeid];
		data[typeid] = new ArrayList<HashMap<String, ?>>(category.length);
		for (int i = 0, n = category.length; i < n; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("category", category[i]);
			item.put("title", category_titles[category[i]]);
			data[typeid].add(item);
		}

		return data[typeid];
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.category);

		Intent intent = getIntent();
		// This local Uri shadows the static data cache inside onCreate.
		Uri data = intent.getData();
		if (data != null) {
			typeid = C.getTypeId(intent.getData().getQueryParameter("type"));
		} else {
			typeid = intent.getIntExtra("type", 0);
		}

		// C.getTypeId can yield a negative id for an unknown type string, and that id would index
		// past the arrays, so the page shows a message and closes instead.
		if (typeid < 0) {
			Toast.makeText(this, R.string.not_support_the_type_rom, Toast.LENGTH_LONG).show();
			finish();
		} else {
			initTopViews();
			initGrid();
			initFooterView();
		}
	}

	private void initFooterView() {
		final ViewGroup footer = (ViewGroup) findViewById(R.id.footer);
		AdManager.setAdViews(this, footer);
	}

	private void initTopViews() {
		final ImageView top_icon = (ImageView) findViewById(R.id.top_icon);
		final TextView top_title = (TextView) findViewById(R.id.top_title);

		final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
		// The screen stays on while this view is shown unless the "keep_awake" preference is
		// false; it defaults to true.
		top_title.setKeepScreenOn(PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("keep_awake", true));
		top_title.setTypeface(tf);

		top_icon.setImageResource(C.TYPE_ICON_IDS[typeid]);
		top_title.setText(C.TYPE_STRING_IDS[typeid]);

		final ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
		search_button.setOnClickListener(searchClickListener);
	}

	private void initGrid() {
		final ArrayList<HashMap<String, ?>> data = getData(this, typeid);

		final SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.grid_item,
			new String[] { "category", "title" }, new int[] { R.id.griditem_icon, R.id.griditem_title }) {
			// SimpleAdapter calls this for the Integer "category" value bound to the icon view, so
			// the category number, not a resource id, reaches C.setCategoryIconEffect.
			public void setViewImage(ImageView v, int value) {
				C.setCategoryIconEffect(v, value);
			}

			public void setViewText(TextView v, String text) {
				super.setViewText(v, text);
				// A new Typeface is loaded from assets each time a title is bound.
				Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
				v.setTypeface(tf);
			}
		};
		final GridView category_grid = (GridView) findViewById(R.id.category_grid);
		category_grid.setAdapter(adapter);
		category_grid.setOnItemClickListener(itemClickListener);
	}

	@Override
	public boolean onSearchRequested() {
		// The current type travels in the search app-data bundle under "type", so the search that
		// is started can tell which type it was opened from.
		Bundle appData = new Bundle();
		appData.putInt("type", typeid);
		startSearch(null, false, appData, false);
		return true;
	}

}
