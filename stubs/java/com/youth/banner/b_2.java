// Stand-in for the banner library's page transformers (obfuscated name b_2): only m, the one the app picks,
// which stacks the coming page under the leaving one.
package com.youth.banner;

import android.support.v4.view.ViewPager;

public class b_2 {
    public static final ViewPager.PageTransformer m = (page, position) ->
            page.setTranslationX(position > 0 ? -page.getWidth() * position : 0);
}
