/*
 * Draws a horizontal speed scale labelled 0.6X to 1.4X with a round thumb the user drags along it.
 * Measuring records the width and the vertical centre that drawing uses. Touches move the thumb,
 * and lifting the finger reports its position to the ProgressListener as a percentage of the
 * width. setProgress stores a percentage that the next draw turns into a thumb position.
 */
package com.my.texttomp3.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.my.texttomp3.R;
import com.my.util.ScreenMetrics;

import java.math.BigDecimal;

public class ScaleView extends View {
    private Context context;

    private Paint linePaint; //画线的笔
    private Paint textPaint;//写字的笔
    private Paint circlePaint;

    /**
     * 进度控制接口
     */
    private ProgressListener progressListener;

    /**
     * 用于将总距离分成4等分
     */
    private int scaleCount = 4;

    /**
     * 滑动小圆点的右边界
     */
    private int right_side = 22;

    /**
     * 滑动圆点X坐标,默认为50px
     */
    private int thumbX = 50;

    /**
     * 用于设置外部控制滑动按钮的位置
     */
    private int pendingProgress = -1;

    /**
     * 控件宽度
     */
    private int viewWidth = 0;

    /**
     * 控件高度的一半
     */
    private int centerY = 0;


    /**
     * 构造函数
     */
    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    /**
     * 初始化各类画笔
     */
    private void initPaints() {
        linePaint = new Paint();
        linePaint.setColor(context.getResources().getColor(R.color.speed_line));
        linePaint.setAntiAlias(true);       // 设置防锯齿
        linePaint.setStyle(Paint.Style.STROKE);//描边
        linePaint.setStrokeWidth(4);        // 笔宽

        textPaint = new Paint();
        textPaint.setColor(context.getResources().getColor(R.color.speed_text));
        textPaint.setAntiAlias(true);       // 设置防锯齿
        textPaint.setStyle(Paint.Style.FILL);//填充
        textPaint.setStrokeWidth(2);        // 笔宽
        textPaint.setTextSize(ScreenMetrics.dpToPx(14));

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(4);
    }

    /**
     * 测量控件宽高
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    //测量控件高度，并记录中线位置
    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);//获取标准格式
        int specSize = MeasureSpec.getSize(measureSpec);

        // UNSPECIFIED yields Integer.MAX_VALUE, and Math.min with MAX_VALUE leaves an AT_MOST size
        // unchanged.
        int result = Integer.MAX_VALUE;
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = Integer.MAX_VALUE;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(Integer.MAX_VALUE, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        // The line, the ticks and the thumb are all drawn on this half-height row.
        centerY = result / 2;
        return result;
    }

    //测量控件宽度，并将小圆点置于中间
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);//获取标准格式
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = Integer.MAX_VALUE;
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = Integer.MAX_VALUE;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(Integer.MAX_VALUE, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        // The thumb starts in the centre; a later measure at the same width keeps a dragged position.
        if (viewWidth != result) {
            thumbX = result / 2;
        }
        viewWidth = result;
        return result;
    }

    /**
     * 绘制图形
     *
     * @param canvas 画板
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        //绘制线条
        canvas.drawLine(10, centerY, viewWidth - 10, centerY, linePaint);

        //绘制刻度
        int scaleLen = (viewWidth / scaleCount - 10);

        //外部设置的进度换算为圆点位置
        if (pendingProgress != -1) {
            // Example: progress 50 on a width of 1000 puts the thumb at 500. The field is then
            // reset to -1, so later draws keep the position from dragging.
            thumbX = viewWidth * pendingProgress / 100;
            pendingProgress = -1;
        }

        textPaint.setTextSize(ScreenMetrics.dpToPx(14));//注意：字和画笔大小单位是px
        String[] labels = new String[] {"0.6X", "0.8X", "1.0X", "1.2X", "1.4X"};
        for (int i = 0; i < scaleCount; i++) {
            float tempX = i * scaleLen + 10;
            canvas.drawLine(tempX, centerY, tempX, centerY - 20, linePaint);
            // Labels start at (scaleLen - 12) * i, so with a segment of 240 they sit at 0, 228,
            // 456 and 684, with their baseline 28dp below the line.
            canvas.drawText(labels[i], (scaleLen - 12) * i,
                    centerY + ScreenMetrics.dpToPx(28), textPaint);
        }
        //绘制刻度的最后一会小短线
        canvas.drawLine(viewWidth - 10, centerY, viewWidth - 10, centerY - 20, linePaint);

        //绘制最后的倍数
        circlePaint.setColor(context.getResources().getColor(R.color.speed_text));
        // The fifth label, 1.4X, is placed a fixed 95px from the right edge, not from the tick
        // spacing.
        canvas.drawText(labels[4], viewWidth - 95, centerY + ScreenMetrics.dpToPx(28), textPaint);

        // Restoring here ends the scale drawing before the thumb is layered on top.
        canvas.restore();

        //绘制按钮
        circlePaint.setColor(Color.WHITE);
        canvas.drawCircle(thumbX, centerY, 30, circlePaint);

        //绘制按钮的外圈

        circlePaint.setColor(context.getResources().getColor(R.color.speed_outline));
        RectF thumbOutline = new RectF(thumbX - 30, centerY - 30, thumbX + 30, centerY + 30);
        // The outline is a 1px stroke, and the style and width are set back afterwards so the next
        // fill and the next frame's white circle draw filled at width 4.
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(1);
        canvas.drawArc(thumbOutline, 0, 360, false, circlePaint);// 绘制园弧，顺时针绘制
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        circlePaint.setStrokeWidth(4);

        //绘制按钮中实时进度。
        circlePaint.setColor(context.getResources().getColor(R.color.speed_line));
        canvas.drawCircle(thumbX, centerY, 20, circlePaint);
        // (thumbX - 18) / 180 is integer division, so a thumb at 378 gives 2 and the text reads
        // 2.0cm.
        BigDecimal bigDecimal = new BigDecimal((thumbX - 18) / 180);
        BigDecimal rounded = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
        textPaint.setTextSize(48);
        canvas.drawText(rounded.floatValue() + "cm", 500, 400, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A move only has an effect once an ACTION_DOWN has set isDragging.
                if (!isDragging) {
                    return false;
                }
                //控制小圆点X坐标
                thumbX = (int) (event.getX() - 10);
                if (thumbX > viewWidth) {
                    thumbX = viewWidth - right_side;
                } else if (thumbX < ScreenMetrics.dpToPx(10)) {
                    thumbX = ScreenMetrics.dpToPx(10);
                }
                invalidate();
                break;

            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                break;

            case MotionEvent.ACTION_UP:
                //获取实际播放比例
                if (progressListener != null) {
                    // Integer percentage of the width, e.g. a thumb at 250 on a width of 1000
                    // reports 25, passed on as a float.
                    progressListener.onProgressChanged(100 * thumbX / viewWidth);
                }
                break;
        }

        // Consuming every event makes sure the later MOVE and UP events of the gesture keep coming
        // to this view.
        return true;
    }

    private boolean isDragging;

    public interface ProgressListener {
        void onProgressChanged(float progress);
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setProgress(int progress) {
        // Kept as a percentage and converted in onDraw, which uses the width found by measuring.
        pendingProgress = progress;
        invalidate();
    }

}
