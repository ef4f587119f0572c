/*
 * Writes a memo reminder into the device calendar in two steps. addCalendarEvent inserts an event
 * into the first calendar the provider lists and returns its id; insertEvent then takes a bean
 * carrying that id and adds an alert at the event's start. The event lasts one hour and repeats
 * daily when the repeat text contains 每天.
 */
package com.symetor.ecpmobile.ecp.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import com.symetor.ecpmobile.ecp.bean.MemoRemindBean;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 备忘提醒写入系统日历：事件（“每天”按天重复）与到点提醒。
 */
public class EventReminderUtils {
    private static final String TAG = "EventReminderUtils";
    private static EventReminderUtils instance;

    /**
     * Lazily created singleton; only insertEvent needs the instance, since addCalendarEvent is
     * static.
     */
    public static synchronized EventReminderUtils getInstance() {
        if (instance == null) {
            instance = new EventReminderUtils();
        }
        return instance;
    }

    /**
     * 在设备的第一个日历里添加事件。repeat 为重复方式的文字，time 格式 yyyy-MM-dd HH:mm:ss。
     *
     * @return 事件 id，失败（没有日历、无日历权限、时间无法解析、写入失败）返回 -1
     */
    public static long addCalendarEvent(Context ctx, String title, String repeat, String description, String time) {
        try {
            // The time is parsed in the default time zone, matching the EVENT_TIMEZONE set below.
            // An unparsable time throws ParseException, which the catch turns into -1.
            long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
            long calendarId = -1;
            // Calendar queries and inserts need calendar permissions; a SecurityException without
            // them also ends in the catch and -1.
            Cursor cursor = ctx.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID}, null, null, null);
            if (cursor != null) {
                // Only the first row returned is used, whichever account it belongs to.
                if (cursor.moveToFirst()) {
                    calendarId = cursor.getLong(0);
                }
                cursor.close();
            }
            if (calendarId < 0) {
                return -1;
            }
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DESCRIPTION, description);
            event.put(CalendarContract.Events.DTSTART, start);
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            event.put(CalendarContract.Events.HAS_ALARM, 1);
            // The provider takes DURATION instead of DTEND for recurring events. So the daily case
            // gets a one-hour DURATION, and a single event ends one hour after its start, e.g.
            // 09:00 to 10:00.
            if (repeat != null && repeat.contains("每天")) {
                event.put(CalendarContract.Events.RRULE, "FREQ=DAILY");
                event.put(CalendarContract.Events.DURATION, "PT1H");
            } else {
                event.put(CalendarContract.Events.DTEND, start + 60 * 60 * 1000L);
            }
            Uri eventUri = ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
            // parseId reads the trailing number of the returned content URI, so a URI ending in
            // /events/42 gives 42.
            return eventUri == null ? -1 : ContentUris.parseId(eventUri);
        } catch (Exception e) {
            Log.e(TAG, "addCalendarEvent:" + e.toString());
            return -1;
        }
    }

    /** 给 addCalendarEvent 添加的事件加上到点提醒。 */
    public void insertEvent(Context ctx, MemoRemindBean bean) {
        // MINUTES 0 fires the alert at the start time itself; the event id must be the one
        // addCalendarEvent returned.
        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, bean.getEventId());
        reminder.put(CalendarContract.Reminders.MINUTES, 0);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        ctx.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
    }
}
