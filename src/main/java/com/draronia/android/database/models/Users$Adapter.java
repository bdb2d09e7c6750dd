/*
 * Maps Users objects to and from rows of the Users SQLite table for a DBFlow ModelAdapter. It
 * supplies the CREATE and INSERT statements, binds model fields into statements and ContentValues,
 * and copies cursor columns back into fields. The ten INSERT placeholders are filled by
 * bindToStatement in the order the INSERT lists its columns. The auto-increment id is left to
 * SQLite and stored back through updateAutoIncrement. exists, getAutoIncrementingId and
 * getPrimaryModelWhere all key on that id, so a model counts as stored only once id holds a
 * positive row id.
 */
package com.draronia.android.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class Users$Adapter extends ModelAdapter<Users> {

    public Users$Adapter(){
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
     protected final String getInsertStatementQuery() {
        // Column names here are upper-case while the CREATE statement uses camelCase; SQLite
        // matches column names case-insensitively, so both refer to the same columns. id is not
        // listed, so SQLite assigns it on insert.
        return "INSERT INTO `Users` (`PHONECONTACTID`, `USERWEBID`, `NAME`, `USERPHOTOPATH`, `ZIPTTYPE`, `ISFAVORITE`, `WEBPHOTOURL`, `COLORHEX`, `TIMESTAMP`, `CHATID`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    @Override
    public void bindToStatement(SQLiteStatement statement, Users model) {
        // Positions 1 to 10 must follow the column order of getInsertStatementQuery. Primitive
        // fields are always bound as numbers, and a null String field is bound as SQL NULL.
        statement.bindLong(1, model.phoneContactId);
        statement.bindLong(2, model.userWebId);
        if (model.name != null) {
            statement.bindString(3, model.name);
        } else {
            statement.bindNull(3);
        }
        if (model.userPhotoPath != null) {
            statement.bindString(4, model.userPhotoPath);
        } else {
            statement.bindNull(4);
        }
        statement.bindLong(5, model.ziptType);
        statement.bindLong(6, model.isFavorite);
        if (model.webPhotoUrl != null) {
            statement.bindString(7, model.webPhotoUrl);
        } else {
            statement.bindNull(7);
        }
        if (model.colorHex != null) {
            statement.bindString(8, model.colorHex);
        } else {
            statement.bindNull(8);
        }
        statement.bindLong(9, model.timeStamp);
        statement.bindLong(10, model.chatId);
    }

    @Override
    public void bindToContentValues(ContentValues contentValues, Users model) {
        // Unlike bindToInsertValues, this includes id, so the values describe the whole row
        // including its key.
        contentValues.put("id", model.id);
        contentValues.put("phoneContactId", model.phoneContactId);
        contentValues.put("userWebId", model.userWebId);
        if (model.name != null) {
            contentValues.put("name", model.name);
        } else {
            contentValues.putNull("name");
        }
        if (model.userPhotoPath != null) {
            contentValues.put("userPhotoPath", model.userPhotoPath);
        } else {
            contentValues.putNull("userPhotoPath");
        }
        contentValues.put("ziptType", model.ziptType);
        contentValues.put("isFavorite", model.isFavorite);
        if (model.webPhotoUrl != null) {
            contentValues.put("webPhotoUrl", model.webPhotoUrl);
        } else {
            contentValues.putNull("webPhotoUrl");
        }
        if (model.colorHex != null) {
            contentValues.put("colorHex", model.colorHex);
        } else {
            contentValues.putNull("colorHex");
        }
        contentValues.put("timeStamp", model.timeStamp);
        contentValues.put("chatId", model.chatId);
    }

    @Override
    public void bindToInsertValues(ContentValues values, Users model) {
        // id is left out so that the database assigns it through AUTOINCREMENT.
        values.put("phoneContactId", model.phoneContactId);
        values.put("userWebId", model.userWebId);
        if (model.name != null) {
            values.put("name", model.name);
        } else {
            values.putNull("name");
        }
        if (model.userPhotoPath != null) {
            values.put("userPhotoPath", model.userPhotoPath);
        } else {
            values.putNull("userPhotoPath");
        }
        values.put("ziptType", model.ziptType);
        values.put("isFavorite", model.isFavorite);
        if (model.webPhotoUrl != null) {
            values.put("webPhotoUrl", model.webPhotoUrl);
        } else {
            values.putNull("webPhotoUrl");
        }
        if (model.colorHex != null) {
            values.put("colorHex", model.colorHex);
        } else {
            values.putNull("colorHex");
        }
        values.put("timeStamp", model.timeStamp);
        values.put("chatId", model.chatId);
    }

    @Override
    public boolean exists(Users model) {
        // A new Users has id 0 and AUTOINCREMENT keys start at 1, so id > 0 separates saved rows
        // from unsaved ones; a negative id also counts as not existing.
        return model.id > 0;
    }

    @Override
    public void loadFromCursor(Cursor cursor, Users model) {
        // getColumnIndex returns -1 for a column the query did not select. A cursor with a partial
        // projection therefore leaves those fields as they were instead of resetting them.
        int index_id = cursor.getColumnIndex("id");
        if(index_id != -1) {
            model.id = cursor.getLong(index_id);
        }

        int index_phoneContactId = cursor.getColumnIndex("phoneContactId");
        if(index_phoneContactId != -1) {
            model.phoneContactId = cursor.getLong(index_phoneContactId);
        }

        int index_userWebId = cursor.getColumnIndex("userWebId");
        if(index_userWebId != -1) {
            model.userWebId = cursor.getLong(index_userWebId);
        }

        int index_name = cursor.getColumnIndex("name");
        if(index_name != -1) {
            // Text columns are checked for NULL so the field becomes null explicitly; the numeric
            // columns are read with getLong or getInt and no such check.
            if (cursor.isNull(index_name)) {
                model.name = null;
            } else {
                model.name = cursor.getString(index_name);
            }
        }

        int index_userPhotoPath = cursor.getColumnIndex("userPhotoPath");
        if(index_userPhotoPath != -1) {
            if (cursor.isNull(index_userPhotoPath)) {
                model.userPhotoPath = null;
            } else {
                model.userPhotoPath = cursor.getString(index_userPhotoPath);
            }
        }

        int index_ziptType = cursor.getColumnIndex("ziptType");
        if(index_ziptType != -1) {
            // ziptType and isFavorite are int fields, so they are read with getInt while the other
            // numeric columns use getLong.
            model.ziptType = cursor.getInt(index_ziptType);
        }

        int index_isFavorite = cursor.getColumnIndex("isFavorite");
        if(index_isFavorite != -1) {
            model.isFavorite = cursor.getInt(index_isFavorite);
        }

        int index_webPhotoUrl = cursor.getColumnIndex("webPhotoUrl");
        if(index_webPhotoUrl != -1) {
            if (cursor.isNull(index_webPhotoUrl)) {
                model.webPhotoUrl = null;
            } else {
                model.webPhotoUrl = cursor.getString(index_webPhotoUrl);
            }
        }

        int index_colorHex = cursor.getColumnIndex("colorHex");
        if(index_colorHex != -1) {
            if (cursor.isNull(index_colorHex)) {
                model.colorHex = null;
            } else {
                model.colorHex = cursor.getString(index_colorHex);
            }
        }

        int index_timeStamp = cursor.getColumnIndex("timeStamp");
        if(index_timeStamp != -1) {
            model.timeStamp = cursor.getLong(index_timeStamp);
        }

        int index_chatId = cursor.getColumnIndex("chatId");
        if(index_chatId != -1) {
            model.chatId = cursor.getLong(index_chatId);
        }
    }

    @Override
    public void updateAutoIncrement(Users model, long id) {
        // Stores the row id given by the caller; once it is positive, exists returns true and
        // getPrimaryModelWhere targets that row.
        model.id = id;
    }

    @Override
    public long getAutoIncrementingId(Users model) {
        return model.id;
    }

    @Override
    public String getAutoIncrementingColumnName() {
        return "id";
    }

    @Override
    public ConditionQueryBuilder<Users> getPrimaryModelWhere(Users model) {
        // Builds WHERE id = model.id; an unsaved model with id 0 matches no row, since
        // AUTOINCREMENT keys start at 1.
        return new ConditionQueryBuilder<>(Users.class, Condition.column(Users$Table.ID).is(model.id));
    }

    @Override
     public ConditionQueryBuilder<Users> createPrimaryModelWhere() {
        // Builds the same id condition as getPrimaryModelWhere, but with the literal "?" as its
        // value instead of a model's id.
        return new ConditionQueryBuilder<>(Users.class, Condition.column(Users$Table.ID).is("?"));
    }

    @Override
     public String getCreationQuery() {
        // phoneContactId is UNIQUE with ON CONFLICT FAIL, so inserting a second row with an
        // existing phoneContactId aborts with a constraint error. ziptType and chatId default to 0
        // only when an insert omits them, which the binders in this class never do.
        return "CREATE TABLE IF NOT EXISTS `Users`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `phoneContactId` INTEGER UNIQUE ON CONFLICT FAIL, `userWebId` INTEGER, `name` TEXT, `userPhotoPath` TEXT, `ziptType` INTEGER DEFAULT 0, `isFavorite` INTEGER, `webPhotoUrl` TEXT, `colorHex` TEXT, `timeStamp` INTEGER, `chatId` INTEGER DEFAULT 0);";
    }

    @Override
     public final Users newInstance() {
        return new Users();
    }
}
