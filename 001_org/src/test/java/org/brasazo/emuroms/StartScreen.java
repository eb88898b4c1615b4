package org.brasazo.emuroms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import romserver.RomServer;

/**
 * The start command (see README), not a test: starts the ROM server stand-in, then one screen of
 * the app under Robolectric as Android would start it (HomePage, or the activity that -Dscreen
 * names, with -Dextras="name=text,name:int=1" and -Ddata=URI), runs it until idle, writes a
 * screenshot of its window to target/screen.png and prints the texts on the screen. The game
 * network SDK's screens are started after HomePage, which starts the SDK.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void start() throws Exception {
		RomServer.start(80);
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("org.brasazo.emuroms", System.getProperty("screen", HomePage.class.getName()));
			if (System.getProperty("data") != null) {
				intent.setData(Uri.parse(System.getProperty("data")));
			}
			// An empty or absent property splits into one empty entry, which the length check
			// skips. The limit of 2 keeps any further = in the value.
			for (String extra : System.getProperty("extras", "").split(",")) {
				String[] kv = extra.split("=", 2);
				if (kv.length < 2) continue;
				if (kv[0].endsWith(":int")) {
					// The 4 characters of ":int" are removed, so "level:int=1" gives the int extra
					// level = 1.
					intent.putExtra(kv[0].substring(0, kv[0].length() - 4), Integer.parseInt(kv[1]));
				} else {
					intent.putExtra(kv[0], kv[1]);
				}
			}
			if (intent.getComponent().getClassName().startsWith("com.wiyun.game.")) {
				// the game network SDK's screens run once the app has started the SDK, as HomePage does
				Robolectric.buildActivity(HomePage.class).setup();
			}
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			// About 3 s in all, idling every 100 ms so that server answers posted to the main
			// thread are shown.
			for (int i = 0; i < 30; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			View decor = activity.getWindow().getDecorView();
			// createBitmap throws on a width or height of 0, so the window must have been laid
			// out.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			new File("target").mkdirs();
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen: " + screen.getName() + (activity.isFinishing() ? " (finished)" : ""));
			printTexts(decor);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The latest dialog may belong to another activity, such as the HomePage started for
			// the SDK. Only one on this screen's window is printed.
			if (dialog != null && dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity) {
				System.out.println("dialog:");
				printTexts(dialog.getWindow().getDecorView());
			}
			System.out.println("screenshot: " + new File("target/screen.png").getAbsolutePath());
		} finally {
			// Stopped even on failure, so port 80 is free for the next start.
			RomServer.stop();
		}
	}

	private static void printTexts(View view) {
		// Views that are not visible are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
