/*
 * A single-method callback; its OfferEvent carries type, failed, data and value.
 */
package com.wiyun.offer.event;

/**
 * Gets the dispatcher's events after its handlers, e.g. the offer list screen.
 */
public interface EventListener {
    void onWYEvent(OfferEvent event);
}
