package com.symetor.ecpmobile.ecp.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.symetor.ecpmobile.ecp.bean.MemoRemindBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * 备忘提醒写入系统日历：事件（含重复规则）与到点提醒；本地另存一份提醒记录。
 */
public class EventReminderUtils {
    private static final String TAG = "EventReminderUtils";
    private static final String ACCOUNT_NAME = "ecpmobile";
    private static final String PREFS = "memo_remind_events";
    private static EventReminderUtils instance;

    public static synchronized EventReminderUtils getInstance() {
        if (instance == null) {
            instance = new EventReminderUtils();
        }
        return instance;
    }

    /**
     * 添加日历事件。repeat 为“每天”等重复文字或自定义项给出的规则（FREQ=...），time 格式 yyyy-MM-dd HH:mm:ss。
     *
     * @return 事件 id，失败（无日历权限、时间无法解析、写入失败）返回 -1
     */
    public static long addCalendarEvent(Context ctx, String title, String repeat, String description, String time) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        try {
            long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
            long calendarId = getCalendarId(ctx);
            if (calendarId < 0) {
                return -1;
            }
            ContentResolver resolver = ctx.getContentResolver();
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DESCRIPTION, description);
            event.put(CalendarContract.Events.DTSTART, start);
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            event.put(CalendarContract.Events.HAS_ALARM, 1);
            String rule = toRule(repeat);
            if (rule != null) {
                event.put(CalendarContract.Events.RRULE, rule);
                event.put(CalendarContract.Events.DURATION, "PT1H");
            } else {
                event.put(CalendarContract.Events.DTEND, start + 60 * 60 * 1000L);
            }
            Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
            if (eventUri == null) {
                return -1;
            }
            long eventId = ContentUris.parseId(eventUri);
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
            reminder.put(CalendarContract.Reminders.MINUTES, 0);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            if (resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) == null) {
                return -1;
            }
            return eventId;
        } catch (Exception e) {
            Log.e(TAG, "addCalendarEvent:" + e.toString());
            return -1;
        }
    }

    private static String toRule(String repeat) {
        if (TextUtils.isEmpty(repeat)) {
            return null;
        }
        if (repeat.startsWith("FREQ=")) {
            return repeat;
        }
        if (repeat.contains("每天")) {
            return "FREQ=DAILY";
        }
        return null;
    }

    /** 取第一个可写日历，没有则建一个本地日历账户。 */
    private static long getCalendarId(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri created = resolver.insert(uri, values);
        return created == null ? -1 : ContentUris.parseId(created);
    }

    /** 本地保存一条提醒记录（追加）。 */
    public void insertEvent(Context ctx, MemoRemindBean bean) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        List<MemoRemindBean> list = gson.fromJson(sp.getString("reminds", "[]"), new TypeToken<List<MemoRemindBean>>() {
        }.getType());
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(bean);
        sp.edit().putString("reminds", gson.toJson(list)).apply();
    }
}
