/*
 * Shows two paged tabs for the current app: tab 1 lists pending challenges and the other tab lists
 * challenge results grouped by definition. loadData requests 25 items starting at the size of the
 * active list. onServerEvent appends each page on the UI thread and stores the server total, which
 * hasMoreData uses. Pending replies are matched to the last request id and result replies to the
 * app id, so stale or foreign responses are dropped. There is no title row: positions index the
 * lists directly, followed by one hint or loading row.
 */
package com.wiyun.game;

import android.content.Intent;
import android.text.TextUtils;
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
import com.wiyun.game.model.entity.ChallengeScore;
import com.wiyun.game.model.entity.PendingChallenge;

import java.util.ArrayList;
import java.util.List;

/**Pending challenges and challenge results.
 *
 */
public class ChallengeList extends TabListActivity {
	/**
	 * Id of the latest pending-challenges request. Replies with any other id are ignored,
	 * including those sent for requests made before a reload.
	 */
	private long pendingRequestId;
	private List<PendingChallenge> pendingChallenges;
	private List<ChallengeScore> challengeResults;

	/**
	 * Fills a result row with the counts and points for one challenge definition; its app info
	 * supplies the name, icon and id.
	 */
	private View getResultView(View convertView, ViewGroup parent, ChallengeScore result) {
		View view = null;

		if (convertView == null || ((ItemHolder) convertView.getTag()).type != 20) {
			view = LayoutInflater.from(this).inflate(Res.getLayout("wy_list_item_challenge_results"), null);
			ItemHolder holder = new ItemHolder();
			holder.type = 20;
			holder.text = (TextView) view.findViewById(Res.id.wy_text);
			holder.text2 = (TextView) view.findViewById(Res.id.wy_text2);
			holder.text3 = (TextView) view.findViewById(Res.id.wy_text3);
			holder.text4 = (TextView) view.findViewById(Res.id.wy_text4);
			holder.text5 = (TextView) view.findViewById(Res.id.wy_text5);
			holder.text6 = (TextView) view.findViewById(Res.id.wy_text6);
			holder.text7 = (TextView) view.findViewById(Res.id.wy_text7);
			holder.text8 = (TextView) view.findViewById(Res.id.wy_text8);
			holder.image = (ImageView) view.findViewById(Res.id.wy_image);
			view.setTag(holder);
		} else {
			view = convertView;
		}

		ItemHolder holder = (ItemHolder) view.getTag();

		AppInfo app = result.getAppInfo();
		holder.text.setText(app.getName());
		holder.text2.setText(String.valueOf(result.getChallengeCount()));
		holder.text3.setText(String.valueOf(result.getWinCount()));
		holder.text4.setText(String.valueOf(result.getLossCount()));
		holder.text5.setText(String.valueOf(result.getTieCount()));

		StringBuilder sb = new StringBuilder();

		sb.append('+');
		sb.append(result.getPointsWon());
		holder.text6.setText(sb.toString());

		// Lost points are printed with their own sign, and a minus is added only for zero, so 0
		// shows as "-0" and -80 as "-80".
		sb.setLength(0);
		if (result.getPointsLost() == 0) {
			sb.append('-');
		}
		sb.append(result.getPointsLost());
		holder.text7.setText(sb.toString());

		sb.setLength(0);
		// Lost points are added to won points, so won 120 and lost -80 give a balance of 40, shown
		// as "+40". A zero or negative balance gets no plus sign.
		int balance = result.getPointsWon() + result.getPointsLost();
		sb.append(Res.getString("wy_label_balance_points")).append(": ").append(balance > 0 ? "+" : "").append(balance);
		holder.text8.setText(sb.toString());
		holder.image.setImageBitmap(ViewUtil.loadIcon(this, imageCache, false, "cha_", app.getId(), app.getIconUrl()));

		return view;
	}
	
