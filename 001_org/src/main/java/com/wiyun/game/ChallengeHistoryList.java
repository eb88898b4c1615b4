/*
 * Shows a paged history of challenges for one challenge definition, split into two tabs: when
 * currentTab is 2 it lists ChallengeRecord items received from challengers, and otherwise
 * ChallengeEntry items the user sent. loadData asks RechargeApi for 25 items starting at the size
 * of the active list. onServerEvent appends each returned page on the UI thread and stores the
 * server total, which hasMoreData compares with the list size. getItemType, getItemAt and
 * getItemCount share one position scheme: a title row at position 0, data rows at position minus
 * one, then one trailing hint or loading row.
 */
package com.wiyun.game;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.CallbackMessage;
import com.wiyun.game.model.entity.AppInfo;
import com.wiyun.game.model.entity.Challenge;
import com.wiyun.game.model.entity.ChallengeEntry;
import com.wiyun.game.model.entity.ChallengeRecord;
import com.wiyun.game.model.entity.ChallengeResult;

import java.util.ArrayList;
import java.util.List;

/**Challenge list for a specific challenge definition.
 * Start with an intent with a string extra "challenge_defid": challenge definition ID
 * and a string extra "challenge_defname": challenge definition name.
 */
public class ChallengeHistoryList extends TabListActivity {
	/**
	 * Both extras are read in readIntent; the id filters every history request and the name
	 * becomes the activity title.
	 */
	private String challengeDefId;
	private String challengeDefName;

	/**
	 * Challenges received, shown when currentTab is 2, and filled page by page from event 47.
	 */
	private List<ChallengeRecord> challengeRecords;
	/**
	 * Challenges sent, shown on the other tab, and filled from event 48.
	 */
	private List<ChallengeEntry> myChallengeEntries;

	/**
	 * Builds a received-challenge row, with the outcome icon and points seen from the user's side,
	 * so the bid counts as gained on a win and lost on a loss.
	 */
	private View getRecordView(View convertView, ViewGroup parent, ChallengeRecord cr) {
		View view = null;

		// A recycled view is reused only when its holder carries type 18, so the child views are
		// looked up once per inflated view.
		if (convertView == null || ((ItemHolder) convertView.getTag()).type != 18) {
			view = LayoutInflater.from(this).inflate(Res.getLayout("wy_list_item_history_challenge"), null);
			ItemHolder holder = new ItemHolder();
			holder.type = 18;
			holder.text = (TextView) view.findViewById(Res.id.wy_text);
			holder.text2 = (TextView) view.findViewById(Res.id.wy_text2);
			holder.text3 = (TextView) view.findViewById(Res.id.wy_text3);
			holder.text4 = (TextView) view.findViewById(Res.id.wy_text4);
			holder.image = (ImageView) view.findViewById(Res.id.wy_image);
			holder.image2 = (ImageView) view.findViewById(Res.id.wy_image2);
			view.setTag(holder);
		} else {
			view = convertView;
		}

		ItemHolder holder = (ItemHolder) view.getTag();

		AppInfo app = cr.getAppInfo();
		Challenge challenge = cr.getChallenge();
		ChallengeResult result = cr.getResult();
		holder.text.setText(app.getName());
		holder.text2.setText(String.format(Res.getString("wy_label_challenge_from_x"), challenge.getChallengerName()));
		holder.text3.setText(challenge.getDescription());

		int points = challenge.getBid();
		// Entry rows can hide these two views, and a view recycled from such a row would stay
		// hidden unless they are made visible here.
		holder.text4.setVisibility(View.VISIBLE);
		holder.image2.setVisibility(View.VISIBLE);
		// Outcome -1 is a loss, 0 a tie, 1 a win and 2 a rejection, and any other value clears the
		// icon. With a bid of 50, outcome -1 shows "-50", outcome 1 shows "+50", and the other
		// cases show "0".
		switch (result.getOutcome()) {
			case -1:
				points = -points;
				holder.image2.setImageResource(Res.drawable.wy_icon_loss);
				break;
			case 0:
				points = 0;
				holder.image2.setImageResource(Res.drawable.wy_icon_tie);
				break;
			case 1:
				holder.image2.setImageResource(Res.drawable.wy_icon_win);
				break;
			case 2:
				points = 0;
				holder.image2.setImageResource(Res.drawable.wy_icon_reject);
				break;
			default:
				holder.image2.setImageResource(0);
				points = 0;
				break;
		}
		// Only positive values get an explicit plus sign, because negative values already carry
		// their minus from String.valueOf.
		holder.text4.setText(points > 0 ? "+" + points : String.valueOf(points));

		holder.image.setImageBitmap(ViewUtil.loadPortrait(this, imageCache, false, "p_", challenge.getId(),
				challenge.getPortraitUrl(), challenge.getPortraitOption()));

		return view;
	}

