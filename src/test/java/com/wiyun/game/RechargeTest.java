/*
 * Drives the Recharge screen against the server's game part through the method and face value
 * menus, the card fields, the confirmation dialog and the order the server records. pick() selects
 * a context menu id, type() fills a field and submitCard() runs a whole card order. Time moves by
 * idling the main looper in 5-second steps, each followed by an event 82. Polling, success,
 * failure and the 60-second end are thus checked without real waiting.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.wiyun.game.event.EventDispatcher;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.GameStandIn;

public class RechargeTest extends GameTest {
    /**
     * Event 83 is what hides the progress panel and enables the method button, as cardRecharge
     * checks, so tests pick only after it.
     */
    Recharge open() throws Exception {
        Recharge a = open(Recharge.class, new Intent());
        await(83);
        return a;
    }

    /**
     * Builds a real context menu for the button's view so its item ids and titles can be read.
     */
    static Menu menu(Recharge a, String button) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateContextMenu(menu, view(a, button), null);
        return menu;
    }

    static List<Integer> ids(Menu menu) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    /**
     * Selects by id alone, without opening the menu, for methods, face values and banks alike.
     */
    static void pick(Recharge a, int id) {
        a.onContextItemSelected(new RoboMenuItem(id));
    }

    static void type(Recharge a, String input, String text) {
        ((EditText) view(a, input)).setText(text);
    }

    static int visibility(Recharge a, String name) {
        return view(a, name).getVisibility();
    }

    /** Card option 0 (rate 10), 50 yuan, confirmed in dialog 1; waits for the order (event 77). */
    GameStandIn.Order submitCard(Recharge a) throws Exception {
        // Option 0 is the mobile card and 10050 the 50 yuan value, as cardRecharge's text checks
        // show.
        pick(a, 0);
        pick(a, 10050);
        // The spaces around the number are trimmed before sending, while the password keeps its
        // leading space, as the order check in cardRecharge shows.
        type(a, "wy_et_card_number", " 1234 ");
        type(a, "wy_et_password", " pw");
        click(a, "wy_b_submit");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The face value of the card is 50 yuan. Is that right?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // While the order is sent the panel shows and submit is disabled.
        assertEquals(View.VISIBLE, visibility(a, "wy_ll_progress_panel"));
        assertFalse(view(a, "wy_b_submit").isEnabled());
        await(77);
        return server.game.order(server.game.lastOrderNo());
    }

    @Test
    public void cardRecharge() throws Exception {
        login("alice");
        // Built step by step instead of with open(), so the state before resume can be checked.
        ActivityController<Recharge> c = build(Recharge.class, new Intent()).create().start().postCreate(null);
        Recharge a = c.get();
        EventDispatcher.getInstance().removeListener(spy); // the spy hears after the screen, as open() has it
        EventDispatcher.getInstance().addListener(spy);
        assertEquals(View.VISIBLE, visibility(a, "wy_ll_progress_panel"));
        assertFalse(view(a, "wy_b_recharge_method").isEnabled());
        c.resume().visible();
        await(83);
        assertEquals(View.INVISIBLE, visibility(a, "wy_ll_progress_panel"));
        assertTrue(view(a, "wy_b_recharge_method").isEnabled());

        Menu methods = menu(a, "wy_b_recharge_method");
        // Card ids 0 and 1 come before the page methods 1001 to 1003; face value ids are 10000
        // plus the yuan amount, e.g. 10050 for 50.
        assertEquals("[0, 1, 1001, 1002, 1003]", ids(methods).toString());
        assertEquals("Unicom card", methods.getItem(1).getTitle().toString());
        assertEquals("PayPal", methods.getItem(4).getTitle().toString());
        assertEquals("[10010, 10020, 10030, 10050, 10100, 10300, 10500]", ids(menu(a, "wy_b_select_face_value")).toString());

        GameStandIn.Order order = submitCard(a);
        assertEquals(View.VISIBLE, visibility(a, "wy_ll_card_panel"));
        assertEquals("Mobile card", text(a, "wy_tv_recharge_hint"));
        assertEquals("Recharge", text(a, "wy_b_submit"));
        assertEquals("50 yuan", text(a, "wy_b_select_face_value"));
        // 500 coins is 50 yuan times the card's rate of 10.
        assertEquals("Exchange to 500 coins", text(a, "wy_tv_total_coins"));
        assertEquals("alice|mobile|1234| pw|50", order.player + "|" + order.cardType + "|" + order.cardNumber
                + "|" + order.cardPassword + "|" + order.faceValue);

        server.game.markPaid(order.orderNo);
        // Each round skips 5 seconds of main-looper time and waits for the next event 82, until
        // the screen finishes.
        while (!a.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            await(82);
        }
        assertToast("wy_toast_recharging_is_successful");
        assertEquals(500, await(WiGameApi.EVENT_REFRESH_USER).data);
    }

    @Test
    public void confirmationShowsTheCurrentFaceValue() throws Exception {
        Recharge a = open();
        pick(a, 0);
        pick(a, 10050);
        type(a, "wy_et_card_number", "1234");
        type(a, "wy_et_password", "pw");
        click(a, "wy_b_submit");
        // Cancelling the first dialog and then picking 100 yuan shows the message is built at
        // submit time.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pick(a, 10100);
        click(a, "wy_b_submit");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The face value of the card is 100 yuan. Is that right?", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void rejectedCardUnlocksTheForm() throws Exception {
        Recharge a = open();
        GameStandIn.Order order = submitCard(a);
        server.game.markFailed(order.orderNo);
        // Polls until the panel hides; unlike a paid order the screen stays open, with submit
        // enabled again.
        while (view(a, "wy_ll_progress_panel").getVisibility() == View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            await(82);
        }
        assertToast("wy_toast_recharging_is_failed");
        assertTrue(view(a, "wy_b_submit").isEnabled());
        assertFalse(a.isFinishing());
    }

    @Test
    public void pendingOrderEndsAsSubmittedAfter60Seconds() throws Exception {
        Recharge a = open();
        GameStandIn.Order order = submitCard(a);
        // One 82 comes right after the submit; twelve 5-second steps then reach 60 seconds.
        await(82);
        for (int i = 1; i <= 12; i++) {
            assertFalse(a.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            await(82);
        }
        assertTrue(a.isFinishing());
        assertToast("wy_toast_recharging_is_submitted");
        // One query before the loop and one per step: 1 + 12 = 13.
        assertEquals(13, server.game.order(order.orderNo).queries);
    }

    @Test
    public void pagePayments() throws Exception {
        String[] methods = {"alipay", "mobile_bank", "paypal"};
        for (int i = 0; i < 3; i++) {
            Recharge a = open();
            // Ids 1001 to 1003 pick the methods in the order of the methods array, and each
            // answers with event 78 plus its index.
            pick(a, 1001 + i);
            type(a, "wy_et_" + methods[i] + "_recharge_value", "10");
            if (i == 1) {
                assertEquals("[2001, 2002, 2003]", ids(menu(a, "wy_b_select_bank")).toString());
                // Only the second method asks for a bank; 2003 gives the bank code checked below,
                // and the others send null.
                pick(a, 2003);
            }
            click(a, "wy_b_submit");
            await(78 + i);
            assertTrue(a.isFinishing());
            GameStandIn.Order order = server.game.order(server.game.lastOrderNo());
            // The amount reaches the order as a double, so "10" becomes 10.0.
            assertEquals(methods[i] + " 10.0 " + (i == 1 ? "cmb1301" : null), order.method + " " + order.amount + " " + order.bankCode);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(RechargeRedirect.class.getName(), next.getComponent().getClassName());
            assertEquals(server.game.payPageUrl(order.orderNo), next.getStringExtra("url"));
        }
    }

    @Test
    public void validationToasts() throws Exception {
        // The option added here sits at index 2 and is refused with the select-card-type toast.
        server.game.addCardOption("Blank card", "", 10);
        Recharge a = open();
        pick(a, 2);
        // Each submit stops at the first missing field, so filling one at a time walks the checks
        // in order: type, number, password, face value.
        click(a, "wy_b_submit");
        assertToast("wy_toast_please_select_card_type");
        pick(a, 0);
        click(a, "wy_b_submit");
        assertToast("wy_toast_please_input_card_number");
        type(a, "wy_et_card_number", "1234");
        click(a, "wy_b_submit");
        assertToast("wy_toast_please_input_card_password");
        type(a, "wy_et_password", "pw");
        click(a, "wy_b_submit");
        assertToast("wy_toast_please_select_card_face_value");
        // Every page method refuses an empty amount.
        for (int id = 1001; id <= 1003; id++) {
            pick(a, id);
            click(a, "wy_b_submit");
            assertToast("wy_toast_please_input_recharge_amount");
        }
        pick(a, 1002);
        type(a, "wy_et_mobile_bank_recharge_value", "5");
        click(a, "wy_b_submit");
        assertToast("wy_toast_please_select_bank");
        // 0.5 gets the same toast as no amount.
        type(a, "wy_et_alipay_recharge_value", "0.5");
        pick(a, 1001);
        click(a, "wy_b_submit");
        assertToast("wy_toast_please_input_recharge_amount");
        assertNull(server.game.lastOrderNo());
    }

    @Test
    public void coinEstimateAndMenuChoices() throws Exception {
        Recharge a = open();
        pick(a, 10050);
        // A face value alone, before any method is picked, shows no estimate.
        assertEquals(View.GONE, visibility(a, "wy_tv_total_coins"));
        String[] inputs = {"alipay", "mobile_bank", "paypal"};
        String[] hints = {"Alipay Go to Alipay 1995", "Mobile bank Go to mobile bank 2100", "PayPal Go to PayPal 2100"};
        for (int i = 0; i < 3; i++) {
            pick(a, 1001 + i);
            assertEquals(View.GONE, visibility(a, "wy_tv_total_coins"));
            type(a, "wy_et_" + inputs[i] + "_recharge_value", "10.5");
            assertEquals(View.VISIBLE, visibility(a, "wy_ll_" + inputs[i] + "_panel"));
            // Joins hint, button text and the estimate's digits; 10.5 gives 1995 coins for the
            // first method (1995 / 10.5 = 190 a unit) and 2100 for the others (200 a unit).
            assertEquals(hints[i], text(a, "wy_tv_recharge_hint") + " " + text(a, "wy_b_submit") + " "
                    + text(a, "wy_tv_total_coins").replaceAll("\\D", ""));
            type(a, "wy_et_" + inputs[i] + "_recharge_value", "0");
            assertEquals(View.GONE, visibility(a, "wy_tv_total_coins"));
        }
        // With 50 yuan still chosen, option 1 gives 450 and 100 yuan gives 900, so 9 coins a yuan
        // against option 0's 10.
        pick(a, 1);
        assertEquals("Exchange to 450 coins", text(a, "wy_tv_total_coins"));
        pick(a, 10100);
        assertEquals("Exchange to 900 coins", text(a, "wy_tv_total_coins"));
        String[] banks = {"ICBC", "China Construction Bank", "China Merchants Bank"};
        // Bank ids 2001 to 2003 set the bank button's text.
        for (int i = 0; i < 3; i++) {
            pick(a, 2001 + i);
            assertEquals(banks[i], text(a, "wy_b_select_bank"));
        }
    }

    @Test
    public void failedOptionsLoadClosesTheScreen() throws Exception {
        server.game.failCardOptions("billing is down");
        Recharge a = open();
        // The server's error text is shown in the toast as it is, and the screen closes itself.
        assertEquals("billing is down", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
