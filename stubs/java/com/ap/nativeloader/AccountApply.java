// Stand-in for the native account-apply SDK (an outside account service that cannot be had):
// it always answers failure (non-zero), so no account is ever applied.
package com.ap.nativeloader;

import android.content.Context;

public class AccountApply {

    public static int applyAccount(Context context, String deviceId, String imsi, String signature) {
        return -1;
    }
}
