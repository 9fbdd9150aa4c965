/*
 * Runs on its own thread: opens the offer database, adds the id to the recorded list and closes
 * it. Only then does it broadcast CHECK_PENDING_REGISTER, so receivers find the new record.
 */
package com.wiyun.offer;

import android.content.Context;
import android.content.Intent;

import com.wiyun.offer.cache.OfferDatabase;

/**
 * Records a completed offer in the shared database and asks every app that carries the library to
 * check it.
 */
class OfferCompletedNotifier extends Thread {
    private Context context;
    private String offerId;

    OfferCompletedNotifier(Context context, String offerId) {
        this.context = context;
        this.offerId = offerId;
    }

    @Override
    public void run() {
        OfferDatabase.open();
        OfferDatabase.addRecordedOid(offerId);
        OfferDatabase.close();
        context.sendBroadcast(new Intent("com.wiyun.offer.CHECK_PENDING_REGISTER"));
    }
}
