/*
 * Text field that shows a clear icon at its right edge while it holds text, and empties itself
 * when a touch is released over that edge. The icon size comes from the measured height, so
 * measuring sets the padding and icon bounds, and every text change re-runs the same icon update.
 */
package com.my.texttomp3.base.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.my.texttomp3.R;

public class ClearEditText extends AppCompatEditText {
    private Drawable clearIcon;//清除的图标
    private int viewWidth;
    private int viewHeight;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        //加载"清除"的图标
        clearIcon = context.getResources().getDrawable(R.drawable.clear);
        //当输入框里面内容发生变化的时候回调的方法
        this.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the icon appears with the first character and
                // disappears once the field is empty.
                updateClearIcon();
            }
        });
    }

    /**
     * 更新清除的图标，如果输入框里面没有内容，清除默认为消失，如果有内容，则显示清除图标
    * */
    private void updateClearIcon() {
        if (length() < 1) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            // The icon is a square half the view height, so a height of 120 gives 60 by 60; until
            // the first measure viewHeight is 0 and the bounds are empty.
            clearIcon.setBounds(0, 0, viewHeight / 2, viewHeight / 2);
            setCompoundDrawables(null, null, clearIcon, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // The hit area is a strip the icon's intrinsic width wide, just inside the right
                // padding; releasing there clears the text, and the watcher then hides the icon.
                if(event.getX()>(getWidth()-getPaddingRight()-clearIcon.getIntrinsicWidth())){
                    this.setText("");
                }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode =MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize;
        int heightSize;
        // Without an exact size, width and height fall back to 100, capped by any AT_MOST limit.
        if(widthSpecMode == MeasureSpec.EXACTLY){
            widthSize=widthSpecSize;
        }else if (widthSpecMode == MeasureSpec.AT_MOST){
            widthSize=Math.min(100,widthSpecSize);
        }else
        widthSize = 100;
        if(heightSpecMode == MeasureSpec.EXACTLY){
            heightSize=heightSpecSize;
        }else if (heightSpecMode == MeasureSpec.AT_MOST){
            heightSize=Math.min(100,heightSpecSize);
        }else
        heightSize = 100;

        this.viewWidth=widthSize;
        this.viewHeight=heightSize;
        // Right padding is a quarter of the height, e.g. 30 for 120. The icon is refreshed here
        // because its size depends on the height just measured.
        setPadding(10, 0, viewHeight / 4, 10);
        updateClearIcon();
        setMeasuredDimension(widthSize,heightSize);

    }

}
