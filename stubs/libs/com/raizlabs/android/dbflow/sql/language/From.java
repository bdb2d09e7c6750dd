// Stand-in for DBFlow 2.x's From: the table part of a SELECT or DELETE, with its alias and joins.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.SQLCondition;
import com.raizlabs.android.dbflow.sql.queriable.ModelQueriable;
import com.raizlabs.android.dbflow.structure.Model;

import java.util.ArrayList;
import java.util.List;

public class From<ModelClass extends Model> implements ModelQueriable<ModelClass> {

    private final String statement;
    private final boolean select;
    private final Class<ModelClass> table;
    private String alias;
    private final List<Join<?, ModelClass>> joins = new ArrayList<>();

    From(String statement, boolean select, Class<ModelClass> table) {
        this.statement = statement;
        this.select = select;
        this.table = table;
    }

    public From<ModelClass> as(String alias) {
        this.alias = alias;
        return this;
    }

    public <Joined extends Model> Join<Joined, ModelClass> join(Class<Joined> table, Join.JoinType type) {
        Join<Joined, ModelClass> join = new Join<>(this, table, type);
        joins.add(join);
        return join;
    }

    public Where<ModelClass> where(SQLCondition... conditions) {
        return new Where<>(this, conditions);
    }

    public Where<ModelClass> orderBy(String orderBy) {
        return where().orderBy(orderBy);
    }

    public Where<ModelClass> orderBy(boolean ascending, String... columns) {
        return where().orderBy(ascending, columns);
    }

    @Override
    public List<ModelClass> queryList() {
        return where().queryList();
    }

    @Override
    public ModelClass querySingle() {
        return where().querySingle();
    }

    Class<ModelClass> getTable() {
        return table;
    }

    boolean isSelect() {
        return select;
    }

    String getQuery(List<String> args) {
        StringBuilder query = new StringBuilder(statement).append(" FROM ")
                .append(ColumnAlias.quote(FlowManager.getModelAdapter(table).getTableName()));
        if (alias != null) {
            query.append(" AS ").append(ColumnAlias.quote(alias));
        }
        for (Join<?, ModelClass> join : joins) {
            query.append(join.getQuery(args));
        }
        return query.toString();
    }
}
