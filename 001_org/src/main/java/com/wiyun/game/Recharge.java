/*
 * Offers recharge methods and submits the chosen one through RechargeApi. The methods are prepaid
 * cards loaded through RechargeApi, plus Alipay, mobile bank and PayPal entries. Results arrive
 * asynchronously in onRechargeResult, because initState registers with the EventBus and onDestroy
 * unregisters; UI work from there goes through runOnUiThread. onPostCreate locks the main panel
 * and requests the card list. Choosing a method in the context menu shows its panel, and the
 * submit button checks that panel's input before calling the API. Card orders are confirmed in a
 * dialog and then polled; the other methods pass a returned URL to RechargeRedirect.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.CallbackMessage;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.ResultListener;
import com.wiyun.game.ui.DialogFactory;
import com.wiyun.game.model.entity.RechargeCard;
import com.wiyun.game.model.entity.RechargeResult;

import java.util.ArrayList;
import java.util.List;

public class Recharge
    extends
      Activity
    implements
      TextWatcher,
      View.OnClickListener,
      ResultListener,
      DialogFactory.DialogListener {

  private EditText alipayAmountInput;

  private EditText mobileBankAmountInput;

  private EditText paypalAmountInput;

  private EditText cardNumberInput;

  private EditText cardPasswordInput;

  /**
   * Replaced wholesale when the card list arrives; a card's menu item id is its index in this
   * list.
   */
  private List<RechargeCard> cards;

  /**
   * Type of the chosen card, copied from it in onContextItemSelected; while empty, card submission
   * is refused.
   */
  private String cardType;

  private String cardNumber;

  private String cardPassword;

  /**
   * Face value in yuan picked from the face value menu; 0 means none picked yet, which blocks
   * submission.
   */
  private int faceValue;

  /**
   * Uptime in milliseconds when the order id arrived; pending status replies are compared against
   * it for the 30-second limit.
   */
  private long submitTime;

  /**
   * Order id from a successful card submission, reused for every status query.
   */
  private String orderId;

  private View progressPanel;

  private View cardPanel;

  private View alipayPanel;

  private View mobileBankPanel;

  private View paypalPanel;

  private View hintPanel;

  private ViewGroup mainPanel;

  private Button submitButton;

  private Button methodButton;

  private Button faceValueButton;

  private Button bankButton;

  private TextView totalCoinsText;

  private TextView rechargeHintText;

  /**
   * Null until a bank is picked from the bank menu; mobile bank submission is refused while it is
   * null.
   */
  private String bankCode;

  /**
   * Index into cards of the chosen card, or -1 while none is chosen.
   */
  private int selectedCardIndex;

  /**
   * Read from the launching intent; when true, closing reopens PurchaseDialog with purchaseExtras,
   * and both are forwarded to RechargeRedirect.
   */
  private boolean fromPurchase;

  private Bundle purchaseExtras;

  /**
   * The list is created before registering, so a result delivered right after registration has a
   * list to fill.
   */
  private void initState() {
    cards = new ArrayList<RechargeCard>();
    selectedCardIndex = -1;
    EventBus.getInstance().register(this);
  }

  /**
   * Hides all five panels and then shows the given one, so at most one is visible afterwards.
   * Every other method picks its branch by checking which panel is visible. For hintPanel no
   * branch matches, so the submit label keeps its previous text.
   */
  private void showPanel(View panel) {
    alipayPanel.setVisibility(View.GONE);
    mobileBankPanel.setVisibility(View.GONE);
    cardPanel.setVisibility(View.GONE);
    paypalPanel.setVisibility(View.GONE);
    hintPanel.setVisibility(View.GONE);
    panel.setVisibility(View.VISIBLE);
    submitButton.setVisibility(View.VISIBLE);

    if (alipayPanel.getVisibility() == View.VISIBLE) {
      submitButton.setText(Res.getStringId("wy_button_enter_alipay_wap"));
    } else if (mobileBankPanel.getVisibility() == View.VISIBLE) {
      submitButton.setText(Res.getStringId("wy_button_enter_mobile_bank_wap"));
    } else if (cardPanel.getVisibility() == View.VISIBLE) {
      submitButton.setText(Res.getStringId("wy_button_recharge"));
    } else if (paypalPanel.getVisibility() == View.VISIBLE) {
      submitButton.setText(Res.getStringId("wy_button_enter_paypal_wap"));
    }

    refreshExchangeHint();
  }

  /**
   * Must run after setContentView. One listener handles clicks and context menu creation for all
   * three selector buttons. Only the three amount fields are watched, so the coin hint follows
   * typing there but not in the card fields.
   */
  private void bindViews() {
    progressPanel = findViewById(Res.getId("wy_ll_progress_panel"));
    mainPanel = (ViewGroup) findViewById(Res.getId("wy_ll_main_panel"));

    cardPanel = findViewById(Res.getId("wy_ll_card_panel"));
    alipayPanel = findViewById(Res.getId("wy_ll_alipay_panel"));
    mobileBankPanel = findViewById(Res.getId("wy_ll_mobile_bank_panel"));
    paypalPanel = findViewById(Res.getId("wy_ll_paypal_panel"));
    hintPanel = findViewById(Res.getId("wy_ll_hint_panel"));

    totalCoinsText = (TextView) findViewById(Res.getId("wy_tv_total_coins"));
    rechargeHintText = (TextView) findViewById(Res.getId("wy_tv_recharge_hint"));

    cardNumberInput = (EditText) findViewById(Res.getId("wy_et_card_number"));
    cardPasswordInput = (EditText) findViewById(Res.getId("wy_et_password"));
    alipayAmountInput = (EditText) findViewById(Res.getId("wy_et_alipay_recharge_value"));
    mobileBankAmountInput = (EditText) findViewById(Res.getId("wy_et_mobile_bank_recharge_value"));
    paypalAmountInput = (EditText) findViewById(Res.getId("wy_et_paypal_recharge_value"));

    faceValueButton = (Button) findViewById(Res.getId("wy_b_select_face_value"));
    bankButton = (Button) findViewById(Res.getId("wy_b_select_bank"));
    methodButton = (Button) findViewById(Res.getId("wy_b_recharge_method"));
    submitButton = (Button) findViewById(Res.getId("wy_b_submit"));
    submitButton.setOnClickListener(this);

    methodButton.setOnCreateContextMenuListener(this);
    methodButton.setOnClickListener(this);
    faceValueButton.setOnCreateContextMenuListener(this);
    faceValueButton.setOnClickListener(this);
    bankButton.setOnCreateContextMenuListener(this);
    bankButton.setOnClickListener(this);

    alipayAmountInput.addTextChangedListener(this);
    mobileBankAmountInput.addTextChangedListener(this);
    paypalAmountInput.addTextChangedListener(this);

    findViewById(Res.getId("wy_b_close")).setOnClickListener(this);
  }

  /**
   * Only reopens the purchase flow when the activity was launched from one; callers finish this
   * activity right after.
   */
  private void openPurchaseDialog() {
    if (fromPurchase) {
      Intent i = new Intent(this, PurchaseDialog.class);
      i.putExtras(purchaseExtras);
      startActivity(i);
    }
  }

  /**
   * Converts the entered amount into a coin count for the visible panel. Alipay uses 190 per unit,
   * while mobile bank and PayPal use 200; the int cast truncates, so 2.5 in the Alipay field gives
   * 475. The label is hidden when the parsed amount is not above 0.
   */
  private void refreshExchangeHint() {
    if (alipayPanel.getVisibility() == View.VISIBLE) {
      final float amount =
          ViewUtil.parseAmount(alipayAmountInput.getText().toString().trim());

      totalCoinsText.setVisibility(amount > 0 ? View.VISIBLE : View.GONE);
      totalCoinsText.setText(String.format(Res.getString("wy_label_exchange_to_x"),
          (int) (amount * 190)));
    } else if (mobileBankPanel.getVisibility() == View.VISIBLE) {
      final float amount =
          ViewUtil.parseAmount(mobileBankAmountInput.getText().toString()
              .trim());

      totalCoinsText.setVisibility(amount > 0 ? View.VISIBLE : View.GONE);
      totalCoinsText.setText(String.format(Res.getString("wy_label_exchange_to_x"),
          (int) (amount * 200)));
    } else if (paypalPanel.getVisibility() == View.VISIBLE) {
      final float amount =
          ViewUtil.parseAmount(paypalAmountInput.getText().toString().trim());

      totalCoinsText.setVisibility(amount > 0 ? View.VISIBLE : View.GONE);
      totalCoinsText.setText(String.format(Res.getString("wy_label_exchange_to_x"),
          (int) (amount * 200)));
    } else if (cardPanel.getVisibility() == View.VISIBLE) {
      // Card coins are the card's rate times the face value, e.g. rate 10 and 50 yuan give 500.
      // The card branch of onContextItemSelected sets selectedCardIndex before it shows this
      // panel.
      if (faceValue > 0) {
        final RechargeCard card = cards.get(selectedCardIndex);
        totalCoinsText.setVisibility(View.VISIBLE);
        totalCoinsText.setText(String.format(Res.getString("wy_label_exchange_to_x"),
            card.getRate() * faceValue));
      } else {
        totalCoinsText.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Nothing is locked before the confirmation dialog, so cancelling needs no cleanup.
   */
  public void onDialogCancelled(int dialogId) {

  }

  /**
   * Branches on msg.code, and the payload type depends on the code. On failure the payload is a
   * message String; on success it is an order id, a URL, a list of RechargeCard or a
   * RechargeResult. The UI changes are wrapped in runOnUiThread.
   */
  public void onRechargeResult(final CallbackMessage msg) {
    switch (msg.code) {
      // On failure the views are unlocked so the user can retry. On success polling starts with a
      // query for the new order, and the time is recorded as the start of the 30-second window.
      case 75:
        if (msg.failed) {
          runOnUiThread(new Runnable() {

            public void run() {
              Toast.makeText(Recharge.this, (String) msg.payload,
                  Toast.LENGTH_SHORT).show();
              progressPanel.setVisibility(View.INVISIBLE);
              ViewUtil.unlockViews(mainPanel);
            }
          });
        } else {
          orderId = (String) msg.payload;
          RechargeApi.queryOrder(orderId);
          submitTime = SystemClock.uptimeMillis();
        }
        break;
      // On success the payload is a page URL, which opens RechargeRedirect with the purchase flags
      // so that it can reopen PurchaseDialog. This activity finishes on both outcomes.
      case 76:
      case 77:
      case 78:
        if (msg.failed) {
          runOnUiThread(new Runnable() {

            public void run() {
              Toast.makeText(Recharge.this, (String) msg.payload,
                  Toast.LENGTH_SHORT).show();
              finish();
            }
          });
        } else {
          final String url = (String) msg.payload;
          final Intent i = new Intent(Recharge.this, RechargeRedirect.class);
          i.putExtra("url", url);
          i.putExtra("from_purchase", fromPurchase);
          i.putExtra("purchase_extra", purchaseExtras);
          startActivity(i);
          finish();
        }

        break;
      // The list is cleared before adding, so a repeated load never duplicates menu entries.
      // Unlocking here ends the wait started in onPostCreate; a failure closes the activity, since
      // no methods can be listed.
      case 81:
        if (msg.failed) {
          runOnUiThread(new Runnable() {

            public void run() {
              Toast.makeText(Recharge.this, (String) msg.payload,
                  Toast.LENGTH_SHORT).show();
              finish();
            }
          });
        } else {
          cards.clear();
          final List<RechargeCard> cs = (List<RechargeCard>) msg.payload;
          cards.addAll(cs);
          runOnUiThread(new Runnable() {

            public void run() {
              progressPanel.setVisibility(View.INVISIBLE);
              ViewUtil.unlockViews(mainPanel);
            }
          });
        }

        break;
      // Order status from a query. Success closes the activity; a failed order unlocks the views
      // for another try; anything else counts as pending and is handled below.
      case 80:
        if (msg.failed) {
          runOnUiThread(new Runnable() {

            public void run() {
              Toast.makeText(Recharge.this,
                  Res.getStringId("wy_toast_recharging_is_submitted"), Toast.LENGTH_SHORT)
                  .show();
              finish();
            }
          });
        } else {
          final RechargeResult result = (RechargeResult) msg.payload;
          if (result.isSuccess()) {
            runOnUiThread(new Runnable() {

              public void run() {
                Toast.makeText(Recharge.this,
                    Res.getStringId("wy_toast_recharging_is_successful"),
                    Toast.LENGTH_SHORT).show();
                finish();
              }
            });
          } else if (result.isFailed()) {
            runOnUiThread(new Runnable() {

              public void run() {
                Toast.makeText(Recharge.this,
                    Res.getStringId("wy_toast_recharging_is_failed"), Toast.LENGTH_SHORT)
                    .show();
                progressPanel.setVisibility(View.INVISIBLE);
                ViewUtil.unlockViews(mainPanel);
              }
            });
          } else {
            // Still pending: poll again until 30 seconds have passed.
            if (SystemClock.uptimeMillis() - submitTime >= 30000) {
              runOnUiThread(new Runnable() {

                public void run() {
                  Toast.makeText(Recharge.this,
                      Res.getStringId("wy_toast_recharging_is_submitted"),
                      Toast.LENGTH_SHORT).show();
                  finish();
                }
              });
            } else {
              // The button is used only for its handler, which runs the next query on the main
              // thread five seconds later; with quick replies the order is queried about every
              // five seconds until the 30-second limit.
              methodButton.postDelayed(new Runnable() {

                public void run() {
                  RechargeApi.queryOrder(orderId);
                }
              }, 5000);
            }
          }
        }

        break;
    }
  }

  /**
   * Fires for any of the three amount fields; the refresh reads whichever panel is visible rather
   * than s.
   */
  public void afterTextChanged(Editable s) {
    refreshExchangeHint();
  }

  /**
   * Dialog 1 is the face value confirmation opened by onClick. It submits the number and password
   * captured at click time, not re-read from the fields, and its reply comes back through
   * onRechargeResult.
   */
  public void onDialogConfirmed(int dialogId) {
    switch (dialogId) {
      case 1:
        progressPanel.setVisibility(View.VISIBLE);
        ViewUtil.lockViews(mainPanel);
        RechargeApi.submitCard(cardType, cardNumber, cardPassword, faceValue);
        break;
    }
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  /**
   * The submit branch checks only the visible panel. Amounts under 1 are refused, so 0.5 shows the
   * prompt toast; a valid amount locks the views until the reply arrives.
   */
  public void onClick(View v) {
    int id = v.getId();
    if (id == Res.getId("wy_b_submit")) {
      if (alipayPanel.getVisibility() == View.VISIBLE) {
        final float amount =
            ViewUtil.parseAmount(alipayAmountInput.getText().toString().trim());
        if (amount < 1) {
          Toast.makeText(this, Res.getStringId("wy_toast_please_input_recharge_amount"),
              Toast.LENGTH_SHORT).show();
        } else {
          progressPanel.setVisibility(View.VISIBLE);
          ViewUtil.lockViews(mainPanel);
          RechargeApi.submitAlipay(amount);
        }
      } else if (mobileBankPanel.getVisibility() == View.VISIBLE) {
        final float amount =
            ViewUtil.parseAmount(mobileBankAmountInput.getText().toString()
                .trim());
        if (amount < 1) {
          Toast.makeText(this, Res.getStringId("wy_toast_please_input_recharge_amount"),
              Toast.LENGTH_SHORT).show();
        } else {
          if (bankCode == null) {
            Toast.makeText(this, Res.getStringId("wy_toast_please_select_bank"),
                Toast.LENGTH_SHORT).show();
          } else {
            progressPanel.setVisibility(View.VISIBLE);
            ViewUtil.lockViews(mainPanel);
            RechargeApi.submitBank(amount, bankCode);
          }
        }
      } else if (cardPanel.getVisibility() == View.VISIBLE) {
        // The card number is trimmed, but the password is kept exactly as typed. The checks run in
        // order (type, number, password, face value), and only the first missing item is reported.
        cardNumber = cardNumberInput.getText().toString().trim();
        cardPassword = cardPasswordInput.getText().toString();
        if (TextUtils.isEmpty(cardType)) {
          Toast.makeText(this, Res.getStringId("wy_toast_please_select_card_type"),
              Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(cardNumber)) {
          Toast.makeText(this, Res.getStringId("wy_toast_please_input_card_number"),
              Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(cardPassword)) {
          Toast.makeText(this, Res.getStringId("wy_toast_please_input_card_password"),
              Toast.LENGTH_SHORT).show();
        } else if (faceValue == 0) {
          Toast.makeText(this, Res.getStringId("wy_toast_please_select_card_face_value"),
              Toast.LENGTH_SHORT).show();
        } else {
          removeDialog(1);
          showDialog(1);
        }
      } else if (paypalPanel.getVisibility() == View.VISIBLE) {
        final float amount =
            ViewUtil.parseAmount(paypalAmountInput.getText().toString().trim());
        if (amount < 1) {
          Toast.makeText(this, Res.getStringId("wy_toast_please_input_recharge_amount"),
              Toast.LENGTH_SHORT).show();
        } else {
          progressPanel.setVisibility(View.VISIBLE);
          ViewUtil.lockViews(mainPanel);
          RechargeApi.submitPaypal(amount);
        }
      }
    } else if (id == Res.getId("wy_b_recharge_method")
        || id == Res.getId("wy_b_select_face_value")
        || id == Res.getId("wy_b_select_bank")) {
      // The buttons were registered for context menus in bindViews, so this builds their menu
      // through onCreateContextMenu.
      openContextMenu(v);
    } else if (id == Res.getId("wy_b_close")) {
      openPurchaseDialog();
      finish();
    }
  }

  /**
   * Decoded by id range: above 10000 is a face value, e.g. 10050 gives 50; 1001 to 1003 are
   * methods and 2001 to 2003 are banks. Any other id, including card ids 0 to size minus 1, is
   * taken as an index into cards. Returning true marks the item as handled.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int id = item.getItemId();
    // Face value items use ids of 10000 plus the value in yuan.
    if (id > 10000) {
      faceValue = id - 10000;
      faceValueButton.setText(String.format(Res.getString("wy_label_x_yuan"),
          faceValue));

      // The face value branch updates the coin label itself, using the chosen card's rate when
      // there is one.
      if (selectedCardIndex != -1) {
        final RechargeCard card = cards.get(selectedCardIndex);
        totalCoinsText.setVisibility(View.VISIBLE);
        totalCoinsText.setText(String.format(Res.getString("wy_label_exchange_to_x"),
            card.getRate() * faceValue));
      } else {
        totalCoinsText.setVisibility(View.GONE);
      }
    } else if (id == 1001) {
      showPanel(alipayPanel);
      rechargeHintText.setText(Res.getStringId("wy_context_item_alipay"));
    } else if (id == 1002) {
      showPanel(mobileBankPanel);
      rechargeHintText.setText(Res.getStringId("wy_context_item_mobile_bank"));
    } else if (id == 1003) {
      showPanel(paypalPanel);
      rechargeHintText.setText(Res.getStringId("wy_context_item_paypal"));
    } else if (id == 2001) {
      bankButton.setText(Res.getStringId("wy_label_icbc"));
      bankCode = "icbc1301";
    } else if (id == 2002) {
      bankButton.setText(Res.getStringId("wy_label_ccb"));
      bankCode = "ccb1301";
    } else if (id == 2003) {
      bankButton.setText(Res.getStringId("wy_label_cmb"));
      bankCode = "cmb1301";
    } else {
      selectedCardIndex = id;
      final RechargeCard card = cards.get(selectedCardIndex);
      cardType = card.getCardType();
      rechargeHintText.setText(card.getName());
      showPanel(cardPanel);
    }
    return true;
  }

  /**
   * The orientation and the no-title feature are requested before setContentView; initState runs
   * before bindViews, so the list exists before any view can open a menu.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent i = getIntent();
    fromPurchase = i.getBooleanExtra("from_purchase", false);
    purchaseExtras = i.getParcelableExtra("purchase_extra");
    setRequestedOrientation(fromPurchase ? WiGame.dialogOrientation
        : WiGame.screenOrientation);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(Res.getLayout("wy_activity_recharge"));
    initState();
    bindViews();
  }

  /**
   * Menus are rebuilt on each opening, so the card entries reflect the latest loaded list. Card
   * entries use their list index as id, below the 1001 to 1003 method ids while the list has fewer
   * than 1001 cards. Alipay and mobile bank share one hide switch; PayPal has its own.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    if (v == methodButton) {
      final int count = cards.size();
      for (int i = 0; i < count; i++) {
        menu.add(Menu.NONE, i, Menu.NONE, cards.get(i).getName());
      }
      if (!WiGame.isHideAlipay()) {
        menu.add(Menu.NONE, 1001, Menu.NONE, Res.getStringId("wy_context_item_alipay"));
        menu.add(Menu.NONE, 1002, Menu.NONE, Res
            .getStringId("wy_context_item_mobile_bank"));
      }
      if (!WiGame.isHidePayPal()) {
        menu.add(Menu.NONE, 1003, Menu.NONE, Res.getStringId("wy_context_item_paypal"));
      }
    } else if (v == faceValueButton) {
      // Each face value id is 10000 plus the value, which onContextItemSelected decodes.
      menu.add(Menu.NONE, 10010, Menu.NONE, String.format(Res
          .getString("wy_label_x_yuan"), 10));
      menu.add(Menu.NONE, 10020, Menu.NONE, String.format(Res
          .getString("wy_label_x_yuan"), 20));
      menu.add(Menu.NONE, 10030, Menu.NONE, String.format(Res
          .getString("wy_label_x_yuan"), 30));
      menu.add(Menu.NONE, 10050, Menu.NONE, String.format(Res
          .getString("wy_label_x_yuan"), 50));
      menu.add(Menu.NONE, 10100, Menu.NONE, String.format(Res
          .getString("wy_label_x_yuan"), 100));
      menu.add(Menu.NONE, 10300, Menu.NONE, String.format(Res
          .getString("wy_label_x_yuan"), 300));
      menu.add(Menu.NONE, 10500, Menu.NONE, String.format(Res
          .getString("wy_label_x_yuan"), 500));
    } else if (v == bankButton) {
      menu.add(Menu.NONE, 2003, Menu.NONE, Res.getStringId("wy_label_cmb"));
    }
  }

  /**
   * The confirmation dialog is built on WiGame.activityHolder's activity when one is held, and on
   * this activity otherwise.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // The dialog is removed before each display, so its message shows the current face value.
      case 1: {
        dialog =
            DialogFactory.createDialog((WiGame.activityHolder == null ? this
                : WiGame.activityHolder.getActivity()), id, android.R.drawable.ic_dialog_alert,
                Res.getString("wy_label_confirm_face_value"), String.format(Res
                    .getString("wy_label_confirm_face_value_is_x"), faceValue), false,
                Res.getStringId("wy_button_ok"), Res.getStringId("wy_button_cancel"), this);
      }
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Unregistering stops later results from touching the views of a destroyed activity.
   */
  @Override
  protected void onDestroy() {
    EventBus.getInstance().unregister(this);
    super.onDestroy();
  }

  /**
   * Back is consumed on the first press and tracked, so that onKeyUp can act on release.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      event.startTracking();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Acts only on a tracked, uncanceled release, and then does the same as the close button.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
        && !event.isCanceled()) {
      openPurchaseDialog();
      finish();
      return true;
    }

    return super.onKeyUp(keyCode, event);
  }

  /**
   * Runs after onCreate has bound the views. The panel stays locked with progress shown until the
   * card list reply unlocks it or a failure finishes the activity.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    progressPanel.setVisibility(View.VISIBLE);
    ViewUtil.lockViews(mainPanel);
    RechargeApi.loadRechargeCards();
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }
}
