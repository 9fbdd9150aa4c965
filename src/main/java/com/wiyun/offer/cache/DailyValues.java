/*
 * Only creates dl, with two integer columns and no key.
 */
package com.wiyun.offer.cache;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table dl: the day of the year (d) and its count (c), which the offer status answers and completions
 * raise and the daily offer limit reads.
 */
class DailyValues {
    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE dl (d INTEGER, c INTEGER)");
    }
}
