// Stand-in for Braintree's PayPal one-time payment (billing; a plain stand-in): the payment sheet answers as a
// person cancelling would, through the fragment's cancel listener. Test hook: only a test may set testNonce;
// then the sheet answers paid instead, handing a PayPalAccountNonce with it to the activity's
// PaymentMethodNonceCreatedListener. Nothing else in the app or the start sets it.
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

public class PayPal {
    public static final int PAYPAL_REQUEST_CODE = 13591;
    public static String testNonce;

    public static void requestOneTimePayment(final BraintreeFragment fragment, PayPalRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // No sheet opens: the answer is posted at once, a cancel unless a test sets testNonce.
            if (testNonce != null && fragment.activity instanceof PaymentMethodNonceCreatedListener) {
                ((PaymentMethodNonceCreatedListener) fragment.activity).onPaymentMethodNonceCreated(new PayPalAccountNonce(testNonce));
            } else if (fragment.cancelListener != null) {
                fragment.cancelListener.onCancel(PAYPAL_REQUEST_CODE);
            }
        });
    }
}
