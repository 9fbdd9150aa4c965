/*
 * Exercises WiOffer end to end under Robolectric against a StandInServer. setUp points
 * CoinTracker.baseUrl at a fresh server, grants permissions and mounts external storage; init()
 * starts the connection, registers the logging Client and waits until WiOffer.initializing clears.
 * Background answers arrive through the main looper, so every wait goes through await, which idles
 * that looper between polls. open() builds OfferList from the intent that WiOffer.showOffers()
 * fires, and offers() parses the JSON answer the list sends to its page. tearDown destroys the
 * list and WiOffer and resets the static settings, so no test sees another's state.
 */
package com.wiyun.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.wiyun.game.WiGame;
import com.wiyun.game.WiGameApi;
import com.wiyun.offer.cache.Offer;
import com.wiyun.offer.cache.OfferDatabase;
import com.wiyun.offer.cache.OfferResult;
import com.wiyun.offer.event.OfferEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/**
 * The InstalledGids shadow replaces the package manager's gid lookup for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WiOfferTest.InstalledGids.class)
public class WiOfferTest {
    Application app = RuntimeEnvironment.getApplication();
    StandInServer server;
    Activity game;
    /**
     * Kept so tearDown can destroy the list that open() built; it stays null in tests that open
     * none.
     */
    ActivityController<OfferList> listController;
    Client client = new Client();
    /**
     * The folder under external storage where WiOffer keeps wioffer.db and downloaded apk files,
     * as the tests below check.
     */
    File dir;

    /** Logs each callback; one that comes off the main thread is marked. */
    static class Client implements WiOfferClient {
        List<String> log = new ArrayList<String>();

        void add(String entry) {
            // An entry made on any thread other than the main looper's gets the prefix, so a log
            // compare such as [got 0, added 30] fails if a callback arrives from a background
            // thread.
            log.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off main: ") + entry);
        }

        public void wyCoinsGot(int amount) { add("got " + amount); }
        public void wyGetCoinsFailed(String error) { add("get failed: " + error); }
        public void wyCoinsUsed(int amount) { add("used " + amount); }
        public void wyUseCoinsFailed(String error) { add("use failed: " + error); }
        public void wyCoinsAdded(int amount) { add("added " + amount); }
        public void wyAddCoinsFailed(String error) { add("add failed: " + error); }
        public void wyOfferCompleted(String id, String name, int bonus) { add("completed " + id + " " + name + " " + bonus); }
    }

    /** The host's part: a package that is not installed has no gids, as on a device. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class InstalledGids extends ShadowApplicationPackageManager {
        @Implementation
        protected int[] getPackageGids(String pkg) throws PackageManager.NameNotFoundException {
            // getPackageInfo throws NameNotFoundException for a package that install() has not
            // added, so only installed packages return, each with an empty gid array.
            getPackageInfo(pkg, 0);
            return new int[0];
        }
    }

    /**
     * A condition for await to poll; an exception from done ends the wait with that exception.
     */
    abstract static class Until {
        abstract boolean done() throws Exception;
    }

    static void await(Until until) throws Exception {
        // Each round first runs the main looper's queued work, so posted callbacks land, then
        // checks; 1000 rounds with 5 ms sleeps give about 5 seconds before it fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (until.done()) return;
            Thread.sleep(5);
        }
        fail("timed out");
    }

    void awaitLog(final Client c, final String entry) throws Exception {
        await(new Until() { boolean done() { return c.log.contains(entry); } });
    }

    void awaitToast(final String text) throws Exception {
        await(new Until() { boolean done() { return text.equals(ShadowToast.getTextOfLatestToast()); } });
    }

    /** Waits until the answer to the offer's "download" report is stored. */
    void awaitSettled(final String id) throws Exception {
        await(new Until() { boolean done() {
            List<Offer> stored = new ArrayList<Offer>();
            // Only offers with status 1 and pending 0 match, so an offer that is stored but still
            // pending keeps the wait going.
            OfferDatabase.loadOffers(stored, "status=1 AND pending=0");
            for (Offer offer : stored) if (offer.getId().equals(id)) return true;
            return false; } });
    }

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        // WiOffer sends its requests to whatever CoinTracker.baseUrl holds, and each test has a
        // new server, so this must be set before init.
        CoinTracker.baseUrl = server.baseUrl();
        // The database folder needs mounted storage; showOffersChecksInTheirOrder switches the
        // state to reach the other checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer");
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A bare Activity plays the game: WiOffer takes it as its context and starts activities
        // from it.
        game = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        // WiOffer's state is static and outlives a test, so the context, sandbox flag and title
        // are reset here, after the list is destroyed.
        if (listController != null) listController.destroy();
        WiOffer.destroy(game);
        WiOffer.setSandboxMode(false);
        WiOffer.setTitle(null);
        server.stop();
    }

    void awaitConnect() throws Exception {
        // initializing stays true while a connection started by init or showOffers runs; the wait
        // ends whether it worked or failed, which showOffersChecksInTheirOrder relies on.
        await(new Until() { boolean done() { return !WiOffer.initializing; } });
    }

    void init() throws Exception {
        WiOffer.init(game, "app1", "key1");
        WiOffer.addWiOfferClient(client);
        awaitConnect();
    }

    OfferList open() {
        WiOffer.showOffers();
        // Robolectric records the started intent without launching it, so the list is built from
        // that intent here after its target is checked.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OfferList.class.getName(), intent.getComponent().getClassName());
        listController = Robolectric.buildActivity(OfferList.class, intent).setup();
        return listController.get();
    }

    /** The page's offers() call: the ids that the answer lists, finished ones marked with a star. */
    String offers(final OfferList list) throws Exception {
        // The previous URL is kept so the wait ends only when the list loads a new one, its
        // javascript answer.
        final String before = shadowOf(list.webView).getLastLoadedUrl();
        list.offers();
        await(new Until() { boolean done() { return !before.equals(shadowOf(list.webView).getLastLoadedUrl()); } });
        String js = shadowOf(list.webView).getLastLoadedUrl();
        assertTrue(js.startsWith("javascript:wioffer_response('offers',200,["));
        // Cuts from the first '[' and drops the closing ')', so
        // javascript:wioffer_response('offers',200,[{...}]) gives [{...}].
        JSONArray array = new JSONArray(js.substring(js.indexOf('['), js.length() - 1));
        String ids = "";
        for (int i = 0; i < array.length(); i++) {
            JSONObject offer = array.getJSONObject(i);
            // Offers a and z with z finished give a,z*.
            ids += (i > 0 ? "," : "") + offer.getString("id") + (offer.getBoolean("finished") ? "*" : "");
        }
        return ids;
    }

    static void market(OfferList list, String id) {
        // Clicks offer id with a market link to package p.<id>; the remaining arguments are the
        // same on every call.
        list.click_offer(id, id, "market://details?id=p." + id, "1", "1", 0, "p." + id);
    }

    void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Once installed, the shadow package manager finds the package, and InstalledGids returns
        // gids for it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void initConnectsThenDestroyAndInitAgain() throws Exception {
        // Without READ_PHONE_STATE, init only toasts a request for it and still connects; the
        // server still gets uid u1.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        dir.mkdirs();
        File stale = new File(dir, "old.apk");
        File fresh = new File(dir, "new.apk");
        stale.createNewFile();
        fresh.createNewFile();
        // Dated 5,000,000 ms (about 83 minutes) back, so init deletes old.apk, while new.apk, made
        // just now, stays.
        stale.setLastModified(System.currentTimeMillis() - 5000000L);
        init();
        assertEquals("you must add READ_PHONE_STATE permission", ShadowToast.getTextOfLatestToast());
        assertFalse(stale.exists());
        assertTrue(fresh.exists() && new File(dir, "wioffer.db").exists());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(1.5);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // After the first location is delivered no listener stays registered, and its latitude 1.5
        // goes with the next request as lat.
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
        WiOffer.getCoins();
        awaitLog(client, "got 0");
        assertEquals("1.5", server.offer.lastParams().get("lat"));
        assertEquals("key1", server.offer.lastParams().get("app_key"));
        assertEquals("u1", server.offer.lastParams().get("uid"));

        // destroy clears the context and coin name; setExtraInfo and clearExtraInfos must then
        // still run without a context, and a second init connects again with the same uid.
        WiOffer.destroy(game);
        assertNull(WiOffer.getContext());
        assertEquals("", WiOffer.getCoinName());
        WiOffer.setExtraInfo("k", "v");
        WiOffer.clearExtraInfos();
        init();
        assertEquals("u1", server.offer.lastParams().get("uid"));
    }

    @Test
    public void showOffersOpensTheList() throws Exception {
        init();
        open();
    }

    @Test
    public void showOffersChecksInTheirOrder() throws Exception {
        dir.getParentFile().mkdirs();
        dir.createNewFile(); // a file where the database's folder goes: the database can't open
        server.stop();
        // With the server stopped, init's connection fails and its error shows as a toast.
        WiOffer.init(game, "app1", "key1");
        awaitConnect();
        awaitToast("Connection refused");
        // showOffers checks in order: storage removed, storage unmounted, then a failed init, each
        // with its own toast and no list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        WiOffer.showOffers();
        assertEquals(StringResources.get("no_sd_card"), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        WiOffer.showOffers();
        assertEquals(StringResources.get("eject_sd_card"), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WiOffer.showOffers();
        assertEquals(StringResources.get("failed_init_wioffer"), ShadowToast.getTextOfLatestToast());

        dir.delete();
        WiOffer.init(game, "app1", "key1");
        awaitConnect();
        // init failed again, with no server, so the next showOffers has no coin info and must
        // connect once more, now to this new server.
        server = new StandInServer();
        server.offer.setCoin("wigame", "W", 0);
        CoinTracker.baseUrl = server.baseUrl();
        WiOffer.showOffers(); // no coin info yet: it connects again
        assertEquals(StringResources.get("initializing"), ShadowToast.getTextOfLatestToast());
        awaitConnect();
        // For coin id wigame the title is Earn free game coins, not one built from the name W the
        // way Gold gives Earn free Gold in settings.
        assertEquals("Earn free game coins", WiOffer.getTitle());
        WiOffer.showOffers(); // no player logged in to WiGame
        assertEquals("Can't start WiGame, do you forget integrate WiGame?", ShadowToast.getTextOfLatestToast());
        // While WiGame has no player, showOffers only toasts and starts no activity.
        assertNull(shadowOf(game).getNextStartedActivity());
        WiGameApi.baseUrl = server.baseUrl();
        WiGameApi.login("p1"); // the player logs in to WiGame: the list opens
        await(new Until() { boolean done() { return WiGame.isLoggedIn(); } });
        open();
    }

    @Test
    public void offerPage() throws Exception {
        // The answer lists only a and c: b is left out as p.b is installed, and c is kept though
        // p.c is installed too.
        server.offer.addOffer("own", "com.zenrodor.tldhd", 1, 5, true);
        server.offer.addOffer("a", "p.a", 1, 10, true);
        server.offer.addOffer("b", "p.b", 1, 10, true);
        server.offer.addOffer("c", "p.c", 2, 10, true);
        install("p.b");
        install("p.c");
        init();
        OfferList list = open();
        assertEquals(server.baseUrl() + "/offer/page?app_key=key1", shadowOf(list.webView).getLastLoadedUrl());
        WebViewClient pages = shadowOf(list.webView).getWebViewClient();
        // Page links on the server stay in the WebView (false); any other link goes out through an
        // intent started by the list (true).
        assertFalse(pages.shouldOverrideUrlLoading(list.webView, server.baseUrl() + "/offer/page?app_key=key1&p=2"));
        assertTrue(pages.shouldOverrideUrlLoading(list.webView, "http://example.com/news")); // opens outside
        assertEquals("http://example.com/news", shadowOf(list).getNextStartedActivity().getDataString());
        assertEquals("a,c", offers(list));
        list.show_dialog("Title", "Message", "Yes", "No");
        // Clicking Yes sends the page an empty show_dialog answer with status 200.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:wioffer_response('show_dialog',200,'')", shadowOf(list.webView).getLastLoadedUrl());
        list.show_info("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        list.offer_complete("a", "A", 7);
        awaitLog(client, "completed a A 7");
        // Clicking the view with id 1000 finishes the list.
        list.findViewById(1000).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void marketClick() throws Exception {
        server.offer.addOffer("a", "p.a", 1, 10, true);
        init();
        OfferList list = open();
        list.click_offer("a", "a", "market://details?id=p.a", "1", "0", 0, "p.a"); // an offer without a poster
        assertEquals("market://details?id=p.a", shadowOf(list).getNextStartedActivity().getDataString());
        // The clicked offer is stored at once, before the server's answer to the download report
        // settles it.
        assertTrue(OfferDatabase.hasOffer("a"));
        awaitSettled("a");
        assertEquals("download", server.offer.lastParams().get("event"));
        assertEquals("a", server.offer.lastParams().get("offer_id"));
    }

    @Test
    public void directDownload() throws Exception {
        server.offer.addOffer("d", "p.d", 1, 10, false);
        init();
        // With close-when-downloaded set, the list finishes once the apk is handed to the
        // installer.
        WiOffer.setCloseWhenDownloaded(true);
        final OfferList list = open();
        String url = server.baseUrl() + "/offer/pkg/p.d.apk";
        // An http link is downloaded into dir as p.d.apk with the download bar shown; 6000 is the
        // size the file and seek bar are later checked against.
        list.click_offer("d", "d", url, "1", "1", 6000, "p.d");
        assertEquals(View.VISIBLE, list.downloadBar.getVisibility());
        // A second click while one download runs is refused with a toast.
        list.click_offer("e", "e", url, "1", "1", 6000, "p.e");
        assertEquals(StringResources.get("already_downloading_one"), ShadowToast.getTextOfLatestToast());
        final Intent[] started = new Intent[1];
        // The installer intent is started from the game activity, not from the list.
        await(new Until() { boolean done() { return (started[0] = shadowOf(game).getNextStartedActivity()) != null; } });
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        File file = new File(dir, "p.d.apk");
        assertEquals(Uri.fromFile(file), started[0].getData());
        assertEquals(6000, file.length());
        assertEquals(6000, list.downloadSeekBar.getProgress());
        assertEquals(View.GONE, list.downloadBar.getVisibility());
        assertTrue(list.isFinishing());
        awaitSettled("d");
        assertEquals("download", server.offer.lastParams().get("event"));
    }

    @Test
    public void coinsReachEveryClientOnTheMainThread() throws Exception {
        init();
        Client other = new Client();
        WiOffer.addWiOfferClient(other);
        WiOffer.getCoins();
        awaitLog(other, "got 0");
        WiOffer.addCoins(30);
        awaitLog(other, "added 30");
        WiOffer.useCoins(10);
        // useCoins(10) reaches the clients as -10.
        awaitLog(other, "used -10");
        WiOffer.removeWiOfferClient(other);
        WiOffer.getCoins();
        // The balance is 0 + 30 - 10 = 20; the removed client gets no further callbacks.
        awaitLog(client, "got 20");
        assertEquals("[got 0, added 30, used -10, got 20]", client.log.toString());
        assertEquals("[got 0, added 30, used -10]", other.log.toString());
    }

    @Test
    public void coinFailures() throws Exception {
        init();
        // A new balance of 0 cannot cover 5 coins, adding 0 is refused as a bad count, and a
        // stopped server gives the connection error, each as a failure callback.
        WiOffer.useCoins(5);
        awaitLog(client, "use failed: not enough coins");
        WiOffer.addCoins(0);
        awaitLog(client, "add failed: bad count");
        server.stop();
        WiOffer.getCoins();
        awaitLog(client, "get failed: Connection refused");
    }

    @Test
    public void errorResultCompletesTheOfferAndReloads() throws Exception {
        server.offer.addOffer("c", "p.c", 2, 10, true);
        init();
        final OfferList list = open();
        // The server has no offer z, so its error answer marks z completed locally and reloads the
        // page once, with no client callback.
        market(list, "z"); // unknown to the server
        await(new Until() { boolean done() { return shadowOf(list.webView).getReloadInvocations() == 1; } });
        assertTrue(OfferDatabase.isOfferCompleted("z"));
        assertTrue(client.log.isEmpty());
        server.offer.addOffer("z", "p.z", 1, 10, true);
        assertEquals("c,z*", offers(list)); // finished ones last

        Offer y = new Offer();
        y.setId("y");
        WiOffer.onOfferClicked(y);
        // A hand-made type-2 event for y, handled while no context is set, still marks y
        // completed.
        OfferEvent status = new OfferEvent(2, Collections.singletonMap("offer_id", "y"));
        status.data = new OfferResult(true, false, 0);
        WiOffer.setContext(null); // the answer comes after the context is gone
        // try/finally restores the game as context for tearDown whatever the handler does.
        try {
            new OfferEventHandler().onEvent(status);
        } finally {
            WiOffer.setContext(game);
        }
        assertTrue(OfferDatabase.isOfferCompleted("y"));
    }

    @Test
    public void installCompletesTheOfferAndCountsForTheDailyLimit() throws Exception {
        server.offer.setCoin("coin", "Gold", 2);
        server.offer.addOffer("a", "p.a", 1, 10, true);
        server.offer.addOffer("b", "p.b", 1, 10, true);
        init();
        OfferList list = open();
        market(list, "a");
        // The click counts once today; the package-added broadcast for p.a then counts again,
        // completes a and reports its 10 as the bonus.
        await(new Until() { boolean done() { return OfferDatabase.getTodayCount() == 1; } });
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:p.a")));
        await(new Until() { boolean done() { return OfferDatabase.getTodayCount() == 2; } });
        awaitLog(client, "completed a a 10");
        assertTrue(OfferDatabase.isOfferCompleted("a"));
        market(list, "b");
        // At a count of 2 the next click is refused with exceed_limit.
        assertEquals(StringResources.get("exceed_limit"), ShadowToast.getTextOfLatestToast());
        WiOffer.getCoins();
        // The 10-coin bonus shows up in the balance.
        awaitLog(client, "got 10");
    }

    @Test
    public void notifiedOfferIsReportedOnce() throws Exception {
        server.offer.addOffer("a", "p.a", 1, 10, true);
        init();
        market(open(), "a");
        awaitSettled("a");
        // Notifying a settled offer reports it once with bonus 0 and counts a second time today.
        WiOffer.notifyOfferCompleted(game, "a");
        awaitLog(client, "completed a a 0");
        assertTrue(OfferDatabase.isOfferCompleted("a"));
        assertEquals(2, OfferDatabase.getTodayCount());
        // A second notice for a sends one more broadcast but no callback, and leaves no recorded
        // oid for a.
        WiOffer.notifyOfferCompleted(game, "a");
        await(new Until() { boolean done() {
            return shadowOf(app).getBroadcastIntents().size() == 2 && !OfferDatabase.hasRecordedOid("a"); } });
        assertEquals("[completed a a 0]", client.log.toString());
    }

    @Test
    public void pendingOfferReportedAfterDestroyAndInitAgain() throws Exception {
        server.offer.addOffer("a", "p.a", 1, 10, true);
        init();
        market(open(), "a");
        awaitSettled("a");
        // A notice after destroy is only broadcast; the next init reports the completion to the
        // client.
        WiOffer.destroy(game);
        WiOffer.notifyOfferCompleted(game, "a");
        await(new Until() { boolean done() { return shadowOf(app).getBroadcastIntents().size() == 1; } });
        init();
        awaitLog(client, "completed a a 0");
    }

    @Test
    public void settings() throws Exception {
        init();
        // The coin name Gold comes from the server's answer, and the default title is built from
        // it.
        assertEquals("Gold", WiOffer.getCoinName());
        assertEquals("Earn free Gold", WiOffer.getTitle());
        WiOffer.setTitle("Coins");
        assertEquals("Coins", WiOffer.getTitle());
        WiOffer.setExtraInfo("k", "v");
        WiOffer.setSandboxMode(true);
        WiOffer.getCoins();
        awaitLog(client, "got 0");
        // Extra infos go as a JSON object in extra and sandbox as 1 or 0 with each coin request;
        // in sandbox mode opening the list shows a toast.
        assertEquals("{\"k\":\"v\"}", server.offer.lastParams().get("extra"));
        assertEquals("1", server.offer.lastParams().get("sandbox"));
        open();
        assertEquals("Currently running in sandbox mode", ShadowToast.getTextOfLatestToast());
        WiOffer.clearExtraInfos();
        WiOffer.setSandboxMode(false);
        client.log.clear();
        WiOffer.getCoins();
        awaitLog(client, "got 0");
        assertEquals("{}", server.offer.lastParams().get("extra"));
        assertEquals("0", server.offer.lastParams().get("sandbox"));
    }
}
