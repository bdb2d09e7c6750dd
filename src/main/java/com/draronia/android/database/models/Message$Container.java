/*
 * Converts Message rows between SQLite and a DBFlow ModelContainer, which holds column values as
 * boxed objects keyed by field name. It binds container values into prepared statements and
 * ContentValues, reads cursor rows back into the container, and builds a Message from it. Every
 * key used equals a column-name constant from Message$Table, so one string serves as both
 * container key and column name. The id column is the auto-increment key. It is left out of
 * bindToStatement and bindToInsertValues, written back through updateAutoIncrement, and read by
 * exists, getPrimaryModelWhere and getAutoIncrementingId.
 */
package com.draronia.android.database.models;

import static com.draronia.android.database.models.Message$Table.*;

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
 * Its only own field is the column-type map filled in the constructor; every other method works
 * purely on the container and the statement, map or cursor passed in.
 */
public final class Message$Container extends ModelContainerAdapter<Message> {
  /**
   * Maps each container key to the Java type of its column; primitive class literals such as
   * long.class are stored here, not the boxed wrapper types the container's Object values actually
   * have.
   */
  private final Map<String, Class<?>> columnMap = new HashMap<String, Class<?>>();
  /**
   * Registers all 16 columns, id included; a key left out here makes getClassForColumn return null
   * for it.
   */
  public Message$Container(){
    columnMap.put("id", long.class);
    columnMap.put("messageId", String.class);
    columnMap.put("userId", String.class);
    columnMap.put("roomId", String.class);
    columnMap.put("type", int.class);
    columnMap.put("status", int.class);
    columnMap.put("message", String.class);
    columnMap.put("created", long.class);
    columnMap.put("localId", String.class);
    columnMap.put("lat", double.class);
    columnMap.put("lon", double.class);
    columnMap.put("fileId", String.class);
    columnMap.put("fileName", String.class);
    columnMap.put("localFilePath", String.class);
    columnMap.put("thumbId", String.class);
    columnMap.put("data", String.class);
  }

  @Override
  public final Class<?> getClassForColumn(String columnName) {
    // Returns null for any name not registered in the constructor, since HashMap.get yields null
    // for absent keys; lookup is case-sensitive, so "messageid" does not match "messageId".
    return columnMap.get(columnName);
  }

  @Override
  public Class<Message> getModelClass() {
    return Message.class;
  }

  @Override
  public String getTableName() {
    // TABLE_NAME and the upper-case column constants below come from the static import of
    // Message$Table.
    return TABLE_NAME;
  }

