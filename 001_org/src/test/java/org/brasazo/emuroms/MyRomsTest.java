/*
 * Builds a temporary PSX folder and checks that RomsPage for type 4 lists only its games, plays
 * them, offers the emulator's installer and deletes them. The folder holds a subfolder with an
 * EBOOT.PBP, a .bin game, a BIOS-named .bin and a text file, and psx_path is pointed at it before
 * the page opens. The expected list has two rows, the folder first. A click starts the emulator,
 * or shows an install dialog when nothing can take the intent. A long press followed by a dialog
 * choice and its positive button removes a file and shrinks the list.
 */
package org.brasazo.emuroms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** My ROMs: the files of a system's folder, played or deleted. */
@RunWith(RobolectricTestRunner.class)
public class MyRomsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsPlaysAndDeletesPsxRoms() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, "Racing").mkdir();
		for (String name : new String[] { "Racing/EBOOT.PBP", "Quest.bin", "scph1001.bin", "notes.txt" }) {
			new File(dir, name).createNewFile();
		}
		// The path gets a trailing slash, the same form the other tests store in every *_path
		// preference.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("psx_path", dir.getPath() + "/").commit();
		RomsPage page = Robolectric.buildActivity(RomsPage.class, new Intent().putExtra("type", 4)).setup().get();
		ListView list = (ListView) page.findViewById(R.id.list);
		// The adapter is only set once posted work has run, so the loop sleeps and drains the main
		// looper until it is there; it has no deadline.
		while (list.getAdapter() == null) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Footer views count in the adapter, so they are subtracted to get the number of ROM rows.
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("Racing", ((Map) list.getAdapter().getItem(0)).get("name"));

		// Row 0 is the Racing folder, and the play intent's data is the EBOOT.PBP inside it, so
		// choosing a folder plays that file.
		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(C.EMULATOR_CLASS_NAMES[4], play.getComponent().getClassName());
		assertEquals(new File(dir, "Racing/EBOOT.PBP").toURI().getPath(), play.getData().getPath());
		// no emulator: its installer is offered over HTTPS
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		list.performItemClick(null, 0, 0);
		// Turned off again so that the browser intent sent by the dialog's positive button is
		// recorded rather than refused.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https", shadowOf(page).getNextStartedActivity().getData().getScheme());

		// the long press is consumed, so the item is not played as well
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
		// Item 1 of the long-press dialog, followed by the positive button of the next dialog,
		// deletes row 1, which is Quest.bin.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(dir, "Quest.bin").exists());
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
	}
}
