package com.brivovio.bootable.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.brivovio.szj.android.AdWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Example that does the ad SDK host's part under Robolectric: passes SZJModuleImpl the values the
 * host gives it, starts it, and prints what requestAd, getSdkConfig and destory give back. Run with
 * mvn -B -pl 002_android -am verify -Dtest=BootableExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class BootableExample {

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		SZJModuleImpl module = new SZJModuleImpl();
		// These are the keys SZJModuleImplTest passes too, and bootableModule is the module
		// itself.
		ConcurrentHashMap values = new ConcurrentHashMap();
		values.put("context", context);
		values.put("wifiManager", context.getSystemService(Context.WIFI_SERVICE));
		values.put("watchertype", "1");
		values.put("appsec", "example-secret");
		values.put("activity", Robolectric.buildActivity(Activity.class).setup().get());
		values.put("debugFlag", Boolean.TRUE);
		values.put("bootableModule", module);
		module.initValue(values);
		module.start();

		AdWebView ad = module.requestAd(0x3366cc, 0);
		// requestAd may give null, so the loaded page is read through Robolectric's shadow only
		// when a view came back.
		System.out.println("requestAd: " + (ad == null ? null : shadowOf(ad).getLastLoadData().data));
		System.out.println("getSdkConfig: " + module.getSdkConfig());
		module.destory();
		System.out.println("after destory: " + module.getSdkConfig());
	}
}
