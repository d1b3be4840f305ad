/*
 * Thin wrapper that sends named events, optionally with an extra string, to the Analytics agent.
 */
package com.my.texttomp3.bl.settings2;

import android.content.Context;

import com.analytics.agent.Analytics;

public class EventLogger {

	public static void logEvent(Context context, String eventName, String strex) {
		Analytics.onEvent(context, eventName, strex);
	}
	
	public static void logEvent(Context context, String eventName) {
		Analytics.onEvent(context, eventName);
	}
}
