/*
 * Takes the package name from the intent's data URI as its scheme-specific part and looks it up in
 * the offer table. A match that is not completed is put back into WiOffer, marked pending with
 * status 2 and reported to CoinTracker.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wiyun.offer.cache.Offer;
import com.wiyun.offer.cache.OfferDatabase;

/**
 * When the package of a stored offer that is not completed gets installed, reports "install".
 */
class PackageAddedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Offer offer = OfferDatabase.findOfferByPackage(intent.getData().getSchemeSpecificPart());
        if (offer != null && !OfferDatabase.isOfferCompleted(offer.getId())) {
            WiOffer.putOffer(offer);
            OfferDatabase.setStatusPending(offer.getId(), 2);
            CoinTracker.trackEvent(offer.getId(), "install");
        }
    }
}
