/*
 * Turns an LRC file into two parallel lists sorted by time, finds the current index from a play
 * time and draws the lines around it. setLrcPath fills times and lines and resets the view.
 * updateTime scans times for the index, then either starts a short scroll animation or jumps.
 * onDraw places every line relative to currentLine plus scrollOffset. endSeek sets a flag that
 * only the next updateTime reads and clears, so it must come before the update for the new
 * position.
 */
package com.my.lrcview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.my.texttomp3.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lyrics view. Shows the lines of an LRC file in time order with the current line highlighted in
 * the middle, and follows the play time given to updateTime (milliseconds). A line is tagged
 * [mm:ss.xx] or [hh:mm:ss.xx], and a line with several tags is shown at each of their times. The
 * current line is the last one whose time has come; before the first time there is none.
 */
public class LrcView extends View {

    /**
     * Group 1 is the optional hours, groups 2 and 3 are minutes and seconds, and group 4 is the
     * fraction; [01:02.5] gives no hours, 01, 02 and 5.
     */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(?:(\\d+):)?(\\d+):(\\d+)(?:\\.(\\d+))?\\]");

    /**
     * The same index in times and lines is one timed line, and both lists stay sorted by time.
     */
    private final List<Long> times = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineHeight;
    /**
     * -1 means no line has started yet.
     */
    private int currentLine = -1;
    /**
     * An extra downward shift of every line, run from lineHeight down to 0 while a scroll
     * animates.
     */
    private float scrollOffset;
    private boolean seeked;

    public LrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineHeight = getResources().getDimension(R.dimen.lrc_line_height);
        for (Paint paint : new Paint[]{linePaint, currentPaint}) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getResources().getDimension(R.dimen.lrc_text_size));
        }
        linePaint.setColor(getResources().getColor(R.color.lrc_line));
        currentPaint.setColor(getResources().getColor(R.color.lrc_current_line));
    }

    /**
     * Loads the lyrics of an LRC file; a file that cannot be read shows no lines.
     */
    public void setLrcPath(String path) {
        // TreeMap keeps the times sorted; when two tags have the same time, the text read last is
        // kept.
        Map<Long, String> timed = new TreeMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                Matcher tag = TIME_TAG.matcher(line);
                // The text is the line with every tag removed, and all of its tags share it; a
                // line with no tag adds nothing.
                String text = tag.replaceAll("").trim();
                // replaceAll leaves the matcher past the end, so it is reset before find scans the
                // tags again.
                tag.reset();
                while (tag.find()) {
                    long hours = tag.group(1) == null ? 0 : Long.parseLong(tag.group(1));
                    // The fraction is padded and cut to three digits: .5 gives 500 ms, .05 gives
                    // 50 and .123456 gives 123.
                    long millis = tag.group(4) == null ? 0 : Long.parseLong((tag.group(4) + "00").substring(0, 3));
                    // Example: [01:02.5] is ((0 * 60 + 1) * 60 + 2) * 1000 + 500 = 62500 ms.
                    timed.put(((hours * 60 + Long.parseLong(tag.group(2))) * 60 + Long.parseLong(tag.group(3))) * 1000 + millis, text);
                }
            }
        } catch (IOException e) {
            // Lines parsed before the error are still loaded below.
            e.printStackTrace();
        }
        times.clear();
        lines.clear();
        times.addAll(timed.keySet());
        lines.addAll(timed.values());
        // Reset so that the next updateTime jumps rather than scrolls.
        currentLine = -1;
        scrollOffset = 0;
        invalidate();
    }

    /**
     * Moves to the line of this play time, scrolling when it is the next line and jumping
     * otherwise or right after a seek.
     */
    public void updateTime(long time) {
        int line = -1;
        while (line + 1 < times.size() && times.get(line + 1) <= time) {
            line++;
        }
        if (line != currentLine) {
            // Only a step to the very next line scrolls; the first line, a skip or a step back all
            // jump.
            boolean scroll = !seeked && currentLine >= 0 && line == currentLine + 1;
            currentLine = line;
            if (scroll) {
                // currentLine has already moved on, so starting at lineHeight keeps the old line
                // at the centre on the first frame; the new line then slides up.
                ValueAnimator animator = ValueAnimator.ofFloat(lineHeight, 0);
                animator.addUpdateListener(a -> {
                    scrollOffset = (float) a.getAnimatedValue();
                    invalidate();
                });
                animator.start();
            } else {
                scrollOffset = 0;
                invalidate();
            }
        }
        // Cleared on every call, whether the line changed or not, so a seek affects just one
        // update.
        seeked = false;
    }

    /**
     * The player was sought: the next updateTime jumps to its line.
     */
    public void endSeek() {
        seeked = true;
    }

    /**
     * Same as endSeek.
     */
    public void onSeekComplete() {
        endSeek();
    }

    public int getCurrentLine() {
        return currentLine;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f + scrollOffset;
        for (int i = 0; i < lines.size(); i++) {
            float y = centerY + (i - Math.max(currentLine, 0)) * lineHeight;
            // Only lines within one line height of the view are drawn.
            if (y > -lineHeight && y < getHeight() + lineHeight) {
                canvas.drawText(lines.get(i), getWidth() / 2f, y, i == currentLine ? currentPaint : linePaint);
            }
        }
    }
}
