/*
 * Tests the payment web page opened from a purchase. It loads the given url, and while a page
 * loads it disables back and shows the progress panel. On close, it starts PurchaseDialog again
 * with the values of the purchase_extra bundle and finishes.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RechargeRedirectTest extends SdkScreenTestBase {
	@Test
	public void paymentPageLocksWhileLoadingAndCloseReopensPurchase() {
		String url = "https://pay.example/order/1";
		Bundle purchase = new Bundle();
		purchase.putString("item_id", "gold");
		RechargeRedirect page = start(RechargeRedirect.class, new Intent().putExtra("url", url)
				.putExtra("from_purchase", true).putExtra("purchase_extra", purchase));
		WebView web = view(page, "wy_wv_recharge");
		View back = view(page, "wy_b_back");
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// Page events are driven by hand through the WebViewClient the screen installed.
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, url, null);
		assertFalse(back.isEnabled());
		assertEquals(View.VISIBLE, view(page, "wy_ll_progress_panel").getVisibility());
		client.onPageFinished(web, url);
		assertTrue(back.isEnabled());

		// With no history in the WebView, back only shows a toast.
		back.performClick();
		assertEquals("Already at the first page", ShadowToast.getTextOfLatestToast());

		view(page, "wy_b_close").performClick();
		Intent next = nextStarted();
		assertEquals(PurchaseDialog.class.getName(), next.getComponent().getClassName());
		assertEquals("gold", next.getStringExtra("item_id"));
		assertTrue(page.isFinishing());
	}
}
