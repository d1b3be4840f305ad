/*
 * Formats the current system time with one of four fixed patterns in the device's default locale.
 * Each call builds its own SimpleDateFormat, so no formatter is shared between threads.
 */
package com.my.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {

	private static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
	private static String dotDateTimePattern = "yyyy.MM.dd HH:mm:ss";
	private static String compactTimePattern = "yyyyMMddHHmmssSSS";
	private static String datePattern = "yyyy/MM/dd";

	public static String getDateTime() {
		return formatTime(dateTimePattern);
	}

	public static String getDotDateTime() {
		return formatTime(dotDateTimePattern);
	}

	/**
	 * Yields 17 digits down to milliseconds, so these strings sort in time order.
	 */
	public static String getCompactTimestamp() {
		return formatTime(compactTimePattern);
	}

	public static String getDate() {
		return formatTime(datePattern);
	}

	public static String formatTime(String pattern) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
		return simpleDateFormat.format(Long.valueOf(getCurrentTime()));
	}

	public static long getCurrentTime() {
		// If reading the clock throws, 0 is returned and the formatted result is the epoch.
		try {
			return System.currentTimeMillis();
		} catch (Exception e) {
			return 0;
		}
	}
}
