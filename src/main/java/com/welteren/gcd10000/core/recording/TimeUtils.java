/*
 * Converts time text to epoch milliseconds and computes end-of-day and month length, all in the
 * JVM's default time zone.
 */
package com.welteren.gcd10000.core.recording;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 云录像查询用的时间换算（本地时区）。
 */
public class TimeUtils {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /** "yyyy-MM-dd HH:mm:ss"、"yyyy-MM-dd" 或毫秒数字串转为毫秒时间戳；无法识别时为 0 */
    public static long toMillis(String time) {
        // An all-digit string is taken as a millisecond count already; time must not be null, or
        // matches throws.
        if (time.matches("\\d+")) {
            return Long.parseLong(time);
        }
        for (String pattern : PATTERNS) {
            try {
                // The full pattern is tried first because parse stops early: "yyyy-MM-dd" would
                // accept "2024-01-05 08:15:30" and drop its time. A new formatter per call keeps
                // threads from sharing one.
                return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(time).getTime();
            } catch (ParseException e) {
                // 换下一种格式
            }
        }
        Logger.error("TimeUtils", "无法解析时间:" + time);
        // Callers get 0, which is also the epoch itself.
        return 0;
    }

    /** 所在日的 23:59:59.000 */
    public static long endOfDay(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** month 为 1..12 */
    public static int daysInMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time, so only year, month and day 1 stay set. The month shifts
        // to Calendar's 0-based months: (2024, 2) sets February and gives 29.
        cal.clear();
        cal.set(year, month - 1, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
