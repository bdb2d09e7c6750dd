/*
 * Maps Chat objects to and from rows of the Chat SQLite table for the DBFlow ORM. DBFlow calls
 * this adapter when it saves, loads or deletes a Chat. On insert it binds the thirteen non-id
 * fields in column order and writes the generated row id back into the model through
 * updateAutoIncrement. When loading, loadFromCursor copies each column present in the cursor into
 * the model's package-private fields. The id field is both the row key and the test for whether a
 * model is already stored, so getPrimaryModelWhere, exists and the auto-increment hooks all depend
 * on it.
 */
package com.draronia.android.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class Chat$Adapter extends ModelAdapter<Chat> {
  
  @Override
  public final Class<Chat> getModelClass() {
    return Chat.class;
  }

  @Override
  public String getTableName() {
    return "Chat";
  }
  
  @Override
  protected final String getInsertStatementQuery() {
    // The thirteen placeholders are numbered 1 to 13 in the listed column order, and
    // bindToStatement must bind in exactly this order. The id column is left out so SQLite assigns
    // it through AUTOINCREMENT. The upper-case names still match the table's columns because
    // SQLite compares column names without regard to case.
    return "INSERT INTO `Chat` (`ROOMID`, `OWNER`, `NAME`, `IMAGE`, `THUMB`, `TYPE`, `LASTMESSAGETEXT`, `LASTMESSAGETYPE`, `MODIFIED`, `UNREADCOUNT`, `REMOVEDMEFROMCHAT`, `DELETEDAT`, `ADDAT`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  }
  
  @Override
  public void bindToStatement(SQLiteStatement statement, Chat model) {
    if (model.roomId != null) {
      statement.bindString(1, model.roomId);
    } else {
      statement.bindNull(1);
    }
    if (model.owner != null) {
      statement.bindString(2, model.owner);
    } else {
      statement.bindNull(2);
    }
    if (model.name != null) {
      statement.bindString(3, model.name);
    } else {
      statement.bindNull(3);
    }
    if (model.image != null) {
      statement.bindString(4, model.image);
    } else {
      statement.bindNull(4);
    }
    if (model.thumb != null) {
      statement.bindString(5, model.thumb);
    } else {
      statement.bindNull(5);
    }
    statement.bindLong(6, model.type);
    if (model.lastMessageText != null) {
      statement.bindString(7, model.lastMessageText);
    } else {
      statement.bindNull(7);
    }
    statement.bindLong(8, model.lastMessageType);
    statement.bindLong(9, model.modified);
    statement.bindLong(10, model.unreadCount);
    statement.bindLong(11, model.removedMeFromChat);
    statement.bindLong(12, model.deletedAt);
    statement.bindLong(13, model.addAt);
  }
  
  @Override
  public void bindToContentValues(ContentValues contentValues, Chat model) {
    contentValues.put("id", model.id);
    if (model.roomId != null) {
      contentValues.put("roomId", model.roomId);
    } else {
      contentValues.putNull("roomId");
    }
    if (model.owner != null) {
      contentValues.put("owner", model.owner);
    } else {
      contentValues.putNull("owner");
    }
    if (model.name != null) {
      contentValues.put("name", model.name);
    } else {
      contentValues.putNull("name");
    }
    if (model.image != null) {
      contentValues.put("image", model.image);
    } else {
      contentValues.putNull("image");
    }
    if (model.thumb != null) {
      contentValues.put("thumb", model.thumb);
    } else {
      contentValues.putNull("thumb");
    }
    contentValues.put("type", model.type);
    if (model.lastMessageText != null) {
      contentValues.put("lastMessageText", model.lastMessageText);
    } else {
      contentValues.putNull("lastMessageText");
    }
    contentValues.put("lastMessageType", model.lastMessageType);
    contentValues.put("modified", model.modified);
    contentValues.put("unreadCount", model.unreadCount);
    contentValues.put("removedMeFromChat", model.removedMeFromChat);
    contentValues.put("deletedAt", model.deletedAt);
    contentValues.put("addAt", model.addAt);
  }
  
  @Override
  public void bindToInsertValues(ContentValues contentValues, Chat model) {
    if (model.roomId != null) {
      contentValues.put("roomId", model.roomId);
    } else {
      contentValues.putNull("roomId");
    }
    if (model.owner != null) {
      contentValues.put("owner", model.owner);
    } else {
      contentValues.putNull("owner");
    }
    if (model.name != null) {
      contentValues.put("name", model.name);
    } else {
      contentValues.putNull("name");
    }
    if (model.image != null) {
      contentValues.put("image", model.image);
    } else {
      contentValues.putNull("image");
    }
    if (model.thumb != null) {
      contentValues.put("thumb", model.thumb);
    } else {
      contentValues.putNull("thumb");
    }
    contentValues.put("type", model.type);
    if (model.lastMessageText != null) {
      contentValues.put("lastMessageText", model.lastMessageText);
    } else {
      contentValues.putNull("lastMessageText");
    }
    contentValues.put("lastMessageType", model.lastMessageType);
    contentValues.put("modified", model.modified);
    contentValues.put("unreadCount", model.unreadCount);
    contentValues.put("removedMeFromChat", model.removedMeFromChat);
    contentValues.put("deletedAt", model.deletedAt);
    contentValues.put("addAt", model.addAt);
  }
  
  @Override
  public boolean exists(Chat model) {
    // A model counts as stored only when its id is positive. A new Chat keeps the default id 0
    // until updateAutoIncrement sets it, so exists returns false for it, and any id of 1 or more
    // returns true.
    return model.id > 0;
  }
  
  @Override
  public void loadFromCursor(Cursor cursor, Chat model) {
    int index_id = cursor.getColumnIndex("id");
    if(index_id != -1) {
      model.id = cursor.getLong(index_id);
    }
    int index_roomId = cursor.getColumnIndex("roomId");
    if(index_roomId != -1) {
      if (cursor.isNull(index_roomId)) {
        model.roomId = null;
      } else {
        model.roomId = cursor.getString(index_roomId);
      }
    }
    int index_owner = cursor.getColumnIndex("owner");
    if(index_owner != -1) {
      if (cursor.isNull(index_owner)) {
        model.owner = null;
      } else {
        model.owner = cursor.getString(index_owner);
      }
    }
    int index_name = cursor.getColumnIndex("name");
    if(index_name != -1) {
      if (cursor.isNull(index_name)) {
        model.name = null;
      } else {
        model.name = cursor.getString(index_name);
      }
    }
    int index_image = cursor.getColumnIndex("image");
    if(index_image != -1) {
      if (cursor.isNull(index_image)) {
        model.image = null;
      } else {
        model.image = cursor.getString(index_image);
      }
    }
    int index_thumb = cursor.getColumnIndex("thumb");
    if(index_thumb != -1) {
      if (cursor.isNull(index_thumb)) {
        model.thumb = null;
      } else {
        model.thumb = cursor.getString(index_thumb);
      }
    }
    int index_type = cursor.getColumnIndex("type");
    if(index_type != -1) {
      model.type = cursor.getInt(index_type);
    }
    int index_lastMessageText = cursor.getColumnIndex("lastMessageText");
    if(index_lastMessageText != -1) {
      if (cursor.isNull(index_lastMessageText)) {
        model.lastMessageText = null;
      } else {
        model.lastMessageText = cursor.getString(index_lastMessageText);
      }
    }
    int index_lastMessageType = cursor.getColumnIndex("lastMessageType");
    if(index_lastMessageType != -1) {
      model.lastMessageType = cursor.getInt(index_lastMessageType);
    }
    int index_modified = cursor.getColumnIndex("modified");
    if(index_modified != -1) {
      model.modified = cursor.getLong(index_modified);
    }
    int index_unreadCount = cursor.getColumnIndex("unreadCount");
    if(index_unreadCount != -1) {
      model.unreadCount = cursor.getInt(index_unreadCount);
    }
    int index_removedMeFromChat = cursor.getColumnIndex("removedMeFromChat");
    if(index_removedMeFromChat != -1) {
      model.removedMeFromChat = cursor.getInt(index_removedMeFromChat);
    }
    int index_deletedAt = cursor.getColumnIndex("deletedAt");
    if(index_deletedAt != -1) {
      model.deletedAt = cursor.getLong(index_deletedAt);
    }
    int index_addAt = cursor.getColumnIndex("addAt");
    if(index_addAt != -1) {
      model.addAt = cursor.getLong(index_addAt);
    }
  }
  
  @Override
  public void updateAutoIncrement(Chat model, long id) {
    model.id = id;
  }
  
  @Override
  public long getAutoIncrementingId(Chat model) {
    return model.id;
  }
  
  @Override
  public String getAutoIncrementingColumnName() {
    return "id";
  }
  
  @Override
  public ConditionQueryBuilder<Chat> getPrimaryModelWhere(Chat model) {
    // Builds the condition "id = <model's id>" that picks out this model's row for updates and
    // deletes.
    return new ConditionQueryBuilder<Chat>(Chat.class, Condition.column("id").is(model.id));
  }

  @Override
  public ConditionQueryBuilder<Chat> createPrimaryModelWhere() {
    // Uses a "?" placeholder instead of a value, so the resulting condition can be compiled once
    // and bound with an id later.
    return new ConditionQueryBuilder<Chat>(Chat.class, Condition.column("id").is("?"));
  }
  
  @Override
  public String getCreationQuery() {
    // roomId is UNIQUE ON CONFLICT FAIL, so inserting a second Chat with an existing roomId fails
    // instead of replacing the row. removedMeFromChat, deletedAt and addAt default to 0 for rows
    // inserted without them.
    return "CREATE TABLE IF NOT EXISTS `Chat`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `roomId` TEXT UNIQUE ON CONFLICT FAIL, `owner` TEXT, `name` TEXT, `image` TEXT, `thumb` TEXT, `type` INTEGER, `lastMessageText` TEXT, `lastMessageType` INTEGER, `modified` INTEGER, `unreadCount` INTEGER, `removedMeFromChat` INTEGER DEFAULT 0, `deletedAt` INTEGER DEFAULT 0, `addAt` INTEGER DEFAULT 0);";
  }

  @Override
  public final Chat newInstance() {
    return new Chat();
  }
}
