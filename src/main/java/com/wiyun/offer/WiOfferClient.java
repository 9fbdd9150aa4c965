/*
 * Pairs a success with a failure callback for each of get, use and add coins, the failures
 * carrying only an error text; wyOfferCompleted gives the offer's id, name and bonus.
 */
package com.wiyun.offer;

/**
 * Gets the coin results and offer completions, always on the main thread.
 * 
 * @see WiOffer#addWiOfferClient(WiOfferClient)
 */
public interface WiOfferClient {
    void wyCoinsGot(int amount);

    void wyGetCoinsFailed(String error);

    /**
     * @param amount the used amount, negative
     */
    void wyCoinsUsed(int amount);

    void wyUseCoinsFailed(String error);

    void wyCoinsAdded(int amount);

    void wyAddCoinsFailed(String error);

    void wyOfferCompleted(String offerId, String offerName, int bonus);
}