  @Override
  public void bindToStatement(SQLiteStatement sqLiteStatement,
      ModelContainer<Message, ?> modelContainer) {
    // Binds 15 values to positions 1 through 15 in fixed field order, skipping id, so the
    // statement's placeholders must list the columns in this same order without id; for example
    // messageId goes to 1, created to 7 and data to 15. A null value is bound as SQL NULL rather
    // than skipped, so no position keeps a binding from an earlier use of the statement.
    String messageId = (String)modelContainer.getValue("messageId");
    if(messageId!=null) {
      sqLiteStatement.bindString(1, (String)messageId);
    } else {
      sqLiteStatement.bindNull(1);
    }
    String userId = (String)modelContainer.getValue("userId");
    if(userId!=null) {
      sqLiteStatement.bindString(2, (String)userId);
    } else {
      sqLiteStatement.bindNull(2);
    }
    String roomId = (String)modelContainer.getValue("roomId");
    if(roomId!=null) {
      sqLiteStatement.bindString(3, (String)roomId);
    } else {
      sqLiteStatement.bindNull(3);
    }
    // The boxed Integer is widened to long because SQLiteStatement has bindLong but no int binder;
    // status at position 5 works the same way.
    Integer type = (Integer)modelContainer.getValue("type");
    if(type!=null) {
      sqLiteStatement.bindLong(4, (int)type);
    } else {
      sqLiteStatement.bindNull(4);
    }
    Integer status = (Integer)modelContainer.getValue("status");
    if(status!=null) {
      sqLiteStatement.bindLong(5, (int)status);
    } else {
      sqLiteStatement.bindNull(5);
    }
    String message = (String)modelContainer.getValue("message");
    if(message!=null) {
      sqLiteStatement.bindString(6, (String)message);
    } else {
      sqLiteStatement.bindNull(6);
    }
    Long created = (Long)modelContainer.getValue("created");
    if(created!=null) {
      sqLiteStatement.bindLong(7, (long)created);
    } else {
      sqLiteStatement.bindNull(7);
    }
    String localId = (String)modelContainer.getValue("localId");
    if(localId!=null) {
      sqLiteStatement.bindString(8, (String)localId);
    } else {
      sqLiteStatement.bindNull(8);
    }
    // lat and lon go through bindDouble so they are stored as REAL values at positions 9 and 10.
    Double lat = (Double)modelContainer.getValue("lat");
    if(lat!=null) {
      sqLiteStatement.bindDouble(9, (double)lat);
    } else {
      sqLiteStatement.bindNull(9);
    }
    Double lon = (Double)modelContainer.getValue("lon");
    if(lon!=null) {
      sqLiteStatement.bindDouble(10, (double)lon);
    } else {
      sqLiteStatement.bindNull(10);
    }
    String fileId = (String)modelContainer.getValue("fileId");
    if(fileId!=null) {
      sqLiteStatement.bindString(11, (String)fileId);
    } else {
      sqLiteStatement.bindNull(11);
    }
    String fileName = (String)modelContainer.getValue("fileName");
    if(fileName!=null) {
      sqLiteStatement.bindString(12, (String)fileName);
    } else {
      sqLiteStatement.bindNull(12);
    }
    String localFilePath = (String)modelContainer.getValue("localFilePath");
    if(localFilePath!=null) {
      sqLiteStatement.bindString(13, (String)localFilePath);
    } else {
      sqLiteStatement.bindNull(13);
    }
    String thumbId = (String)modelContainer.getValue("thumbId");
    if(thumbId!=null) {
      sqLiteStatement.bindString(14, (String)thumbId);
    } else {
      sqLiteStatement.bindNull(14);
    }
    // data takes the last position, 15; adding a column means a new index here plus entries in the
    // constructor, both ContentValues binders, toModel and loadFromCursor.
    String data = (String)modelContainer.getValue("data");
    if(data!=null) {
      sqLiteStatement.bindString(15, (String)data);
    } else {
      sqLiteStatement.bindNull(15);
    }
  }

  @Override
  public void bindToContentValues(ContentValues contentValues,
      ModelContainer<Message, ?> modelContainer) {
    // Unlike the statement and insert binders this one includes id; with a null id the map gets an
    // explicit NULL for id instead of leaving the key out.
    Long id = (Long)modelContainer.getValue("id");
    if(id!=null) {
      contentValues.put(ID, (long)id);
    } else {
      contentValues.putNull(ID);
    }
    String messageId = (String)modelContainer.getValue("messageId");
    if(messageId!=null) {
      contentValues.put(MESSAGEID, (String)messageId);
    } else {
      contentValues.putNull(MESSAGEID);
    }
    String userId = (String)modelContainer.getValue("userId");
    if(userId!=null) {
      contentValues.put(USERID, (String)userId);
    } else {
      contentValues.putNull(USERID);
    }
    String roomId = (String)modelContainer.getValue("roomId");
    if(roomId!=null) {
      contentValues.put(ROOMID, (String)roomId);
    } else {
      contentValues.putNull(ROOMID);
    }
    Integer type = (Integer)modelContainer.getValue("type");
    if(type!=null) {
      contentValues.put(TYPE, (int)type);
    } else {
      contentValues.putNull(TYPE);
    }
    Integer status = (Integer)modelContainer.getValue("status");
    if(status!=null) {
      contentValues.put(STATUS, (int)status);
    } else {
      contentValues.putNull(STATUS);
    }
    String message = (String)modelContainer.getValue("message");
    if(message!=null) {
      contentValues.put(MESSAGE, (String)message);
    } else {
      contentValues.putNull(MESSAGE);
    }
    Long created = (Long)modelContainer.getValue("created");
    if(created!=null) {
      contentValues.put(CREATED, (long)created);
    } else {
      contentValues.putNull(CREATED);
    }
    String localId = (String)modelContainer.getValue("localId");
    if(localId!=null) {
      contentValues.put(LOCALID, (String)localId);
    } else {
      contentValues.putNull(LOCALID);
    }
    Double lat = (Double)modelContainer.getValue("lat");
    if(lat!=null) {
      contentValues.put(LAT, (double)lat);
    } else {
      contentValues.putNull(LAT);
    }
    Double lon = (Double)modelContainer.getValue("lon");
    if(lon!=null) {
      contentValues.put(LON, (double)lon);
    } else {
      contentValues.putNull(LON);
    }
    String fileId = (String)modelContainer.getValue("fileId");
    if(fileId!=null) {
      contentValues.put(FILEID, (String)fileId);
    } else {
      contentValues.putNull(FILEID);
    }
    String fileName = (String)modelContainer.getValue("fileName");
    if(fileName!=null) {
      contentValues.put(FILENAME, (String)fileName);
    } else {
      contentValues.putNull(FILENAME);
    }
    String localFilePath = (String)modelContainer.getValue("localFilePath");
    if(localFilePath!=null) {
      contentValues.put(LOCALFILEPATH, (String)localFilePath);
    } else {
      contentValues.putNull(LOCALFILEPATH);
    }
    String thumbId = (String)modelContainer.getValue("thumbId");
    if(thumbId!=null) {
      contentValues.put(THUMBID, (String)thumbId);
    } else {
      contentValues.putNull(THUMBID);
    }
    String data = (String)modelContainer.getValue("data");
    if(data!=null) {
      contentValues.put(DATA, (String)data);
    } else {
      contentValues.putNull(DATA);
    }
  }

