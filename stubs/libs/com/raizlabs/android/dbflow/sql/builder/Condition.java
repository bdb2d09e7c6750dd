// Stand-in for DBFlow 2.x's Condition: "column operator value". Values are passed as "?" parameters (after the
// type converter for their class, so true becomes 1); a ColumnAlias value compares with another column, and a null
// value becomes IS NULL / IS NOT NULL.
package com.raizlabs.android.dbflow.sql.builder;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.sql.language.ColumnAlias;

import java.util.ArrayList;
import java.util.List;

public class Condition implements SQLCondition {

    private final String column;
    private String operation;
    private Object value;

    private Condition(String column) {
        this.column = column;
    }

    public static Condition column(String columnName) {
        return new Condition(ColumnAlias.quote(columnName));
    }

    public static Condition column(ColumnAlias column) {
        return new Condition(column.getColumnQuery());
    }

    public Condition is(Object value) {
        return operation("=", value);
    }

    public Condition eq(Object value) {
        return is(value);
    }

    public Condition isNot(Object value) {
        return operation("!=", value);
    }

    public Condition like(String value) {
        return operation("LIKE", value);
    }

    public Condition lessThan(Object value) {
        return operation("<", value);
    }

    private Condition operation(String operation, Object value) {
        this.operation = operation;
        this.value = value;
        return this;
    }

    @Override
    public void appendConditionToQuery(StringBuilder query, List<String> args) {
        query.append(column);
        if (value == null) {
            query.append("!=".equals(operation) ? " IS NOT NULL" : " IS NULL");
        } else if (value instanceof ColumnAlias) {
            query.append(' ').append(operation).append(' ').append(((ColumnAlias) value).getColumnQuery());
        } else {
            query.append(' ').append(operation).append(" ?");
            args.add(toArgument(value));
        }
    }

    @SuppressWarnings("unchecked")
    static String toArgument(Object value) {
        TypeConverter converter = FlowManager.getTypeConverterForClass(value.getClass());
        return String.valueOf(converter != null ? converter.getDBValue(value) : value);
    }

    /**
     * Conditions joined by OR inside parentheses.
     */
    public static class CombinedCondition implements SQLCondition {

        private final List<SQLCondition> conditions = new ArrayList<>();

        private CombinedCondition(SQLCondition first) {
            conditions.add(first);
        }

        /**
         * This stub's CombinedCondition can only add conditions with or(), unlike DBFlow's, which
         * also has and().
         */
        public static CombinedCondition begin(SQLCondition condition) {
            return new CombinedCondition(condition);
        }

        public CombinedCondition or(SQLCondition condition) {
            conditions.add(condition);
            return this;
        }

        @Override
        public void appendConditionToQuery(StringBuilder query, List<String> args) {
            query.append('(');
            for (int i = 0; i < conditions.size(); i++) {
                if (i > 0) {
                    query.append(" OR ");
                }
                conditions.get(i).appendConditionToQuery(query, args);
            }
            query.append(')');
        }
    }
}