	/**
	 * Fills a pending row with the challenger's name, the description and the bid, and loads the
	 * challenger's portrait by challenger id.
	 */
	private View getPendingView(View convertView, ViewGroup parent, PendingChallenge pc) {
		View view = null;

		if (convertView == null || ((ItemHolder) convertView.getTag()).type != 18) {
			view = LayoutInflater.from(this).inflate(Res.getLayout("wy_list_item_challenge"), null);
			ItemHolder holder = new ItemHolder();
			holder.type = 18;
			holder.text = (TextView) view.findViewById(Res.id.wy_text);
			holder.text2 = (TextView) view.findViewById(Res.id.wy_text2);
			holder.text3 = (TextView) view.findViewById(Res.id.wy_text3);
			holder.text4 = (TextView) view.findViewById(Res.id.wy_text4);
			holder.image = (ImageView) view.findViewById(Res.id.wy_image);
			view.setTag(holder);
		} else {
			view = convertView;
		}

		ItemHolder holder = (ItemHolder) view.getTag();

		Challenge challenge = pc.getChallenge();
		AppInfo app = pc.getAppInfo();
		holder.text.setText(app.getName());
		holder.text2.setText(String.format(Res.getString("wy_challenge_list_label_challenge_from_x"), challenge.getChallengerName()));
		holder.text3.setText(challenge.getDescription());
		holder.text4.setText(String.format(Res.getString("wy_challenge_list_label_bid_x"), challenge.getBid()));

		holder.image.setImageBitmap(ViewUtil.loadPortrait(this, imageCache, false, "p_", challenge.getChallengerId(),
				challenge.getPortraitUrl(), challenge.getPortraitOption()));

		return view;
	}

	@Override
	protected int getLayoutId() {
		return Res.getLayout("wy_activity_challenge_list");
	}

	@Override
	protected int getItemType(int position) {
		int viewType;
		if (currentTab == 1) {
			if (pendingChallenges.isEmpty()) {
				viewType = 2;
			} else if (position < pendingChallenges.size()) {
				viewType = 18;
			} else {
				viewType = 1;
			}
		} else {
			if (challengeResults.isEmpty()) {
				viewType = 2;
			} else if (position < challengeResults.size()) {
				viewType = 20;
			} else {
				viewType = 1;
			}
		}
		return viewType;
	}

	@Override
	protected View getView(int viewType, int position, View convertView, ViewGroup parent) {
		View view = null;
		switch (viewType) {
			case 1:
				view = getLoadingView(convertView, parent);
				break;
			case 2:
				view = getHintView(convertView, parent, (String) getItemAt(position));
				break;
			case 18:
				view = getPendingView(convertView, parent, (PendingChallenge) getItemAt(position));
				break;
			case 20:
				view = getResultView(convertView, parent, (ChallengeScore) getItemAt(position));
				break;
			default:
				throw new IllegalArgumentException("unknown tag");
		}
		return view;
	}

