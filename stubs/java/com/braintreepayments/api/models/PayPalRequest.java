// Stand-in for Braintree's PayPalRequest: amount, currency and intent of a one-time payment.
package com.braintreepayments.api.models;

public class PayPalRequest {
    final String amount;
    String currencyCode, intent;

    public PayPalRequest(String amount) {
        this.amount = amount;
    }

    public PayPalRequest currencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public PayPalRequest intent(String intent) {
        this.intent = intent;
        return this;
    }
}
