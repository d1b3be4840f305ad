/*
 * Spends coins from the balance that CoinManager stores, through a single shared instance bound to
 * the application context. consume checks the balance and lowers it inside one lock on the
 * CoinManager instance, then reports the outcome through a CoinCallback. deduct and consume do the
 * same thing, and getLevel and getCoins both return the current balance.
 */
package com.my.texttomp3.bl.coin;

import android.content.Context;

import com.my.texttomp3.voicedata.CoinManager;

/**
 * Spends the coin balance that CoinManager keeps. A charge goes through only when the balance
 * covers the price; the server learns of it at the next coin sync (clientcoins against the
 * count it last sent).
 */
public class CoinBalance {

    private static CoinBalance instance;
    private final Context context;

    /**
     * Keeping the application context lets the singleton outlive the activity that first asked for
     * it.
     */
    private CoinBalance(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CoinBalance getInstance(Context context) {
        if (instance == null) {
            instance = new CoinBalance(context);
        }
        return instance;
    }

    public int getCoins() {
        return CoinManager.getInstance(context).getCoinCount();
    }

    public int getLevel() {
        return getCoins();
    }

    /**
     * Takes price coins and answers onSuccess, or answers onFailure and leaves the balance when it
     * is short. subject and anchor name what was bought.
     */
    public void consume(int price, CoinCallback callback, String subject, String anchor) {
        CoinManager coins = CoinManager.getInstance(context);
        // Locking here makes the check and the subtraction one step, so two charges made through
        // this method can't both pass against the same balance. Example: with a balance of 10 and
        // two charges of 6, one succeeds and leaves 4, and the other fails.
        synchronized (coins) {
            if (coins.getCoinCount() < price) {
                callback.onFailure();
                return;
            }
            coins.setCoinCount(coins.getCoinCount() - price);
        }
        // The callback runs after the lock is released, on the caller's thread.
        callback.onSuccess();
    }

    public void deduct(int price, CoinCallback callback, String subject, String anchor) {
        consume(price, callback, subject, anchor);
    }
}
