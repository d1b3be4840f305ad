/*
 * Reports the outcome of a coin charge. The default onSuccess forwards to onComplete, so an
 * implementer overrides only one of the two; overriding onSuccess without calling onComplete means
 * onComplete never runs.
 */
package com.my.texttomp3.bl.coin;

/**
 * Answer of a coin charge. onSuccess (also known as onComplete) once the price is paid,
 * onFailure when the balance does not cover it.
 */
public interface CoinCallback {
    default void onSuccess() {
        onComplete();
    }

    default void onComplete() {
    }

    default void onFailure() {
    }
}
