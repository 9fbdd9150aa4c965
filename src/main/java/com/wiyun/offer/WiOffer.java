package com.wiyun.offer;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.wiyun.offer.cache.CoinInfo;
import com.wiyun.offer.cache.Offer;
import com.wiyun.offer.cache.OfferDatabase;
import com.wiyun.offer.event.EventDispatcher;
import com.wiyun.offer.event.EventHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entrance class of WiOffer SDK.
 * 
 * <p>
 * Usage:
 * <ol>
 * <li>Call {@link #init(android.content.Context, String, String)} and register a {@link WiOfferClient} to receive the
 * coin and offer completion updates.
 * <li>Call {@link #showOffers()} to show the offer list of current app.
 * </ol>
 */
public class WiOffer {
    /**
     * Set by init(), or by a coin info retry in showOffers(), and cleared only when
     * OfferEventHandler handles the connect event. While it is set, showOffers() shows nothing but
     * the initializing prompt.
     */
    static boolean initializing;

    static Context context;

    final static int MSG_COINS_GOT = 1000;
    final static int MSG_GET_COINS_FAILED = 1001;
    final static int MSG_COINS_USED = 1002;
    final static int MSG_USE_COINS_FAILED = 1003;
    final static int MSG_COINS_ADDED = 1004;
    final static int MSG_ADD_COINS_FAILED = 1005;

    static Handler handler;

    /**
     * Offers awaiting a status result, keyed by offer id. The map is null before init() and after
     * destroy().
     */
    static Map<String, Offer> offers;

    private static Map<String, String> extraInfos = new HashMap<String, String>();

    /**
     * Null before init() and after destroy(), which makes every notify method do nothing then.
     */
    private static List<WiOfferClient> clients;

    /**
     * Guards init(), destroy() and requestLocation().
     */
    private static Object lock = new Object();

    private static boolean closeWhenDownloaded = false;

    private static boolean initialized;

    private static String title;

    /**
     * Set by the first successful connect event. While it is null, showOffers() retries
     * CoinTracker.init().
     */
    static CoinInfo coinInfo;

    static boolean sdkSupported = false;

    static {
        // SDK_INT is read by reflection, so a platform without the field lands in the catch and
        // counts as unsupported. An API level above 3 is Android 1.6 or newer.
        try {
            Field f = android.os.Build.VERSION.class.getField("SDK_INT");
            sdkSupported = f != null && f.getInt(null) > 3;
        } catch (Exception e) {
            sdkSupported = false;
        }
    }

    /**
     * Runs on its own thread. A recorded oid is cleared once its offer is found, even if that
     * offer was already completed, so it is reported at most once. Oids whose offer is missing
     * stay recorded.
     */
    static void reportPendingOffers() {
        new Thread() {
            public void run() {
                List<String> oids = OfferDatabase.getRecordedOids();
                for (String oid : oids) {
                    final Offer offer = OfferDatabase.findOfferById(oid);
                    if (offer == null) continue;
                    OfferDatabase.removeRecordedOid(oid);
                    // 5 marks an offer as completed
                    if (offer.getStatus() == 5) {
                        continue;
                    }
                    // The offer is marked completed before it is counted, so a later scan skips
                    // it. The status change and count happen regardless, but the client callback
                    // goes out only when the context is an Activity.
                    OfferDatabase.setStatusNotPending(oid, 5);
                    OfferDatabase.incrementTodayCount();
                    if (context != null && context instanceof Activity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dispatchOfferCompleted(offer.getId(), offer.getName(), offer.getBonus());
                            }
                        });
                    }
                }
            }
        }.start();
    }

    private static BroadcastReceiver pendingRegisterReceiver = new PendingRegisterReceiver();
    private static BroadcastReceiver packageAddedReceiver = new PackageAddedReceiver();

    private static final LocationListener locationListener = new LocationUpdateListener();

    private static EventHandler eventHandler = new OfferEventHandler();

    /**
     * Does nothing unless the context is an Activity, since only an Activity offers runOnUiThread.
     */
    static void showToast(final String content) {
        if (context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    static void setContext(Context ctx) {
        context = ctx;
    }

    private static void notifyGetCoinsFailed(String error) {
        if (clients != null) {
            for (WiOfferClient client : clients) {
                client.wyGetCoinsFailed(error);
            }
        }
    }

    static void dispatchOfferCompleted(String offerId, String offerName, int bonus) {
        if (clients != null) {
            for (WiOfferClient client : clients) {
                client.wyOfferCompleted(offerId, offerName, bonus);
            }
        }
    }

    /**
     * Returns false before init() or after destroy(), when there is no map to track the offer. An
     * entry with the same id is replaced.
     */
    static boolean putOffer(Offer offer) {
        if (offers != null) {
            offers.put(offer.getId(), offer);
            return true;
        }
        return false;
    }

    private static void notifyCoinsGot(int amount) {
        if (clients != null) {
            for (WiOfferClient client : clients) {
                client.wyCoinsGot(amount);
            }
        }
    }

    /**
     * Adds coins to current player.
     * 
     * <p>After this call, you may not get the result immediately, use a {@link WiOfferClient} to get notified.
     * 
     * @param count the desired coin amount to add
     * @see #addWiOfferClient(WiOfferClient)
     */
    public static void addCoins(int count) {
        CoinTracker.addCoins(count);
    }

    /**
     * Add a WiOfferClient object which will receive errors if any, coin balance updates and offer completion results.
     * 
     * @param client the WiOfferClient object
     */
    public static void addWiOfferClient(WiOfferClient client) {
        // Ignored before init() or after destroy(). Adding the same client twice has no effect.
        if (clients != null && !clients.contains(client)) {
            clients.add(client);
        }
    }

    static int getCoinBalance() {
        return coinInfo == null ? 0 : coinInfo.getBalance();
    }

    /**
     * The daily offer limit from the coin info that the connect gave; 0 means none.
     */
    static int getOfferLimit() {
        return coinInfo == null ? 0 : coinInfo.getDailyLimit();
    }

    /**
     * Stores a taken offer and puts it among the offers awaiting a status.
     */
    static void onOfferClicked(Offer offer) {
        OfferDatabase.saveOffer(offer);
        putOffer(offer);
    }

    private static void notifyCoinsUsed(int amount) {
        if (clients != null) {
            for (WiOfferClient client : clients) {
                client.wyCoinsUsed(amount);
            }
        }
    }

    /**
     * Runs on the main looper through handler, so clients are always called on the main thread.
     * Amounts travel in arg1 and error text in obj. Unknown codes are dropped.
     */
    private static void dispatchMessage(Message msg) {
        switch (msg.what) {
        case MSG_COINS_ADDED:
            notifyCoinsAdded(msg.arg1);
            break;
        case MSG_ADD_COINS_FAILED:
            notifyAddCoinsFailed((String) msg.obj);
            break;
        case MSG_COINS_GOT:
            notifyCoinsGot(msg.arg1);
            break;
        case MSG_GET_COINS_FAILED:
            notifyGetCoinsFailed((String) msg.obj);
            break;
        case MSG_COINS_USED:
            notifyCoinsUsed(msg.arg1);
            break;
        case MSG_USE_COINS_FAILED:
            notifyUseCoinsFailed((String) msg.obj);
            break;
        }
    }

    static boolean isPackageInstalled(String pkgName) {
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageGids throws NameNotFoundException for an unknown package, which here means
            // not installed.
            return pm.getPackageGids(pkgName) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static Map<String, String> getExtraInfos() {
        return extraInfos;
    }

    private static void notifyCoinsAdded(int amount) {
        if (clients != null) {
            for (WiOfferClient client : clients) {
                client.wyCoinsAdded(amount);
            }
        }
    }

    static void launchPackage(String pkgName) throws ActivityNotFoundException {
        if (context == null) {
            throw new ActivityNotFoundException("Context is null");
        }
        // The launcher activity is resolved first, so a package without one fails with
        // ActivityNotFoundException. The first match is used.
        Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
        intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
        intentToResolve.setPackage(pkgName);
          
        List<ResolveInfo> ris = context.getPackageManager().queryIntentActivities(intentToResolve, 0);
        if (ris.isEmpty()) {
            throw new  ActivityNotFoundException("No matching activity in " + pkgName);  
        }

        ResolveInfo ri = ris.get(0);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(pkgName, ri.activityInfo.name);
        // NEW_TASK lets this start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sets an extra info key/value pair.
     * 
     * @param key the key
     * @param value the value
     */
    public static void setExtraInfo(String key, String value) {
        // init() replaces this map, so values set before init() are dropped.
        extraInfos.put(key, value);
    }

    /**
     * Clear extra infos set with {@link #setExtraInfo(String, String)}.
     */
    public static void clearExtraInfos() {
        extraInfos.clear();
    }

    /**
     * Notify WiOffer that an offer has been completed.
     * 
     * @param context the activity context
     * @param offerId the offer id
     */
    public static void notifyOfferCompleted(Context context, String offerId) {
        new OfferCompletedNotifier(context, offerId).start();
    }

    /**
     * Enables or disables sandbox mode.
     * 
     * @param enabled true to enable sandbox mode
     */
    public static void setSandboxMode(boolean enabled) {
        CoinTracker.setSandboxMode(enabled);
    }

    /**
     * Remember to clean resources, e.g., you should call this method in your activity's onDestroy(). This will cleanup
     * internal data structures, unregister listeners, close database...
     * 
     * @param context the context
     */
    public static void destroy(Context context) {
        // Acts only when init() left a context, so a second call does nothing. The receivers
        // unregistered here are the ones init() registered on that context.
        synchronized (lock) {
            if (WiOffer.context != null) {
                offers.clear();
                offers = null;
                extraInfos.clear();
                extraInfos = new HashMap<String, String>();
                clients.clear();
                clients = null;
                // The dispatcher is stopped before its handler is detached.
                EventDispatcher.getInstance().stop();
                EventDispatcher.getInstance().removeHandler(eventHandler);
                WiOffer.context.unregisterReceiver(packageAddedReceiver);
                WiOffer.context.unregisterReceiver(pendingRegisterReceiver);
                ((LocationManager) WiOffer.context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
                Installer.release();
                DownloadState.stop();
                OfferDatabase.close();
                WiOffer.context = null;
                coinInfo = null;
                closeWhenDownloaded = false;
                initializing = false;
                initialized = false;
            }
        }
    }

    /**
     * Reflection keeps WiGame optional. Returns an empty string when WiGame is absent, the call
     * fails or it yields null. getMyId is invoked with the class as receiver, which works only for
     * a static method.
     */
    static String getWiGameId() {
        try {
            Class c = Class.forName("com.wiyun.game.WiGame");
            String id = (String) c.getMethod("getMyId").invoke(c);
            return id == null ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }

    private static void notifyUseCoinsFailed(String error) {
        if (clients != null) {
            for (WiOfferClient client : clients) {
                client.wyUseCoinsFailed(error);
            }
        }
    }

    /**
     * Any failure, including WiGame not being bundled, ends in a toast rather than an exception.
     */
    static void openWiGame() {
        try {
            Class c = Class.forName("com.wiyun.game.WiGame");
            Method m = null;
            try {
                m = c.getMethod("showSwitchAccountDialog");
            } catch (NoSuchMethodException e) {
                // a WiGame without it: its start UI is tried
            }
            if (m == null) {
                m = c.getMethod("startUI");
            }
            m.invoke(c);
        } catch (Throwable e) {
            Toast.makeText(context, "Can't start WiGame, do you forget integrate WiGame?", Toast.LENGTH_SHORT).show();
        }
    }

    private static void notifyAddCoinsFailed(String error) {
        if (clients != null) {
            for (WiOfferClient client : clients) {
                client.wyAddCoinsFailed(error);
            }
        }
    }

    static boolean isWiGameCoinType() {
        return coinInfo == null ? false : "wigame".equalsIgnoreCase(coinInfo.getType());
    }

    /**
     * Gets the coin name.
     * 
     * @return the coin name
     */
    public static String getCoinName() {
        return coinInfo == null ? "" : coinInfo.getName();
    }

    /**
     * Queries the coins of current player. The result will be notified by {@link WiOfferClient} only.
     */
    public static void getCoins() {
        CoinTracker.getCoins();
    }

    /**
     * Gets the passed in context object in {@link #init(android.content.Context, String, String)}. You may need this sometimes.
     * 
     * @return the context, null if not called {@link #init(android.content.Context, String, String)} 
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Gets the title of offer list. You can call {@link #setTitle(String)} to set the title.
     */
    public static String getTitle() {
        // The coin name is the localized weibao string for the wigame type, else the coin's own
        // name, else empty.
        String coinName = coinInfo == null ? "" : ("wigame".equals(coinInfo.getType()) ? StringResources.get("weibao")
                : (!TextUtils.isEmpty(coinInfo.getName()) ? coinInfo.getName() : ""));
        // A non-empty custom title wins. Otherwise default_title is used as a format string with
        // the coin name.
        return TextUtils.isEmpty(title) ? String.format(StringResources.get("default_title"), coinName) : title;
    }

    /**
     * Tells you whether init() has been called.
     * 
     * @return true if init() has been called.
     */
    static boolean isInitialized() {
        return initialized;
    }

    /**
     * Initializes WiOffer. You must call this method before any other WiOffer APIs.
     * 
     * @param launcher the main activity of your app
     * @param appId    your app id
     * @param appKey   your app key
     */
    public static void init(Context launcher, String appId, String appKey) {
        synchronized (lock) {
            if (context != null) {
                // Calling init() again first tears down the previous session. Java monitors are
                // reentrant, so this nested call to destroy() under the same lock does not
                // deadlock.
                destroy(context);
            }
            // initialized stays true from here on, while initializing waits for the connect event.
            initializing = true;
            initialized = true;
            context = launcher;
            // Fresh collections each time, so clients and extra infos from before are discarded.
            offers = new HashMap<String, Offer>();
            extraInfos = new HashMap<String, String>();
            clients = new ArrayList<WiOfferClient>();

            AppCredentials.setAppId(appId);
            AppCredentials.setAppKey(appKey);
            AppCredentials.load();

            // All client callbacks go through this main-looper handler, whatever thread posts the
            // message.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    WiOffer.dispatchMessage(msg);
                }
            };

            Installer.init(context, null);

            OfferDatabase.open();

            // Missing permissions are only reported by a toast, and initialization carries on.
            if (launcher.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(launcher, "you must add INTERNET permission", Toast.LENGTH_SHORT).show();
            }
            if (launcher.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(launcher, "you must add READ_PHONE_STATE permission", Toast.LENGTH_SHORT).show();
            }
            if (launcher.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(launcher, "you must add ACCESS_WIFI_STATE permission", Toast.LENGTH_SHORT).show();
            }
            if (launcher.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(launcher, "you must add android.permission.ACCESS_NETWORK_STATE permission", Toast.LENGTH_SHORT)
                        .show();
            }
            if (launcher.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(launcher, "you must add android.Manifest.permission.WRITE_EXTERNAL_STORAGE permission",
                        Toast.LENGTH_SHORT).show();
            }

            if (!sdkSupported) {
                Toast.makeText(launcher, "WiOffer only support Android 1.6 or higher version", Toast.LENGTH_SHORT)
                        .show();
            }

            // ask for location
            requestLocation();

            DownloadState.start();

            // listen for app installed events
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            // Each receiver registered here must stay paired with an unregisterReceiver call in
            // destroy().
            context.registerReceiver(packageAddedReceiver, filter);

            filter = new IntentFilter("com.wiyun.offer.CHECK_PENDING_REGISTER");
            context.registerReceiver(pendingRegisterReceiver, filter);

            // The handler is attached before the dispatcher starts.
            EventDispatcher.getInstance().addHandler(eventHandler);
            EventDispatcher.getInstance().start();
            
            CoinTracker.init(appId);
            
            if (DensityUtils.isSdCardMounted()) {
                // clean up expired local apk files
                long now = System.currentTimeMillis();
                File wioffer = new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer");
                if (wioffer != null) {
                    File[] files = wioffer.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.getName().endsWith(".apk")) {
                                long delta = now - file.lastModified();
                                // Files older than 4,320,000 ms (72 minutes) are deleted. So are
                                // files whose modification time is later than now, since their age
                                // comes out negative.
                                if (delta > 4320000L || delta < 0) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing once a location is cached. Tries the last known network fix, then GPS. If both
     * are null, it asks for updates from each provider the app holds permission for.
     */
    private static void requestLocation() {
        synchronized (lock) {
            if (AppCredentials.getLocation() != null) {
                return;
            }
            // Uses context and handler, so init() calls this only after both are set.
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null) {
                if (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    // Posted to the main-looper handler because requestLocationUpdates needs a
                    // thread with a Looper, and failures are swallowed. Updates come at most every
                    // 600,000 ms (10 minutes) or 1000 m.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 60 * 1000, 1000, locationListener);
                            } catch (Exception e) {}
                        }
                    });
                }
                if (context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 60 * 1000, 1000, locationListener);
                            } catch (Exception e) {}
                        }
                    });
                }
            } else {
                AppCredentials.setLocation(location);
            }
        }
    }

    /**
     * Remove a WiOfferClient object.
     * 
     * @param client the WiOfferClient object.
     * @see #addWiOfferClient(WiOfferClient)
     */
    public static void removeWiOfferClient(WiOfferClient client) {
        if (clients != null) {
            clients.remove(client);
        }
    }

    /**
     * Sets whether the offers dialog should be closed after a download completes.
     * 
     * @param close true to close the offers dialog when an offer has been completely downloaded
     */
    public static void setCloseWhenDownloaded(boolean close) {
        closeWhenDownloaded = close;
    }

    /**
     * Set the title of the offer list.
     * 
     * @param t the title
     */
    public static void setTitle(String t) {
        title = t;
    }

    /**
     * Tells whether the offers dialog should be closed after a download completes.
     * 
     * @return true to close the offers dialog when an offer has been completely downloaded
     */
    public static boolean shouldCloseWhenDownloaded() {
        return closeWhenDownloaded;
    }

    /**
     * Shows the offer list. A prompt is shown to the end user instead if WiOffer is not ready.
     */
    public static void showOffers() {
        // Checks run in order: pending initialization, SD card, database, coin info, then the
        // WiGame login for wigame coins. A missing coin info restarts CoinTracker.init() and sets
        // the initializing flag again.
        if (context == null) return;
        if (initializing) {
            Toast.makeText(context, StringResources.get("initializing"), Toast.LENGTH_SHORT).show();
        } else if (!DensityUtils.isSdCardMounted()) {
            if (DensityUtils.isSdCardEjected()) {
                Toast.makeText(context, StringResources.get("eject_sd_card"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, StringResources.get("no_sd_card"), Toast.LENGTH_SHORT).show();
            }
        } else if (!OfferDatabase.isOpen()) {
            Toast.makeText(context, StringResources.get("failed_init_wioffer"), Toast.LENGTH_SHORT).show();
        } else if (coinInfo == null) {
            initializing = true;
            Toast.makeText(context, StringResources.get("initializing"), Toast.LENGTH_SHORT).show();
            CoinTracker.init(AppCredentials.getAppId());
        } else if ("wigame".equals(coinInfo.getType())) {
            // WiGame coins require a logged-in WiGame player. Otherwise WiGame's own UI is opened
            // instead of the list.
            if (isWiGameLoggedIn()) {
                Intent intent = new Intent(context, OfferList.class);
                context.startActivity(intent);
            } else {
                openWiGame();
            }
        } else {
            Intent intent = new Intent(context, OfferList.class);
            context.startActivity(intent);
        }
    }

    /**
     * Use coins. This will tell the backend that some coins are spent.
     * 
     * @param count the coin amount to use (coin count you want to deduct)
     * @see #addWiOfferClient(WiOfferClient)
     */
    public static void useCoins(int count) {
        CoinTracker.useCoins(count);
    }

    /**
     * Tells whether current player is WiGame logged in player.
     * 
     * @return true is current player is logged in player
     */
    static boolean isWiGameLoggedIn() {
        try {
            Class c = Class.forName("com.wiyun.game.WiGame");
            // False whenever WiGame is absent or the call fails.
            return ((Boolean) c.getMethod("isLoggedIn").invoke(c)).booleanValue();
        } catch (Throwable t) {
            return false;
        }
    }
}
