// Stand-in for DBFlow 2.x's ConditionQueryBuilder: the conditions of a WHERE / ON clause, joined by AND unless
// added with or().
package com.raizlabs.android.dbflow.sql.builder;

import java.util.ArrayList;
import java.util.List;

public class ConditionQueryBuilder<ModelClass> {

    private final List<SQLCondition> conditions = new ArrayList<>();
    private final List<String> separators = new ArrayList<>();

    /**
     * The table class only types the builder.
     */
    public ConditionQueryBuilder(Class<ModelClass> table, SQLCondition... conditions) {
        for (SQLCondition condition : conditions) {
            and(condition);
        }
    }

    public ConditionQueryBuilder<ModelClass> and(SQLCondition condition) {
        return add("AND", condition);
    }

    public ConditionQueryBuilder<ModelClass> or(SQLCondition condition) {
        return add("OR", condition);
    }

    private ConditionQueryBuilder<ModelClass> add(String separator, SQLCondition condition) {
        separators.add(separator);
        conditions.add(condition);
        return this;
    }

    public boolean isEmpty() {
        return conditions.isEmpty();
    }

    /**
     * The clause with "?" for each value; the values are added to {@code args} in order.
     */
    public String getQuery(List<String> args) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                query.append(' ').append(separators.get(i)).append(' ');
            }
            conditions.get(i).appendConditionToQuery(query, args);
        }
        return query.toString();
    }
}
