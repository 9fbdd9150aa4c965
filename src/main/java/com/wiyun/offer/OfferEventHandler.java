/*
 * Turns events from the event dispatcher into WiOffer state changes and client callbacks. Coin
 * results (types 3, 4 and 5) are posted as Messages to WiOffer.handler, which init builds on the
 * main looper, so dispatchMessage calls the clients on the main thread. A connect result (type 6)
 * sets the shared coinInfo once, may start PostConnectTask, and clears WiOffer.initializing. An
 * offer status result (type 2) takes the offer out of WiOffer.offers, writes its new status to
 * OfferDatabase, and may broadcast a reload or dispatch a completion on the UI thread.
 */
package com.wiyun.offer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.wiyun.offer.cache.CoinInfo;
import com.wiyun.offer.cache.Offer;
import com.wiyun.offer.cache.OfferDatabase;
import com.wiyun.offer.cache.OfferResult;
import com.wiyun.offer.cache.OfferValues;
import com.wiyun.offer.event.EventHandler;
import com.wiyun.offer.event.OfferEvent;

class OfferEventHandler implements EventHandler {
    @Override
    public void onEvent(final OfferEvent event) {
        switch (event.type) {
        case 4: // use coins
            if (event.failed) {
                // On failure, event.data becomes msg.obj, which dispatchMessage casts to String
                // for the error callback.
                Message msg = Message.obtain(WiOffer.handler, WiOffer.MSG_USE_COINS_FAILED, event.data);
                WiOffer.handler.sendMessage(msg);
            } else {
                // The parsed count is negated, so a parsed count of 10 reaches wyCoinsUsed as -10.
                int amount = -DensityUtils.parseCount(event.getParam("count"));
                Message msg = Message.obtain(WiOffer.handler, WiOffer.MSG_COINS_USED, amount, 0);
                WiOffer.handler.sendMessage(msg);
            }
            break;
        case 5: // add coins
            if (event.failed) {
                Message msg = Message.obtain(WiOffer.handler, WiOffer.MSG_ADD_COINS_FAILED, event.data);
                WiOffer.handler.sendMessage(msg);
            } else {
                int amount = DensityUtils.parseCount(event.getParam("count"));
                Message msg = Message.obtain(WiOffer.handler, WiOffer.MSG_COINS_ADDED, amount, 0);
                WiOffer.handler.sendMessage(msg);
            }
            break;
        case 3: // get coins
            if (event.failed) {
                Message msg = Message.obtain(WiOffer.handler, WiOffer.MSG_GET_COINS_FAILED, event.data);
                WiOffer.handler.sendMessage(msg);
            } else {
                // The balance travels in arg1 and is passed to wyCoinsGot unchanged.
                Message msg = Message.obtain(WiOffer.handler, WiOffer.MSG_COINS_GOT, event.value, 0);
                WiOffer.handler.sendMessage(msg);
            }
            break;
        case 6: // connect
            if (event.failed) {
                final Context context = WiOffer.getContext();
                // The error toast is shown only through an Activity's UI thread; with any other
                // context, or none, the error is dropped.
                if (context != null && context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, (String) event.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else if (WiOffer.coinInfo == null) {
                // Only the first successful connect stores coin info; later successes leave
                // coinInfo and PostConnectTask alone.
                WiOffer.coinInfo = (CoinInfo) event.data;
                if (!WiOffer.isWiGameCoinType()) {
                    PostConnectTask.execute();
                } else {
                    // For the wigame coin type the task runs only when getWiGameId returns a
                    // non-empty id; it returns "" whenever the WiGame class or call fails.
                    if (!TextUtils.isEmpty(WiOffer.getWiGameId())) {
                        PostConnectTask.execute();
                    }
                }
            }
            // Cleared on every connect outcome, so showOffers stops showing the initializing
            // toast.
            WiOffer.initializing = false;
            break;
        case 2: // set offer status
            final String oid = event.getParam("offer_id");
            if (TextUtils.isEmpty(oid)) break;
            // Removing the offer means each offer id is acted on at most once; an id that is not
            // pending is ignored.
            final Offer offer = WiOffer.offers.remove(oid);
            if (offer == null) break;
            if (event.failed) {
                final Context context = WiOffer.getContext();
                if (context != null && context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, (String) event.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                final OfferResult result = (OfferResult) event.data;
                // An error result still marks the offer completed and asks lists to reload.
                if (result.hasError()) {
                    // 5 marks an offer as completed
                    if (offer.getStatus() != 5) {
                        OfferDatabase.setStatusNotPending(offer.getId(), 5);
                    }
                    if (WiOffer.context != null) {
                        WiOffer.context.sendBroadcast(new Intent("com.wiyun.offer.ACTION_RELOAD"));
                    }
                } else {
                    boolean ok = true;
                    if (result.isCompleted()) {
                        if (WiOffer.context != null) {
                            WiOffer.context.sendBroadcast(new Intent("com.wiyun.offer.ACTION_RELOAD"));
                        }
                        if (WiOffer.context != null && WiOffer.context instanceof Activity) {
                            ((Activity) WiOffer.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WiOffer.dispatchOfferCompleted(offer.getId(), offer.getName(), result.getBonus());
                                }
                            });
                        } else {
                            // Without an Activity context the completion is not dispatched, and
                            // the status and today count are also left unchanged.
                            ok = false;
                        }
                    }
                    if (ok) {
                        String e = event.getParam("event");
                        // A completed result always stores 5; otherwise the status comes from the
                        // "event" parameter.
                        int status = result.isCompleted() ? 5 : OfferValues.toStatus(e);
                        OfferDatabase.setStatusNotPending(offer.getId(), status);
                        OfferDatabase.incrementTodayCount();
                    }
                }
            }
            break;
        }
    }
}
