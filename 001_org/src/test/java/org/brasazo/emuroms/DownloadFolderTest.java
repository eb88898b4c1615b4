/*
 * Tests the download folder dialog of DetailPage for an sfc ROM (type 1). The sfc_path preference
 * gives the starting folder, and a folder made from the dialog shows up in its list. Choosing that
 * folder updates the path label, and the choice is written back to sfc_path when the page is torn
 * down. A JUnit temporary folder serves as the root, so anything created is removed after the
 * test.
 */
package org.brasazo.emuroms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The download folder of a ROM: chosen in the folder dialog, where a new folder can be made. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFolderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void newFolderIsMadeChosenAndKept() {
		String root = tmp.getRoot().getPath();
		// The stored path ends in a slash, but the dialog shows it without one.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("sfc_path", root + "/").commit();
		ActivityController<DetailPage> controller = Robolectric.buildActivity(DetailPage.class,
				new Intent().putExtra("type", 1).putExtra("id", "2001").putExtra("title", "Quest")).setup();
		DetailPage detail = controller.get();
		detail.findViewById(R.id.path_btn).performClick();
		AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(root, ((TextView) folders.findViewById(R.id.directory)).getText().toString());

		// folder_add opens a second dialog for the name; OK creates the folder on disk inside the
		// current one.
		folders.findViewById(R.id.folder_add).performClick();
		AlertDialog newFolder = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) newFolder.findViewById(R.id.foldername)).setText("saves");
		newFolder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(root, "saves").isDirectory());

		ListView dirs = (ListView) folders.findViewById(R.id.list);
		// The new folder is the only entry in the otherwise empty root.
		assertEquals(1, dirs.getAdapter().getCount());
		dirs.performItemClick(null, 0, 0);
		folders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The label joins the download_to text and the path, keeping its trailing slash.
		assertEquals(detail.getString(R.string.download_to) + " " + root + "/saves/",
				((TextView) detail.findViewById(R.id.path)).getText().toString());
		// a folder that can no longer be listed empties the list
		detail.findViewById(R.id.path_btn).performClick();
		folders = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog now opens in saves, so folder_up moves back to root, whose list holds saves.
		folders.findViewById(R.id.folder_up).performClick();
		dirs = (ListView) folders.findViewById(R.id.list);
		// Deleting saves before clicking it leaves a folder that can no longer be listed.
		assertTrue(new File(root, "saves").delete());
		dirs.performItemClick(null, 0, 0);
		assertEquals(0, dirs.getCount());
		// Tearing down saves the chosen folder, still root/saves/, because the failed click did
		// not change the choice.
		controller.pause().stop().destroy();
		assertEquals(root + "/saves/", PreferenceManager.getDefaultSharedPreferences(detail).getString("sfc_path", null));
	}
}
