/*
 * Moves the fields of a Rate row between a generic key/value ModelContainer and SQLite, so code
 * holding loose column values rather than a Rate object can still insert, update, query and
 * rebuild Rate rows. Every method keys its reads and writes by the same ten column names that
 * Rate$Table publishes as constants. Writes go through bindToStatement, bindToContentValues or
 * bindToInsertValues; reads go through loadFromCursor, which fills a container that toModel can
 * turn into a Rate. The "_id" column is the auto-incrementing primary key: inserts leave it out,
 * and updateAutoIncrement writes the generated id back into the container afterwards.
 */
package com.draronia.android.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.container.ModelContainer;
import com.raizlabs.android.dbflow.structure.container.ModelContainerAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stateless apart from the column-type map filled once in the constructor, so one instance can
 * serve any number of containers.
 */
public final class Rate$Container extends ModelContainerAdapter<Rate> {

    /**
     * Maps each column name to its Java type
     */
    private final Map<String, Class<?>> columnMap = new HashMap<>();

    /**
     * Registers every column with the Java type its container value is cast to elsewhere in this
     * class; "_id", the boolean flag and "category" are registered as primitives, while the other
     * seven columns are String.
     */
    public Rate$Container() {
        columnMap.put("_id", long.class);
        columnMap.put("id", String.class);
        columnMap.put("code", String.class);
        columnMap.put("destination", String.class);
        columnMap.put("name", String.class);
        columnMap.put("rpi", String.class);
        columnMap.put("isCountryCodeAndItMatches", boolean.class);
        columnMap.put("type", String.class);
        columnMap.put("countryCode", String.class);
        columnMap.put("category", int.class);
    }

    @Override
    public final Class<?> getClassForColumn(String column) {
        // Returns null for any name not registered in the constructor, for example a misspelled
        // column.
        return columnMap.get(column);
    }

    @Override
    public Class<Rate> getModelClass() {
        return Rate.class;
    }

    @Override
    public String getTableName() {
        return "Rate";
    }

