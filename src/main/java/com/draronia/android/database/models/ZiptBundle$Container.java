/*
 * Moves ZiptBundle data between a DBFlow ModelContainer and Android's SQLite types, with the
 * container holding column values keyed by the names in ZiptBundle$Table. Writes go from the
 * container into a prepared SQLiteStatement or a ContentValues. Reads go from a Cursor row into
 * the container, and toModel then copies the container into a new ZiptBundle object. The _id
 * column is the key: it is handled as a Long, it drives exists and the primary-key WHERE clause,
 * and it is set after an insert through updateAutoIncrement. Every other column is handled as a
 * String, and a null value is written as SQL NULL.
 */
package com.draronia.android.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.container.ModelContainer;
import com.raizlabs.android.dbflow.structure.container.ModelContainerAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * This is used internally by dbflow to convert items to content values and store for SQLite.
 */
public final class ZiptBundle$Container extends ModelContainerAdapter<ZiptBundle> {

    /**
     * Maps each column name to the Java type the container holds for it: long for _id and String
     * for the thirteen other columns, so minutes, price, balance and countryCount are typed as
     * text here, not as numbers.
     */
    private final Map<String, Class<?>> columnMap = new HashMap<>();

    /**
     * Fills columnMap once per adapter instance. A new column needs an entry here as well as in
     * each bind method, toModel and loadFromCursor, or its type lookup returns null.
     */
    public ZiptBundle$Container() {
        columnMap.put(ZiptBundle$Table._ID, long.class);
        columnMap.put(ZiptBundle$Table.ID, String.class);
        columnMap.put(ZiptBundle$Table.ACTIVATIONDATE, String.class);
        columnMap.put(ZiptBundle$Table.DEACTIVATIONDATE, String.class);
        columnMap.put(ZiptBundle$Table.EXPIRATIONDATE, String.class);
        columnMap.put(ZiptBundle$Table.CREATEDON, String.class);
        columnMap.put(ZiptBundle$Table.ACTIVE, String.class);
        columnMap.put(ZiptBundle$Table.MINUTES, String.class);
        columnMap.put(ZiptBundle$Table.DESCRIPTION, String.class);
        columnMap.put(ZiptBundle$Table.NAME, String.class);
        columnMap.put(ZiptBundle$Table.PERIOD, String.class);
        columnMap.put(ZiptBundle$Table.PRICE, String.class);
        columnMap.put(ZiptBundle$Table.BALANCE, String.class);
        columnMap.put(ZiptBundle$Table.COUNTRYCOUNT, String.class);
    }

    @Override
    public final Class<?> getClassForColumn(String columnName){
        // Returns null for any name not put in the constructor, since HashMap.get finds no entry;
        // the match is exact and case-sensitive, so "ID" does not find the "id" entry.
        return columnMap.get(columnName);
    }

    @Override
    public Class<ZiptBundle> getModelClass() {
        // Ties this adapter to ZiptBundle, the class that toModel builds.
        return ZiptBundle.class;
    }

    @Override
    public String getTableName() {
        // Taken from ZiptBundle$Table, so the table name here and the column constants always come
        // from the same place.
        return ZiptBundle$Table.TABLE_NAME;
    }

