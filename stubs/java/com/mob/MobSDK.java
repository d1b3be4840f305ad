// Stand-in for MobSDK (Mob's SDK is not served): there is no service to register with.
package com.mob;

import android.content.Context;

public class MobSDK {
    /**
     * Empty here, unlike MobSDK, whose init sets the SDK up for the app.
     */
    public static void init(Context context) {
    }
}
