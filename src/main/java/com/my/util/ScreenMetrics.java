/*
 * Converts dp to pixels and caches the screen size in pixels.
 */
package com.my.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenMetrics {
    private static int[] screenSize = new int[2];


    public static int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // plus 0.5 gives 5 px.
        return (int) (dp * ScreenUtils.getScreenDensity() + 0.5f);
    }

        /**
         * 获取屏幕宽度和高度，单位为px
         *
         * @return
         */
        public static int[] getScreenSize(Context ctx) {
            // Measured only while both entries are 0, and ctx must be an Activity then; every
            // caller gets the same array.
            if (screenSize[0] == 0 && screenSize[1] == 0) {
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);
                screenSize[0] = dm.widthPixels;
                screenSize[1] = dm.heightPixels;
            }
            return screenSize;
        }
}