    /**
     * Binds the thirteen non-key columns to parameter indexes 1 through 13 in a fixed order, id
     * first and countryCount last. _id is never bound, so the statement used with this must have
     * its placeholders in exactly this column order, or values land in the wrong columns.
     */
    @Override
    public void bindToStatement(SQLiteStatement sqLiteStatement, ModelContainer<ZiptBundle, ?>
        modelContainer) {
        // getValue returns Object, and this String cast throws ClassCastException if the container
        // holds another type under this name, for example a Long put there by hand.
        String id = (String) modelContainer.getValue(ZiptBundle$Table.ID);
        if (id != null) {
            sqLiteStatement.bindString(1, id);
        } else {
            // bindString rejects a null value with IllegalArgumentException, so a missing or null
            // value is bound as SQL NULL instead.
            sqLiteStatement.bindNull(1);
        }
        String activationDate = (String) modelContainer.getValue(ZiptBundle$Table.ACTIVATIONDATE);
        if (activationDate != null) {
            sqLiteStatement.bindString(2, activationDate);
        } else {
            sqLiteStatement.bindNull(2);
        }
        String deactivationDate = (String) modelContainer.getValue(ZiptBundle$Table.DEACTIVATIONDATE);
        if (deactivationDate != null) {
            sqLiteStatement.bindString(3, deactivationDate);
        } else {
            sqLiteStatement.bindNull(3);
        }
        // Each column takes the index one higher than the one before it: expirationDate is 4,
        // createdOn 5, active 6, and so on up to countryCount at 13.
        String expirationDate = (String) modelContainer.getValue(ZiptBundle$Table.EXPIRATIONDATE);
        if (expirationDate != null) {
            sqLiteStatement.bindString(4, expirationDate);
        } else {
            sqLiteStatement.bindNull(4);
        }
        String createdOn = (String) modelContainer.getValue(ZiptBundle$Table.CREATEDON);
        if (createdOn != null) {
            sqLiteStatement.bindString(5, createdOn);
        } else {
            sqLiteStatement.bindNull(5);
        }
        String active = (String) modelContainer.getValue(ZiptBundle$Table.ACTIVE);
        if (active != null) {
            sqLiteStatement.bindString(6, active);
        } else {
            sqLiteStatement.bindNull(6);
        }
        String minutes = (String) modelContainer.getValue(ZiptBundle$Table.MINUTES);
        if (minutes != null) {
            sqLiteStatement.bindString(7, minutes);
        } else {
            sqLiteStatement.bindNull(7);
        }
        String description = (String) modelContainer.getValue(ZiptBundle$Table.DESCRIPTION);
        if (description != null) {
            sqLiteStatement.bindString(8, description);
        } else {
            sqLiteStatement.bindNull(8);
        }
        String name = (String) modelContainer.getValue(ZiptBundle$Table.NAME);
        if (name != null) {
            sqLiteStatement.bindString(9, name);
        } else {
            sqLiteStatement.bindNull(9);
        }
        String period = (String) modelContainer.getValue(ZiptBundle$Table.PERIOD);
        if (period != null) {
            sqLiteStatement.bindString(10, period);
        } else {
            sqLiteStatement.bindNull(10);
        }
        String price = (String) modelContainer.getValue(ZiptBundle$Table.PRICE);
        if (price != null) {
            sqLiteStatement.bindString(11, price);
        } else {
            sqLiteStatement.bindNull(11);
        }
        // balance is bound as text like every other non-key column, so any numeric meaning is up
        // to the code that reads it back.
        String balance = (String) modelContainer.getValue(ZiptBundle$Table.BALANCE);
        if (balance != null) {
            sqLiteStatement.bindString(12, balance);
        } else {
            sqLiteStatement.bindNull(12);
        }
        String countryCount = (String) modelContainer.getValue(ZiptBundle$Table.COUNTRYCOUNT);
        if (countryCount != null) {
            sqLiteStatement.bindString(13, countryCount);
        } else {
            sqLiteStatement.bindNull(13);
        }
    }

