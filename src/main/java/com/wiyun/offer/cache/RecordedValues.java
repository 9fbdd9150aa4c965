/*
 * Creates table pr with a single text column, which COLUMNS names.
 */
package com.wiyun.offer.cache;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table pr: the ids of offers reported completed (WiOffer.notifyOfferCompleted) and not yet handled.
 */
class RecordedValues {
    static final String[] COLUMNS = {
            "oid"
    };

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pr (oid TEXT)");
    }
}
