/*
 * Stand-in for LitePal's static API (the ORM is not served): a small working replacement over
 * Android's SQLite, one table per model class (see org.litepal.crud.SqlStore). Conditions are
 * given as in LitePal: the SQL where clause first, then its arguments, always bound.
 */
package org.litepal;

import android.content.ContentValues;

import org.litepal.crud.LitePalSupport;
import org.litepal.crud.SqlStore;

import java.util.Collection;
import java.util.List;

public class LitePal {

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return SqlStore.query(modelClass, null, null);
    }

    public static <T> T findFirst(Class<T> modelClass) {
        List<T> list = SqlStore.query(modelClass, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T extends LitePalSupport> boolean saveAll(Collection<T> models) {
        boolean saved = true;
        for (T model : models) {
            saved &= model.save();
        }
        return saved;
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return SqlStore.db(modelClass).delete(SqlStore.table(modelClass),
                SqlStore.where(conditions), SqlStore.args(conditions));
    }

    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        return SqlStore.db(modelClass).update(SqlStore.table(modelClass), values,
                SqlStore.where(conditions), SqlStore.args(conditions));
    }
}
