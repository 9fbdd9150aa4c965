/*
 * A mutable record of a request's type and parameters, with public result fields (failed, data,
 * value) for the answer; propagating starts true.
 */
package com.wiyun.offer.event;

import java.util.Map;

/**
 * The answer to one request of CoinTracker: 1 offer list, 2 offer status, 3 get coins, 4 use coins,
 * 5 add coins, 6 connect. A failed request carries its error text as data.
 */
public class OfferEvent {
    public int type;
    public boolean failed;
    public Object data;
    public int value;
    public boolean propagating = true;

    private Map<String, String> params;

    public OfferEvent(int type, Map<String, String> params) {
        this.type = type;
        this.params = params;
    }

    /**
     * A parameter of the request that this event answers.
     */
    public String getParam(String name) {
        // A parameter the request did not carry gives null.
        return params.get(name);
    }
}
