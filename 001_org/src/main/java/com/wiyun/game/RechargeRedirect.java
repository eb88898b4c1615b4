/*
 * Shows the payment page URL handed over by Recharge in a JavaScript-enabled WebView, with a close
 * button and a back button for page history. RedirectWebClient locks the main panel and shows the
 * progress panel while each page loads, then unlocks it when loading finishes. Closing or Back
 * reopens PurchaseDialog when launched from a purchase. onDestroy detaches the client, stops
 * loading and cancels pending recharge work for the current user.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

public class RechargeRedirect
    extends
      Activity
    implements
      View.OnClickListener {

  private String redirectUrl;

  private WebView rechargeWebView;

  private View progressPanel;

  private ViewGroup mainPanel;

  private boolean fromPurchase;

  private Bundle purchaseExtras;

  private void onInit() {
  }

  /**
   * Must run after setContentView and after redirectUrl is read. The client is installed before
   * loadUrl, so the first page's start and finish reach RedirectWebClient.
   */
  private void bindViews() {
    progressPanel = findViewById(Res.getId("wy_ll_progress_panel"));
    mainPanel = (ViewGroup) findViewById(Res.getId("wy_ll_main_panel"));

    Button btn = (Button) findViewById(Res.getId("wy_b_close"));
    btn.setOnClickListener(this);
    btn = (Button) findViewById(Res.getId("wy_b_back"));
    btn.setOnClickListener(this);

    rechargeWebView = (WebView) findViewById(Res.getId("wy_wv_recharge"));
    rechargeWebView.getSettings().setJavaScriptEnabled(true);
    rechargeWebView.setWebViewClient(new RedirectWebClient());
    rechargeWebView.loadUrl(redirectUrl);
  }

  /**
   * Only when launched from a purchase, PurchaseDialog is restarted with the forwarded extras.
   */
  private void openPurchaseDialog() {
    if (fromPurchase) {
      final Intent i = new Intent(this, PurchaseDialog.class);
      i.putExtras(purchaseExtras);
      startActivity(i);
    }
  }

  public void onClick(View v) {
    int id = v.getId();
    if (id == Res.getId("wy_b_close")) {
      openPurchaseDialog();
      finish();
    } else if (id == Res.getId("wy_b_back")) {
      // Back moves through the WebView's history; on the first page it only shows a toast instead
      // of leaving.
      if (rechargeWebView.canGoBack()) {
        rechargeWebView.goBack();
      } else {
        Toast.makeText(RechargeRedirect.this,
            Res.getStringId("wy_toast_already_first_page"), Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent i = getIntent();
    fromPurchase = i.getBooleanExtra("from_purchase", false);
    purchaseExtras = i.getParcelableExtra("purchase_extra");
    redirectUrl = i.getStringExtra("url");
    setRequestedOrientation(fromPurchase ? WiGame.dialogOrientation
        : WiGame.screenOrientation);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(Res.getLayout("wy_activity_recharge_redirect"));
    onInit();
    bindViews();
  }

  @Override
  protected void onDestroy() {
    // The client is detached first, so no page callbacks can run against the finished activity
    // while loading stops.
    rechargeWebView.setWebViewClient(null);
    rechargeWebView.stopLoading();
    RechargeApi.cancelPending(WiGame.getCurrentUserId());
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      event.startTracking();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Back acts only on a tracked, uncanceled release, matching the close button.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
        && !event.isCanceled()) {
      openPurchaseDialog();
      finish();
      return true;
    }

    return super.onKeyUp(keyCode, event);
  }

  /**
   * Each callback posts its panel change through runOnUiThread, switching between
   * locked-with-progress during a load and unlocked after it.
   */
  private final class RedirectWebClient
      extends
        WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      runOnUiThread(new Runnable() {

        public void run() {
          progressPanel.setVisibility(View.INVISIBLE);
          ViewUtil.unlockViews(mainPanel);
        }
      });
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);

      runOnUiThread(new Runnable() {

        public void run() {
          progressPanel.setVisibility(View.VISIBLE);
          ViewUtil.lockViews(mainPanel);
        }
      });
    }
  }
}
