// Stand-in for DBFlow 2.x's ModelContainerAdapter: base of the generated <Model>$Container classes, which map a
// ModelContainer to and from a table row the way <Model>$Adapter does for the model itself.
package com.raizlabs.android.dbflow.structure.container;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.Model;

public abstract class ModelContainerAdapter<ModelClass extends Model> {

    public abstract Class<?> getClassForColumn(String columnName);

    public abstract Class<ModelClass> getModelClass();

    public abstract String getTableName();

    public abstract void bindToStatement(SQLiteStatement statement, ModelContainer<ModelClass, ?> container);

    public abstract void bindToContentValues(ContentValues contentValues, ModelContainer<ModelClass, ?> container);

    public abstract void bindToInsertValues(ContentValues contentValues, ModelContainer<ModelClass, ?> container);

    public abstract boolean exists(ModelContainer<ModelClass, ?> container);

    public abstract ConditionQueryBuilder<ModelClass> getPrimaryModelWhere(ModelContainer<ModelClass, ?> container);

    public abstract ModelClass toModel(ModelContainer<ModelClass, ?> container);

    public abstract void loadFromCursor(Cursor cursor, ModelContainer<ModelClass, ?> container);

    public abstract void updateAutoIncrement(ModelContainer<ModelClass, ?> container, long id);

    public abstract long getAutoIncrementingId(ModelContainer<ModelClass, ?> container);
}
