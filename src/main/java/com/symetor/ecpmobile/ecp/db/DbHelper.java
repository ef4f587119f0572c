/*
 * Opens cities.db at schema version 3 and holds the table and column names that both DAOs use.
 * onCreate and onUpgrade do nothing, so the queries depend on the city and search_history tables
 * already being in the database file.
 */
package com.symetor.ecpmobile.ecp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes the framework call onUpgrade, which changes nothing here.
     */
    private static final int VERSION = 3;
    public static String TABLE_NAME = "city";
    public static String NAME = "name";
    public static String PIN_YIN = "pinyin";
    public static String HISTORY = "history";

    public static String INSTITUTION_SEARCH_TABLE_NAME = "search_history";
    public static String SEARCH_NAME = "name";

    public DbHelper(Context ctx) {
        super(ctx, "cities.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
