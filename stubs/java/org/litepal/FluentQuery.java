/*
 * Stand-in for LitePal's FluentQuery (the ORM is not served): holds the conditions given to
 * LitePal.where and runs them as a bound SQL query.
 */
package org.litepal;

import org.litepal.crud.SqlStore;

import java.util.List;

public class FluentQuery {

    private final String[] conditions;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return SqlStore.query(modelClass, conditions, null);
    }
}