    /**
     * Writes all fourteen columns, _id included, into the ContentValues; bindToInsertValues below
     * writes the same list without _id.
     */
    @Override
    public void bindToContentValues(ContentValues contentValues, ModelContainer<ZiptBundle, ?>
        modelContainer) {
        // _id is read as a Long object so a missing key can be told apart from a number. putNull
        // stores the key with a null value, and a key mapped to null writes NULL, while a key left
        // out is not written at all.
        Long _id = (Long) modelContainer.getValue(ZiptBundle$Table._ID);
        if (_id != null) {
            contentValues.put(ZiptBundle$Table._ID, _id);
        } else {
            contentValues.putNull(ZiptBundle$Table._ID);
        }
        // Every String column below repeats this pattern: a non-null value is stored as it is and
        // null becomes an explicit NULL entry, so the ContentValues always ends up holding all
        // fourteen keys.
        String id = (String) modelContainer.getValue(ZiptBundle$Table.ID);
        if (id != null) {
            contentValues.put(ZiptBundle$Table.ID, id);
        } else {
            contentValues.putNull(ZiptBundle$Table.ID);
        }
        String activationDate = (String) modelContainer.getValue(ZiptBundle$Table.ACTIVATIONDATE);
        if (activationDate != null) {
            contentValues.put(ZiptBundle$Table.ACTIVATIONDATE, activationDate);
        } else {
            contentValues.putNull(ZiptBundle$Table.ACTIVATIONDATE);
        }
        String deactivationDate = (String) modelContainer.getValue(ZiptBundle$Table.DEACTIVATIONDATE);
        if (deactivationDate != null) {
            contentValues.put(ZiptBundle$Table.DEACTIVATIONDATE, deactivationDate);
        } else {
            contentValues.putNull(ZiptBundle$Table.DEACTIVATIONDATE);
        }
        String expirationDate = (String) modelContainer.getValue(ZiptBundle$Table.EXPIRATIONDATE);
        if (expirationDate != null) {
            contentValues.put(ZiptBundle$Table.EXPIRATIONDATE, expirationDate);
        } else {
            contentValues.putNull(ZiptBundle$Table.EXPIRATIONDATE);
        }
        String createdOn = (String) modelContainer.getValue(ZiptBundle$Table.CREATEDON);
        if (createdOn != null) {
            contentValues.put(ZiptBundle$Table.CREATEDON, createdOn);
        } else {
            contentValues.putNull(ZiptBundle$Table.CREATEDON);
        }
        String active = (String) modelContainer.getValue(ZiptBundle$Table.ACTIVE);
        if (active != null) {
            contentValues.put(ZiptBundle$Table.ACTIVE, active);
        } else {
            contentValues.putNull(ZiptBundle$Table.ACTIVE);
        }
        String minutes = (String) modelContainer.getValue(ZiptBundle$Table.MINUTES);
        if (minutes != null) {
            contentValues.put(ZiptBundle$Table.MINUTES, minutes);
        } else {
            contentValues.putNull(ZiptBundle$Table.MINUTES);
        }
        String description = (String) modelContainer.getValue(ZiptBundle$Table.DESCRIPTION);
        if (description != null) {
            contentValues.put(ZiptBundle$Table.DESCRIPTION, description);
        } else {
            contentValues.putNull(ZiptBundle$Table.DESCRIPTION);
        }
        String name = (String) modelContainer.getValue(ZiptBundle$Table.NAME);
        if (name != null) {
            contentValues.put(ZiptBundle$Table.NAME, name);
        } else {
            contentValues.putNull(ZiptBundle$Table.NAME);
        }
        String period = (String) modelContainer.getValue(ZiptBundle$Table.PERIOD);
        if (period != null) {
            contentValues.put(ZiptBundle$Table.PERIOD, period);
        } else {
            contentValues.putNull(ZiptBundle$Table.PERIOD);
        }
        String price = (String) modelContainer.getValue(ZiptBundle$Table.PRICE);
        if (price != null) {
            contentValues.put(ZiptBundle$Table.PRICE, price);
        } else {
            contentValues.putNull(ZiptBundle$Table.PRICE);
        }
        // The cast here, as for every column, throws ClassCastException if the container holds a
        // non-String value for balance.
        String balance = (String) modelContainer.getValue(ZiptBundle$Table.BALANCE);
        if (balance != null) {
            contentValues.put(ZiptBundle$Table.BALANCE, balance);
        } else {
            contentValues.putNull(ZiptBundle$Table.BALANCE);
        }
        String countryCount = (String) modelContainer.getValue(ZiptBundle$Table.COUNTRYCOUNT);
        if (countryCount != null) {
            contentValues.put(ZiptBundle$Table.COUNTRYCOUNT, countryCount);
        } else {
            contentValues.putNull(ZiptBundle$Table.COUNTRYCOUNT);
        }
    }

