/*
 * Checks that the SDK control panel's menu follows the static WiGame.switchAccountForbidden flag.
 * The menu has eight items with Switch account at position 5 while the flag is off, and seven
 * items without it when the flag is on. A click at the same position opens whichever screen now
 * sits there. The flag is static, so the test sets it back at the end.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.model.api.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest extends SdkScreenTestBase {
	@Test
	public void menuFollowsSwitchForbiddenAndOpensChosenScreen() {
		ControlPanel panel = start(ControlPanel.class, new Intent());
		ListView list = panel.getListView();
		ListAdapter menu = list.getAdapter();
		assertEquals(8, menu.getCount());
		assertEquals("Switch account", ((TextView) menu.getView(5, null, list)).getText().toString());

		// Two bound users, which the Switch account screen receives as the bound_users extra along
		// with embedded=true.
		WiGame.boundUsers = new ArrayList<UserInfo>(Arrays.asList(new UserInfo(), new UserInfo()));
		list.performItemClick(null, 5, menu.getItemId(5));
		Intent i = nextStarted();
		assertEquals(SwitchAccount.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("embedded", false));
		assertEquals(2, ((List<?>) i.getSerializableExtra("bound_users")).size());

		WiGame.switchAccountForbidden = true;
		// The adapter reads the flag on each call, so the count drops without the list being
		// rebuilt.
		assertEquals(7, menu.getCount());
		// the same position is now the privacy item
		list.performItemClick(null, 5, menu.getItemId(5));
		assertEquals(PrivacyAndOtherSettings.class.getName(), nextStarted().getComponent().getClassName());
		WiGame.switchAccountForbidden = false;
	}
}
