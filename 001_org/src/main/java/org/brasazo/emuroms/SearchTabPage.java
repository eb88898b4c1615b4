/*
 * Builds a tabbed search screen with one tab per region, each hosting a SearchPage given the same
 * type and query. The type, region and query come from a search intent's app data or from a view
 * URI's query parameters; any other action finishes the activity. The starting region's tab is
 * preselected, and later tab switches are saved to shared preferences under "region".
 */
package org.brasazo.emuroms;

import android.app.ActivityGroup;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

public class SearchTabPage extends ActivityGroup {
	
	private SharedPreferences sp;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_page);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		int regionId = 0;
		int type = 0;
		String query = null;
		String action = getIntent().getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			Intent intent = getIntent();
			query = intent.getStringExtra(SearchManager.QUERY);
			Bundle bundle = intent.getBundleExtra(SearchManager.APP_DATA);
			if (bundle != null) {
				// Without an APP_DATA bundle, type and region both stay 0.
				type = bundle.getInt("type");
				regionId = bundle.getInt("region");
			}
		} else if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = getIntent().getData();
			type = C.getTypeId(uri.getQueryParameter("type"));
			// A negative type id means the type is unsupported, so the activity shows a toast and
			// ends before building any tabs.
			if (type < 0) {
				Toast.makeText(this, R.string.not_support_the_type_rom, Toast.LENGTH_LONG)
						.show();
				finish();
				return;
			}
			String region = uri.getQueryParameter("region");
			// The saved "region" preference is the fallback that C.getRegionId is given.
			regionId = C.getRegionId(region,
					sp.getInt("region", 0));
			query = uri.getQueryParameter("query");
		} else {
			finish();
			return;
		}
		TabHost tabHost = (TabHost) findViewById(R.id.tab_host);
		tabHost.setup(this.getLocalActivityManager());
		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		int count = C.REGIONS.length;
		for (int i = 0; i < count; i++) {
			int layoutId = (i == 0 ? R.layout.tab_indicator_f
					: R.layout.tab_indicator);
			View tabIndicator = getLayoutInflater().inflate(layoutId,
					tabWidget, false);
			TextView tabName = (TextView) tabIndicator.findViewById(R.id.title);
			tabName.setText(C.REGION_STRING_IDS[i]);
			Intent intent = new Intent(this, SearchPage.class);
			intent.putExtra("type", type);
			// The tab index is passed as the region, so the tab position and the region id match;
			// setCurrentTab(regionId) below relies on this.
			intent.putExtra("region", i);
			intent.putExtra("query", query);
			TabHost.TabSpec tab = tabHost.newTabSpec(C.REGIONS[i]).setIndicator(
					tabIndicator).setContent(intent);
			tabHost.addTab(tab);
		}
		tabHost.setCurrentTab(regionId);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The tab id is that region's C.REGIONS entry, mapped back to its id with 0 as the
				// default.
				sp.edit().putInt("region", C.getRegionId(tabId, 0)).commit();
			}
		});
	}

}
