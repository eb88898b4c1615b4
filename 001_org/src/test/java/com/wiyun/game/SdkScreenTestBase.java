/*
 * Base for tests of SDK screens. Before each test it starts WiGame on a plain host activity and
 * runs the main looper so startup finishes. After each test it destroys the last screen started
 * and then the SDK. start records the screen's controller for that cleanup, so a test that builds
 * a screen itself must set controller too. replyOnCallbackThread lets a test see a screen between
 * a reply arriving on another thread and its handling on the main thread.
 */
package com.wiyun.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.wiyun.game.event.CallbackMessage;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.ServerEventListener;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the SDK as HomePage does; the screens under test are then started by intent. */
abstract class SdkScreenTestBase {
	private Activity host;

	/**
	 * Only the last screen started is kept here, so only that one is destroyed in stopSdk.
	 */
	ActivityController<? extends Activity> controller;

	@Before
	public void initSdk() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		WiGame.init(host, "YOUR_APP_KEY", "YOUR_SECRET_KEY");
		idle();
	}

	@After
	public void stopSdk() {
		if (controller != null) {
			controller.destroy();
		}
		WiGame.destroy(host);
	}

	<T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		controller = c;
		return c.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Holds back the reply to the request that the screen makes, then hands it to the screen on another
	 * thread, as the SDK's callback thread does.
	 */
	static void replyOnCallbackThread(final ServerEventListener screen, Runnable request) throws InterruptedException {
		// A one-slot array so the anonymous listener can store the event.
		final CallbackMessage[] reply = new CallbackMessage[1];
		ServerEventListener hold = new ServerEventListener() {
			public void onServerEvent(CallbackMessage event) {
				reply[0] = event;
			}

			public void onChallengeUpdated(CallbackMessage message) {
			}
		};
		// With the screen swapped out, the reply reaches hold and is captured instead of handled.
		EventBus.getInstance().unregister(screen);
		EventBus.getInstance().register(hold);
		request.run();
		// Processes the request and its reply on the main looper before the screen is put back.
		idle();
		EventBus.getInstance().unregister(hold);
		EventBus.getInstance().register(screen);
		// The screen gets the held reply on a new thread, and join waits for it. Anything it posts
		// to the main thread stays queued until the test calls idle, which is why tests can still
		// see the old row count.
		Thread callback = new Thread(() -> screen.onServerEvent(reply[0]));
		callback.start();
		callback.join();
	}

	static <V extends View> V view(Activity screen, String name) {
		// Res.getId turns the view name into its id.
		return screen.findViewById(Res.getId(name));
	}
}
