// Stand-in for org.litepalpush, the renamed LitePal ORM copy bundled with the push SDK (not served by any registry): a small ORM over SQLite.
package org.litepalpush.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepalpush.LitePalApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the models: each model class is a table (its simple name) whose columns are the
 * model's String and boolean fields, plus the row id "id". A model loaded by a query
 * keeps its row id, so save() updates that row instead of adding one.
 */
public class DataSupport {

    private static final Set<String> createdTables = new HashSet<String>();

    private long baseObjId;

    public static Query select(String... columns) {
        return new Query();
    }

    public synchronized boolean save() {
        SQLiteDatabase db = LitePalApplication.getDatabase();
        ensureTable(db, getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof Boolean) {
                    values.put(field.getName(), ((Boolean) value) ? 1 : 0);
                } else {
                    values.put(field.getName(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = tableName(getClass());
        if (baseObjId > 0
                && db.update(table, values, "id = ?", new String[] { String.valueOf(baseObjId) }) > 0) {
            return true;
        }
        long id = db.insert(table, null, values);
        if (id > 0) {
            baseObjId = id;
        }
        return id > 0;
    }

    void setBaseObjId(long id) {
        this.baseObjId = id;
    }

    static String tableName(Class<?> type) {
        return type.getSimpleName();
    }

    /** The persisted fields of a model class, from the class up to (not including) DataSupport. */
    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                    continue;
                }
                Class<?> t = field.getType();
                // Only String and boolean fields become columns here. LitePal also maps numeric,
                // char and Date fields, so fields of those types are left out of the table, of
                // save() and of find().
                if (t == String.class || t == boolean.class) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static synchronized void ensureTable(SQLiteDatabase db, Class<?> type) {
        String key = db.getPath() + "#" + tableName(type);
        if (createdTables.contains(key)) {
            return;
        }
        StringBuilder sql = new StringBuilder("create table if not exists ").append(tableName(type))
                .append(" (id integer primary key autoincrement");
        for (Field field : columns(type)) {
            sql.append(", ").append(field.getName())
                    .append(field.getType() == String.class ? " text" : " integer");
        }
        sql.append(")");
        db.execSQL(sql.toString());
        createdTables.add(key);
    }
}
