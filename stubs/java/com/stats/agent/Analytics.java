// Stand-in for the analytics SDK's page-session API (no artifact can be had): sessions are not tracked.
package com.stats.agent;

import android.content.Context;

public class Analytics {

    public static void resume(Context context) {
    }

    public static void pause(Context context) {
    }
}
