/*
 * Stand-in for LitePal's model base LitePalSupport (the ORM is not served): save() inserts or
 * updates this object's row, delete() removes it. The row key lives in baseObjId (column
 * "litepal_id"), so a model's own fields, "id" included, are plain columns.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class LitePalSupport {

    long baseObjId;

    public boolean save() {
        Class<?> modelClass = getClass();
        SQLiteDatabase db = SqlStore.db(modelClass);
        ContentValues values = SqlStore.values(this);
        String table = SqlStore.table(modelClass);
        if (baseObjId > 0 && db.update(table, values, SqlStore.KEY + " = ?",
                new String[]{String.valueOf(baseObjId)}) > 0) {
            return true;
        }
        baseObjId = db.insert(table, null, values);
        return baseObjId > 0;
    }

    public int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        Class<?> modelClass = getClass();
        int rows = SqlStore.db(modelClass).delete(SqlStore.table(modelClass), SqlStore.KEY + " = ?",
                new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }
}
