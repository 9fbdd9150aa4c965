/*
 * A single static step that defers to WiOffer.reportPendingOffers().
 */
package com.wiyun.offer;

/**
 * Runs after the first successful connect: reports the offers completed while the app was away.
 */
class PostConnectTask {
    static void execute() {
        WiOffer.reportPendingOffers();
    }
}
