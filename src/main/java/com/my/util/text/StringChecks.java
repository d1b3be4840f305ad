/*
 * Null or zero length counts as empty; a string of spaces does not.
 */
package com.my.util.text;

/**
 * Null-safe emptiness checks used by the list adapters.
 */
public class StringChecks {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