    /**
     * Same as bindToContentValues except that _id is left out, giving thirteen keys, so an insert
     * does not set _id itself; the id SQLite assigns can then be stored with updateAutoIncrement.
     */
    @Override
    public void bindToInsertValues(ContentValues contentValues, ModelContainer<ZiptBundle, ?>
        modelContainer) {
        String id = (String) modelContainer.getValue(ZiptBundle$Table.ID);
        if (id != null) {
            contentValues.put(ZiptBundle$Table.ID, id);
        } else {
            contentValues.putNull(ZiptBundle$Table.ID);
        }
        String activationDate = (String) modelContainer.getValue(ZiptBundle$Table.ACTIVATIONDATE);
        if (activationDate != null) {
            contentValues.put(ZiptBundle$Table.ACTIVATIONDATE, activationDate);
        } else {
            contentValues.putNull(ZiptBundle$Table.ACTIVATIONDATE);
        }
        String deactivationDate = (String) modelContainer.getValue(ZiptBundle$Table.DEACTIVATIONDATE);
        if (deactivationDate != null) {
            contentValues.put(ZiptBundle$Table.DEACTIVATIONDATE, deactivationDate);
        } else {
            contentValues.putNull(ZiptBundle$Table.DEACTIVATIONDATE);
        }
        String expirationDate = (String) modelContainer.getValue(ZiptBundle$Table.EXPIRATIONDATE);
        if (expirationDate != null) {
            contentValues.put(ZiptBundle$Table.EXPIRATIONDATE, expirationDate);
        } else {
            contentValues.putNull(ZiptBundle$Table.EXPIRATIONDATE);
        }
        String createdOn = (String) modelContainer.getValue(ZiptBundle$Table.CREATEDON);
        if (createdOn != null) {
            contentValues.put(ZiptBundle$Table.CREATEDON, createdOn);
        } else {
            contentValues.putNull(ZiptBundle$Table.CREATEDON);
        }
        // As in the other bind methods, null maps to an explicit NULL entry rather than a missing
        // key, so every column is named in the insert.
        String active = (String) modelContainer.getValue(ZiptBundle$Table.ACTIVE);
        if (active != null) {
            contentValues.put(ZiptBundle$Table.ACTIVE, active);
        } else {
            contentValues.putNull(ZiptBundle$Table.ACTIVE);
        }
        String minutes = (String) modelContainer.getValue(ZiptBundle$Table.MINUTES);
        if (minutes != null) {
            contentValues.put(ZiptBundle$Table.MINUTES, minutes);
        } else {
            contentValues.putNull(ZiptBundle$Table.MINUTES);
        }
        String description = (String) modelContainer.getValue(ZiptBundle$Table.DESCRIPTION);
        if (description != null) {
            contentValues.put(ZiptBundle$Table.DESCRIPTION, description);
        } else {
            contentValues.putNull(ZiptBundle$Table.DESCRIPTION);
        }
        String name = (String) modelContainer.getValue(ZiptBundle$Table.NAME);
        if (name != null) {
            contentValues.put(ZiptBundle$Table.NAME, name);
        } else {
            contentValues.putNull(ZiptBundle$Table.NAME);
        }
        String period = (String) modelContainer.getValue(ZiptBundle$Table.PERIOD);
        if (period != null) {
            contentValues.put(ZiptBundle$Table.PERIOD, period);
        } else {
            contentValues.putNull(ZiptBundle$Table.PERIOD);
        }
        String price = (String) modelContainer.getValue(ZiptBundle$Table.PRICE);
        if (price != null) {
            contentValues.put(ZiptBundle$Table.PRICE, price);
        } else {
            contentValues.putNull(ZiptBundle$Table.PRICE);
        }
        String balance = (String) modelContainer.getValue(ZiptBundle$Table.BALANCE);
        if (balance != null) {
            contentValues.put(ZiptBundle$Table.BALANCE, balance);
        } else {
            contentValues.putNull(ZiptBundle$Table.BALANCE);
        }
        // countryCount is the last column written, matching its last place at index 13 in
        // bindToStatement.
        String countryCount = (String) modelContainer.getValue(ZiptBundle$Table.COUNTRYCOUNT);
        if (countryCount != null) {
            contentValues.put(ZiptBundle$Table.COUNTRYCOUNT, countryCount);
        } else {
            contentValues.putNull(ZiptBundle$Table.COUNTRYCOUNT);
        }
    }


    /**
     * Treats a row as stored when _id is above zero: a container holding 7 returns true, one
     * holding 0 returns false. The Long is unboxed for the comparison, so _id must be present in
     * the container before this is called.
     */
    @Override
    public boolean exists(ModelContainer<ZiptBundle, ?> modelContainer) {
        return (Long) modelContainer.getValue(ZiptBundle$Table._ID) > 0L;
    }

    @Override
    public ConditionQueryBuilder<ZiptBundle> getPrimaryModelWhere(ModelContainer<ZiptBundle, ?>
                                                                      modelContainer) {
        // Builds the condition _id = value, using the container's value as it stands; because _id
        // is the primary key, the condition matches at most one row.
        return new ConditionQueryBuilder<>(ZiptBundle.class, Condition.column(ZiptBundle$Table._ID).is
                        (modelContainer.getValue(ZiptBundle$Table._ID)));
    }