  @Override
  public void bindToInsertValues(ContentValues contentValues,
      ModelContainer<Message, ?> modelContainer) {
    // Same fields as bindToContentValues minus id, so the database can assign the auto-increment
    // key on insert; ContentValues is keyed by name, so the order of puts here does not matter.
    String messageId = (String)modelContainer.getValue("messageId");
    if(messageId!=null) {
      contentValues.put(MESSAGEID, (String)messageId);
    } else {
      contentValues.putNull(MESSAGEID);
    }
    String userId = (String)modelContainer.getValue("userId");
    if(userId!=null) {
      contentValues.put(USERID, (String)userId);
    } else {
      contentValues.putNull(USERID);
    }
    String roomId = (String)modelContainer.getValue("roomId");
    if(roomId!=null) {
      contentValues.put(ROOMID, (String)roomId);
    } else {
      contentValues.putNull(ROOMID);
    }
    Integer type = (Integer)modelContainer.getValue("type");
    if(type!=null) {
      contentValues.put(TYPE, (int)type);
    } else {
      contentValues.putNull(TYPE);
    }
    Integer status = (Integer)modelContainer.getValue("status");
    if(status!=null) {
      contentValues.put(STATUS, (int)status);
    } else {
      contentValues.putNull(STATUS);
    }
    String message = (String)modelContainer.getValue("message");
    if(message!=null) {
      contentValues.put(MESSAGE, (String)message);
    } else {
      contentValues.putNull(MESSAGE);
    }
    Long created = (Long)modelContainer.getValue("created");
    if(created!=null) {
      contentValues.put(CREATED, (long)created);
    } else {
      contentValues.putNull(CREATED);
    }
    String localId = (String)modelContainer.getValue("localId");
    if(localId!=null) {
      contentValues.put(LOCALID, (String)localId);
    } else {
      contentValues.putNull(LOCALID);
    }
    Double lat = (Double)modelContainer.getValue("lat");
    if(lat!=null) {
      contentValues.put(LAT, (double)lat);
    } else {
      contentValues.putNull(LAT);
    }
    Double lon = (Double)modelContainer.getValue("lon");
    if(lon!=null) {
      contentValues.put(LON, (double)lon);
    } else {
      contentValues.putNull(LON);
    }
    String fileId = (String)modelContainer.getValue("fileId");
    if(fileId!=null) {
      contentValues.put(FILEID, (String)fileId);
    } else {
      contentValues.putNull(FILEID);
    }
    String fileName = (String)modelContainer.getValue("fileName");
    if(fileName!=null) {
      contentValues.put(FILENAME, (String)fileName);
    } else {
      contentValues.putNull(FILENAME);
    }
    String localFilePath = (String)modelContainer.getValue("localFilePath");
    if(localFilePath!=null) {
      contentValues.put(LOCALFILEPATH, (String)localFilePath);
    } else {
      contentValues.putNull(LOCALFILEPATH);
    }
    String thumbId = (String)modelContainer.getValue("thumbId");
    if(thumbId!=null) {
      contentValues.put(THUMBID, (String)thumbId);
    } else {
      contentValues.putNull(THUMBID);
    }
    String data = (String)modelContainer.getValue("data");
    if(data!=null) {
      contentValues.put(DATA, (String)data);
    } else {
      contentValues.putNull(DATA);
    }
  }

