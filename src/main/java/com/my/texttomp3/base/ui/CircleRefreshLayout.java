/*
 * A thin subclass of SwipeRefreshLayout. finishRefreshing stops the spinner, and RefreshListener
 * adds nothing to OnRefreshListener, so setOnRefreshListener takes either.
 */
package com.my.texttomp3.base.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh wrapper of one scrolling child: pulling down at the top shows a turning circle
 * and calls onRefresh; finishRefreshing hides the circle.
 */
public class CircleRefreshLayout extends SwipeRefreshLayout {

    public CircleRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void finishRefreshing() {
        setRefreshing(false);
    }

    public interface RefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }
}
