/*
 * Does the same Users table mapping as the model adapter, but for a ModelContainer: a name-keyed
 * bag of boxed values in which each column can be set, null or absent on its own. columnMap
 * records the Java type expected for each column name. The binders cast container values to Long,
 * Integer or String to match, and loadFromCursor stores values of exactly those boxed types, so
 * data read here can be bound back without a ClassCastException. A null value becomes SQL NULL
 * when bound and leaves the field at its default in toModel. The id entry drives exists,
 * getPrimaryModelWhere and getAutoIncrementingId, and updateAutoIncrement sets it.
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

public final class Users$Container extends ModelContainerAdapter<Users> {

    /**
     * Maps each column name to its Java type; the int and long entries are primitive class objects
     * that correspond to the Integer and Long casts used below. It is filled once in the
     * constructor and only read afterwards.
     */
    private final Map<String, Class<?>> columnMap = new HashMap<String, Class<?>>();

    public Users$Container() {
        columnMap.put("id", long.class);
        columnMap.put("phoneContactId", long.class);
        columnMap.put("userWebId", long.class);
        columnMap.put("name", String.class);
        columnMap.put("userPhotoPath", String.class);
        columnMap.put("ziptType", int.class);
        columnMap.put("isFavorite", int.class);
        columnMap.put("webPhotoUrl", String.class);
        columnMap.put("colorHex", String.class);
        columnMap.put("timeStamp", long.class);
        columnMap.put("chatId", long.class);

    }

    @Override
    public final Class<?> getClassForColumn(String columnName) {
        // Returns null for any name that is not one of the eleven columns, for example "selected"
        // or "numbers", which have no column.
        return columnMap.get(columnName);
    }

    @Override
     public Class<Users> getModelClass() {
        return Users.class;
    }

    @Override
     public String getTableName() {
        return Users$Table.TABLE_NAME;
    }

    @Override
    public void bindToStatement(SQLiteStatement statement, ModelContainer<Users, ?> modelContainer) {

        // Positions follow the adapter's INSERT column order with id omitted. Each value here must
        // be a Long; an Integer stored under phoneContactId would fail the cast. A null value
        // binds SQL NULL, unlike the model adapter, which always binds the primitive field.
        Long Id1;
        Id1 = (Long) modelContainer.getValue("phoneContactId");
        if(Id1 != null) {
            statement.bindLong(1, Id1.longValue());
        } else {
            statement.bindNull(1);
        }
        Long Id2;
        Id2 = (Long) modelContainer.getValue("userWebId");
        if(Id2 != null) {
            statement.bindLong(2, Id2.longValue());
        } else {
            statement.bindNull(2);
        }
        String value3;
        value3 = (String) modelContainer.getValue("name");
        if(value3 != null) {
            statement.bindString(3, value3);
        } else {
            statement.bindNull(3);
        }
        String value4;
        value4 = (String) modelContainer.getValue("userPhotoPath");
        if(value4 != null) {
            statement.bindString(4, value4);
        } else {
            statement.bindNull(4);
        }
        Integer Id5;
        Id5 = (Integer) modelContainer.getValue("ziptType");
        if(Id5 != null) {
            // The Integer is widened to long for bindLong; for example, Integer 1 under ziptType
            // is bound as 1 at position 5.
            statement.bindLong(5, Id5.intValue());
        } else {
            statement.bindNull(5);
        }
        Integer Id6;
        Id6 = (Integer) modelContainer.getValue("isFavorite");
        if(Id6 != null) {
            statement.bindLong(6, Id6.intValue());
        } else {
            statement.bindNull(6);
        }
        String value7;
        value7 = (String) modelContainer.getValue("webPhotoUrl");
        if(value7 != null) {
            statement.bindString(7, value7);
        } else {
            statement.bindNull(7);
        }
        String value8;
        value8 = (String) modelContainer.getValue("colorHex");
        if(value8 != null) {
            statement.bindString(8, value8);
        } else {
            statement.bindNull(8);
        }
        Long Id9;
        Id9 = (Long) modelContainer.getValue("timeStamp");
        if(Id9 != null) {
            statement.bindLong(9, Id9.longValue());
        } else {
            statement.bindNull(9);
        }
        Long Id10;
        Id10 = (Long) modelContainer.getValue("chatId");
        if(Id10 != null) {
            statement.bindLong(10, Id10.longValue());
        } else {
            statement.bindNull(10);
        }
    }

    @Override
     public void bindToContentValues(ContentValues contentValues, ModelContainer<Users, ?> modelContainer) {

        // Includes id, unlike bindToInsertValues; a null id is written as an explicit NULL entry
        // rather than being skipped.
        Long Id1;
        Id1 = (Long) modelContainer.getValue("id");
        if(Id1 != null) {
            contentValues.put("id", Id1.longValue());
        } else {
            contentValues.putNull("id");
        }

        Long Id2;
        Id2 = (Long) modelContainer.getValue("phoneContactId");
        if(Id2 != null) {
            contentValues.put("phoneContactId", Id2.longValue());
        } else {
            contentValues.putNull("phoneContactId");
        }

        Long Id3;
        Id3 = (Long) modelContainer.getValue("userWebId");
        if(Id3 != null) {
            contentValues.put("userWebId", Id3.longValue());
        } else {
            contentValues.putNull("userWebId");
        }

        String value4;
        value4 = (String) modelContainer.getValue("name");
        if(value4 != null) {
            contentValues.put("name", value4);
        } else {
            contentValues.putNull("name");
        }

        String value5;
        value5 = (String) modelContainer.getValue("userPhotoPath");
        if(value5 != null) {
            contentValues.put("userPhotoPath", value5);
        } else {
            contentValues.putNull("userPhotoPath");
        }

        Integer Id6;
        Id6 = (Integer) modelContainer.getValue("ziptType");
        if(Id6 != null) {
            contentValues.put("ziptType", Id6.intValue());
        } else {
            contentValues.putNull("ziptType");
        }

        Integer Id7;
        Id7 = (Integer) modelContainer.getValue("isFavorite");
        if(Id7 != null) {
            contentValues.put("isFavorite", Id7.intValue());
        } else {
            contentValues.putNull("isFavorite");
        }

        String value8;
        value8 = (String) modelContainer.getValue("webPhotoUrl");
        if(value8 != null) {
            contentValues.put("webPhotoUrl", value8);
        } else {
            contentValues.putNull("webPhotoUrl");
        }

        String value9;
        value9 = (String) modelContainer.getValue("colorHex");
        if(value9 != null) {
            contentValues.put("colorHex", value9);
        } else {
            contentValues.putNull("colorHex");
        }

        Long Id10;
        Id10 = (Long) modelContainer.getValue("timeStamp");
        if(Id10 != null) {
            contentValues.put("timeStamp", Id10.longValue());
        } else {
            contentValues.putNull("timeStamp");
        }

        Long Id11;
        Id11 = (Long) modelContainer.getValue("chatId");
        if(Id11 != null) {
            contentValues.put("chatId", Id11.longValue());
        } else {
            contentValues.putNull("chatId");
        }
    }

    @Override
     public void bindToInsertValues(ContentValues contentValues, ModelContainer<Users, ?> modelContainer) {

        // id is left out so that SQLite assigns it through AUTOINCREMENT.
        Long Id1;
        Id1 = (Long) modelContainer.getValue("phoneContactId");
        if(Id1 != null) {
            contentValues.put("phoneContactId", Id1.longValue());
        } else {
            contentValues.putNull("phoneContactId");
        }

        Long Id2;
        Id2 = (Long) modelContainer.getValue("userWebId");
        if(Id2 != null) {
            contentValues.put("userWebId", Id2.longValue());
        } else {
            contentValues.putNull("userWebId");
        }

        String value3;
        value3 = (String) modelContainer.getValue("name");
        if(value3 != null) {
            contentValues.put("name", value3);
        } else {
            contentValues.putNull("name");
        }

        String value4;
        value4 = (String) modelContainer.getValue("userPhotoPath");
        if(value4 != null) {
            contentValues.put("userPhotoPath", value4);
        } else {
            contentValues.putNull("userPhotoPath");
        }

        Integer Id5;
        Id5 = (Integer) modelContainer.getValue("ziptType");
        if(Id5 != null) {
            contentValues.put("ziptType", Id5.intValue());
        } else {
            contentValues.putNull("ziptType");
        }

        Integer Id6;
        Id6 = (Integer) modelContainer.getValue("isFavorite");
        if(Id6 != null) {
            contentValues.put("isFavorite", Id6.intValue());
        } else {
            contentValues.putNull("isFavorite");
        }

        String value7;
        value7 = (String) modelContainer.getValue("webPhotoUrl");
        if(value7 != null) {
            contentValues.put("webPhotoUrl", value7);
        } else {
            contentValues.putNull("webPhotoUrl");
        }

        String value8;
        value8 = (String) modelContainer.getValue("colorHex");
        if(value8 != null) {
            contentValues.put("colorHex", value8);
        } else {
            contentValues.putNull("colorHex");
        }

        Long Id9;
        Id9 = (Long) modelContainer.getValue("timeStamp");
        if(Id9 != null) {
            contentValues.put("timeStamp", Id9.longValue());
        } else {
            contentValues.putNull("timeStamp");
        }

        Long Id10;
        Id10 = (Long) modelContainer.getValue("chatId");
        if(Id10 != null) {
            contentValues.put("chatId", Id10.longValue());
        } else {
            contentValues.putNull("chatId");
        }
    }

    @Override
    public boolean exists(ModelContainer<Users, ?> modelContainer) {
        // Requires "id" to hold a non-null Long: a null value is unboxed before the comparison and
        // throws NullPointerException. An id of 0 gives false.
        return (Long) modelContainer.getValue("id") > 0;
    }

    @Override
     public ConditionQueryBuilder<Users> getPrimaryModelWhere(ModelContainer<Users, ?> modelContainer) {
        // Passes the stored id object as it is, without the Long cast used in exists and
        // getAutoIncrementingId.
        return new ConditionQueryBuilder<>(Users.class,

                Condition.column(Users$Table.ID).is(modelContainer.getValue("id"))
                );
    }

    @Override
     public Users toModel(ModelContainer<Users, ?> modelContainer) {
        // Starts from a new Users, so any null or missing value keeps the default: 0 for numbers
        // and null for strings. For example, a container holding only name "Ana" yields a model
        // with id 0, for which the model adapter's exists is false. numbers and selected are never
        // set here.
        Users model = new Users();

        Long value1;
        value1 = (Long) modelContainer.getValue("id");
        if(value1 != null) {
            model.id = value1.longValue();
        }
        Long value2;
        value2 = (Long) modelContainer.getValue("phoneContactId");
        if(value2 != null) {
            model.phoneContactId = value2.longValue();
        }
        Long value3;
        value3 = (Long) modelContainer.getValue("userWebId");
        if(value3 != null) {
            model.userWebId = value3.longValue();
        }
        String value4;
        value4 = (String) modelContainer.getValue("name");
        if(value4 != null) {
            model.name = value4;
        }
        String value5;
        value5 = (String) modelContainer.getValue("userPhotoPath");
        if(value5 != null) {
            model.userPhotoPath = value5;
        }
        Integer value6;
        value6 = (Integer) modelContainer.getValue("ziptType");
        if(value6 != null) {
            model.ziptType = value6.intValue();
        }
        Integer value7;
        value7 = (Integer) modelContainer.getValue("isFavorite");
        if(value7 != null) {
            model.isFavorite = value7.intValue();
        }
        String value8;
        value8 = (String) modelContainer.getValue("webPhotoUrl");
        if(value8 != null) {
            model.webPhotoUrl = value8;
        }
        String value9;
        value9 = (String) modelContainer.getValue("colorHex");
        if(value9 != null) {
            model.colorHex = value9;
        }
        Long value10;
        value10 = (Long) modelContainer.getValue("timeStamp");
        if(value10 != null) {
            model.timeStamp = value10.longValue();
        }
        Long value11;
        value11 = (Long) modelContainer.getValue("chatId");
        if(value11 != null) {
            model.chatId = value11.longValue();
        }

        return model;
    }

    @Override
    public void loadFromCursor(Cursor cursor, ModelContainer<Users, ?> modelContainer) {
        // Columns absent from the cursor are not put, so any earlier container values for them
        // remain. getLong and getInt results are autoboxed to Long and Integer, the same types the
        // binders cast back to.
        int index_id = cursor.getColumnIndex("id");
        if(index_id != -1) {
            modelContainer.put("id", cursor.getLong(index_id));
        }

        int index_phoneContactId = cursor.getColumnIndex("phoneContactId");
        if(index_phoneContactId != -1) {
            modelContainer.put("phoneContactId", cursor.getLong(index_phoneContactId));
        }

        int index_userWebId = cursor.getColumnIndex("userWebId");
        if(index_userWebId != -1) {
            modelContainer.put("userWebId", cursor.getLong(index_userWebId));
        }

        int index_name = cursor.getColumnIndex("name");
        if(index_name != -1) {
            // A NULL text column is put as null explicitly, so the key is present with a null
            // value rather than left unchanged.
            if (cursor.isNull(index_name)) {
                modelContainer.put("name", null);
            } else {
                modelContainer.put("name", cursor.getString(index_name));
            }
        }

        int index_userPhotoPath = cursor.getColumnIndex("userPhotoPath");
        if(index_userPhotoPath != -1) {
            if (cursor.isNull(index_userPhotoPath)) {
                modelContainer.put("userPhotoPath", null);
            } else {
                modelContainer.put("userPhotoPath", cursor.getString(index_userPhotoPath));
            }
        }

        int index_ziptType = cursor.getColumnIndex("ziptType");
        if(index_ziptType != -1) {
            modelContainer.put("ziptType", cursor.getInt(index_ziptType));
        }

        int index_isFavorite = cursor.getColumnIndex("isFavorite");
        if(index_isFavorite != -1) {
            modelContainer.put("isFavorite", cursor.getInt(index_isFavorite));
        }

        int index_webPhotoUrl = cursor.getColumnIndex("webPhotoUrl");
        if(index_webPhotoUrl != -1) {
            if (cursor.isNull(index_webPhotoUrl)) {
                modelContainer.put("webPhotoUrl", null);
            } else {
                modelContainer.put("webPhotoUrl", cursor.getString(index_webPhotoUrl));
            }
        }

        int index_colorHex = cursor.getColumnIndex("colorHex");
        if(index_colorHex != -1) {
            if (cursor.isNull(index_colorHex)) {
                modelContainer.put("colorHex", null);
            } else {
                modelContainer.put("colorHex", cursor.getString(index_colorHex));
            }
        }

        int index_timeStamp = cursor.getColumnIndex("timeStamp");
        if(index_timeStamp != -1) {
            modelContainer.put("timeStamp", cursor.getLong(index_timeStamp));
        }

        int index_chatId = cursor.getColumnIndex("chatId");
        if(index_chatId != -1) {
            modelContainer.put("chatId", cursor.getLong(index_chatId));
        }
    }

    @Override
    public void updateAutoIncrement(ModelContainer<Users, ?> modelContainer, long id) {
        // The long is autoboxed to Long, which matches the cast in getAutoIncrementingId and
        // exists.
        modelContainer.put("id", id);
    }

    @Override
    public long getAutoIncrementingId(ModelContainer<Users, ?> modelContainer) {
        // Has the same precondition as exists: a null id throws NullPointerException on unboxing.
        return (Long) modelContainer.getValue("id");
    }
}