    /**
     * Builds a fresh ZiptBundle and copies each non-null container value into the matching field.
     * A null or missing value is skipped, so that field keeps whatever new ZiptBundle() gave it
     * rather than being set to null.
     */
    @Override
    public ZiptBundle toModel(ModelContainer<ZiptBundle, ?> modelContainer) {
        ZiptBundle model = new ZiptBundle();
        // The casts in this method throw ClassCastException if the container holds a different
        // type, for example a String under _id.
        Object _id = modelContainer.getValue(ZiptBundle$Table._ID);
        if (_id != null) {
            model._id = (Long) _id;
        }
        Object id = modelContainer.getValue(ZiptBundle$Table.ID);
        if (id != null) {
            model.id = (String) id;
        }
        Object activationDate = modelContainer.getValue(ZiptBundle$Table.ACTIVATIONDATE);
        if (activationDate != null) {
            model.activationDate = (String) activationDate;
        }
        Object deactivationDate = modelContainer.getValue(ZiptBundle$Table.DEACTIVATIONDATE);
        if (deactivationDate != null) {
            model.deactivationDate = (String) deactivationDate;
        }
        Object expirationDate = modelContainer.getValue(ZiptBundle$Table.EXPIRATIONDATE);
        if (expirationDate != null) {
            model.expirationDate = (String) expirationDate;
        }
        Object createdOn = modelContainer.getValue(ZiptBundle$Table.CREATEDON);
        if (createdOn != null) {
            model.createdOn = (String) createdOn;
        }
        Object active = modelContainer.getValue(ZiptBundle$Table.ACTIVE);
        if (active != null) {
            model.active = (String) active;
        }
        Object minutes = modelContainer.getValue(ZiptBundle$Table.MINUTES);
        if (minutes != null) {
            model.minutes = (String) minutes;
        }
        Object description = modelContainer.getValue(ZiptBundle$Table.DESCRIPTION);
        if (description != null) {
            model.description = (String) description;
        }
        Object name = modelContainer.getValue(ZiptBundle$Table.NAME);
        if (name != null) {
            model.name = (String) name;
        }
        // period, like every other String column, is copied as a reference with no parsing or
        // checks.
        Object period = modelContainer.getValue(ZiptBundle$Table.PERIOD);
        if (period != null) {
            model.period = (String) period;
        }
        Object price = modelContainer.getValue(ZiptBundle$Table.PRICE);
        if (price != null) {
            model.price = (String) price;
        }
        Object balance = modelContainer.getValue(ZiptBundle$Table.BALANCE);
        if (balance != null) {
            model.balance = (String) balance;
        }
        Object countryCount = modelContainer.getValue(ZiptBundle$Table.COUNTRYCOUNT);
        if (countryCount != null) {
            model.countryCount = (String) countryCount;
        }
        // The returned model is not linked to the container: putting new values into the container
        // afterwards does not change this object's fields.
        return model;
    }

