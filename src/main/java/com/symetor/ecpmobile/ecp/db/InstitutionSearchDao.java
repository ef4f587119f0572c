/*
 * Stores, lists and clears search terms in the search_history table, one row per name with a time
 * column. Each call opens and closes its own database.
 */
package com.symetor.ecpmobile.ecp.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class InstitutionSearchDao {

    public List<String> getHistory(Context ctx) {
        List<String> list = new ArrayList<String>();
        DbHelper dbHelper = new DbHelper(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Returns the names only, with the most recent time first.
        Cursor c = db.query(DbHelper.INSTITUTION_SEARCH_TABLE_NAME, null, null,
                null, null, null, "time" + " desc");
        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndex(DbHelper.SEARCH_NAME));
            list.add(name);
        }
        db.close();
        c.close();
        return list;
    }

    public void insetHistory(Context ctx, String  name) {
        DbHelper dbHelper = new DbHelper(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // REPLACE inserts the row; if it clashes with an existing row on a unique key, SQLite
        // first deletes that row. The time is written as the decimal string of the current
        // milliseconds.
        db.execSQL("replace into " + DbHelper.INSTITUTION_SEARCH_TABLE_NAME
                +" (name,time) values (?,?)",
                new Object[]{name, String.valueOf(System.currentTimeMillis())});
        db.close();
    }

    public void clearHistory(Context ctx) {
        DbHelper dbHelper = new DbHelper(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause deletes every row in the table.
        db.delete(DbHelper.INSTITUTION_SEARCH_TABLE_NAME,null,null);
        db.close();
    }

}
