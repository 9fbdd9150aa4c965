/*
 * Defines the offer table and helpers that turn the page's strings and the reported events into
 * numbers. COLUMNS lists the ten columns Offer.fromCursor reads by position and leaves out
 * pending, ak, sk and uid.
 */
package com.wiyun.offer.cache;

import android.database.sqlite.SQLiteDatabase;

import com.wiyun.offer.DensityUtils;

/**
 * The offer table and its status codes: 1 download reported, 2 install reported, 5 completed.
 */
public class OfferValues {
    public static final String[] COLUMNS = {
            "oid", "name", "pkg", "url", "icon", "poster", "size", "type", "bonus", "status"
    };

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE offer (oid TEXT, name TEXT, pkg TEXT, url TEXT, icon INTEGER, poster INTEGER,"
                + " size INTEGER, type INTEGER, bonus INTEGER, status INTEGER, pending INTEGER, ak TEXT, sk TEXT, uid TEXT)");
    }

    /**
     * The icon number that the page passes, 0 when none.
     */
    public static int parseIcon(String icon) {
        return DensityUtils.parseCount(icon);
    }

    /**
     * The poster number that the page passes, 0 when none.
     */
    public static int parsePoster(String poster) {
        return DensityUtils.parseCount(poster);
    }

    /**
     * Any other event, or null, gives 0; calling equals on the constant keeps null from throwing.
     */
    public static int toStatus(String event) {
        if ("download".equals(event)) return 1;
        if ("install".equals(event)) return 2;
        return 0;
    }
}
