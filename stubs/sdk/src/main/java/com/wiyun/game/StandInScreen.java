package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in base of the game network SDK's screens that are not rebuilt: shows the screen's name only.
 */
public class StandInScreen extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView name = new TextView(this);
		name.setText(getClass().getSimpleName());
		setContentView(name);
	}
}
