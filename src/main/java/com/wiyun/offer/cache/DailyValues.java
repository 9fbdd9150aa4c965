package com.wiyun.offer.cache;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table dl: the day of the year (d) and the count of offers completed on it (c).
 */
class DailyValues {
    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE dl (d INTEGER, c INTEGER)");
    }
}