	/**
	 * Builds a sent-challenge row from the target's name and portrait URL, using the same layout
	 * and holder type as getRecordView.
	 */
	private View getEntryView(View convertView, ViewGroup parent, ChallengeEntry ce) {
		View view = null;

		if (convertView == null || ((ItemHolder) convertView.getTag()).type != 18) {
			view = LayoutInflater.from(this).inflate(Res.getLayout("wy_list_item_history_challenge"), null);
			ItemHolder holder = new ItemHolder();
			holder.type = 18;
			holder.text = (TextView) view.findViewById(Res.id.wy_text);
			holder.text2 = (TextView) view.findViewById(Res.id.wy_text2);
			holder.text3 = (TextView) view.findViewById(Res.id.wy_text3);
			holder.text4 = (TextView) view.findViewById(Res.id.wy_text4);
			holder.image = (ImageView) view.findViewById(Res.id.wy_image);
			holder.image2 = (ImageView) view.findViewById(Res.id.wy_image2);
			view.setTag(holder);
		} else {
			view = convertView;
		}

		ItemHolder holder = (ItemHolder) view.getTag();

		AppInfo app = ce.getAppInfo();
		Challenge challenge = ce.getChallenge();
		holder.text.setText(app.getName());
		holder.text2.setText(String.format(Res.getString("wy_label_challenge_to_x"), ce.getTargetName()));
		holder.text3.setText(challenge.getDescription());

		// Only entries with status 1 show a result; for any other status the icon and the points
		// are hidden.
		if (ce.getStatus() == 1) {
			int points = challenge.getBid();
			holder.image2.setVisibility(View.VISIBLE);
			// The outcome is read from the opponent's side, so the icons are swapped relative to
			// getRecordView. With a bid of 50, outcome -1 shows the win icon and "+50", and
			// outcome 1 shows the loss icon and "-50".
			switch (ce.getOutcome()) {
				case -1:
					holder.image2.setImageResource(Res.drawable.wy_icon_win);
					break;
				case 0:
					points = 0;
					holder.image2.setImageResource(Res.drawable.wy_icon_tie);
					break;
				case 1:
					points = -points;
					holder.image2.setImageResource(Res.drawable.wy_icon_loss);
					break;
				case 2:
					points = 0;
					holder.image2.setImageResource(Res.drawable.wy_icon_reject);
					break;
				default:
					holder.image2.setImageResource(0);
					points = 0;
					break;
			}
			holder.text4.setVisibility(View.VISIBLE);
			holder.text4.setText(points > 0 ? "+" + points : String.valueOf(points));
		} else {
			holder.image2.setVisibility(View.GONE);
			holder.text4.setVisibility(View.GONE);
		}

		holder.image.setImageBitmap(ViewUtil.loadPortrait(this, imageCache, false, "p_", challenge.getId(),
				ce.getTargetPortraitUrl(), challenge.getPortraitOption()));

		return view;
	}

	@Override
	protected int getLayoutId() {
		return Res.getLayout("wy_activity_challenge_history_list");
	}

	@Override
	protected int getItemType(int position) {
		int viewType;
		switch (position) {
			case 0:
				viewType = 16;
				break;
			default:
				if (currentTab == 2) {
					if (challengeRecords.isEmpty()) {
						viewType = 2;
					} else if (position - 1 < challengeRecords.size()) {
						viewType = 18;
					} else {
						viewType = 1;
					}
				} else {
					if (myChallengeEntries.isEmpty()) {
						viewType = 2;
					} else if (position - 1 < myChallengeEntries.size()) {
						viewType = 19;
					} else {
						viewType = 1;
					}
				}
				break;
		}
		return viewType;
	}

	@Override
	protected View getView(int viewType, int position, View convertView, ViewGroup parent) {
		View view = null;
		switch (viewType) {
			case 16:
				view = getTitleView(convertView, parent, (String) getItemAt(position));
				break;
			case 1:
				view = getLoadingView(convertView, parent);
				break;
			case 2:
				view = getHintView(convertView, parent, (String) getItemAt(position));
				break;
			case 18:
				view = getRecordView(convertView, parent, (ChallengeRecord) getItemAt(position));
				break;
			case 19:
				view = getEntryView(convertView, parent, (ChallengeEntry) getItemAt(position));
				break;
			default:
				throw new IllegalArgumentException("unknown tag");
		}
		return view;
	}

	@Override
	protected void readIntent(Intent intent) {
		super.readIntent(intent);
		challengeDefId = intent.getStringExtra("challenge_defid");
		challengeDefName = intent.getStringExtra("challenge_defname");
	}

