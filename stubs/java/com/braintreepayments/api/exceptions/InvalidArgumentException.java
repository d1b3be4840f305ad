// Stand-in for Braintree's InvalidArgumentException: the client token was unusable.
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
