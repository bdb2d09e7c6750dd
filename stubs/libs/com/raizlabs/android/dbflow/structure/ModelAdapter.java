// Stand-in for DBFlow 2.x's ModelAdapter: base of the generated <Model>$Adapter classes, which know a model's
// table, how to bind it for INSERT/UPDATE, how to load it from a cursor and which row it is.
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;

public abstract class ModelAdapter<ModelClass extends Model> {

    public abstract Class<ModelClass> getModelClass();

    public abstract String getTableName();

    public abstract String getCreationQuery();

    /**
     * INSERT with one "?" per column that bindToStatement binds, in the same order.
     */
    protected abstract String getInsertStatementQuery();

    public abstract void bindToStatement(SQLiteStatement statement, ModelClass model);

    public abstract void bindToContentValues(ContentValues contentValues, ModelClass model);

    public abstract void bindToInsertValues(ContentValues contentValues, ModelClass model);

    public abstract boolean exists(ModelClass model);

    public abstract void loadFromCursor(Cursor cursor, ModelClass model);

    public abstract ModelClass newInstance();

    public abstract ConditionQueryBuilder<ModelClass> getPrimaryModelWhere(ModelClass model);

    public abstract ConditionQueryBuilder<ModelClass> createPrimaryModelWhere();

    public abstract void updateAutoIncrement(ModelClass model, long id);

    public abstract long getAutoIncrementingId(ModelClass model);

    public abstract String getAutoIncrementingColumnName();
}
