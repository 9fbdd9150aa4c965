/*
 * Runs the WiGame and WiOffer flows once under Robolectric against a StandInServer and prints what
 * each screen shows, asserting nothing. Both base URLs point at the server before either init;
 * then the recharge method menu is read, a save is made by a player not yet logged in, coins are
 * added and fetched, and the offer page and its offers answer are printed. Each step waits through
 * waitFor, which drives the main looper until a background answer lands, and the outcome and coins
 * holders carry callback results back to run.
 */
package com.zenrodor.tldhd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.wiyun.game.Recharge;
import com.wiyun.game.SaveGameDialog;
import com.wiyun.game.WiGame;
import com.wiyun.game.WiGameApi;
import com.wiyun.game.WiGameClient;
import com.wiyun.offer.CoinTracker;
import com.wiyun.offer.OfferList;
import com.wiyun.offer.WiOffer;
import com.wiyun.offer.WiOfferClient;
import com.wiyun.offer.WiOfferTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * The start: an example, not a test. It does the host's part under Robolectric: starts the
 * stand-in server, points the settings at it, plays the game (grants the manifest's permissions,
 * calls WiGame.init and WiOffer.init), opens each screen and prints what it shows.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WiOfferTest.InstalledGids.class)
public class StartExample {
    /**
     * Filled by the save callbacks; run waits until it is not empty.
     */
    private final StringBuilder outcome = new StringBuilder();

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer();
        WiGameApi.baseUrl = server.baseUrl();
        CoinTracker.baseUrl = server.baseUrl();
        server.offer.setCoin("gold", "Gold", 0);
        server.offer.addOffer("o1", "com.example.chess", 1, 30, false);
        // Two offers are added so the offers answer has entries to print.
        server.offer.addOffer("o2", "com.example.music", 2, 15, true);

        Application app = RuntimeEnvironment.getApplication();
        // ACCESS_FINE_LOCATION is granted here on top of the set that WiOfferTest grants.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity game = Robolectric.setupActivity(Activity.class);
        WiGame.init(game);
        WiOffer.init(game, "app1", "key1");

        // The recharge centre: its method menu once the card options have come.
        final Recharge recharge = Robolectric.setupActivity(Recharge.class);
        final View method = recharge.findViewById(R.id.wy_b_recharge_method);
        waitFor(new Done() { boolean done() { return method.isEnabled(); } });
        // onCreateContextMenu is called directly on a ContextMenuBuilder, so the titles are read
        // without a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(recharge);
        recharge.onCreateContextMenu(menu, method, null);
        System.out.println("Recharge menu: " + titles(menu));
        recharge.finish();

        // A game save, by a player who is not logged in yet.
        WiGame.addWiGameClient(new WiGameClient() {
            public void wyGameSaved(String name) {
                // getMyId gives the id from the dialog's own login, since no player was logged in
                // before.
                outcome.append("saved ").append(name).append(" for player ").append(WiGame.getMyId());
            }

            public void wyGameSaveFailed(String name) {
                outcome.append("failed to save ").append(name);
            }
        });
        Intent save = new Intent(app, SaveGameDialog.class).putExtra("message", "Saving...").putExtra("name", "slot 1")
                .putExtra("description", "level 4").putExtra("blob", new byte[10000]);
        // setup runs the dialog's lifecycle and so starts the save; the wait ends on the first
        // callback, success or failure.
        Robolectric.buildActivity(SaveGameDialog.class, save).setup();
        waitFor(new Done() { boolean done() { return outcome.length() > 0; } });
        System.out.println("Save: " + outcome);

        // The offer wall: the coins, then the list that the page gets.
        final int[] coins = {-1, -1};
        WiOffer.addWiOfferClient(new Client() {
            public void wyCoinsAdded(int added) {
                coins[0] = added;
            }

            public void wyCoinsGot(int balance) {
                coins[1] = balance;
            }
        });
        // The coin name comes with init's connection, so no coin call is made until it is set.
        waitFor(new Done() { boolean done() { return WiOffer.getCoinName().length() > 0; } });
        WiOffer.addCoins(120);
        waitFor(new Done() { boolean done() { return coins[0] >= 0; } });
        WiOffer.getCoins();
        waitFor(new Done() { boolean done() { return coins[1] >= 0; } });
        System.out.println("Coins: " + coins[0] + " added, balance " + coins[1] + " " + WiOffer.getCoinName() + ", offer list titled \"" + WiOffer.getTitle() + "\"");
        WiOffer.showOffers();
        // showOffers only records the started intent, so the list is built from it here.
        OfferList list = Robolectric.buildActivity(OfferList.class, shadowOf(game).getNextStartedActivity()).setup().get();
        final WebView page = findWebView((ViewGroup) list.getWindow().getDecorView());
        System.out.println("Offer page: " + shadowOf(page).getLastLoadedUrl());
        list.offers(); // what the page's script calls
        // The offers answer replaces the page URL with a javascript: call, which ends the wait.
        waitFor(new Done() { boolean done() { return shadowOf(page).getLastLoadedUrl().startsWith("javascript:"); } });
        System.out.println("Offers sent to the page: " + shadowOf(page).getLastLoadedUrl());

        WiOffer.destroy(game);
        server.stop();
    }

    private abstract static class Done {
        abstract boolean done();
    }

    /** Runs the main thread's work until the background answers have done what is waited for. */
    private static void waitFor(Done done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.done(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the item titles with ", ", e.g. A, B for two items.
     */
    private static String titles(Menu menu) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        }
        return sb.toString();
    }

    /**
     * Depth-first search for the first WebView; a branch holding one is searched twice, once to
     * test and once to return it, and null means none was found.
     */
    private static WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView) return (WebView) child;
            if (child instanceof ViewGroup && findWebView((ViewGroup) child) != null) return findWebView((ViewGroup) child);
        }
        return null;
    }

    /** The game's offer client: only what the example prints is kept. */
    private static class Client implements WiOfferClient {
        public void wyCoinsGot(int coins) {
        }

        public void wyGetCoinsFailed(String error) {
        }

        public void wyCoinsUsed(int coins) {
        }

        public void wyUseCoinsFailed(String error) {
        }

        public void wyCoinsAdded(int coins) {
        }

        public void wyAddCoinsFailed(String error) {
        }

        public void wyOfferCompleted(String offerId, String offerName, int bonus) {
        }
    }
}
