/*
 * Parses a decimal int, returning defaultValue for null, empty, non-numeric or out-of-range text.
 */
package com.my.util;

public class IntParser {
    public static final int parseIntOrDefault(String strValue, int defaultValue) {
        int retValue = 0;
        try {
            retValue = Integer.parseInt(strValue);
        } catch (Exception e) {
            retValue = defaultValue;
        }
        return retValue;
    }

}
