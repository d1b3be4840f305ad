// Stand-in for Braintree's PayPalAccountNonce: the nonce of an approved PayPal payment (only a test makes one).
package com.braintreepayments.api.models;

public class PayPalAccountNonce extends PaymentMethodNonce {
    public PayPalAccountNonce(String nonce) {
        super(nonce);
    }
}
