package org.brasazo.emuroms;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: keep awake, automatic update check and the download server.
 */
public class PreferencePage extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The entries come from R.xml.preference. The activity saves changes to the default shared
		// preferences, which C reads.
		addPreferencesFromResource(R.xml.preference);
	}
}
