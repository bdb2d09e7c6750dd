// Stand-in for DBFlow 2.x's BaseModel: a table row that saves, updates and deletes itself through its $Adapter.
// As in DBFlow, save() and the insert that update() falls back to do not go through the overridable methods.
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseModel implements Model {

    @SuppressWarnings({"unchecked", "rawtypes"})
    private ModelAdapter<Model> adapter() {
        return (ModelAdapter) FlowManager.getModelAdapter(getClass());
    }

    /**
     * Updates the row when the adapter says the model is stored, otherwise inserts it.
     */
    @Override
    public void save() {
        ModelAdapter<Model> adapter = adapter();
        if (adapter.exists(this)) {
            update(adapter);
        } else {
            insert(adapter);
        }
    }

    @Override
    public void insert() {
        insert(adapter());
    }

    @Override
    public void update() {
        update(adapter());
    }

    /**
     * Deletes the model's row; the model then counts as not stored (id 0).
     */
    @Override
    public void delete() {
        ModelAdapter<Model> adapter = adapter();
        List<String> args = new ArrayList<>();
        String where = adapter.getPrimaryModelWhere(this).getQuery(args);
        FlowManager.getWritableDatabase().delete(adapter.getTableName(), where, args.toArray(new String[0]));
        adapter.updateAutoIncrement(this, 0);
    }

    @Override
    public boolean exists() {
        return adapter().exists(this);
    }

    /**
     * Inserts with the adapter's INSERT statement and puts the new row id into the model.
     */
    private void insert(ModelAdapter<Model> adapter) {
        SQLiteStatement statement = FlowManager.getWritableDatabase().compileStatement(adapter.getInsertStatementQuery());
        try {
            adapter.bindToStatement(statement, this);
            adapter.updateAutoIncrement(this, statement.executeInsert());
        } finally {
            statement.close();
        }
    }

    /**
     * Writes all columns to the row the adapter's primary-key condition picks; inserts when no row matches.
     */
    private void update(ModelAdapter<Model> adapter) {
        ContentValues values = new ContentValues();
        adapter.bindToContentValues(values, this);
        List<String> args = new ArrayList<>();
        String where = adapter.getPrimaryModelWhere(this).getQuery(args);
        if (FlowManager.getWritableDatabase().update(adapter.getTableName(), values, where, args.toArray(new String[0])) == 0) {
            insert(adapter);
        }
    }
}
