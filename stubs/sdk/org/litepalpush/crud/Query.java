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
 * A query built by DataSupport.select("*").where(...): where takes the SQL condition with "?"
 * placeholders first, then the values bound to them. All columns are read.
 */
public class Query {

    private String whereClause;
    private String[] whereArgs;

    public Query where(String... conditions) {
        whereClause = conditions[0];
        whereArgs = Arrays.copyOfRange(conditions, 1, conditions.length);
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        SQLiteDatabase db = LitePalApplication.getDatabase();
        DataSupport.ensureTable(db, modelClass);
        List<T> result = new ArrayList<T>();
        Cursor cursor = db.query(DataSupport.tableName(modelClass), null, whereClause, whereArgs, null, null, "id");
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
                    if (field.getType() == String.class) {
                        field.set(model, cursor.getString(index));
                    } else {
                        field.set(model, cursor.getInt(index) != 0);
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
