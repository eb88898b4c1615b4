/*
 * Shows one RomsPage per ROM type as tabs inside an ActivityGroup, starting each page with its
 * type index as the "type" extra. It also saves the last chosen tab in preferences and reopens it
 * next time.
 */
package org.brasazo.emuroms;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

public class RomsTabPage extends ActivityGroup {

    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_page);

        sp = PreferenceManager.getDefaultSharedPreferences(RomsTabPage.this);
        
        int typeid = sp.getInt("myroms_type", 0);
        
        TabHost tabhost = (TabHost)findViewById(R.id.tab_host);
        tabhost.setup(this.getLocalActivityManager());
        TabWidget tabs = (TabWidget)findViewById(android.R.id.tabs);
        
        // One tab per entry of TYPE_ICON_IDS, so the tab index matches the type index.
        int n = C.TYPE_ICON_IDS.length;
        for (int i = 0; i < n; ++i) {
            // The first tab uses its own indicator layout.
            int tabresource = (i == 0) ? R.layout.tab_icon_indicator_f : R.layout.tab_icon_indicator;
            View tab_indicator = getLayoutInflater().inflate(tabresource, tabs, false);
            ImageView icon = (ImageView)tab_indicator.findViewById(R.id.icon);
            icon.setImageResource(C.TYPE_ICON_IDS[i]);
            Intent intent = new Intent(RomsTabPage.this, RomsPage.class);
            intent.putExtra("type", i);
            // The tab tag is ROM_TYPE[i], which C.getTypeId turns back into the index when the
            // choice is saved.
            TabHost.TabSpec tab = tabhost.newTabSpec(C.ROM_TYPE[i])
                .setIndicator(tab_indicator)
                .setContent(intent);
            tabhost.addTab(tab);
        }
        // The saved tab is selected before the listener is attached, so restoring it does not
        // write the preference again.
        tabhost.setCurrentTab(typeid);
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                sp.edit().putInt("myroms_type", C.getTypeId(tabId)).commit();
            }
        });
    }

}
