/*
 * Moves Chat data between SQLite and a DBFlow ModelContainer, a map-like holder of column values
 * keyed by column name, instead of a Chat object. Every method reads or writes values with
 * getValue and put, using the same column names as the table. loadFromCursor boxes int columns as
 * Integer and long columns as Long. The binding and toModel methods cast back to exactly those
 * boxed types, so the types stored in a container must match columnMap. Unlike the object adapter,
 * a missing or null numeric value is written to the database as SQL NULL.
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

public final class Chat$Container extends ModelContainerAdapter<Chat> {
  
  /**
   * Column name to Java field type, filled once in the constructor. DBFlow queries it through
   * getClassForColumn to learn how to treat each container value.
   */
  private final Map<String, Class<?>> columnMap = new HashMap<>();
  
  /**
   * Maps each column name to its field type, for building a {@link com.raizlabs.android.dbflow.structure.container.ModelContainer}.
   */
  public Chat$Container() {
    // The primitive classes here match the Chat field types. id, modified, deletedAt and addAt are
    // long, and the int columns are type, lastMessageType, unreadCount and removedMeFromChat.
    columnMap.put("id", long.class);
    columnMap.put("roomId", String.class);
    columnMap.put("owner", String.class);
    columnMap.put("name", String.class);
    columnMap.put("image", String.class);
    columnMap.put("thumb", String.class);
    columnMap.put("type", int.class);
    columnMap.put("lastMessageText", String.class);
    columnMap.put("lastMessageType", int.class);
    columnMap.put("modified", long.class);
    columnMap.put("unreadCount", int.class);
    columnMap.put("removedMeFromChat", int.class);
    columnMap.put("deletedAt", long.class);
    columnMap.put("addAt", long.class);
  }

  @Override
  public final Class<?> getClassForColumn(String columnName) {
    return columnMap.get(columnName);
  }
  
  @Override
  public Class<Chat> getModelClass() {
    return Chat.class;
  }

  @Override
  public String getTableName() {
    return "Chat";
  }
  
  @Override
  public void bindToStatement(SQLiteStatement statement, ModelContainer<Chat, ?> modelContainer) {
    String modelroomId = (String) modelContainer.getValue("roomId");
    if (modelroomId != null) {
      statement.bindString(1, (String) modelroomId);
    } else {
      statement.bindNull(1);
    }
    String modelowner = (String) modelContainer.getValue("owner");
    if (modelowner != null) {
      statement.bindString(2, (String) modelowner);
    } else {
      statement.bindNull(2);
    }
    String modelname = (String) modelContainer.getValue("name");
    if (modelname != null) {
      statement.bindString(3, (String) modelname);
    } else {
      statement.bindNull(3);
    }
    String modelimage = (String) modelContainer.getValue("image");
    if (modelimage != null) {
      statement.bindString(4, (String) modelimage);
    } else {
      statement.bindNull(4);
    }
    String modelthumb = (String) modelContainer.getValue("thumb");
    if (modelthumb != null) {
      statement.bindString(5, (String) modelthumb);
    } else {
      statement.bindNull(5);
    }
    // The cast requires an Integer. A container holding a Long under "type" would throw
    // ClassCastException here. This is why loadFromCursor stores int columns through getInt, which
    // autoboxes to Integer.
    Integer modeltype = (Integer) modelContainer.getValue("type");
    if (modeltype != null) {
      statement.bindLong(6, (int) modeltype);
    } else {
      statement.bindNull(6);
    }
    String modellastMessageText = (String) modelContainer.getValue("lastMessageText");
    if (modellastMessageText != null) {
      statement.bindString(7, (String) modellastMessageText);
    } else {
      statement.bindNull(7);
    }
    Integer modellastMessageType = (Integer) modelContainer.getValue("lastMessageType");
    if (modellastMessageType != null) {
      statement.bindLong(8, (int) modellastMessageType);
    } else {
      statement.bindNull(8);
    }
    // long columns are cast to Long, which matches what loadFromCursor stores via getLong and what
    // updateAutoIncrement stores for id.
    Long modelmodified = (Long) modelContainer.getValue("modified");
    if (modelmodified != null) {
      statement.bindLong(9, (long) modelmodified);
    } else {
      statement.bindNull(9);
    }
    Integer modelunreadCount = (Integer) modelContainer.getValue("unreadCount");
    if (modelunreadCount != null) {
      statement.bindLong(10, (int) modelunreadCount);
    } else {
      statement.bindNull(10);
    }
    Integer modelremovedMeFromChat = (Integer) modelContainer.getValue("removedMeFromChat");
    if (modelremovedMeFromChat != null) {
      statement.bindLong(11, (int) modelremovedMeFromChat);
    } else {
      statement.bindNull(11);
    }
    Long modeldeletedAt = (Long) modelContainer.getValue("deletedAt");
    if (modeldeletedAt != null) {
      statement.bindLong(12, (long) modeldeletedAt);
    } else {
      statement.bindNull(12);
    }
    Long modeladdAt = (Long) modelContainer.getValue("addAt");
    if (modeladdAt != null) {
      statement.bindLong(13, (long) modeladdAt);
    } else {
      statement.bindNull(13);
    }
  }
  
  @Override
  public void bindToContentValues(ContentValues contentValues, ModelContainer<Chat, ?> modelContainer) {
    Long modelid = (Long) modelContainer.getValue("id");
    if (modelid != null) {
      contentValues.put("id", (Long) modelid);
    }  else {
      contentValues.putNull("id");
    }
    String modelroomId = (String) modelContainer.getValue("roomId");
    if (modelroomId != null) {
      contentValues.put("roomId", (String) modelroomId);
    } else {
      contentValues.putNull("roomId");
    }
    String modelowner = (String) modelContainer.getValue("owner");
    if (modelowner != null) {
      contentValues.put("owner", (String) modelowner);
    } else {
      contentValues.putNull("owner");
    }
    String modelname = (String) modelContainer.getValue("name");
    if (modelname != null) {
      contentValues.put("name", (String) modelname);
    } else {
      contentValues.putNull("name");
    }
    String modelimage = (String) modelContainer.getValue("image");
    if (modelimage != null) {
      contentValues.put("image", (String) modelimage);
    } else {
      contentValues.putNull("image");
    }
    String modelthumb = (String) modelContainer.getValue("thumb");
    if (modelthumb != null) {
      contentValues.put("thumb", (String) modelthumb);
    } else {
      contentValues.putNull("thumb");
    }
    Integer modeltype = (Integer) modelContainer.getValue("type");
    if (modeltype != null) {
      contentValues.put("type", (Integer) modeltype);
    } else {
      contentValues.putNull("type");
    }
    String modellastMessageText = (String) modelContainer.getValue("lastMessageText");
    if (modellastMessageText != null) {
      contentValues.put("lastMessageText", (String) modellastMessageText);
    } else {
      contentValues.putNull("lastMessageText");
    }
    Integer modellastMessageType = (Integer) modelContainer.getValue("lastMessageType");
    if (modellastMessageType != null) {
      contentValues.put("lastMessageType", (Integer) modellastMessageType);
    } else {
      contentValues.putNull("lastMessageType");
    }
    Long modelmodified = (Long) modelContainer.getValue("modified");
    if (modelmodified != null) {
      contentValues.put("modified", (Long) modelmodified);
    } else {
      contentValues.putNull("modified");
    }
    Integer modelunreadCount = (Integer) modelContainer.getValue("unreadCount");
    if (modelunreadCount != null) {
      contentValues.put("unreadCount", (Integer) modelunreadCount);
    } else {
      contentValues.putNull("unreadCount");
    }
    Integer modelremovedMeFromChat = (Integer) modelContainer.getValue("removedMeFromChat");
    if (modelremovedMeFromChat != null) {
      contentValues.put("removedMeFromChat", (Integer) modelremovedMeFromChat);
    } else {
      contentValues.putNull("removedMeFromChat");
    }
    Long modeldeletedAt = (Long) modelContainer.getValue("deletedAt");
    if (modeldeletedAt != null) {
      contentValues.put("deletedAt", (Long) modeldeletedAt);
    } else {
      contentValues.putNull("deletedAt");
    }
    Long modeladdAt = (Long) modelContainer.getValue("addAt");
    if (modeladdAt != null) {
      contentValues.put("addAt", (Long) modeladdAt);
    } else {
      contentValues.putNull("addAt");
    }
  }
  
  @Override
  public void bindToInsertValues(ContentValues contentValues, ModelContainer<Chat, ?> modelContainer) {
    String modelroomId = (String) modelContainer.getValue("roomId");
    if (modelroomId != null) {
      contentValues.put("roomId", (String) modelroomId);
    } else {
      contentValues.putNull("roomId");
    }
    String modelowner = (String) modelContainer.getValue("owner");
    if (modelowner != null) {
      contentValues.put("owner", (String) modelowner);
    } else {
      contentValues.putNull("owner");
    }
    String modelname = (String) modelContainer.getValue("name");
    if (modelname != null) {
      contentValues.put("name", (String) modelname);
    } else {
      contentValues.putNull("name");
    }
    String modelimage = (String) modelContainer.getValue("image");
    if (modelimage != null) {
      contentValues.put("image", (String) modelimage);
    } else {
      contentValues.putNull("image");
    }
    String modelthumb = (String) modelContainer.getValue("thumb");
    if (modelthumb != null) {
      contentValues.put("thumb", (String) modelthumb);
    } else {
      contentValues.putNull("thumb");
    }
    Integer modeltype = (Integer) modelContainer.getValue("type");
    if (modeltype != null) {
      contentValues.put("type", (Integer) modeltype);
    } else {
      contentValues.putNull("type");
    }
    String modellastMessageText = (String) modelContainer.getValue("lastMessageText");
    if (modellastMessageText != null) {
      contentValues.put("lastMessageText", (String) modellastMessageText);
    } else {
      contentValues.putNull("lastMessageText");
    }
    Integer modellastMessageType = (Integer) modelContainer.getValue("lastMessageType");
    if (modellastMessageType != null) {
      contentValues.put("lastMessageType", (Integer) modellastMessageType);
    } else {
      contentValues.putNull("lastMessageType");
    }
    Long modelmodified = (Long) modelContainer.getValue("modified");
    if (modelmodified != null) {
      contentValues.put("modified", (Long) modelmodified);
    } else {
      contentValues.putNull("modified");
    }
    Integer modelunreadCount = (Integer) modelContainer.getValue("unreadCount");
    if (modelunreadCount != null) {
      contentValues.put("unreadCount", (Integer) modelunreadCount);
    } else {
      contentValues.putNull("unreadCount");
    }
    Integer modelremovedMeFromChat = (Integer) modelContainer.getValue("removedMeFromChat");
    if (modelremovedMeFromChat != null) {
      contentValues.put("removedMeFromChat", (Integer) modelremovedMeFromChat);
    } else {
      contentValues.putNull("removedMeFromChat");
    }
    Long modeldeletedAt = (Long) modelContainer.getValue("deletedAt");
    if (modeldeletedAt != null) {
      contentValues.put("deletedAt", (Long) modeldeletedAt);
    } else {
      contentValues.putNull("deletedAt");
    }
    Long modeladdAt = (Long) modelContainer.getValue("addAt");
    if (modeladdAt != null) {
      contentValues.put("addAt", (Long) modeladdAt);
    } else {
      contentValues.putNull("addAt");
    }
  }
  
  @Override
  public boolean exists(ModelContainer<Chat, ?> modelContainer) {
    Long id = (Long) modelContainer.getValue("id");
    return id > 0;
  }
  
  @Override
  public ConditionQueryBuilder<Chat> getPrimaryModelWhere(ModelContainer<Chat, ?> modelContainer) {
    return new ConditionQueryBuilder<Chat>(Chat.class, Condition.column("id").is(modelContainer.getValue("id")));
  }
  
  @Override
  public Chat toModel(ModelContainer<Chat, ?> modelContainer) {
    Chat model = new Chat();
    Long valueid = (Long) modelContainer.getValue("id");
    if (valueid != null) {
      model.id = valueid;
    }
    String valueroomId = (String) modelContainer.getValue("roomId");
    if (valueroomId != null) {
      model.roomId = valueroomId;
    }
    String valueowner = (String) modelContainer.getValue("owner");
    if (valueowner != null) {
      model.owner = valueowner;
    }
    String valuename = (String) modelContainer.getValue("name");
    if (valuename != null) {
      model.name = valuename;
    }
    String valueimage = (String) modelContainer.getValue("image");
    if (valueimage != null) {
      model.image = valueimage;
    }
    String valuethumb = (String) modelContainer.getValue("thumb");
    if (valuethumb != null) {
      model.thumb = valuethumb;
    }
    Integer valuetype = (Integer) modelContainer.getValue("type");
    if (valuetype != null) {
      model.type = valuetype;
    }
    String valuelastMessageText = (String) modelContainer.getValue("lastMessageText");
    if (valuelastMessageText != null) {
      model.lastMessageText = valuelastMessageText;
    }
    Integer valuelastMessageType = (Integer) modelContainer.getValue("lastMessageType");
    if (valuelastMessageType != null) {
      model.lastMessageType = valuelastMessageType;
    }
    Long valuemodified = (Long) modelContainer.getValue("modified");
    if (valuemodified != null) {
      model.modified = valuemodified;
    }
    Integer valueunreadCount = (Integer) modelContainer.getValue("unreadCount");
    if (valueunreadCount != null) {
      model.unreadCount = valueunreadCount;
    }
    Integer valueremovedMeFromChat = (Integer) modelContainer.getValue("removedMeFromChat");
    if (valueremovedMeFromChat != null) {
      model.removedMeFromChat = valueremovedMeFromChat;
    }
    Long valuedeletedAt = (Long) modelContainer.getValue("deletedAt");
    if (valuedeletedAt != null) {
      model.deletedAt = valuedeletedAt;
    }
    Long valueaddAt = (Long) modelContainer.getValue("addAt");
    if (valueaddAt != null) {
      model.addAt = valueaddAt;
    }
    return model;
  }
  
  @Override
  public void loadFromCursor(Cursor cursor, ModelContainer<Chat, ?> modelContainer) {
    int index_id = cursor.getColumnIndex("id");
    if(index_id != -1) {
      modelContainer.put("id", cursor.getLong(index_id));
    }
    int index_roomId = cursor.getColumnIndex("roomId");
    if(index_roomId != -1) {
      if (cursor.isNull(index_roomId)) {
        // An explicit null is stored so the key exists with a null value, which the binding
        // methods then turn into SQL NULL.
        modelContainer.put("roomId", null);
      } else {
        modelContainer.put("roomId", cursor.getString(index_roomId));
      }
    }
    int index_owner = cursor.getColumnIndex("owner");
    if(index_owner != -1) {
      if (cursor.isNull(index_owner)) {
        modelContainer.put("owner", null);
      } else {
        modelContainer.put("owner", cursor.getString(index_owner));
      }
    }
    int index_name = cursor.getColumnIndex("name");
    if(index_name != -1) {
      if (cursor.isNull(index_name)) {
        modelContainer.put("name", null);
      } else {
        modelContainer.put("name", cursor.getString(index_name));
      }
    }
    int index_image = cursor.getColumnIndex("image");
    if(index_image != -1) {
      if (cursor.isNull(index_image)) {
        modelContainer.put("image", null);
      } else {
        modelContainer.put("image", cursor.getString(index_image));
      }
    }
    int index_thumb = cursor.getColumnIndex("thumb");
    if(index_thumb != -1) {
      if (cursor.isNull(index_thumb)) {
        modelContainer.put("thumb", null);
      } else {
        modelContainer.put("thumb", cursor.getString(index_thumb));
      }
    }
    int index_type = cursor.getColumnIndex("type");
    if(index_type != -1) {
      // getInt returns a primitive int that autoboxes to Integer on put, matching the (Integer)
      // casts in the binding methods and toModel.
      modelContainer.put("type", cursor.getInt(index_type));
    }
    int index_lastMessageText = cursor.getColumnIndex("lastMessageText");
    if(index_lastMessageText != -1) {
      if (cursor.isNull(index_lastMessageText)) {
        modelContainer.put("lastMessageText", null);
      } else {
        modelContainer.put("lastMessageText", cursor.getString(index_lastMessageText));
      }
    }
    int index_lastMessageType = cursor.getColumnIndex("lastMessageType");
    if(index_lastMessageType != -1) {
      modelContainer.put("lastMessageType", cursor.getInt(index_lastMessageType));
    }
    int index_modified = cursor.getColumnIndex("modified");
    if(index_modified != -1) {
      modelContainer.put("modified", cursor.getLong(index_modified));
    }
    int index_unreadCount = cursor.getColumnIndex("unreadCount");
    if(index_unreadCount != -1) {
      modelContainer.put("unreadCount", cursor.getInt(index_unreadCount));
    }
    int index_removedMeFromChat = cursor.getColumnIndex("removedMeFromChat");
    if(index_removedMeFromChat != -1) {
      modelContainer.put("removedMeFromChat", cursor.getInt(index_removedMeFromChat));
    }
    int index_deletedAt = cursor.getColumnIndex("deletedAt");
    if(index_deletedAt != -1) {
      modelContainer.put("deletedAt", cursor.getLong(index_deletedAt));
    }
    int index_addAt = cursor.getColumnIndex("addAt");
    if(index_addAt != -1) {
      modelContainer.put("addAt", cursor.getLong(index_addAt));
    }
  }
  
  @Override
  public void updateAutoIncrement(ModelContainer<Chat, ?> modelContainer, long id) {
    // The long argument autoboxes to Long, so getAutoIncrementingId and the id casts elsewhere can
    // read it back.
    modelContainer.put("id", id);
  }
  
  @Override
  public long getAutoIncrementingId(ModelContainer<Chat, ?> modelContainer) {
    // Unboxes the stored Long. It relies on id having been put earlier, for example by
    // loadFromCursor or updateAutoIncrement.
    return (Long) modelContainer.getValue("id");
  }
}
