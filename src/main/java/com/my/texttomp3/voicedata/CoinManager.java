/*
 * Keeps one process-wide handle on the "coins" preferences file and stores two integers there, the
 * coin balance and the free count, both 0 until first set. Each setter commits synchronously, so a
 * get right after a set already sees the new value.
 */
package com.my.texttomp3.voicedata;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The local coin balance and free count, kept in SharedPreferences. The coin sync sets them,
 * the User tab shows the balance and charges spend it (through bl.coin.CoinBalance).
 */
public class CoinManager {

    private static CoinManager instance;
    private final SharedPreferences prefs;

    private CoinManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("coins", Context.MODE_PRIVATE);
    }

    public static synchronized CoinManager getInstance(Context context) {
        // Only the first call's context is used; later calls get the same instance whatever
        // context they pass.
        if (instance == null) {
            instance = new CoinManager(context);
        }
        return instance;
    }

    public int getCoinCount() {
        return prefs.getInt("coin_count", 0);
    }

    public void setCoinCount(int count) {
        prefs.edit().putInt("coin_count", count).commit();
    }

    public int getFreeCount() {
        return prefs.getInt("free_count", 0);
    }

    public void setFreeCount(int count) {
        prefs.edit().putInt("free_count", count).commit();
    }

    public synchronized void addCoins(int coins) {
        setCoinCount(getCoinCount() + coins);
    }
}
