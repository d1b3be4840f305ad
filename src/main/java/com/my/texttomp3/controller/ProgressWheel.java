/*
 * Draws a spinner: each frame paints a 270-degree open arc from the current angle, moves the angle
 * on by 10 degrees, and asks for the next animation frame. The spinner therefore turns while the
 * view keeps being drawn. The colour and the default width come from resources, and setBarWidth
 * changes the width and redraws.
 */
package com.my.texttomp3.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.my.texttomp3.R;

/**
 * Spinner: a three-quarter arc turning round the centre while the view is shown. setBarWidth sets
 * the width of the arc in pixels.
 */
public class ProgressWheel extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float angle;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(getResources().getColor(R.color.progress_wheel_bar));
        barPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.progress_wheel_bar_width));
    }

    public void setBarWidth(int barWidth) {
        barPaint.setStrokeWidth(barWidth);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the arc, so the bounds are inset by half its width to keep it
        // inside the padding. Example: a width of 10 moves each edge in by 5.
        float inset = barPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(bounds, angle, 270, false, barPaint);
        // The modulo keeps the angle between 0 and 350, so one full turn takes 36 frames.
        angle = (angle + 10) % 360;
        // Each draw schedules the next one, which keeps the wheel animating without a timer.
        postInvalidateOnAnimation();
    }
}
