// Stand-in for the wave library's (com.cokus.wavelibrary) finished waveform view: draws a sound
// file (utils.SoundFile) one pixel per frame between two lines line_offset pixels from the top and bottom,
// the played part in another colour and a cursor at the playback pixel.
package com.cokus.wavelibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cokus.wavelibrary.utils.SoundFile;

public class WaveformView extends View {
    private final Paint wavePaint = new Paint();
    private final Paint playedPaint = new Paint();
    private final Paint linePaint = new Paint();
    private SoundFile soundFile;
    private float[] heights;
    private int lineOffset;
    private int playback = -1;
    private int playFinish;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(Color.rgb(0x2e, 0x9c, 0xe6));
        playedPaint.setColor(Color.rgb(0xf5, 0x8a, 0x1f));
        linePaint.setColor(Color.GRAY);
    }

    public void setLine_offset(int lineOffset) {
        this.lineOffset = lineOffset;
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        heights = null;
    }

    /** Scales each frame's loudness to the loudest one; lines are one density-pixel wide. */
    public void recomputeHeights(float density) {
        int max = 1;
        for (int gain : soundFile.frameGains) {
            max = Math.max(max, gain);
        }
        heights = new float[soundFile.frameGains.length];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = soundFile.frameGains[i] / (float) max;
        }
        linePaint.setStrokeWidth(density);
        invalidate();
    }

    /** Milliseconds to pixels (frames). */
    public int millisecsToPixels(int ms) {
        return soundFile == null ? 0 : (int) ((long) ms * soundFile.sampleRate / 1000 / SoundFile.SAMPLES_PER_FRAME);
    }

    /** Pixels (frames) to milliseconds. */
    public int pixelsToMillisecs(int px) {
        return soundFile == null ? 0 : (int) ((long) px * SoundFile.SAMPLES_PER_FRAME * 1000 / soundFile.sampleRate);
    }

    /** The length of the whole waveform in milliseconds. */
    public int pixelsToMillisecsTotal() {
        return soundFile == null ? 0 : pixelsToMillisecs(soundFile.frameGains.length);
    }

    /** The playback pixel, or -1 for none. */
    public void setPlayback(int px) {
        playback = px;
    }

    /** 1 once playback has reached the end, else 0. */
    public void setPlayFinish(int finish) {
        playFinish = finish;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int mid = getHeight() / 2;
        canvas.drawLine(0, lineOffset, w, lineOffset, linePaint);
        canvas.drawLine(0, getHeight() - lineOffset, w, getHeight() - lineOffset, linePaint);
        if (heights == null) {
            return;
        }
        float half = Math.max(0, mid - lineOffset);
        boolean showPlayed = playback >= 0 && playFinish == 0;
        for (int x = 0; x < heights.length && x < w; x++) {
            float h = heights[x] * half;
            canvas.drawLine(x, mid - h, x, mid + h + 1, showPlayed && x < playback ? playedPaint : wavePaint);
        }
        if (showPlayed) {
            canvas.drawLine(playback, 0, playback, getHeight(), linePaint);
        }
    }
}
