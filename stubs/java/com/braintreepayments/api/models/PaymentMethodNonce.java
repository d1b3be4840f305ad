// Stand-in for Braintree's PaymentMethodNonce: the one-time token of an approved payment.
package com.braintreepayments.api.models;

public abstract class PaymentMethodNonce {
    private final String nonce;

    PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
