// Stand-in for the wave library's (com.cokus.wavelibrary) live wave view: the SurfaceView the
// recorder (draw.WaveCanvas) draws the wave on, keeping the wave off its top and bottom by
// line_off pixels.
package com.cokus.wavelibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class WaveSurfaceView extends SurfaceView {
    private int lineOff;

    public WaveSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getLine_off() {
        return lineOff;
    }

    public void setLine_off(int lineOff) {
        this.lineOff = lineOff;
    }
}
