/*
 * Hosts one ListPage per region as tabs, all for the same ROM type and category. When the activity
 * is started with a data URI, type, category and region come from its query parameters; otherwise
 * they come from intent extras, with the region taken from the saved preference. Each tab change
 * writes the selected region back to that preference, so the next opening starts on it.
 */
package org.brasazo.emuroms;

import android.app.ActivityGroup;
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

public class ListTabPage extends ActivityGroup {
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_page);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		TabHost tabhost = (TabHost) findViewById(R.id.tab_host);
		tabhost.setup(getLocalActivityManager());
		TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);
		int typeid;
		int category;
		int region;
		Uri uri = getIntent().getData();
		if (uri != null) {
			typeid = C.getTypeId(uri.getQueryParameter("type"));
			category = C.getCategoryId(uri.getQueryParameter("category"));
			region = C.getRegionId(uri.getQueryParameter("region"), sp.getInt("region", 0));
		} else {
			Intent intent = getIntent();
			typeid = intent.getIntExtra("type", 0);
			category = intent.getIntExtra("category", 0);
			region = sp.getInt("region", 0);
		}
		// A negative type id shows a toast and finishes the activity instead of building tabs.
		if (typeid >= 0) {
			int len = C.REGIONS.length;
			int layout;
			for (int i = 0; i < len; i++) {
				// Only the first tab uses the alternative indicator layout.
				layout = (i == 0) ? R.layout.tab_indicator_f : R.layout.tab_indicator;
				View tabIndicator = getLayoutInflater().inflate(layout, tabs, false);
				TextView title = (TextView) tabIndicator.findViewById(R.id.title);
				title.setText(C.REGION_STRING_IDS[i]);
				Intent intent = new Intent(this, ListPage.class);
				intent.putExtra("type", typeid);
				intent.putExtra("category", category);
				// The tab index is passed as the region, so tab i, REGIONS[i] and
				// REGION_STRING_IDS[i] must line up.
				intent.putExtra("region", i);
				TabHost.TabSpec tab = tabhost.newTabSpec(C.REGIONS[i])
						.setIndicator(tabIndicator)
						.setContent(intent);
				tabhost.addTab(tab);
			}
			// region is used as a tab index. It is applied before the change listener is attached,
			// so restoring the tab does not rewrite the preference.
			tabhost.setCurrentTab(region);
			tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				public void onTabChanged(String tabId) {
					// tabId is the REGIONS entry given to newTabSpec, and getRegionId maps it back
					// to its index for storage.
					sp.edit().putInt("region", C.getRegionId(tabId, 0)).commit();
				}
			});
		} else {
			Toast.makeText(this, R.string.not_support_the_type_rom, Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
