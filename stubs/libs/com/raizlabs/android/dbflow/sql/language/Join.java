// Stand-in for DBFlow 2.x's Join: "LEFT|INNER JOIN table AS alias ON conditions" of a From.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.sql.builder.SQLCondition;
import com.raizlabs.android.dbflow.structure.Model;

import java.util.List;

public class Join<ModelClass extends Model, FromClass extends Model> {

    /**
     * This stub knows only LEFT and INNER joins, unlike DBFlow's JoinType, which also has CROSS
     * and NATURAL.
     */
    public enum JoinType {
        LEFT, INNER
    }

    private final From<FromClass> from;
    private final Class<ModelClass> table;
    private final JoinType type;
    private String alias;
    private ConditionQueryBuilder<ModelClass> on;

    Join(From<FromClass> from, Class<ModelClass> table, JoinType type) {
        this.from = from;
        this.table = table;
        this.type = type;
    }

    public Join<ModelClass, FromClass> as(String alias) {
        this.alias = alias;
        return this;
    }

    public From<FromClass> on(SQLCondition... conditions) {
        on = new ConditionQueryBuilder<>(table, conditions);
        return from;
    }

    String getQuery(List<String> args) {
        StringBuilder query = new StringBuilder(" ").append(type.name()).append(" JOIN ")
                .append(ColumnAlias.quote(FlowManager.getModelAdapter(table).getTableName()));
        if (alias != null) {
            query.append(" AS ").append(ColumnAlias.quote(alias));
        }
        if (on != null && !on.isEmpty()) {
            query.append(" ON ").append(on.getQuery(args));
        }
        return query.toString();
    }
}
