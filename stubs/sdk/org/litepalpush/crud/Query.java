// Stand-in for org.litepalpush, the renamed LitePal ORM copy bundled with the push SDK (not served by any registry): a small ORM over SQLite.
package org.litepalpush.crud;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepalpush.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A query built by DataSupport.select(...).where(...): where takes the SQL condition with "?"
 * placeholders first, then the values bound to them.
 */
public class Query {

    private final String[] columns;
    private String whereClause;
    private String[] whereArgs;

    Query(String[] columns) {
        this.columns = columns;
    }

    public Query where(String... conditions) {
        if (conditions != null && conditions.length > 0) {
            whereClause = conditions[0];
            whereArgs = Arrays.copyOfRange(conditions, 1, conditions.length);
        }
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        SQLiteDatabase db = LitePalApplication.getDatabase();
        DataSupport.ensureTable(db, modelClass);
        String[] cols = null;
        if (columns != null && columns.length > 0 && !(columns.length == 1 && "*".equals(columns[0]))) {
            cols = new String[columns.length + 1];
            cols[0] = "id";
            System.arraycopy(columns, 0, cols, 1, columns.length);
        }
        List<T> result = new ArrayList<T>();
        Cursor cursor = db.query(DataSupport.tableName(modelClass), cols, whereClause, whereArgs, null, null, "id");
        try {
            List<Field> fields = DataSupport.columns(modelClass);
            Constructor<T> ctor = modelClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (cursor.moveToNext()) {
                T model = ctor.newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index < 0 || cursor.isNull(index)) {
                        continue;
                    }
                    Class<?> t = field.getType();
                    if (t == String.class) {
                        field.set(model, cursor.getString(index));
                    } else if (t == boolean.class || t == Boolean.class) {
                        field.set(model, cursor.getInt(index) != 0);
                    } else if (t == int.class || t == Integer.class) {
                        field.set(model, cursor.getInt(index));
                    } else {
                        field.set(model, cursor.getLong(index));
                    }
                }
                ((DataSupport) model).setBaseObjId(cursor.getLong(cursor.getColumnIndex("id")));
                result.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return result;
    }
}
