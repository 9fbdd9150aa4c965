/*
 * Keeps the offer client's identity in static fields that CoinTracker.send reads for every
 * request. appId and appKey live only in memory and must be set on every run. userId and secretKey
 * are restored by load and replaced by setUser when the connect reply arrives. setUser also writes
 * them to the private "wioffer" preferences so that later runs reuse them.
 */
package com.wiyun.offer;

import android.content.SharedPreferences;
import android.location.Location;
import android.provider.Settings;

/**
 * The credentials that every request carries: the app id and key as set, and the user id and secret
 * key that the connect gives (the device's id stands for the user until then), kept in the app's
 * preferences. Also the last known location.
 */
public class AppCredentials {
    private static String appId;
    private static String appKey;
    private static String userId;
    private static String secretKey;
    private static Location location;

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getSecretKey() {
        return secretKey;
    }

    /**
     * Restores the user id and secret key from WiOffer's context.
     */
    public static void load() {
        SharedPreferences prefs = WiOffer.getContext().getSharedPreferences("wioffer", 0);
        // Until a connect has stored a uid, the device's Android ID serves as the user id. A
        // missing secret key defaults to an empty string.
        userId = prefs.getString("uid",
                Settings.Secure.getString(WiOffer.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        secretKey = prefs.getString("sk", "");
    }

    /**
     * Keeps the user id and secret key that the server gave.
     */
    static void setUser(String uid, String sk) {
        userId = uid;
        secretKey = sk;
        // commit writes synchronously on the request thread, so the pair is stored before the
        // connect event is posted.
        WiOffer.getContext().getSharedPreferences("wioffer", 0).edit().putString("uid", uid).putString("sk", sk).commit();
    }

    public static Location getLocation() {
        return location;
    }

    public static void setLocation(Location l) {
        // Read only when a request is built. A null location means no lat and lng fields are sent.
        location = l;
    }
}
