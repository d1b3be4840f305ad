/*
 * Static text helpers. Both cut rules share isSentenceEnd, so a '.' followed by a digit never
 * splits text. parseLeadingNumber looks backward for the last break in a window, and
 * getTokenLength looks forward for the first. pendingText is a process-wide static that is not
 * persisted: one screen sets it and the next reads it.
 */
package com.my.util.text;

import android.content.pm.PackageManager;
import android.os.Build;

import com.my.texttomp3.MyApplication;

/**
 * String helpers: emptiness checks, the text cut rules of the synthesizer (chunks) and of the
 * lyric writer (lines), and the pending text handed from TextInputActivity to TTSActivity.
 */
public class StringUtils {

    /** Sentence ends: a chunk or a lyric line preferably stops after one of these. */
    private static final String SENTENCE_END = "。！？!?；;\n";
    /** Clause breaks: end a lyric line; a chunk stops there (or at a space) when it holds no sentence end. */
    private static final String CLAUSE_END = "，,、：:";

    private static String pendingText;

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        // Unlike isEmpty, whitespace-only text counts as blank.
        return s == null || s.trim().length() == 0;
    }

    public static boolean hasText(String s) {
        return !isBlank(s);
    }

    /** A '.' ends a sentence unless a digit follows it (as in the pause marker "[0.5S]"). */
    private static boolean isSentenceEnd(String s, int i) {
        char c = s.charAt(i);
        if (c == '.') {
            // A '.' at the very end of the text counts as a sentence end.
            return i + 1 >= s.length() || !Character.isDigit(s.charAt(i + 1));
        }
        return SENTENCE_END.indexOf(c) >= 0;
    }

    /**
     * Number of characters of window to synthesize as one chunk: up to and including the last
     * sentence end, else the last clause break or space, else the whole window.
     */
    public static long parseLeadingNumber(String window) {
        int clause = -1;
        // The scan runs from the end: the first sentence end found returns at once, and the first
        // clause break or whitespace met is kept as a fallback. For "Hi. Ok, go" the space at
        // index 7 is noted, then the '.' at 2 returns 3, giving "Hi.".
        for (int i = window.length() - 1; i >= 0; i--) {
            if (isSentenceEnd(window, i)) {
                return i + 1;
            }
            if (clause < 0 && (CLAUSE_END.indexOf(window.charAt(i)) >= 0 || Character.isWhitespace(window.charAt(i)))) {
                clause = i;
            }
        }
        // With no sentence end, "Ok, go" returns 4 ("Ok, "), and an empty window returns 0.
        return clause >= 0 ? clause + 1 : window.length();
    }

    /**
     * Length of the first lyric line of text: up to and including the first sentence or clause
     * end, else the whole text. Never 0 for a non-empty text.
     */
    public static long getTokenLength(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Whitespace is not a break here, unlike in the chunk rule; "a,b" returns 2.
            if (isSentenceEnd(text, i) || CLAUSE_END.indexOf(text.charAt(i)) >= 0) {
                return i + 1;
            }
        }
        return text.length();
    }

    public static void setPendingText(String text) {
        pendingText = text;
    }

    public static String getPendingText() {
        return pendingText;
    }

    public static String getSelectedText() {
        return pendingText;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion() {
        try {
            MyApplication app = MyApplication.getInstance();
            // Missing package info falls back to "".
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
