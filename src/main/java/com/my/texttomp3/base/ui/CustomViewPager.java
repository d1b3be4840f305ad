/*
 * ViewPager whose swiping can be switched off. While disabled it neither intercepts nor handles
 * touches, so events pass on and the pages do not move.
 */
package com.my.texttomp3.base.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    /**
     * Starts true, so the pager behaves normally until setScanScroll(false) is called.
     */
    private boolean scanScrollEnabled;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scanScrollEnabled = true;
    }

    public void setScanScroll(boolean scanScroll) {
        scanScrollEnabled = scanScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scanScrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scanScrollEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

}
