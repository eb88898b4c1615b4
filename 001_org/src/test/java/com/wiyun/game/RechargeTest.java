/*
 * Robolectric tests of the recharge screen. They cover how the method menu fills once card types
 * arrive and shrinks with the hideAlipay and hidePayPal flags, the checks and coin conversion of
 * the Alipay and card forms, and the polling of a pending order. Menus are built by calling
 * createContextMenu on a button into a ContextMenuBuilder. choose feeds an item of that menu to
 * onContextItemSelected, as a real menu selection would.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.wiyun.game.model.entity.RechargeResult;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends SdkScreenTestBase {
	private Recharge recharge;

	/**
	 * Builds a fresh menu on each call, so it reflects the hide flags at that moment.
	 */
	private ContextMenu menu(String button) {
		ContextMenuBuilder menu = new ContextMenuBuilder(recharge);
		view(recharge, button).createContextMenu(menu);
		return menu;
	}

	private void choose(String button, int itemId) {
		recharge.onContextItemSelected(menu(button).findItem(itemId));
	}

	/**
	 * Returns the latest toast, which holds the form's validation message.
	 */
	private String submit() {
		view(recharge, "wy_b_submit").performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void lockedUntilCardTypesThenMethodsByHideFlags() {
		// Built step by step rather than with start, so the screen can be checked before resume.
		// Storing it in controller lets the base class destroy it.
		ActivityController<Recharge> c = Robolectric.buildActivity(Recharge.class).create().start().postCreate(null);
		controller = c;
		recharge = c.get();
		View method = view(recharge, "wy_b_recharge_method");
		assertFalse(method.isEnabled());
		// Resuming delivers the card types, which enables the method button and hides the progress
		// panel.
		c.resume().visible(); // the card types arrive
		assertTrue(method.isEnabled());
		assertEquals(View.INVISIBLE, view(recharge, "wy_ll_progress_panel").getVisibility());
		// Six methods in all: hideAlipay removes two and hidePayPal one more.
		assertEquals(6, menu("wy_b_recharge_method").size());
		WiGame.hideAlipay = true;
		assertEquals(4, menu("wy_b_recharge_method").size());
		WiGame.hidePayPal = true;
		assertEquals(3, menu("wy_b_recharge_method").size());
		// The flags are static, so they are reset for the other tests.
		WiGame.hideAlipay = WiGame.hidePayPal = false;
	}

	@Test
	public void alipayShowsCoinsAndFails() {
		recharge = start(Recharge.class, new Intent());
		idle();
		// Item 1001 selects the Alipay form.
		choose("wy_b_recharge_method", 1001);
		assertEquals("Please input an amount of at least 1", submit());
		((EditText) view(recharge, "wy_et_alipay_recharge_value")).setText("5.5");
		// 5.5 shows as 1045 coins, which is 5.5 × 190.
		assertEquals("Exchange to 1045 coins", ((TextView) view(recharge, "wy_tv_total_coins")).getText().toString());
		submit();
		idle();
		assertEquals("Alipay is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(recharge.isFinishing());
	}

	@Test
	public void cardChecksEachFieldThenEndsUnpaid() {
		recharge = start(Recharge.class, new Intent());
		idle();
		// Item 0 selects card payment. submit checks the fields in order (number, password, face
		// value) and reports the first one missing.
		choose("wy_b_recharge_method", 0);
		assertEquals("Please input the card number", submit());
		((EditText) view(recharge, "wy_et_card_number")).setText("1234");
		assertEquals("Please input the card password", submit());
		((EditText) view(recharge, "wy_et_password")).setText("5678");
		assertEquals("Please select the card's face value", submit());
		choose("wy_b_select_face_value", 10050);
		// Face value item 10050 gives 9000 coins; item 10100 later puts 100 into the confirm
		// message.
		assertEquals("Exchange to 9000 coins", ((TextView) view(recharge, "wy_tv_total_coins")).getText().toString());
		submit();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Recharge failed", ShadowToast.getTextOfLatestToast());
		// After a failed recharge, submit is enabled again, so another face value can be tried.
		assertTrue(view(recharge, "wy_b_submit").isEnabled());
		choose("wy_b_select_face_value", 10100);
		submit();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("100"));
	}

	@Test
	public void pendingOrderPollsForThirtySeconds() {
		recharge = start(Recharge.class, new Intent());
		// PENDING keeps the screen polling the order status.
		RechargeApi.orderStatus = RechargeResult.PENDING;
		RechargeApi.submitCard("szx", "1234", "5678", 50);
		idle();
		// At 25 seconds the screen is still open. After 30 it stops, toasts that the recharge was
		// submitted and finishes.
		ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
		assertFalse(recharge.isFinishing());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// Reset for the other tests; the assertions below only read what already happened.
		RechargeApi.orderStatus = RechargeResult.UNPAID;
		assertEquals("Your recharge is submitted", ShadowToast.getTextOfLatestToast());
		assertTrue(recharge.isFinishing());
	}
}
