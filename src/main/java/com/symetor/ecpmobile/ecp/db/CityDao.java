/*
 * Reads and updates the city table in cities.db through DbHelper's column constants, copying each
 * row's name and pinyin into a CityBean. Every method opens its own helper and database and closes
 * them before returning, so the methods share no state and need no call order. The history column
 * holds a millisecond timestamp: insetHistory writes the current time there, and getHistory sorts
 * on it, newest first.
 */
package com.symetor.ecpmobile.ecp.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.symetor.ecpmobile.ecp.bean.CityBean;

import java.util.ArrayList;
import java.util.List;

public class CityDao {

    public List<CityBean> getHot(Context ctx) {
        List<CityBean> list = new ArrayList<CityBean>();
        DbHelper dbHelper = new DbHelper(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Returns only rows whose hot column matches the argument "0", in whatever order the table
        // yields them.
        Cursor c = db.query(DbHelper.TABLE_NAME, null, "hot=?",
                new String[]{"0"}, null, null, null);
        while (c.moveToNext()) {
            CityBean info = new CityBean();
            String name = c.getString(c.getColumnIndex(DbHelper.NAME));
            String pinyin = c.getString(c.getColumnIndex(DbHelper.PIN_YIN));
            info.setName(name);
            info.setPinyin(pinyin);
            list.add(info);
        }
        db.close();
        c.close();
        return list;
    }

    public List<CityBean> getCity(Context ctx) {
        List<CityBean> list = new ArrayList<CityBean>();
        DbHelper dbHelper = new DbHelper(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // No filter, so every city row comes back, sorted by pinyin ascending.
        Cursor c = db.query(DbHelper.TABLE_NAME, null, null,
                null, null, null, DbHelper.PIN_YIN + " asc");
        while (c.moveToNext()) {
            CityBean info = new CityBean();
            String name = c.getString(c.getColumnIndex(DbHelper.NAME));
            String pinyin = c.getString(c.getColumnIndex(DbHelper.PIN_YIN));
            info.setName(name);
            info.setPinyin(pinyin);
            list.add(info);
        }
        db.close();
        c.close();
        return list;
    }

    public List<CityBean> getHistory(Context ctx, String cityName) {
        List<CityBean> list = new ArrayList<CityBean>();
        DbHelper dbHelper = new DbHelper(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only rows whose history value is above 1 qualify, which leaves out rows that
        // insetHistory never stamped if they still hold 0 or 1; the most recently stamped row
        // comes first.
        Cursor c = db.query(DbHelper.TABLE_NAME, null, "history>?",
                new String[]{"1"}, null, null, DbHelper.HISTORY + " desc");
        while (c.moveToNext()) {
            CityBean info = new CityBean();
            String name = c.getString(c.getColumnIndex(DbHelper.NAME));
            // The row whose name equals cityName is left out, so passing a name keeps that city
            // off its own history list.
            if (!name.equals(cityName)) {
                String pinyin = c.getString(c.getColumnIndex(DbHelper.PIN_YIN));
                info.setPinyin(pinyin);
                info.setName(name);
                list.add(info);
            }
        }
        db.close();
        c.close();
        return list;
    }

    public void insetHistory(Context ctx, CityBean info) {
        DbHelper dbHelper = new DbHelper(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Stamps every row with a matching name; if no row has that name, nothing changes and no
        // row is added.
        db.execSQL("update city set history = ? where name = ?",
                new Object[]{System.currentTimeMillis(), info.getName()});
        db.close();
    }

}