  @Override
  public boolean exists(ModelContainer<Message, ?> modelContainer) {
    // Treats any id above zero as an existing row, so 0 or a negative id counts as not yet stored;
    // e.g. id 42 gives true and id 0 gives false. The cast unboxes the Object, so id must be
    // present as a Long.
    return ((long)modelContainer.getValue("id")>0);
  }

  @Override
  public ConditionQueryBuilder<Message> getPrimaryModelWhere(
      ModelContainer<Message, ?> modelContainer) {
    // Builds a WHERE clause matching rows whose id equals the container's current id value.
    return new ConditionQueryBuilder<Message>(Message.class,
            Condition.column("id").is(modelContainer.getValue("id")));
  }

  @Override
  public Message toModel(ModelContainer<Message, ?> modelContainer) {
    // Starts from a new Message, so any field with no entry or a null entry in the container keeps
    // whatever default Message itself gives it.
    Message model = new Message();
    Object id = modelContainer.getValue("id");
    if(id!=null) {
      // Casting an Object to long unboxes through Long, so the stored value must be a Long, not an
      // Integer; the int and double casts below likewise need Integer and Double.
      model.id = (long) id;
    }
    Object messageId = modelContainer.getValue("messageId");
    if(messageId!=null) {
      model.messageId = (String) messageId;
    }
    Object userId = modelContainer.getValue("userId");
    if(userId!=null) {
      model.userId = (String) userId;
    }
    Object roomId = modelContainer.getValue("roomId");
    if(roomId!=null) {
      model.roomId = (String) roomId;
    }
    Object type = modelContainer.getValue("type");
    if(type!=null) {
      model.type = (int) type;
    }
    Object status = modelContainer.getValue("status");
    if(status!=null) {
      model.status = (int) status;
    }
    Object message = modelContainer.getValue("message");
    if(message!=null) {
      model.message = (String) message;
    }
    Object created = modelContainer.getValue("created");
    if(created!=null) {
      model.created = (long) created;
    }
    Object localId = modelContainer.getValue("localId");
    if(localId!=null) {
      model.localId = (String) localId;
    }
    Object lat = modelContainer.getValue("lat");
    if(lat!=null) {
      model.lat = (double) lat;
    }
    Object lon = modelContainer.getValue("lon");
    if(lon!=null) {
      model.lon = (double) lon;
    }
    Object fileId = modelContainer.getValue("fileId");
    if(fileId!=null) {
      model.fileId = (String) fileId;
    }
    Object fileName = modelContainer.getValue("fileName");
    if(fileName!=null) {
      model.fileName = (String) fileName;
    }
    Object localFilePath = modelContainer.getValue("localFilePath");
    if(localFilePath!=null) {
      model.localFilePath = (String) localFilePath;
    }
    Object thumbId = modelContainer.getValue("thumbId");
    if(thumbId!=null) {
      model.thumbId = (String) thumbId;
    }
    Object data = modelContainer.getValue("data");
    if(data!=null) {
      model.data = (String) data;
    }
    return model;
  }

