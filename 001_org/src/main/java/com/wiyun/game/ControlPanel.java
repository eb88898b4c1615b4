/*
 * Shows the account menu as a list whose row ids are string resource ids. The adapter picks either
 * the full menu or the one without switch account, depending on WiGame.isSwitchAccountForbidden,
 * and each row displays the string for its id. onListItemClick compares the clicked id with those
 * resource ids to open the matching screen, some through WiGame's context and others through
 * WiGame.navigator.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**User control panel.
 */
public class ControlPanel extends ListActivity {
	/**
	 * Each entry is a string resource id that serves both as the row's text and as its item id for
	 * click dispatch.
	 */
	private static final int[] allMenuIds = new int[] {
		Res.getStringId("wy_item_recharge"),
		Res.getStringId("wy_item_recharge_history"),
		Res.getStringId("wy_item_edit_account_retrieval"),
		Res.getStringId("wy_item_change_name"),
		Res.getStringId("wy_item_change_avatar"),
		Res.getStringId("wy_item_switch_account"),
		Res.getStringId("wy_item_privacy_and_other_settings"),
		Res.getStringId("wy_item_import_friends")
	};

	// same menu without the switch account item
	private static final int[] restrictedMenuIds = new int[] {
			Res.getStringId("wy_item_recharge"),
			Res.getStringId("wy_item_recharge_history"),
			Res.getStringId("wy_item_edit_account_retrieval"),
			Res.getStringId("wy_item_change_name"),
			Res.getStringId("wy_item_change_avatar"),
			Res.getStringId("wy_item_privacy_and_other_settings"),
			Res.getStringId("wy_item_import_friends")
		};

	private void initMenu() {
	}

	private void bindMenuAdapter() {
	      setListAdapter(new MenuAdapter());
	}

	private final class MenuAdapter extends BaseAdapter {
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// getCount and getItemId check the same flag on each call, so the row count and the
			// ids come from the same array.
			return WiGame.isSwitchAccountForbidden() ? restrictedMenuIds.length : allMenuIds.length;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			// The returned id is a string resource id, which getView uses as the row text and
			// onListItemClick uses to pick the action.
			return WiGame.isSwitchAccountForbidden() ? restrictedMenuIds[position] :
				allMenuIds[position];
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ControlPanel.this);
				convertView = inflater.inflate(Res.getLayout("wy_list_item_menu_style1"), null);
			}
			// The row layout's root is cast directly to TextView, so that layout must be a single
			// TextView.
			TextView tv = (TextView) convertView;
			tv.setText((int) getItemId(position));
			return convertView;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(Res.getLayout("wy_activity_control_panel"));

		initMenu();
		bindMenuAdapter();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
    	setListAdapter(null);
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Dispatch compares ids rather than positions, so it works for both menus even though
		// dropping the switch account row shifts the later positions.
		if (id == Res.getStringId("wy_item_edit_account_retrieval")) {
			WiGame.getContext().startActivity(new Intent(this, AccountRetrieval.class));
		} else if (id == Res.getStringId("wy_item_change_name")) {
			WiGame.navigator.open(ChangeMyName.class, null);
		} else if (id == Res.getStringId("wy_item_change_avatar")) {
			WiGame.navigator.open(ChangeMyPortrait.class, null);
		} else if (id == Res.getStringId("wy_item_privacy_and_other_settings")) {
			WiGame.navigator.open(PrivacyAndOtherSettings.class, null);
		} else if (id == Res.getStringId("wy_item_import_friends")) {
			WiGame.navigator.open(SearchUser.class, null);
		} else if (id == Res.getStringId("wy_item_recharge")) {
			WiGame.getContext().startActivity(new Intent(this, Recharge.class));
		} else if (id == Res.getStringId("wy_item_recharge_history")) {
			WiGame.navigator.open(RechargeHistory.class, null);
		} else if (id == Res.getStringId("wy_item_switch_account")) {
			Intent intent = new Intent(this, SwitchAccount.class);
			intent.putExtra("embedded", true);
			// Bound users are passed only when there are some; otherwise SwitchAccount receives no
			// bound_users extra.
			if (WiGame.boundUsers != null && !WiGame.boundUsers.isEmpty()) {
				intent.putExtra("bound_users", WiGame.boundUsers);
			}
			WiGame.getContext().startActivity(intent);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSearchRequested()
	 */
	@Override
	public boolean onSearchRequested() {
		// Returning false stops the search key from starting a search in this activity.
		return false;
	}
}
