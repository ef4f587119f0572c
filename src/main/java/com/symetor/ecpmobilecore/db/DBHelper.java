/*
 * Process-wide SQLite access. createInstance must run before getInstance returns anything, and
 * openDB must run before any statement, since every statement uses the open connection. The create
 * and upgrade hooks do nothing, so the schema comes only from SQL that callers run. All methods
 * synchronize on the one instance.
 */
package com.symetor.ecpmobilecore.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.symetor.ecpmobilecore.json.JSONArray;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * The app's SQLite database; tables are made by the callers' own SQL.
 */
public class DBHelper {

    private static DBHelper instance;

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    private DBHelper(Context ctx, String dbName, int version) {
        helper = new SQLiteOpenHelper(ctx.getApplicationContext(), dbName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized DBHelper getInstance() {
        return instance;
    }

    /**
     * Each call replaces the shared instance; a connection opened by an earlier instance is not
     * closed here.
     */
    public static synchronized DBHelper createInstance(Context ctx, String dbName, int version) {
        instance = new DBHelper(ctx, dbName, version);
        return instance;
    }

    public synchronized void openDB() {
        if (db == null || !db.isOpen())
            db = helper.getWritableDatabase();
    }

    public synchronized void closeDB() {
        // Works when the database was never opened or is already closed, and always clears the
        // field so that openDB reopens it.
        if (db != null && db.isOpen())
            db.close();
        db = null;
    }

    public synchronized void execSql(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    /**
     * Runs a statement and gives its rows as JSON objects (column name to text); any statement but
     * a SELECT (an INSERT, as HPushUtil sends) is carried out and gives an empty array.
     */
    public synchronized JSONArray execQuerySQL(String sql, String[] args) {
        JSONArray array = new JSONArray();
        // The statement kind is judged by its first word, ignoring case and surrounding spaces;
        // for example, " SELECT id FROM t" is run as a query.
        if (!sql.trim().toLowerCase().startsWith("select")) {
            db.execSQL(sql, args);
            return array;
        }
        Cursor cursor = db.rawQuery(sql, args);
        try {
            String[] names = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < names.length; i++)
                    row.put(names[i], cursor.getString(i));
                array.put(row);
            }
        } finally {
            cursor.close();
        }
        return array;
    }
}