  @Override
  public void loadFromCursor(Cursor cursor,
      ModelContainer<Message, ?> modelContainer) {
    // getColumnIndex returns -1 when the cursor's projection lacks the column, so a partial query
    // fills only the keys it selected and leaves other container entries untouched.
    int id_index = cursor.getColumnIndex("id");
    if(id_index != -1) {
      // Primitive getters cannot return null, so id, type, status, created, lat and lon get no
      // isNull check and are stored as boxed numbers.
      modelContainer.put("id", cursor.getLong(id_index));
    }
    int messageId_index = cursor.getColumnIndex("messageId");
    if(messageId_index != -1) {
      // String columns check isNull first so a SQL NULL becomes an explicit null entry in the
      // container rather than a missing key.
      if(cursor.isNull(messageId_index)) {
        modelContainer.put("messageId", null);
      } else {
        modelContainer.put("messageId", cursor.getString(messageId_index));
      }
    }
    int userId_index = cursor.getColumnIndex("userId");
    if(userId_index != -1) {
      if(cursor.isNull(userId_index)) {
        modelContainer.put("userId", null);
      } else {
        modelContainer.put("userId", cursor.getString(userId_index));
      }
    }
    int roomId_index = cursor.getColumnIndex("roomId");
    if(roomId_index != -1) {
      if(cursor.isNull(roomId_index)) {
        modelContainer.put("roomId", null);
      } else {
        modelContainer.put("roomId", cursor.getString(roomId_index));
      }
    }
    int type_index = cursor.getColumnIndex("type");
    if(type_index != -1) {
      // getInt autoboxes to Integer, the same type the binders and toModel cast this key to.
      modelContainer.put("type", cursor.getInt(type_index));
    }
    int status_index = cursor.getColumnIndex("status");
    if(status_index != -1) {
      modelContainer.put("status", cursor.getInt(status_index));
    }
    int message_index = cursor.getColumnIndex("message");
    if(message_index != -1) {
      if(cursor.isNull(message_index)) {
        modelContainer.put("message", null);
      } else {
        modelContainer.put("message", cursor.getString(message_index));
      }
    }
    int created_index = cursor.getColumnIndex("created");
    if(created_index != -1) {
      // getLong autoboxes to Long, matching the casts in the binders and toModel.
      modelContainer.put("created", cursor.getLong(created_index));
    }
    int localId_index = cursor.getColumnIndex("localId");
    if(localId_index != -1) {
      if(cursor.isNull(localId_index)) {
        modelContainer.put("localId", null);
      } else {
        modelContainer.put("localId", cursor.getString(localId_index));
      }
    }
    int lat_index = cursor.getColumnIndex("lat");
    if(lat_index != -1) {
      modelContainer.put("lat", cursor.getDouble(lat_index));
    }
    int lon_index = cursor.getColumnIndex("lon");
    if(lon_index != -1) {
      modelContainer.put("lon", cursor.getDouble(lon_index));
    }
    int fileId_index = cursor.getColumnIndex("fileId");
    if(fileId_index != -1) {
      if(cursor.isNull(fileId_index)) {
        modelContainer.put("fileId", null);
      } else {
        modelContainer.put("fileId", cursor.getString(fileId_index));
      }
    }
    int fileName_index = cursor.getColumnIndex("fileName");
    if(fileName_index != -1) {
      if(cursor.isNull(fileName_index)) {
        modelContainer.put("fileName", null);
      } else {
        modelContainer.put("fileName", cursor.getString(fileName_index));
      }
    }
    int localFilePath_index = cursor.getColumnIndex("localFilePath");
    if(localFilePath_index != -1) {
      if(cursor.isNull(localFilePath_index)) {
        modelContainer.put("localFilePath", null);
      } else {
        modelContainer.put("localFilePath", cursor.getString(localFilePath_index));
      }
    }
    int thumbId_index = cursor.getColumnIndex("thumbId");
    if(thumbId_index != -1) {
      if(cursor.isNull(thumbId_index)) {
        modelContainer.put("thumbId", null);
      } else {
        modelContainer.put("thumbId", cursor.getString(thumbId_index));
      }
    }
    int data_index = cursor.getColumnIndex("data");
    if(data_index != -1) {
      if(cursor.isNull(data_index)) {
        modelContainer.put("data", null);
      } else {
        modelContainer.put("data", cursor.getString(data_index));
      }
    }
  }

  @Override
  public void updateAutoIncrement(ModelContainer<Message, ?> modelContainer, long id) {
    // The long argument autoboxes to Long; once stored, exists returns true for any positive id
    // and getPrimaryModelWhere matches that row.
    modelContainer.put("id", id);
  }

  @Override
  public long getAutoIncrementingId(ModelContainer<Message, ?> modelContainer) {
    // Unboxes the id entry, which must be present as a Long, the same requirement exists has.
    return (long)modelContainer.getValue("id");
  }
}
