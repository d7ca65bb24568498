/*
 * Part of the LitePal stand-in (the ORM is not served): the SQLite side shared by LitePal and
 * LitePalSupport. Database "litepal.db" in the application's context; a table per model class
 * named after the class, created on first use, with the key column "litepal_id" and a column for
 * each non-static, non-transient field of type int, long, float, double, boolean or String
 * (superclass fields included, up to LitePalSupport). Models are read back by reflection through
 * their public no-arg constructor. Values are always bound, never written into the SQL.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SqlStore {

    public static final String KEY = "litepal_id";

    private static final List<Class<?>> TYPES = Arrays.<Class<?>>asList(
            int.class, long.class, float.class, double.class, boolean.class, String.class);

    private static SQLiteOpenHelper helper;
    private static Context helperContext;
    private static final Set<String> tables = new HashSet<>();

    private SqlStore() {
    }

    /** The database, with the model's table created if it is not there yet. */
    public static synchronized SQLiteDatabase db(Class<?> modelClass) {
        Context context = LitePalApplication.getContext();
        if (helper == null || helperContext != context) {
            if (helper != null) {
                helper.close();
            }
            helperContext = context;
            tables.clear();
            helper = new SQLiteOpenHelper(context, "litepal.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(modelClass);
        if (tables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table)
                    .append("\" (").append(KEY).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields(modelClass)) {
                Class<?> type = field.getType();
                sql.append(", \"").append(field.getName()).append("\" ")
                        .append(type == String.class ? "TEXT" : type == float.class || type == double.class ? "REAL" : "INTEGER");
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    public static String table(Class<?> modelClass) {
        return modelClass.getSimpleName();
    }

    /** The where clause of LitePal-style conditions (clause first, then its arguments). */
    public static String where(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    public static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    public static <T> List<T> query(Class<T> modelClass, String[] conditions, String limit) {
        List<T> list = new ArrayList<>();
        List<Field> fields = fields(modelClass);
        Cursor cursor = db(modelClass).query(table(modelClass), null, where(conditions), args(conditions),
                null, null, KEY, limit);
        try {
            while (cursor.moveToNext()) {
                T model = modelClass.newInstance();
                for (Field field : fields) {
                    int i = cursor.getColumnIndex(field.getName());
                    if (i < 0 || cursor.isNull(i)) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == int.class) field.setInt(model, cursor.getInt(i));
                    else if (type == long.class) field.setLong(model, cursor.getLong(i));
                    else if (type == float.class) field.setFloat(model, cursor.getFloat(i));
                    else if (type == double.class) field.setDouble(model, cursor.getDouble(i));
                    else if (type == boolean.class) field.setBoolean(model, cursor.getInt(i) != 0);
                    else field.set(model, cursor.getString(i));
                }
                if (model instanceof LitePalSupport) {
                    ((LitePalSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndex(KEY));
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    static ContentValues values(Object model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(model.getClass())) {
                String name = field.getName();
                Object value = field.get(model);
                if (value == null) values.putNull(name);
                else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof String) values.put(name, (String) value);
                else if (value instanceof Integer || value instanceof Long) values.put(name, ((Number) value).longValue());
                else values.put(name, ((Number) value).doubleValue());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    /** The stored fields of a model class, its superclasses' included up to LitePalSupport. */
    private static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || !TYPES.contains(field.getType())) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