	@Override
	public void onServerEvent(final CallbackMessage event) {
		switch (event.type) {
			case 44: {
				// Only the reply to the current pendingRequestId is applied; otherwise a page from
				// an earlier request could be appended after a reload.
				if (event.requestId != pendingRequestId) {
					return;
				}

				if (event.failed) {
					runOnUiThread(new Runnable() {
						/* (non-Javadoc)
						 * @see java.lang.Runnable#run()
						 */
						@Override
						public void run() {
							Toast.makeText(ChallengeList.this, (String) event.data, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					return;
				}

				final List<PendingChallenge> list = (List<PendingChallenge>) event.data;
				runOnUiThread(new Runnable() {
					/* (non-Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void run() {
						pendingChallenges.addAll(list);
						totalCount = event.total;
						refreshList();
						ViewUtil.hideProgress(progressView);
					}
				});
				break;
			}
			case 45: {
				String appId = event.getParam("app_id");
				// Result replies carry no tracked id, so they are matched by their app_id
				// parameter instead.
				if (!TextUtils.equals(appId, this.appId)) {
					return;
				}

				if (event.failed) {
					runOnUiThread(new Runnable() {
						/* (non-Javadoc)
						 * @see java.lang.Runnable#run()
						 */
						@Override
						public void run() {
							Toast.makeText(ChallengeList.this, (String) event.data, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					return;
				}

				final List<ChallengeScore> list = (List<ChallengeScore>) event.data;
				runOnUiThread(new Runnable() {
					/* (non-Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void run() {
						challengeResults.addAll(list);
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
		return new int[] { 1, 2 };
	}

	/**
	 * Returns null for the trailing loading row, which getView renders without an item.
	 */
	protected Object getItemAt(int position) {
		Object item = null;
		if (currentTab == 1) {
			if (pendingChallenges.isEmpty()) {
				item = Res.getString("wy_label_no_pending_challenges");
			} else if (position < pendingChallenges.size()) {
				item = pendingChallenges.get(position);
			}
		} else {
			if (challengeResults.isEmpty()) {
				item = Res.getString("wy_label_no_challenge_results");
			} else if (position < challengeResults.size()) {
				item = challengeResults.get(position);
			}
		}
		return item;
	}

	@Override
	protected void loadData() {
		if (currentTab == 1) {
			// Only the pending request's id is kept; result replies are filtered by app id in
			// onServerEvent.
			pendingRequestId = RechargeApi.getPendingChallenges(appId, pendingChallenges.size(), 25);
		} else {
			RechargeApi.getChallengeResults(appId, challengeResults.size(), 25);
		}
	}

	@Override
	public void onChallengeUpdated(CallbackMessage message) {
		// Event 52 is acted on only when it succeeded and the pending tab is showing.
		switch (message.type) {
			case 52:
				if (message.failed) {
					return;
				}

				// reload pending challenges once a challenge has been handled
				if (currentTab == 1) {
					// Resetting the total and clearing the list first makes refreshList show the
					// empty state while the first page is requested again from offset 0. The new
					// request id causes any earlier in-flight page to be dropped.
					totalCount = 0;
					pendingChallenges.clear();
					currentTab = 1;
					refreshList();
					ViewUtil.showProgress(progressView);

					pendingRequestId = RechargeApi.getPendingChallenges(appId, 0, 25);
				}
				break;
		}
	}

	@Override
	protected void setupLists() {
		super.setupLists();

		pendingChallenges = new ArrayList<PendingChallenge>();
		challengeResults = new ArrayList<ChallengeScore>();
	}

	@Override
	protected int getItemCount() {
		// Adds one row after the items: the hint when the list is empty, and the loading row
		// otherwise.
		return currentTab == 1 ? pendingChallenges.size() + 1 : challengeResults.size() + 1;
	}

	@Override
	protected int getDataCount() {
		return currentTab == 1 ? pendingChallenges.size() : challengeResults.size();
	}

	@Override
	protected boolean isHeaderEnabled() {
		return false;
	}
	
	@Override
	protected boolean isSwipeEnabled() {
		return true;
	}

	@Override
	protected void clearData() {
		// Only the active tab's list is cleared.
		if (currentTab == 1) {
			pendingChallenges.clear();
		} else {
			challengeResults.clear();
		}
	}

	@Override
	protected boolean hasMoreData() {
		// True while the server total exceeds the number of items loaded on the active tab.
		if (currentTab == 1) {
			if (totalCount > pendingChallenges.size()) {
				return true;
			}
		} else {
			if (totalCount > challengeResults.size()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected int getListMode() {
		return 1;
	}

	@Override
	protected int getRefreshMode() {
		return 2;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Hint rows match no case and are ignored. Pending rows open ChallengeDetail. Result rows
		// open ChallengeHistoryList, passing the result's app info id and name as the
		// challenge_defid and challenge_defname extras that it reads in readIntent.
		switch (getItemType(position)) {
			case 18:{
				PendingChallenge pc = (PendingChallenge) getItemAt(position);
					Intent i = new Intent();
					i.putExtra("app_id", pc.getAppInfo().getAppId());
					i.putExtra("challenge_id", pc.getChallenge().getId());
					WiGame.navigator.open(ChallengeDetail.class, i);
				break;
			}
			case 1: {
				loadMore();
				break;
			}
			case 20: {
				ChallengeScore cs = (ChallengeScore) getItemAt(position);
				Intent i = new Intent();
				i.putExtra("app_id", appId);
				i.putExtra("challenge_defid", cs.getAppInfo().getId());
				i.putExtra("challenge_defname", cs.getAppInfo().getName());
				WiGame.navigator.open(ChallengeHistoryList.class, i);
				break;
			}
		}
	}
}
