/*
 * Reads display width and density from the window manager. getScreenDensity always uses the
 * application instance, and getScreenWidth falls back to it when context is null.
 */
package com.my.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.my.texttomp3.MyApplication;

public class ScreenUtils {
	public static int getScreenWidth(Context context) {
		if (context == null) {
			WindowManager windowManager = (WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			// Width is in pixels for the default display.
			return display.getWidth();
		} else {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			return display.getWidth();
		}
	}

	public static float getScreenDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(dm);
		// density is the dp-to-px factor, 1.0 at 160 dpi; ScreenMetrics.dpToPx multiplies by it.
		return dm.density;
	}

}
