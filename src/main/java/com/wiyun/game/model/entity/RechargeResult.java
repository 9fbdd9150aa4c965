/*
 * Wraps the status text of an order from queryRechargeResult.
 */
package com.wiyun.game.model.entity;

/**
 * A card order's state: "paid", "failed", or anything else for pending.
 */
public class RechargeResult {
    private final String status;

    public RechargeResult(String status) {
        this.status = status;
    }

    /**
     * A null or unknown status makes both checks false, which means the order is pending.
     */
    public boolean isSuccessful() {
        return "paid".equals(status);
    }

    public boolean isFailed() {
        return "failed".equals(status);
    }
}
