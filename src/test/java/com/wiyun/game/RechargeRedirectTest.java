/*
 * Tests the redirect screen, which loads a payment URL in a WebView, and how both recharge screens
 * hand a purchase back. paymentPage drives the WebViewClient callbacks by hand, then tries the
 * back and close buttons. returnToThePurchase gets a redirect intent from a page payment, then
 * closes four screens by button or back key.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class RechargeRedirectTest extends GameTest {
    /**
     * Sends both halves of a back press, so the screen gets it whether it handles key down or key
     * up.
     */
    static void pressBack(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void paymentPage() throws Exception {
        login("bob");
        String url = server.game.payPageUrl("order1");
        // Fetches the page first, so a server page fault shows here rather than as a WebView
        // mismatch; the \A delimiter makes next() return the whole stream.
        InputStream page = new URL(url).openStream();
        assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("Pay order order1"));
        page.close();

        ActivityController<RechargeRedirect> c = build(RechargeRedirect.class, new Intent().putExtra("url", url)).setup();
        RechargeRedirect a = c.get();
        WebView web = view(a, "wy_webview");
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so page start and finish are signalled through the
        // client by hand.
        shadow.getWebViewClient().onPageStarted(web, url, null);
        idle();
        assertEquals(View.VISIBLE, view(a, "wy_ll_progress_panel").getVisibility());
        assertFalse(view(a, "wy_b_back").isEnabled());
        shadow.getWebViewClient().onPageFinished(web, url);
        idle();
        assertEquals(View.INVISIBLE, view(a, "wy_ll_progress_panel").getVisibility());
        assertTrue(view(a, "wy_b_back").isEnabled());

        // With no history goBack is not called and a toast says this is the first page; after two
        // pushed entries the button calls goBack once and the screen stays.
        click(a, "wy_b_back");
        assertToast("wy_toast_already_first_page");
        assertEquals(0, shadow.getGoBackInvocations());
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory(url + "&step=2");
        click(a, "wy_b_back");
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(a.isFinishing());

        click(a, "wy_b_close");
        // Close destroys the screen through idle(), starts no other screen, and is followed by a
        // refresh-user event with data 0.
        assertTrue(a.isDestroyed());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, await(WiGameApi.EVENT_REFRESH_USER).data);

        // open() puts the spy after this screen's listener; the back key alone must finish it.
        RechargeRedirect b = open(RechargeRedirect.class, new Intent().putExtra("url", url));
        pressBack(b);
        assertTrue(b.isFinishing());
    }

    @Test
    public void returnToThePurchase() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("item", "sword");
        Intent from = new Intent().putExtra("from_purchase", true).putExtra("purchase_extra", extras);

        Recharge r = open(Recharge.class, from);
        await(83);
        RechargeTest.pick(r, 1001);
        RechargeTest.type(r, "wy_et_alipay_recharge_value", "2");
        click(r, "wy_b_submit");
        await(78);
        Intent redirect = shadowOf(r).getNextStartedActivity();
        assertTrue(redirect.getBooleanExtra("from_purchase", false));
        assertEquals("sword", redirect.getBundleExtra("purchase_extra").getString("item"));

        // Indexes 0 and 1 are closed by button, 2 and 3 by the back key, so each screen type is
        // covered both ways.
        Activity[] screens = {open(Recharge.class, from), open(RechargeRedirect.class, redirect),
                open(Recharge.class, from), open(RechargeRedirect.class, redirect)};
        for (int i = 0; i < 4; i++) {
            if (i < 2) {
                click(screens[i], "wy_b_close");
            } else {
                pressBack(screens[i]);
            }
            assertTrue(screens[i].isFinishing());
            Intent purchase = shadowOf(screens[i]).getNextStartedActivity();
            assertEquals(PurchaseDialog.class.getName(), purchase.getComponent().getClassName());
            assertEquals("sword", purchase.getStringExtra("item"));
            // Building the PurchaseDialog from the intent shows the extra survives into a started
            // screen.
            assertEquals("sword", Robolectric.buildActivity(PurchaseDialog.class, purchase).setup().get()
                    .getIntent().getStringExtra("item"));
        }
    }
}