	@Override
	public void onServerEvent(final CallbackMessage event) {
		// Event 47 carries a page of received challenges and event 48 a page of sent ones. On
		// failure, event.data holds the message that is shown before the activity closes.
		switch (event.type) {
			case 47: {
				if (event.failed) {
					runOnUiThread(new Runnable() {
						/* (non-Javadoc)
						 * @see java.lang.Runnable#run()
						 */
						@Override
						public void run() {
							Toast.makeText(ChallengeHistoryList.this, (String) event.data, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					return;
				}

				final List<ChallengeRecord> list = (List<ChallengeRecord>) event.data;
				// The page, the server's total (which drives hasMoreData), the list refresh and
				// the progress hiding are all taken on the UI thread, where the adapter reads them.
				runOnUiThread(new Runnable() {
					/* (non-Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void run() {
						challengeRecords.addAll(list);
						totalCount = event.total;
						refreshList();
						ViewUtil.hideProgress(progressView);
					}
				});
				break;
			}
			case 48: {
				if (event.failed) {
					runOnUiThread(new Runnable() {
						/* (non-Javadoc)
						 * @see java.lang.Runnable#run()
						 */
						@Override
						public void run() {
							Toast.makeText(ChallengeHistoryList.this, (String) event.data, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					return;
				}

				final List<ChallengeEntry> list = (List<ChallengeEntry>) event.data;
				runOnUiThread(new Runnable() {
					/* (non-Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void run() {
						myChallengeEntries.addAll(list);
						totalCount = event.total;
						refreshList();
						ViewUtil.hideProgress(progressView);
					}
				});
				break;
			}
		}
	}

	@Override
	protected int[] getItemTypes() {
		return new int[] { 2, 1 };
	}

	/**
	 * Returns the title string at position 0 and the hint string when the active list is empty.
	 * Otherwise it returns the element at position minus one, or null for the trailing loading
	 * row.
	 */
	protected Object getItemAt(int position) {
		Object item = null;
		switch (position) {
			case 0:
				item = Res.getString("wy_label_challenge_history");
				break;
			default:
				if (currentTab == 2) {
					if (challengeRecords.isEmpty()) {
						item = Res.getString("wy_label_no_challenge_history");
					} else if (position - 1 < challengeRecords.size()) {
						item = challengeRecords.get(position - 1);
					}
				} else {
					if (myChallengeEntries.isEmpty()) {
						item = Res.getString("wy_label_no_my_challenge_history");
					} else if (position - 1 < myChallengeEntries.size()) {
						item = myChallengeEntries.get(position - 1);
					}
				}

				break;
		}
		return item;
	}

	@Override
	protected void loadData() {
		if (currentTab == 2) {
			RechargeApi.getChallengeHistory(appId, challengeDefId, challengeRecords.size(), 25);
		} else {
			RechargeApi.getMyChallengeHistory(appId, challengeDefId, myChallengeEntries.size(), 25);
		}
	}

	@Override
	protected void setupLists() {
		super.setupLists();

		setTitle(challengeDefName);

		challengeRecords = new ArrayList<ChallengeRecord>();
		myChallengeEntries = new ArrayList<ChallengeEntry>();
	}

	@Override
	protected int getItemCount() {
		// Adds two rows: the title and one trailing row, which is the hint when the list is empty
		// and the loading row otherwise. So 3 items give 5 rows, and no items give 2.
		return currentTab == 2 ? (challengeRecords.size() + 2) : (myChallengeEntries.size() + 2);
	}

	@Override
	protected int getDataCount() {
		return currentTab == 2 ? challengeRecords.size() : myChallengeEntries.size();
	}

	@Override
	protected boolean isHeaderEnabled() {
		return false;
	}

	@Override
	protected void clearData() {
		// Only the active tab's list is cleared, with tab 1 mapped to the sent entries and any
		// other tab to the received records.
		if (currentTab == 1) {
			myChallengeEntries.clear();
		} else {
			challengeRecords.clear();
		}
	}

	@Override
	protected boolean hasMoreData() {
		// True while the server total exceeds what has been loaded, for example a total of 60 with
		// 50 loaded.
		if (currentTab == 2) {
			if (totalCount > challengeRecords.size()) {
				return true;
			}
		} else {
			if (totalCount > myChallengeEntries.size()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected int getListMode() {
		return 2;
	}

	@Override
	protected int getRefreshMode() {
		return 2;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The type is recomputed from the position. Hint rows do nothing, the loading row fetches
		// the next page, and data rows open ChallengeDetail with the item's app id and challenge
		// id.
		switch (getItemType(position)) {
			case 2:
				break;
			case 1:
				loadMore();
				break;
			case 18: {
				ChallengeRecord cr = (ChallengeRecord) getItemAt(position);

				Intent i = new Intent();
				i.putExtra("app_id", cr.getAppInfo().getAppId());
				i.putExtra("challenge_id", cr.getChallenge().getId());
				WiGame.navigator.open(ChallengeDetail.class, i);
				break;
			}
			case 19: {
				ChallengeEntry ce = (ChallengeEntry) getItemAt(position);

				Intent i = new Intent();
				i.putExtra("app_id", ce.getAppInfo().getAppId());
				i.putExtra("challenge_id", ce.getChallenge().getId());
				WiGame.navigator.open(ChallengeDetail.class, i);
				break;
			}
		}
	}
}
