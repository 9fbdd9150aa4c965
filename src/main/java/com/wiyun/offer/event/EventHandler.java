/*
 * Receives the OfferEvent, whose public fields, propagating among them, it can change.
 */
package com.wiyun.offer.event;

/**
 * Handles dispatcher events before the listeners get them.
 */
public interface EventHandler {
    void onEvent(OfferEvent event);
}
