/* Stand-in for LitePal (not served): the base of a stored model; id 0 means not saved yet. */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class LitePalSupport {
    private long id;

    private static List<Field> fields(Class<?> cls) {
        List<Field> list = new ArrayList<>();
        for (Field f : cls.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static boolean isNumber(Class<?> type) {
        return type == int.class || type == long.class || type == Integer.class || type == Long.class
                || type == boolean.class || type == Boolean.class;
    }

    public static String ensureTable(Class<?> cls) {
        String table = cls.getSimpleName().toLowerCase();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields(cls)) {
            sql.append(", ").append(f.getName()).append(isNumber(f.getType()) ? " INTEGER" : " TEXT");
        }
        LitePal.getDatabase().execSQL(sql.append(")").toString());
        return table;
    }

    public static <T extends LitePalSupport> T read(Class<T> cls, Cursor cursor) {
        try {
            T model = cls.getDeclaredConstructor().newInstance();
            ((LitePalSupport) model).id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            for (Field f : fields(cls)) {
                int i = cursor.getColumnIndexOrThrow(f.getName());
                if (cursor.isNull(i)) continue;
                Class<?> type = f.getType();
                if (type == int.class || type == Integer.class) f.set(model, cursor.getInt(i));
                else if (type == long.class || type == Long.class) f.set(model, cursor.getLong(i));
                else if (type == boolean.class || type == Boolean.class) f.set(model, cursor.getInt(i) != 0);
                else f.set(model, cursor.getString(i));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Inserts the model the first time, then updates its row. */
    public boolean saveOrUpdate() {
        String table = ensureTable(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(getClass())) {
                Object v = f.get(this);
                // Any Number, float and double included, is stored here as a whole long, while
                // LitePal keeps float and double fields as REAL values.
                if (v == null) values.putNull(f.getName());
                else if (v instanceof Boolean) values.put(f.getName(), (Boolean) v ? 1 : 0);
                else if (v instanceof Number) values.put(f.getName(), ((Number) v).longValue());
                else values.put(f.getName(), v.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (id > 0) {
            return LitePal.getDatabase().update(table, values, "id = ?", new String[]{String.valueOf(id)}) == 1;
        }
        id = LitePal.getDatabase().insert(table, null, values);
        return id > 0;
    }
}