    /**
     * Binds positional parameters 1 to 9 in the fixed column order id, code, destination, name,
     * rpi, isCountryCodeAndItMatches, type, countryCode, category. "_id" is never bound, so the
     * statement must list exactly these nine columns in this order, or values land in the wrong
     * columns.
     */
    @Override
    public final void bindToStatement(SQLiteStatement sqLiteStatement, ModelContainer<Rate, ?> model) {
        // Each String column binds SQL NULL when the container has no value or holds null, instead
        // of failing on the bind.
        String stringValue = (String) model.getValue("id");
        if (stringValue != null) {
            sqLiteStatement.bindString(1, stringValue);
        } else {
            sqLiteStatement.bindNull(1);
        }
        stringValue = (String) model.getValue("code");
        if (stringValue != null) {
            sqLiteStatement.bindString(2, stringValue);
        } else {
            sqLiteStatement.bindNull(2);
        }
        stringValue = (String) model.getValue("destination");
        if (stringValue != null) {
            sqLiteStatement.bindString(3, stringValue);
        } else {
            sqLiteStatement.bindNull(3);
        }
        stringValue = (String) model.getValue("name");
        if (stringValue != null) {
            sqLiteStatement.bindString(4, stringValue);
        } else {
            sqLiteStatement.bindNull(4);
        }
        stringValue = (String) model.getValue("rpi");
        if (stringValue != null) {
            sqLiteStatement.bindString(5, stringValue);
        } else {
            sqLiteStatement.bindNull(5);
        }
        // The boolean flag goes through the Boolean type converter registered with FlowManager and
        // is bound as an integer; a null result from the converter binds SQL NULL at position 6.
        Object value = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.getValue("isCountryCodeAndItMatches"));
        if (value != null) {
            sqLiteStatement.bindLong(6, (int) value);
        } else {
            sqLiteStatement.bindNull(6);
        }
        stringValue = (String) model.getValue("type");
        if (stringValue != null) {
            sqLiteStatement.bindString(7, stringValue);
        } else {
            sqLiteStatement.bindNull(7);
        }
        stringValue = (String) model.getValue("countryCode");
        if (stringValue != null) {
            sqLiteStatement.bindString(8, stringValue);
        } else {
            sqLiteStatement.bindNull(8);
        }
        // Unboxed into bindLong only after the null check, so a missing category becomes SQL NULL
        // rather than a NullPointerException.
        final Integer category = (Integer) model.getValue("category");
        if (category != null) {
            sqLiteStatement.bindLong(9, category);
        } else {
            sqLiteStatement.bindNull(9);
        }
    }

    /**
     * Unlike the insert variant, this also writes "_id", so the values can target an existing row;
     * a null id is stored as an explicit null entry rather than being left out.
     */
    @Override
    public final void bindToContentValues(ContentValues contentValues, ModelContainer<Rate, ?> model) {
        Long rowId = (Long) model.getValue("_id");
        if (rowId != null) {
            contentValues.put("_id", rowId);
        } else {
            contentValues.putNull("_id");
        }
        String stringValue = (String) model.getValue("id");
        if (stringValue != null) {
            contentValues.put("id", stringValue);
        } else {
            contentValues.putNull("id");
        }
        stringValue = (String) model.getValue("code");
        if (stringValue != null) {
            contentValues.put("code", stringValue);
        } else {
            contentValues.putNull("code");
        }
        stringValue = (String) model.getValue("destination");
        if (stringValue != null) {
            contentValues.put("destination", stringValue);
        } else {
            contentValues.putNull("destination");
        }
        stringValue = (String) model.getValue("name");
        if (stringValue != null) {
            contentValues.put("name", stringValue);
        } else {
            contentValues.putNull("name");
        }
        stringValue = (String) model.getValue("rpi");
        if (stringValue != null) {
            contentValues.put("rpi", stringValue);
        } else {
            contentValues.putNull("rpi");
        }
        // Uses the same Boolean-to-integer conversion as bindToStatement, so both write paths
        // store the flag identically.
        Object value = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.getValue("isCountryCodeAndItMatches"));
        if (value != null) {
            contentValues.put("isCountryCodeAndItMatches", (int) value);
        } else {
            contentValues.putNull("isCountryCodeAndItMatches");
        }
        stringValue = (String) model.getValue("type");
        if (stringValue != null) {
            contentValues.put("type", stringValue);
        } else {
            contentValues.putNull("type");
        }
        stringValue = (String) model.getValue("countryCode");
        if (stringValue != null) {
            contentValues.put("countryCode", stringValue);
        } else {
            contentValues.putNull("countryCode");
        }
        Integer category = (Integer) model.getValue("category");
        if (category != null) {
            contentValues.put("category", category);
        } else {
            contentValues.putNull("category");
        }
    }

    /**
     * Same nine columns as bindToContentValues without "_id", which leaves the primary key for
     * SQLite to generate on insert.
     */
    @Override
    public final void bindToInsertValues(ContentValues contentValues, ModelContainer<Rate, ?> model) {
        String stringValue = (String) model.getValue("id");
        if (stringValue != null) {
            contentValues.put("id", stringValue);
        } else {
            contentValues.putNull("id");
        }
        stringValue = (String) model.getValue("code");
        if (stringValue != null) {
            contentValues.put("code", stringValue);
        } else {
            contentValues.putNull("code");
        }
        stringValue = (String) model.getValue("destination");
        if (stringValue != null) {
            contentValues.put("destination", stringValue);
        } else {
            contentValues.putNull("destination");
        }
        stringValue = (String) model.getValue("name");
        if (stringValue != null) {
            contentValues.put("name", stringValue);
        } else {
            contentValues.putNull("name");
        }
        stringValue = (String) model.getValue("rpi");
        if (stringValue != null) {
            contentValues.put("rpi", stringValue);
        } else {
            contentValues.putNull("rpi");
        }
        Object value = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.getValue("isCountryCodeAndItMatches"));
        if (value != null) {
            contentValues.put("isCountryCodeAndItMatches", (int) value);
        } else {
            contentValues.putNull("isCountryCodeAndItMatches");
        }
        stringValue = (String) model.getValue("type");
        if (stringValue != null) {
            contentValues.put("type", stringValue);
        } else {
            contentValues.putNull("type");
        }
        stringValue = (String) model.getValue("countryCode");
        if (stringValue != null) {
            contentValues.put("countryCode", stringValue);
        } else {
            contentValues.putNull("countryCode");
        }
        Integer category = (Integer) model.getValue("category");
        if (category != null) {
            contentValues.put("category", category);
        } else {
            contentValues.putNull("category");
        }
    }

    /**
     * A row counts as saved only when its id is greater than zero: an id of 0 gives false, an id
     * of 5 gives true.
     */
    @Override
    public final boolean exists(ModelContainer<Rate, ?> object) {
        return ((Long) object.getValue("_id")) > 0;
    }

    @Override
    public ConditionQueryBuilder<Rate> getPrimaryModelWhere(ModelContainer<Rate, ?> model) {
        // Builds a WHERE clause on "_id" alone, so updates and deletes through this adapter match
        // at most the row whose primary key equals the container's id.
        return new ConditionQueryBuilder<Rate>(Rate.class, Condition.column("_id").is(model.getValue("_id")));
    }

    @Override
    public final Rate toModel(ModelContainer<Rate, ?> container) {
        // Starts from a new Rate and copies only values that are present and non-null. Anything
        // missing keeps the Rate's own default: for instance a container without "category" yields
        // a Rate whose category is whatever Rate initialises it to, or 0 for an unassigned int
        // field.
        Rate model = new Rate();
        Object value = container.getValue("_id");
        if (value != null) {
            model._id = (long) value;
        }
        value = container.getValue("id");
        if (value != null) {
            model.id = (String) value;
        }
        value = container.getValue("code");
        if (value != null) {
            model.code = (String) value;
        }
        value = container.getValue("destination");
        if (value != null) {
            model.destination = (String) value;
        }
        value = container.getValue("name");
        if (value != null) {
            model.name = (String) value;
        }
        value = container.getValue("rpi");
        if (value != null) {
            model.rpi = (String) value;
        }
        value = container.getValue("isCountryCodeAndItMatches");
        if (value != null) {
            // The cast unboxes a Boolean, so this column's container value must be a Boolean,
            // which is what loadFromCursor stores.
            model.isCountryCodeAndItMatches = (boolean) value;
        }
        value = container.getValue("type");
        if (value != null) {
            model.type = (String) value;
        }
        value = container.getValue("countryCode");
        if (value != null) {
            model.countryCode = (String) value;
        }
        value = container.getValue("category");
        if (value != null) {
            model.category = (int) value;
        }
        return model;
    }

    @Override
    public final void loadFromCursor(Cursor cursor, ModelContainer<Rate, ?> container) {
        // Columns absent from the cursor (index -1) are skipped, so a projection of only some
        // columns leaves the remaining container entries untouched.
        int index = cursor.getColumnIndex("_id");
        if (index != -1) {
            // Read without an isNull check, so this column always receives a non-null Long, unlike
            // the String columns, which can receive null.
            container.put("_id", cursor.getLong(index));
        }
        index = cursor.getColumnIndex("id");
        if (index != -1) {
            if (cursor.isNull(index)) {
                container.put("id", null);
            } else {
                container.put("id", cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex("code");
        if (index != -1) {
            if (cursor.isNull(index)) {
                container.put("code", null);
            } else {
                container.put("code", cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex("destination");
        if (index != -1) {
            if (cursor.isNull(index)) {
                container.put("destination", null);
            } else {
                container.put("destination", cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex("name");
        if (index != -1) {
            if (cursor.isNull(index)) {
                container.put("name", null);
            } else {
                container.put("name", cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex("rpi");
        if (index != -1) {
            if (cursor.isNull(index)) {
                container.put("rpi", null);
            } else {
                container.put("rpi", cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex("isCountryCodeAndItMatches");
        if (index != -1) {
            // Reads the stored integer and converts it back to a Boolean through the same
            // registered converter used when writing.
            container.put("isCountryCodeAndItMatches", (Boolean) FlowManager.getTypeConverterForClass(Boolean.class).getModelValue(cursor.getInt(index)));
        }
        index = cursor.getColumnIndex("type");
        if (index != -1) {
            if (cursor.isNull(index)) {
                container.put("type", null);
            } else {
                container.put("type", cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex("countryCode");
        if (index != -1) {
            if (cursor.isNull(index)) {
                container.put("countryCode", null);
            } else {
                container.put("countryCode", cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex("category");
        if (index != -1) {
            // Like "_id", read without an isNull check, so the container always holds an Integer
            // for this column when the cursor has it.
            container.put("category", cursor.getInt(index));
        }
    }

    @Override
    public final void updateAutoIncrement(ModelContainer<Rate, ?> modelClass, long id) {
        // Stores the row id SQLite generated for an insert, so later exists and
        // getPrimaryModelWhere calls see the new key.
        modelClass.put("_id", id);
    }

    @Override
    public final long getAutoIncrementingId(ModelContainer<Rate, ?> container) {
        // The cast unboxes the stored Long, so it expects "_id" to be present in the container.
        return (long) container.getValue("_id");
    }

}
