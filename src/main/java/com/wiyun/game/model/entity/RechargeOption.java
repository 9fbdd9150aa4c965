/*
 * Holds one entry of getCardRechargeOptions's reply, with values fixed in the constructor.
 */
package com.wiyun.game.model.entity;

/**
 * A game card that the recharge centre takes: its name, the card type sent with the order, and the
 * coins that one yuan of its face value buys.
 */
public class RechargeOption {
    private final String name;
    private final String cardType;
    private final int exchangeRate;

    /**
     * Filled from the entry's name, card_type and exchange_rate fields. cardType is the value to
     * pass to startCardRecharge.
     */
    public RechargeOption(String name, String cardType, int exchangeRate) {
        this.name = name;
        this.cardType = cardType;
        this.exchangeRate = exchangeRate;
    }

    public String getName() {
        return name;
    }

    public String getCardType() {
        return cardType;
    }

    public int getExchangeRate() {
        return exchangeRate;
    }
}
