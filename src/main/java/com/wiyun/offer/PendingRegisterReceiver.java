/*
 * Does not look at the intent; every broadcast it gets leads to the same
 * WiOffer.reportPendingOffers() call that PostConnectTask makes.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On com.wiyun.offer.CHECK_PENDING_REGISTER (from any app that carries the library), reports the
 * recorded offers that are this app's.
 */
class PendingRegisterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WiOffer.reportPendingOffers();
    }
}
