// Stand-in for Braintree's BraintreeFragment (PayPal billing; a plain stand-in, see PayPal): holds the
// activity and the listeners the payment sheet answers to.
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;

public class BraintreeFragment {
    final Activity activity;
    BraintreeCancelListener cancelListener;
    BraintreeErrorListener errorListener;

    private BraintreeFragment(Activity activity) {
        this.activity = activity;
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        // Only null or empty is rejected here; Braintree also checks the token's format.
        if (authorization == null || authorization.isEmpty()) {
            throw new InvalidArgumentException("Tokenization Key or client token was invalid.");
        }
        return new BraintreeFragment(activity);
    }

    public void addListener(BraintreeCancelListener listener) {
        cancelListener = listener;
    }

    public void addListener(BraintreeErrorListener listener) {
        errorListener = listener;
    }
}