    /**
     * Reads the row the cursor is already positioned on, looking each column up by name, so the
     * column order of the query does not matter. getColumnIndex returns -1 for a column the query
     * did not select, and that column is then left out of the container rather than set.
     */
    @Override
    public void loadFromCursor(Cursor cursor, ModelContainer<ZiptBundle, ?> modelContainer) {
        int index = cursor.getColumnIndex(ZiptBundle$Table._ID);
        if (index != -1) {
            // _id is read with getLong and no isNull check, unlike the text columns below.
            modelContainer.put(ZiptBundle$Table._ID, cursor.getLong(index));
        }
        index = cursor.getColumnIndex(ZiptBundle$Table.ID);
        if (index != -1) {
            // Checking isNull first stores a real null for SQL NULL, so toModel later skips the
            // field instead of copying a value into it.
            if (cursor.isNull(index)) {
                modelContainer.put(ZiptBundle$Table.ID, null);
            } else {
                modelContainer.put(ZiptBundle$Table.ID, cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex(ZiptBundle$Table.ACTIVATIONDATE);
        if (index != -1) {
            if (cursor.isNull(index)) {
                modelContainer.put(ZiptBundle$Table.ACTIVATIONDATE, null);
            } else {
                modelContainer.put(ZiptBundle$Table.ACTIVATIONDATE, cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex(ZiptBundle$Table.DEACTIVATIONDATE);
        if (index != -1) {
            if (cursor.isNull(index)) {
                modelContainer.put(ZiptBundle$Table.DEACTIVATIONDATE, null);
            } else {
                modelContainer.put(ZiptBundle$Table.DEACTIVATIONDATE, cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex(ZiptBundle$Table.EXPIRATIONDATE);
        if (index != -1) {
            if (cursor.isNull(index)) {
                modelContainer.put(ZiptBundle$Table.EXPIRATIONDATE, null);
            } else {
                modelContainer.put(ZiptBundle$Table.EXPIRATIONDATE, cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex(ZiptBundle$Table.CREATEDON);
        if (index != -1) {
            if (cursor.isNull(index)) {
                modelContainer.put(ZiptBundle$Table.CREATEDON, null);
            } else {
                modelContainer.put(ZiptBundle$Table.CREATEDON, cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex(ZiptBundle$Table.ACTIVE);
        if (index != -1) {
            if (cursor.isNull(index)) {
                modelContainer.put(ZiptBundle$Table.ACTIVE, null);
            } else {
                modelContainer.put(ZiptBundle$Table.ACTIVE, cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex(ZiptBundle$Table.MINUTES);
        if (index != -1) {
            if (cursor.isNull(index)) {
                modelContainer.put(ZiptBundle$Table.MINUTES, null);
            } else {
                modelContainer.put(ZiptBundle$Table.MINUTES, cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex(ZiptBundle$Table.DESCRIPTION);
        if (index != -1) {
            if (cursor.isNull(index)) {
                modelContainer.put(ZiptBundle$Table.DESCRIPTION, null);
            } else {
                modelContainer.put(ZiptBundle$Table.DESCRIPTION, cursor.getString(index));
            }
        }
        // The same three cases hold for every text column: not selected leaves the container
        // unchanged, SQL NULL stores null, and anything else is stored as a String.
        index = cursor.getColumnIndex(ZiptBundle$Table.NAME);
        if (index != -1) {
            if (cursor.isNull(index)) {
                modelContainer.put(ZiptBundle$Table.NAME, null);
            } else {
                modelContainer.put(ZiptBundle$Table.NAME, cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex(ZiptBundle$Table.PERIOD);
        if (index != -1) {
            if (cursor.isNull(index)) {
                modelContainer.put(ZiptBundle$Table.PERIOD, null);
            } else {
                modelContainer.put(ZiptBundle$Table.PERIOD, cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex(ZiptBundle$Table.PRICE);
        if (index != -1) {
            if (cursor.isNull(index)) {
                modelContainer.put(ZiptBundle$Table.PRICE, null);
            } else {
                modelContainer.put(ZiptBundle$Table.PRICE, cursor.getString(index));
            }
        }
        index = cursor.getColumnIndex(ZiptBundle$Table.BALANCE);
        if (index != -1) {
            if (cursor.isNull(index)) {
                modelContainer.put(ZiptBundle$Table.BALANCE, null);
            } else {
                modelContainer.put(ZiptBundle$Table.BALANCE, cursor.getString(index));
            }
        }
        // countryCount is read as text, matching its String type in columnMap and in the bind
        // methods.
        index = cursor.getColumnIndex(ZiptBundle$Table.COUNTRYCOUNT);
        if (index != -1) {
            if (cursor.isNull(index)) {
                modelContainer.put(ZiptBundle$Table.COUNTRYCOUNT, null);
            } else {
                modelContainer.put(ZiptBundle$Table.COUNTRYCOUNT, cursor.getString(index));
            }
        }
    }

    @Override
    public void updateAutoIncrement(ModelContainer<ZiptBundle, ?> modelContainer, long id) {
        // Stores the row id given after an insert under _id. From then on exists returns true for
        // any id above zero, and getPrimaryModelWhere matches the new row.
        modelContainer.put(ZiptBundle$Table._ID, id);
    }

    @Override
    public long getAutoIncrementingId(ModelContainer<ZiptBundle, ?> modelContainer) {
        // Unboxes the stored Long, so _id must be present; with 42 stored, this returns 42.
        return (Long) modelContainer.getValue(ZiptBundle$Table._ID);
    }
}
