// Stand-in for the AWS Mobile Client (Cognito sign-in, a sign-in service that is not rebuilt):
// initialize always reports a signed-in user, at once, on the caller's thread.
package com.amazonaws.mobile.client;

import android.content.Context;

public class AWSMobileClient {
    private static final AWSMobileClient INSTANCE = new AWSMobileClient();

    public static AWSMobileClient getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Callback<UserStateDetails> callback) {
        // Answers signed-in at once, without any sign-in service.
        callback.onResult(new UserStateDetails());
    }
}
