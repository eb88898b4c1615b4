package com.wiyun.game.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game network SDK's event bus: posted messages reach the registered screens later on
 * the main thread, as a server reply would; not the real class.
 */
public class EventBus {
	private static final EventBus instance = new EventBus();

	private final List<Object> listeners = new ArrayList<Object>();

	public static EventBus getInstance() {
		return instance;
	}

	public void register(Object listener) {
		listeners.add(listener);
	}

	public void unregister(Object listener) {
		listeners.remove(listener);
	}

	public void post(final CallbackMessage msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (Object l : new ArrayList<Object>(listeners)) {
					if (l instanceof ResultListener) {
						((ResultListener) l).onRechargeResult(msg);
					}
					if (l instanceof ServerEventListener) {
						if (msg.type == 52) {
							((ServerEventListener) l).onChallengeUpdated(msg);
						} else {
							((ServerEventListener) l).onServerEvent(msg);
						}
					}
				}
			}
		});
	}
}
