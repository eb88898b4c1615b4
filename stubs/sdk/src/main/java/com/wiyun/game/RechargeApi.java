package com.wiyun.game;

import com.wiyun.game.event.CallbackMessage;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.model.entity.ChallengeEntry;
import com.wiyun.game.model.entity.ChallengeRecord;
import com.wiyun.game.model.entity.ChallengeScore;
import com.wiyun.game.model.entity.PendingChallenge;
import com.wiyun.game.model.entity.RechargeCard;
import com.wiyun.game.model.entity.RechargeResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game network's billing and challenge calls; not the real service. Billing answers
 * unpaid (card orders stay unpaid, the web payments fail); challenges are paged from the in-memory
 * lists below, empty until a test fills them. Replies go out through EventBus; nothing is sent anywhere.
 */
public class RechargeApi {
	public static final List<PendingChallenge> pendingChallenges = new ArrayList<PendingChallenge>();
	public static final List<ChallengeScore> challengeScores = new ArrayList<ChallengeScore>();
	public static final List<ChallengeRecord> challengeRecords = new ArrayList<ChallengeRecord>();
	public static final List<ChallengeEntry> challengeEntries = new ArrayList<ChallengeEntry>();

	private static final List<RechargeCard> cards = Arrays.asList(
			new RechargeCard("szx", "China Mobile card", 180),
			new RechargeCard("unicom", "China Unicom card", 180),
			new RechargeCard("telecom", "China Telecom card", 180));

	/** order id -> user id of the card orders not cancelled */
	private static final Map<String, String> orders = new HashMap<String, String>();

	/** the status every card order reports; only a test sets another */
	static int orderStatus = RechargeResult.UNPAID;

	private static int lastOrder;

	private static long lastRequest;

	public static void loadRechargeCards() {
		send(81, false, new ArrayList<RechargeCard>(cards));
	}

	public static void submitCard(String cardType, String cardNumber, String cardPassword, int faceValue) {
		String orderId = "order" + ++lastOrder;
		orders.put(orderId, WiGame.getCurrentUserId());
		send(75, false, orderId);
	}

	public static void queryOrder(String orderId) {
		if (orders.containsKey(orderId)) {
			send(80, false, new RechargeResult(orderStatus));
		} else {
			send(80, true, "No such order");
		}
	}

	public static void cancelPending(String userId) {
		orders.values().removeAll(Collections.singleton(userId));
	}

	public static void submitAlipay(float amount) {
		send(76, true, "Alipay is not available");
	}

	public static void submitBank(float amount, String bankCode) {
		send(77, true, "Mobile bank payment is not available");
	}

	public static void submitPaypal(float amount) {
		send(78, true, "PayPal is not available");
	}

	public static long getPendingChallenges(String appId, int offset, int count) {
		return sendPage(44, pendingChallenges, appId, offset, count);
	}

	public static long getChallengeResults(String appId, int offset, int count) {
		return sendPage(45, challengeScores, appId, offset, count);
	}

	public static long getChallengeHistory(String appId, String challengeDefId, int offset, int count) {
		return sendPage(47, challengeRecords, appId, offset, count);
	}

	public static long getMyChallengeHistory(String appId, String challengeDefId, int offset, int count) {
		return sendPage(48, challengeEntries, appId, offset, count);
	}

	private static void send(int code, boolean failed, Object payload) {
		CallbackMessage msg = new CallbackMessage();
		msg.code = code;
		msg.failed = failed;
		msg.payload = payload;
		EventBus.getInstance().post(msg);
	}

	private static long sendPage(int type, List<?> store, String appId, int offset, int count) {
		CallbackMessage msg = new CallbackMessage();
		msg.type = type;
		msg.requestId = ++lastRequest;
		msg.total = store.size();
		msg.data = new ArrayList<Object>(store.subList(Math.min(offset, store.size()),
				Math.min(offset + count, store.size())));
		msg.params.put("app_id", appId);
		EventBus.getInstance().post(msg);
		return msg.requestId;
	}
}
