/*
 * An immutable value: type, name, balance and daily limit are set once by the constructor and are
 * only read afterwards.
 */
package com.wiyun.offer.cache;

/**
 * The app's coin as the connect answers it.
 */
public class CoinInfo {
    private String type;
    private String name;
    private int balance;
    private int dailyLimit;

    public CoinInfo(String type, String name, int balance, int dailyLimit) {
        this.type = type;
        this.name = name;
        this.balance = balance;
        this.dailyLimit = dailyLimit;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getBalance() {
        return balance;
    }

    /**
     * The offers a player may complete a day, 0 for no limit.
     */
    public int getDailyLimit() {
        return dailyLimit;
    }
}
