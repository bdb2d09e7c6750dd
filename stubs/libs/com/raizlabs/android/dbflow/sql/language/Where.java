// Stand-in for DBFlow 2.x's Where: WHERE / GROUP BY / ORDER BY / LIMIT of a From, and the methods that run the
// statement. Rows are loaded through the table's $Adapter, or a query model's $QueryModelAdapter.
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.sql.builder.SQLCondition;
import com.raizlabs.android.dbflow.sql.queriable.ModelQueriable;
import com.raizlabs.android.dbflow.structure.BaseQueryModel;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.QueryModelAdapter;

import java.util.ArrayList;
import java.util.List;

public class Where<ModelClass extends Model> implements ModelQueriable<ModelClass> {

    private final From<ModelClass> from;
    private final ConditionQueryBuilder<ModelClass> conditions;
    private String groupBy;
    private String orderBy;
    private Long limit;

    Where(From<ModelClass> from, SQLCondition... conditions) {
        this.from = from;
        this.conditions = new ConditionQueryBuilder<>(from.getTable(), conditions);
    }

    public Where<ModelClass> and(SQLCondition condition) {
        conditions.and(condition);
        return this;
    }

    public Where<ModelClass> or(SQLCondition condition) {
        conditions.or(condition);
        return this;
    }

    public Where<ModelClass> groupBy(ColumnAlias... columns) {
        String[] names = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            names[i] = columns[i].getColumnQuery();
        }
        return groupBy(names);
    }

    public Where<ModelClass> groupBy(String... columns) {
        groupBy = TextUtils.join(", ", columns);
        return this;
    }

    public Where<ModelClass> orderBy(boolean ascending, String... columns) {
        return orderBy(TextUtils.join(", ", columns) + (ascending ? " ASC" : " DESC"));
    }

    public Where<ModelClass> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /**
     * A limit that is not a whole number throws NumberFormatException in this stub, unlike DBFlow,
     * which writes String.valueOf(limit) into the query as it is.
     */
    public Where<ModelClass> limit(Object limit) {
        this.limit = Long.parseLong(String.valueOf(limit));
        return this;
    }

    private String getQuery(List<String> args, boolean singleRow) {
        StringBuilder query = new StringBuilder(from.getQuery(args));
        if (!conditions.isEmpty()) {
            query.append(" WHERE ").append(conditions.getQuery(args));
        }
        if (groupBy != null) {
            query.append(" GROUP BY ").append(groupBy);
        }
        if (orderBy != null) {
            query.append(" ORDER BY ").append(orderBy);
        }
        Long rows = singleRow && limit == null ? Long.valueOf(1) : limit;
        if (rows != null) {
            query.append(" LIMIT ").append(rows);
        }
        return query.toString();
    }

    private Cursor select(boolean singleRow) {
        List<String> args = new ArrayList<>();
        String query = getQuery(args, singleRow);
        return FlowManager.getWritableDatabase().rawQuery(query, args.toArray(new String[0]));
    }

    /**
     * Runs the statement: a SELECT gives its cursor, a DELETE is executed and gives null.
     */
    public Cursor query() {
        if (from.isSelect()) {
            return select(false);
        }
        List<String> args = new ArrayList<>();
        String query = getQuery(args, false);
        SQLiteDatabase database = FlowManager.getWritableDatabase();
        database.execSQL(query, args.toArray());
        return null;
    }

    public void queryClose() {
        Cursor cursor = query();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public List<ModelClass> queryList() {
        return load(select(false));
    }

    @Override
    public ModelClass querySingle() {
        List<ModelClass> models = load(select(true));
        return models.isEmpty() ? null : models.get(0);
    }

    public <QueryModel extends BaseQueryModel> List<QueryModel> queryCustomList(Class<QueryModel> queryModel) {
        return loadCustom(select(false), queryModel);
    }

    public <QueryModel extends BaseQueryModel> QueryModel queryCustomSingle(Class<QueryModel> queryModel) {
        List<QueryModel> models = loadCustom(select(true), queryModel);
        return models.isEmpty() ? null : models.get(0);
    }

    private List<ModelClass> load(Cursor cursor) {
        ModelAdapter<ModelClass> adapter = FlowManager.getModelAdapter(from.getTable());
        List<ModelClass> models = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                ModelClass model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    private <QueryModel extends BaseQueryModel> List<QueryModel> loadCustom(Cursor cursor, Class<QueryModel> queryModel) {
        QueryModelAdapter<QueryModel> adapter = FlowManager.getQueryModelAdapter(queryModel);
        List<QueryModel> models = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                QueryModel model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }
}
