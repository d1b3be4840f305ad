// Stand-in for FlycoTabLayout's SegmentTabLayout (not served on Maven Central): a plain row of tabs, the
// selected one filled; a tap reports onTabSelect, or onTabReselect for the selected tab.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;

public class SegmentTabLayout extends LinearLayout {
    private OnTabSelectListener listener;
    private int current;

    public SegmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An empty array leaves no tabs and null throws NullPointerException here, while
     * FlycoTabLayout's setTabData throws IllegalStateException for null or empty titles.
     */
    public void setTabData(String[] titles) {
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(v -> select(index));
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        paint();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    private void select(int index) {
        boolean reselect = index == current;
        current = index;
        paint();
        if (listener != null) {
            if (reselect) {
                listener.onTabReselect(index);
            } else {
                listener.onTabSelect(index);
            }
        }
    }

    private void paint() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setBackgroundColor(i == current ? Color.rgb(33, 150, 243) : Color.WHITE);
            tab.setTextColor(i == current ? Color.WHITE : Color.rgb(33, 150, 243));
        }
    }
}
