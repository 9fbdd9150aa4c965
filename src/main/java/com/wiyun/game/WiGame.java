/*
 * Holds process-wide game state in static fields that WiGameApi's Call threads write and UI code
 * reads, and sends save events to every registered WiGameClient. init must run first, because
 * getContext returns null until then and ResourceLookup depends on it. Each notification loops
 * over a copy of the list taken under its lock, so a client may add or remove clients inside a
 * callback, and the lock is never held while game code runs.
 */
package com.wiyun.game;

import android.content.Context;
import android.content.pm.ActivityInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The game part's state: the application context, the screens' orientations, the current player
 * (set by WiGameApi.login) and the game's clients, which get the save notifications.
 */
public class WiGame {
    /** Orientation of the library's screens. */
    public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /** Orientation of the purchase dialog, which the recharge screens follow when opened from it. */
    public static int purchaseOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Keeps the application context rather than the caller's activity, so this static field holds
     * on to no screen.
     */
    private static Context context;
    /**
     * Both fields are volatile because the Call thread sets them and other threads read them
     * without a lock.
     */
    private static volatile String myId;
    private static volatile boolean loggingIn;
    private static final List<WiGameClient> clients = new ArrayList<WiGameClient>();

    /**
     * The game calls this once, before opening any screen of the library.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    public static String getMyId() {
        return myId;
    }

    /**
     * Becomes true after the first successful login, and only setMyId(null) makes it false again.
     */
    public static boolean isLoggedIn() {
        return myId != null;
    }

    public static boolean isLoggingIn() {
        return loggingIn;
    }

    static void setLoggingIn(boolean value) {
        loggingIn = value;
    }

    static void setMyId(String id) {
        myId = id;
    }

    public static void addWiGameClient(WiGameClient client) {
        synchronized (clients) {
            // Duplicates are detected with equals and ignored, so a client added twice is notified
            // once.
            if (!clients.contains(client)) {
                clients.add(client);
            }
        }
    }

    public static void removeWiGameClient(WiGameClient client) {
        synchronized (clients) {
            clients.remove(client);
        }
    }

    private static List<WiGameClient> copyClients() {
        synchronized (clients) {
            return new ArrayList<WiGameClient>(clients);
        }
    }

    static void notifySaveGameStart(String name, int totalSize) {
        for (WiGameClient c : copyClients()) {
            c.wyGameSaveStart(name, totalSize);
        }
    }

    static void notifySaveGameProgress(String name, int uploadedSize) {
        for (WiGameClient c : copyClients()) {
            c.wyGameSaveProgress(name, uploadedSize);
        }
    }

    public static void notifySaveGameSucceeded(String name) {
        for (WiGameClient c : copyClients()) {
            c.wyGameSaved(name);
        }
    }

    public static void notifySaveGameFailed(String name) {
        for (WiGameClient c : copyClients()) {
            c.wyGameSaveFailed(name);
        }
    }
}
