// Stand-in for the analytics SDK's event API (no artifact can be had): events are dropped.
package com.analytics.agent;

import android.content.Context;

public class Analytics {

    public static void onEvent(Context context, String eventId, String label) {
    }

    public static void onEvent(Context context, String eventId) {
    }
}
