/*
 * An immutable triple set by the constructor: whether the report failed, whether the offer is now
 * completed, and its bonus number.
 */
package com.wiyun.offer.cache;

/**
 * The server's answer to an offer status report.
 */
public class OfferResult {
    private boolean error;
    private boolean completed;
    private int bonus;

    public OfferResult(boolean error, boolean completed, int bonus) {
        this.error = error;
        this.completed = completed;
        this.bonus = bonus;
    }

    public boolean hasError() {
        return error;
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getBonus() {
        return bonus;
    }
}
