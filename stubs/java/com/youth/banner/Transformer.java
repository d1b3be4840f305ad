// Stand-in for the banner library's page transformers: only Stack, the one the app picks, which stacks the
// coming page under the leaving one.
package com.youth.banner;

import android.support.v4.view.ViewPager;

public class Transformer {
    /**
     * A PageTransformer instance here, whereas the library's Stack is the transformer's Class.
     */
    public static final ViewPager.PageTransformer Stack = (page, position) ->
            page.setTranslationX(position > 0 ? -page.getWidth() * position : 0);
}
