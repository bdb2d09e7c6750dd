/*
 * Maps Message objects to and from the SQLite table `Message` through DBFlow's ModelAdapter. It
 * supplies the schema, binds fields to a compiled insert statement or to ContentValues, reads rows
 * back from a Cursor, and builds where-clauses on the auto-increment `id`. Both insert paths leave
 * `id` out so SQLite assigns it, and updateAutoIncrement stores the generated value on the model.
 * exists then treats any positive id as a stored row, so a fresh Message with id 0 counts as new.
 */
package com.draronia.android.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class Message$Adapter extends ModelAdapter<Message> {
	public Class<Message> getModelClass() {
		return Message.class;
	}

	/**
	 * Must stay equal to the table name in getInsertStatementQuery and getCreationQuery, since all
	 * three address the same table.
	 */
	public String getTableName() {
		return "Message";
	}

	protected final String getInsertStatementQuery() {
		// `id` is absent from the column list so AUTOINCREMENT picks it. The 15 placeholders
		// match, in order, the bind indexes 1 to 15 in bindToStatement. The uppercase names still
		// reach the camelCase columns because SQLite compares identifiers without regard to case.
		return "INSERT INTO `Message` (`MESSAGEID`, `USERID`, `ROOMID`, `TYPE`, `STATUS`, `MESSAGE`, `CREATED`, `LOCALID`, `LAT`, `LON`, `FILEID`, `FILENAME`, `LOCALFILEPATH`, `THUMBID`, `DATA`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	}

	/**
	 * Binds by 1-based position, so any change to the column order in the insert query must be
	 * mirrored here. Null strings are bound explicitly with bindNull, so a reused statement never
	 * keeps a value from an earlier row in that slot.
	 */
	public void bindToStatement(SQLiteStatement statement, Message model) {
		if(model.messageId != null) {
			statement.bindString(1, model.messageId);
		}
		else {
			statement.bindNull(1);
		}

		if(model.userId != null) {
			statement.bindString(2, model.userId);
		}
		else {
			statement.bindNull(2);
		}

		if(model.roomId != null) {
			statement.bindString(3, model.roomId);
		}
		else {
			statement.bindNull(3);
		}

		// type and status are primitives and are always bound, so the `DEFAULT 0` on status never
		// applies to rows inserted through this statement.
		statement.bindLong(4, model.type);
		statement.bindLong(5, model.status);
		if(model.message != null) {
			statement.bindString(6, model.message);
		}
		else {
			statement.bindNull(6);
		}

		statement.bindLong(7, model.created);
		if(model.localId != null) {
			statement.bindString(8, model.localId);
		}
		else {
			statement.bindNull(8);
		}

		// lat and lon are primitive doubles, so a message without a location is stored as 0.0
		// rather than NULL.
		statement.bindDouble(9, model.lat);
		statement.bindDouble(10, model.lon);
		if(model.fileId != null) {
			statement.bindString(11, model.fileId);
		}
		else {
			statement.bindNull(11);
		}

		if(model.fileName != null) {
			statement.bindString(12, model.fileName);
		}
		else {
			statement.bindNull(12);
		}

		if(model.localFilePath != null) {
			statement.bindString(13, model.localFilePath);
		}
		else {
			statement.bindNull(13);
		}

		if(model.thumbId != null) {
			statement.bindString(14, model.thumbId);
		}
		else {
			statement.bindNull(14);
		}

		if(model.data != null) {
			statement.bindString(15, model.data);
		}
		else {
			statement.bindNull(15);
		}
	}

	/**
	 * Same column set as bindToInsertValues plus `id`, so these values can target an existing row.
	 * Keys are the camelCase column names from the schema.
	 */
	public void bindToContentValues(ContentValues contentValues, Message model) {
		// An unsaved model has id 0, and that 0 is written as is.
		contentValues.put("id", Long.valueOf(model.id));
		if(model.messageId != null) {
			contentValues.put("messageId", model.messageId);
		}
		else {
			contentValues.putNull("messageId");
		}

		if(model.userId != null) {
			contentValues.put("userId", model.userId);
		}
		else {
			contentValues.putNull("userId");
		}

		if(model.roomId != null) {
			contentValues.put("roomId", model.roomId);
		}
		else {
			contentValues.putNull("roomId");
		}

		contentValues.put("type", Integer.valueOf(model.type));
		contentValues.put("status", Integer.valueOf(model.status));
		if(model.message != null) {
			contentValues.put("message", model.message);
		}
		else {
			contentValues.putNull("message");
		}

		contentValues.put("created", Long.valueOf(model.created));
		if(model.localId != null) {
			contentValues.put("localId", model.localId);
		}
		else {
			contentValues.putNull("localId");
		}

		contentValues.put("lat", Double.valueOf(model.lat));
		contentValues.put("lon", Double.valueOf(model.lon));
		if(model.fileId != null) {
			contentValues.put("fileId", model.fileId);
		}
		else {
			contentValues.putNull("fileId");
		}

		if(model.fileName != null) {
			contentValues.put("fileName", model.fileName);
		}
		else {
			contentValues.putNull("fileName");
		}

		if(model.localFilePath != null) {
			contentValues.put("localFilePath", model.localFilePath);
		}
		else {
			contentValues.putNull("localFilePath");
		}

		if(model.thumbId != null) {
			contentValues.put("thumbId", model.thumbId);
		}
		else {
			contentValues.putNull("thumbId");
		}

		if(model.data != null) {
			contentValues.put("data", model.data);
		}
		else {
			contentValues.putNull("data");
		}
	}

	/**
	 * Omits `id` so the insert lets SQLite generate it. The other fourteen keys and their null
	 * handling match bindToContentValues exactly.
	 */
	public void bindToInsertValues(ContentValues contentValues, Message model) {
		if(model.messageId != null) {
			contentValues.put("messageId", model.messageId);
		}
		else {
			contentValues.putNull("messageId");
		}

		if(model.userId != null) {
			contentValues.put("userId", model.userId);
		}
		else {
			contentValues.putNull("userId");
		}

		if(model.roomId != null) {
			contentValues.put("roomId", model.roomId);
		}
		else {
			contentValues.putNull("roomId");
		}

		contentValues.put("type", Integer.valueOf(model.type));
		contentValues.put("status", Integer.valueOf(model.status));
		if(model.message != null) {
			contentValues.put("message", model.message);
		}
		else {
			contentValues.putNull("message");
		}

		contentValues.put("created", Long.valueOf(model.created));
		if(model.localId != null) {
			contentValues.put("localId", model.localId);
		}
		else {
			contentValues.putNull("localId");
		}

		contentValues.put("lat", Double.valueOf(model.lat));
		contentValues.put("lon", Double.valueOf(model.lon));
		if(model.fileId != null) {
			contentValues.put("fileId", model.fileId);
		}
		else {
			contentValues.putNull("fileId");
		}

		if(model.fileName != null) {
			contentValues.put("fileName", model.fileName);
		}
		else {
			contentValues.putNull("fileName");
		}

		if(model.localFilePath != null) {
			contentValues.put("localFilePath", model.localFilePath);
		}
		else {
			contentValues.putNull("localFilePath");
		}

		if(model.thumbId != null) {
			contentValues.put("thumbId", model.thumbId);
		}
		else {
			contentValues.putNull("thumbId");
		}

		if(model.data != null) {
			contentValues.put("data", model.data);
		}
		else {
			contentValues.putNull("data");
		}
	}

	/**
	 * Relies on SQLite never handing out an id of 0 or less. For example, id 0 gives false and the
	 * model is treated as new, while id 7 gives true.
	 */
	public boolean exists(Message model) {
		return model.id > 0;
	}

	/**
	 * Each column is looked up by name and skipped when getColumnIndex returns -1. With a partial
	 * projection, fields for absent columns keep whatever the model already held.
	 */
	public void loadFromCursor(Cursor cursor, Message model) {
		int columnIndex = cursor.getColumnIndex("id");
		if(columnIndex != -1) {
			model.id = cursor.getLong(columnIndex);
		}

		columnIndex = cursor.getColumnIndex("messageId");
		if(columnIndex != -1) {
			// String fields check isNull first, so a NULL column becomes a null field rather than
			// depending on what getString returns.
			if(cursor.isNull(columnIndex)) {
				model.messageId = null;
			}
			else {
				model.messageId = cursor.getString(columnIndex);
			}
		}

		columnIndex = cursor.getColumnIndex("userId");
		if(columnIndex != -1) {
			if(cursor.isNull(columnIndex)) {
				model.userId = null;
			}
			else {
				model.userId = cursor.getString(columnIndex);
			}
		}

		columnIndex = cursor.getColumnIndex("roomId");
		if(columnIndex != -1) {
			if(cursor.isNull(columnIndex)) {
				model.roomId = null;
			}
			else {
				model.roomId = cursor.getString(columnIndex);
			}
		}

		columnIndex = cursor.getColumnIndex("type");
		if(columnIndex != -1) {
			// Primitive columns are read without a null check because their fields cannot hold
			// null.
			model.type = cursor.getInt(columnIndex);
		}

		columnIndex = cursor.getColumnIndex("status");
		if(columnIndex != -1) {
			model.status = cursor.getInt(columnIndex);
		}

		columnIndex = cursor.getColumnIndex("message");
		if(columnIndex != -1) {
			if(cursor.isNull(columnIndex)) {
				model.message = null;
			}
			else {
				model.message = cursor.getString(columnIndex);
			}
		}

		columnIndex = cursor.getColumnIndex("created");
		if(columnIndex != -1) {
			model.created = cursor.getLong(columnIndex);
		}

		columnIndex = cursor.getColumnIndex("localId");
		if(columnIndex != -1) {
			if(cursor.isNull(columnIndex)) {
				model.localId = null;
			}
			else {
				model.localId = cursor.getString(columnIndex);
			}
		}

		columnIndex = cursor.getColumnIndex("lat");
		if(columnIndex != -1) {
			model.lat = cursor.getDouble(columnIndex);
		}

		columnIndex = cursor.getColumnIndex("lon");
		if(columnIndex != -1) {
			model.lon = cursor.getDouble(columnIndex);
		}

		columnIndex = cursor.getColumnIndex("fileId");
		if(columnIndex != -1) {
			if(cursor.isNull(columnIndex)) {
				model.fileId = null;
			}
			else {
				model.fileId = cursor.getString(columnIndex);
			}
		}

		columnIndex = cursor.getColumnIndex("fileName");
		if(columnIndex != -1) {
			if(cursor.isNull(columnIndex)) {
				model.fileName = null;
			}
			else {
				model.fileName = cursor.getString(columnIndex);
			}
		}

		columnIndex = cursor.getColumnIndex("localFilePath");
		if(columnIndex != -1) {
			if(cursor.isNull(columnIndex)) {
				model.localFilePath = null;
			}
			else {
				model.localFilePath = cursor.getString(columnIndex);
			}
		}

		columnIndex = cursor.getColumnIndex("thumbId");
		if(columnIndex != -1) {
			if(cursor.isNull(columnIndex)) {
				model.thumbId = null;
			}
			else {
				model.thumbId = cursor.getString(columnIndex);
			}
		}

		columnIndex = cursor.getColumnIndex("data");
		if(columnIndex != -1) {
			if(cursor.isNull(columnIndex)) {
				model.data = null;
			}
			else {
				model.data = cursor.getString(columnIndex);
			}
		}
	}

	/**
	 * Writes the row id produced by an insert back into the model. After that, exists returns true
	 * and getPrimaryModelWhere can target the stored row.
	 */
	public void updateAutoIncrement(Message model, long id) {
		model.id = id;
	}

	/**
	 * Returns 0 for a model that has not been inserted yet.
	 */
	public long getAutoIncrementingId(Message model) {
		return model.id;
	}

	public String getAutoIncrementingColumnName() {
		return "id";
	}

	/**
	 * Builds a condition on `id` equal to the model's current id. For example, id 12 matches only
	 * the row whose `id` is 12, and id 0 matches nothing.
	 */
	public ConditionQueryBuilder<Message> getPrimaryModelWhere(Message model) {
		return new ConditionQueryBuilder<>(Message.class, Condition.column("id").is(model.id));
	}

	public ConditionQueryBuilder<Message> createPrimaryModelWhere() {
		// Uses "?" in place of a concrete id, unlike getPrimaryModelWhere, so no model instance is
		// needed to build it.
		return new ConditionQueryBuilder<>(Message.class, Condition.column("id").is("?"));
	}

	public String getCreationQuery() {
		// `messageId` is UNIQUE ON CONFLICT FAIL, so a second row with the same non-null messageId
		// makes the insert fail. SQLite allows several NULLs in a UNIQUE column, so many rows may
		// have no messageId. Because of IF NOT EXISTS, an existing table is left unchanged even if
		// this schema differs from it.
		return "CREATE TABLE IF NOT EXISTS `Message`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `messageId` TEXT UNIQUE ON CONFLICT FAIL, `userId` TEXT, `roomId` TEXT, `type` INTEGER, `status` INTEGER DEFAULT 0, `message` TEXT, `created` INTEGER, `localId` TEXT, `lat` REAL, `lon` REAL, `fileId` TEXT, `fileName` TEXT, `localFilePath` TEXT, `thumbId` TEXT, `data` TEXT);";
	}

	/**
	 * Creates a Message through its no-argument constructor. Fields not filled by loadFromCursor
	 * keep that constructor's defaults.
	 */
	public final Message newInstance() {
		return new Message();
	}
}
