// Stand-in for org.litepalpush, the renamed LitePal ORM copy bundled with the push SDK (not served by any registry): a small ORM over SQLite.
package org.litepalpush;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the context and the database ("litepalpush.db") of the models. Tables are made on first
 * use from the model classes' fields.
 */
public class LitePalApplication {

    private static final String DB_NAME = "litepalpush.db";
    private static Context context;
    private static SQLiteOpenHelper helper;

    public static synchronized void initialize(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (app != context) {
            if (helper != null) {
                helper.close();
            }
            context = app;
            helper = new SQLiteOpenHelper(app, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("LitePalApplication.initialize(context) has not been called");
        }
        return context;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        getContext();
        return helper.getWritableDatabase();
    }
}
