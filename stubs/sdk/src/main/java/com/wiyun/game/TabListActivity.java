package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wiyun.game.event.CallbackMessage;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.ServerEventListener;

/**
 * Stand-in for the game network SDK's two-tab list screen; not the real class. The layout holds the
 * tab buttons wy_tab and wy_tab2 (currentTab 1 and 2), the list and wy_ll_progress_panel; the rows
 * come from the subclass hooks, and the SDK's events arrive through EventBus while the screen lives.
 */
public abstract class TabListActivity extends ListActivity implements ServerEventListener {
	protected int currentTab;

	protected int totalCount;

	protected String appId;

	protected ImageCache imageCache;

	protected View progressView;

	private BaseAdapter adapter;

	protected abstract int getLayoutId();

	protected abstract int getItemCount();

	/** row type of a position: 1 loading row, 2 hint row, 16 title row, others the screen's own */
	protected abstract int getItemType(int position);

	/** row types that get a recycling bin of their own; all others share one */
	protected abstract int[] getItemTypes();

	protected abstract View getView(int viewType, int position, View convertView, ViewGroup parent);

	protected abstract int getDataCount();

	protected abstract boolean hasMoreData();

	protected abstract void clearData();

	protected abstract void loadData();

	// Mode flags the screens declare; this stand-in has a single list, refresh and header mode.
	protected abstract boolean isHeaderEnabled();

	protected abstract int getListMode();

	protected abstract int getRefreshMode();

	protected boolean isSwipeEnabled() {
		return false;
	}

	protected void readIntent(Intent intent) {
		appId = intent.getStringExtra("app_id");
	}

	protected void setupLists() {
		imageCache = WiGame.imageCache;
		progressView = findViewById(Res.getId("wy_ll_progress_panel"));
		View.OnClickListener tabs = new View.OnClickListener() {
			public void onClick(View v) {
				switchTab(v.getId() == Res.getId("wy_tab") ? 1 : 2);
			}
		};
		findViewById(Res.getId("wy_tab")).setOnClickListener(tabs);
		findViewById(Res.getId("wy_tab2")).setOnClickListener(tabs);
	}

	public void onChallengeUpdated(CallbackMessage message) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		readIntent(getIntent());
		setupLists();
		currentTab = 1;
		adapter = new RowAdapter();
		setListAdapter(adapter);
		EventBus.getInstance().register(this);
		ViewUtil.showProgress(progressView);
		loadData();
	}

	@Override
	protected void onDestroy() {
		EventBus.getInstance().unregister(this);
		super.onDestroy();
	}

	private void switchTab(int tab) {
		currentTab = tab;
		totalCount = 0;
		clearData();
		refreshList();
		ViewUtil.showProgress(progressView);
		loadData();
	}

	protected void refreshList() {
		adapter.notifyDataSetChanged();
	}

	protected void loadMore() {
		if (hasMoreData()) {
			ViewUtil.showProgress(progressView);
			loadData();
		}
	}

	protected View getLoadingView(View convertView, ViewGroup parent) {
		return getTextRow(convertView, 1, Res.getString(hasMoreData() ? "wy_label_load_more" : "wy_label_no_more"));
	}

	protected View getHintView(View convertView, ViewGroup parent, String hint) {
		return getTextRow(convertView, 2, hint);
	}

	protected View getTitleView(View convertView, ViewGroup parent, String title) {
		return getTextRow(convertView, 16, title);
	}

	private View getTextRow(View convertView, int type, String text) {
		if (convertView == null || ((ItemHolder) convertView.getTag()).type != type) {
			ItemHolder holder = new ItemHolder();
			holder.type = type;
			holder.text = new TextView(this);
			holder.text.setPadding(12, 12, 12, 12);
			holder.text.setTag(holder);
			convertView = holder.text;
		}
		((ItemHolder) convertView.getTag()).text.setText(text);
		return convertView;
	}

	private final class RowAdapter extends BaseAdapter {
		public int getCount() {
			return getItemCount();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return getItemTypes().length + 1;
		}

		@Override
		public int getItemViewType(int position) {
			int[] types = getItemTypes();
			int type = getItemType(position);
			for (int i = 0; i < types.length; i++) {
				if (types[i] == type) {
					return i + 1;
				}
			}
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return TabListActivity.this.getView(getItemType(position), position, convertView, parent);
		}
	}
}
