package com.my.texttomp3.ui.main;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The offset is the page's position relative to the centre: 0 is centred and -1 or 1 is one full
 * page away.
 */
public class GalleryTransformer implements ViewPager.PageTransformer
{

    @Override
    public void transformPage(View page, float offSet)
    {
        // Pages more than one page away get fixed values.
        if (offSet < -1 || offSet > 1)
        {
            // I'm not on the screen. Set me to the alpha that I should use
            // when i'm off screen
            page.setTranslationX(offSet);
            page.setAlpha(0.9f);
            page.setScaleX(0.9f);
            page.setScaleY(0.9f);
        }
        else
        {
            // Alpha is 0.9 plus 0.1 times (1 - |offset|). It is 0.9 one page away and 0.95 at
            // offset 0.5.
            if (offSet <= 0)
            {
                // I'm either the current or left page
                page.setAlpha(0.9f + (offSet + 1) * 0.1f);
            }
            else
            {
                // I will either be the current or right page
                page.setAlpha(0.9f + (1 - offSet) * 0.1f);
            }


            // scale gradually between 0.9 and 1.0
            float scale = Math.max(0.9f, 1 - Math.abs(offSet));
            // the centered page keeps its horizontal scale
            if (offSet != 0)
                page.setScaleX(scale);
            // The scale is 1 - |offset| with a floor of 0.9. Offset 0.05 gives 0.95, and any
            // offset of 0.1 or more gives 0.9.
            page.setScaleY(scale);
        }
    }
}
