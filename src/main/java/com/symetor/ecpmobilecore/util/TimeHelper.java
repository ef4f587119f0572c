/*
 * Formats dates with fixed patterns chosen by a style number: 4 for dates, and 7 and 8 for stamps.
 * It also turns a reminder time into a label of whole days, hours or minutes left. The shared
 * SimpleDateFormat instances keep mutable state, so every format call here locks the instance it
 * uses.
 */
package com.symetor.ecpmobilecore.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts in the app's styles: m_DateN for dates, m_StampN for stamps.
 */
public class TimeHelper {

    public static DateFormat m_Date4 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private static DateFormat m_Stamp7 = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA);
    public static DateFormat m_Stamp8 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    private static final String REMIND_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Only style 4 exists; any other number throws IllegalArgumentException.
     */
    private static DateFormat dateFormat(int style) {
        switch (style) {
            case 4:
                return m_Date4;
            default:
                throw new IllegalArgumentException("no date style " + style);
        }
    }

    /**
     * Only styles 7 (digits down to milliseconds) and 8 (minute precision) exist; any other number
     * throws.
     */
    private static DateFormat stampFormat(int style) {
        switch (style) {
            case 7:
                return m_Stamp7;
            case 8:
                return m_Stamp8;
            default:
                throw new IllegalArgumentException("no stamp style " + style);
        }
    }

    public static String getDate(int style, Date date) {
        DateFormat f = dateFormat(style);
        // Locks on the shared format so two threads never format through one instance at the same
        // time.
        synchronized (f) {
            return f.format(date);
        }
    }

    public static String getStamp(int style, Date date) {
        DateFormat f = stampFormat(style);
        synchronized (f) {
            return f.format(date);
        }
    }

    public static String getCurrentStamp(int style) {
        return getStamp(style, new Date());
    }

    /**
     * The time left until a reminder ("yyyy-MM-dd HH:mm:ss"): "" once it has passed (or cannot be
     * read), otherwise a short label such as "2天后" / "3小时后" / "15分钟后".
     */
    public static String str2ExpiringDate(String remindTime) {
        Date time;
        try {
            // A new parser per call avoids sharing one. A null text throws NullPointerException
            // and is treated like an unreadable one.
            time = new SimpleDateFormat(REMIND_PATTERN, Locale.CHINA).parse(remindTime);
        } catch (ParseException | NullPointerException e) {
            return "";
        }
        long left = time.getTime() - System.currentTimeMillis();
        if (left <= 0)
            return "";
        // Counts whole minutes, rounded down, and the largest unit that fits wins. Examples: 3180
        // minutes gives 2 days, 90 minutes gives 1 hour, and 30 seconds gives 0 minutes, shown as
        // 1 minute by Math.max.
        long minutes = left / 60000;
        if (minutes >= 24 * 60)
            return (minutes / (24 * 60)) + "天后";
        if (minutes >= 60)
            return (minutes / 60) + "小时后";
        return Math.max(1, minutes) + "分钟后";
    }
}
