// Stand-in for Braintree's cancel listener: the person left the payment sheet.
package com.braintreepayments.api.interfaces;

public interface BraintreeCancelListener {
    void onCancel(int requestCode);
}
