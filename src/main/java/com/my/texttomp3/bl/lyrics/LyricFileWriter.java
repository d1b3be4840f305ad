/*
 * Turns a block of text into timed lyric lines and writes them to a file, one line each. Both
 * public methods strip line breaks and treat "#$" and "&^" as short and long pause markers, whose
 * time is cut from the duration. They then walk the text in segments sized by
 * StringUtils.getTokenLength. Each segment is stamped in proportion to its character offset plus
 * the pause time accumulated through it, and formatTime renders the result. writeTimedLyrics
 * repeats this pass repeatCount times, shifted by a start offset and a gap.
 */
package com.my.texttomp3.bl.lyrics;

import com.my.util.text.StringUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class LyricFileWriter {
    // builds a timestamp from milliseconds, with an hour field only when needed
    private static String formatTime(double time) {
        // The value is truncated to whole milliseconds and split into fields; e.g. 3725450 gives
        // hours 1, minutes 2, seconds 5 and millis 450, and millis / 10 keeps the hundredths, 45.
        int totalMillis = (int) time;
        int millis = totalMillis % 1000;
        int totalSeconds = totalMillis / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format("", String.format("", hours < 10 ? hours : Integer.valueOf(hours)), String.format("", minutes < 10 ? minutes : Integer.valueOf(minutes)), String.format("", seconds < 10 ? seconds : Integer.valueOf(seconds)), millis / 10 < 10 ? String.format("", Integer.valueOf(millis / 10)) : String.format("", Integer.valueOf(millis / 10)));
        }
        return String.format("", String.format("", minutes < 10 ? minutes : Integer.valueOf(minutes)), String.format("", seconds < 10 ? seconds : Integer.valueOf(seconds)), millis / 10 < 10 ? String.format("", Integer.valueOf(millis / 10)) : String.format("", Integer.valueOf(millis / 10)));
    }

    /**
     * Measures the next segment over the tail from start, and callers add start to get an end
     * index. A positive result is needed to advance, and it must not exceed the tail length or
     * substring throws.
     */
    private static int measureTokenLength(String text, int start) {
        return (int) StringUtils.getTokenLength(text.substring(start, text.length()));
    }

    /**
     * duration is in milliseconds, like the pause costs it is reduced by, while startSeconds and
     * gapSeconds are whole seconds multiplied by 1000.
     */
    public static void writeTimedLyrics(String path, int repeatCount, int startSeconds, int gapSeconds, String text, double duration) {
        double textDuration = duration;
        List<String> lines = new ArrayList<>();
        String marked = text.replace("\r\n", "").replace("\n", "").replace("", "#$").replace("", "&^");
        // pause markers take their time away from the spoken text
        if (marked.contains("#$")) {
            // Removing "#$" shortens the text by two chars per marker, so each short marker costs
            // 500 ms and each long one 1000 ms; e.g. three "#$" markers subtract 1500 ms.
            textDuration -= (marked.length() - marked.replace("#$", "").length()) * 250;
        }
        if (marked.contains("&^")) {
            textDuration -= (marked.length() - marked.replace("&^", "").length()) * 500;
        }
        int position = 0;
        int startMillis = startSeconds * 1000;
        // pauseMillis keeps growing across segments and across passes; it is never reset.
        int pauseMillis = 0;
        while (true) {
            // The decrement comes first, so repeatCount n yields n passes, and a value of 0 or
            // less writes a file with no lines.
            repeatCount--;
            if (repeatCount >= 0) {
                while (true) {
                    int end = measureTokenLength(marked, position) + position;
                    String segment = marked.substring(position, end);
                    // Counts marker chars, two per marker, in this segment only, so the offset
                    // below subtracts just this segment's markers.
                    int markerChars = 0;
                    if (segment.contains("#$")) {
                        int shortPause = (segment.length() - segment.replace("#$", "").length()) * 250;
                        markerChars = segment.length() - segment.replace("#$", "").length();
                        pauseMillis += shortPause;
                    }
                    if (segment.contains("&^")) {
                        int longPause = (segment.length() - segment.replace("&^", "").length()) * 500;
                        markerChars += segment.length() - segment.replace("&^", "").length();
                        pauseMillis += longPause;
                    }
                    String cleanText = segment.replace("#$", "").replace("&^", "");
                    // E.g. position 40, markerChars 2, length 200, textDuration 10000, startMillis
                    // 2000 and pauseMillis 500 give 38 / 200 * 10000 + 2500 = 4400 ms.
                    lines.add(String.format("", formatTime(((double) (position - markerChars)) / marked.length() * textDuration + startMillis + pauseMillis), cleanText));
                    // end + 1 > length means end >= length, so the pass ends once a segment
                    // reaches the end of marked.
                    if (end + 1 > marked.length()) {
                        break;
                    }
                    position = end;
                }
                // The start moves only when another pass follows, by this pass's text time plus
                // the gap; e.g. a 2000 ms start, a 3 s gap and textDuration 10000 give 15000.
                if (repeatCount > 0) {
                    startMillis = (int) (startMillis + (gapSeconds * 1000 + textDuration));
                }
                position = 0;
            } else {
                for (int index = 0; index < lines.size(); index++) {
                    String line = lines.get(index);
                    line.startsWith("");
                }
                // Every line is followed by a newline; an exception while opening or writing
                // returns without any report.
                int written = 0;
                try {
                    FileWriter fileWriter = new FileWriter(path);
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                    while (written < lines.size()) {
                        fileWriter.write(lines.get(written));
                        fileWriter.write("\n");
                        written++;
                    }
                    bufferedWriter.close();
                    fileWriter.close();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    public static void writeLyrics(String path, String text, double duration) {
        List<String> lines = new ArrayList<>();
        // Same scheme as writeTimedLyrics, for a single pass with no start offset or gap.
        String cleaned = text.replace("\r\n", "").replace("\n", "");
        String marked = cleaned.replace("", "#$").replace("", "&^");
        int position = 0;
        // pause markers take their time away from the spoken text
        if (marked.contains("#$")) {
            duration -= (marked.length() - marked.replace("#$", "").length()) * 250;
        }
        if (marked.contains("&^")) {
            duration -= (marked.length() - marked.replace("&^", "").length()) * 500;
        }
        int pauseMillis = 0;
        while (true) {
            int end = measureTokenLength(marked, position) + position;
            String segment = marked.substring(position, end);
            int written = 0;
            int markerChars = 0;
            if (segment.contains("#$")) {
                int shortPause = (segment.length() - segment.replace("#$", "").length()) * 250;
                markerChars = segment.length() - segment.replace("#$", "").length();
                pauseMillis += shortPause;
            }
            if (segment.contains("&^")) {
                int longPause = (segment.length() - segment.replace("&^", "").length()) * 500;
                markerChars += segment.length() - segment.replace("&^", "").length();
                pauseMillis += longPause;
            }
            String cleanText = segment.replace("#$", "").replace("&^", "");
            // E.g. position 50, markerChars 0 and length 200 give 0.25; with a reduced duration of
            // 8000 ms and 750 ms of pauses, the line is stamped at 2750 ms.
            double progress = ((double) (position - markerChars)) / marked.length();
            lines.add(String.format("", formatTime(progress * duration + pauseMillis), cleanText));
            if (end + 1 > marked.length()) {
                try {
                    FileWriter fileWriter = new FileWriter(path);
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                    while (written < lines.size()) {
                        fileWriter.write(lines.get(written));
                        fileWriter.write("\n");
                        written++;
                    }
                    bufferedWriter.close();
                    fileWriter.close();
                    return;
                } catch (Exception e) {
                    return;
                }
            } else {
                position = end;
            }
        }
    }
}
