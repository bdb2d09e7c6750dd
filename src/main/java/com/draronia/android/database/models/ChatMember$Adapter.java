/*
 * Converts ChatMember objects to SQLite rows and back for DBFlow, keyed by a local autoincrement
 * `id`. The five data columns are kept as parallel lists in COLUMNS, values() and the insert
 * statement, so bindToStatement and bindToInsertValues can both loop over them by position. `id`
 * stays out of the insert so SQLite assigns it, and it reaches the model through
 * updateAutoIncrement.
 */
package com.draronia.android.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Maps ChatMember rows to and from SQLite for DBFlow. A member row is one user in one room;
 * ChatSpice finds it by `roomId` and `phoneNumberId`, and the member queries join
 * `phoneNumberId` to Numbers.number.
 */
public final class ChatMember$Adapter extends ModelAdapter<ChatMember> {
	/**
	 * Position i here, element i of values() and placeholder i + 1 in the insert statement must
	 * name the same column; reorder one and values land in the wrong columns.
	 */
	private static final String[] COLUMNS = {"roomId", "phoneNumberId", "userId", "name", "avatar"};

	public Class<ChatMember> getModelClass() {
		return ChatMember.class;
	}

	public String getTableName() {
		return "ChatMember";
	}

	protected final String getInsertStatementQuery() {
		return "INSERT INTO `ChatMember` (`ROOMID`, `PHONENUMBERID`, `USERID`, `NAME`, `AVATAR`) VALUES (?, ?, ?, ?, ?)";
	}

	/**
	 * The values in COLUMNS order.
	 */
	private static String[] values(ChatMember model) {
		return new String[]{model.roomId, model.phoneNumberId, model.userId, model.name, model.avatar};
	}

	/**
	 * SQLite parameters are 1-based, hence i + 1; bindString rejects null, so null fields are
	 * bound as NULL instead.
	 */
	public void bindToStatement(SQLiteStatement statement, ChatMember model) {
		String[] values = values(model);
		for(int i = 0; i < values.length; i++) {
			if(values[i] != null) {
				statement.bindString(i + 1, values[i]);
			}
			else {
				statement.bindNull(i + 1);
			}
		}
	}

	/**
	 * Adds `id`, which bindToInsertValues leaves out, so an update writes back to the same row.
	 */
	public void bindToContentValues(ContentValues contentValues, ChatMember model) {
		contentValues.put("id", model.id);
		bindToInsertValues(contentValues, model);
	}

	public void bindToInsertValues(ContentValues contentValues, ChatMember model) {
		String[] values = values(model);
		for(int i = 0; i < values.length; i++) {
			contentValues.put(COLUMNS[i], values[i]);
		}
	}

	/**
	 * A new instance has id 0 and counts as absent, so saving it inserts a row.
	 */
	public boolean exists(ChatMember model) {
		return model.id > 0;
	}

	/**
	 * A column missing from the cursor leaves that field unchanged.
	 */
	public void loadFromCursor(Cursor cursor, ChatMember model) {
		int index = cursor.getColumnIndex("id");
		if(index != -1) {
			model.id = cursor.getLong(index);
		}
		model.roomId = getString(cursor, "roomId", model.roomId);
		model.phoneNumberId = getString(cursor, "phoneNumberId", model.phoneNumberId);
		model.userId = getString(cursor, "userId", model.userId);
		model.name = getString(cursor, "name", model.name);
		model.avatar = getString(cursor, "avatar", model.avatar);
	}

	private static String getString(Cursor cursor, String column, String current) {
		int index = cursor.getColumnIndex(column);
		if(index == -1) {
			return current;
		}
		// A column that is present but holds NULL sets the field to null, unlike a missing column.
		return cursor.isNull(index) ? null : cursor.getString(index);
	}

	public void updateAutoIncrement(ChatMember model, long id) {
		model.id = id;
	}

	public long getAutoIncrementingId(ChatMember model) {
		return model.id;
	}

	public String getAutoIncrementingColumnName() {
		return "id";
	}

	public ConditionQueryBuilder<ChatMember> getPrimaryModelWhere(ChatMember model) {
		return new ConditionQueryBuilder<>(ChatMember.class, Condition.column("id").is(model.id));
	}

	public ConditionQueryBuilder<ChatMember> createPrimaryModelWhere() {
		// Uses a ? placeholder in place of a value, bound later with the row id.
		return new ConditionQueryBuilder<>(ChatMember.class, Condition.column("id").is("?"));
	}

	public String getCreationQuery() {
		// Only `id` is unique, so the same roomId and phoneNumberId can be stored in several rows.
		return "CREATE TABLE IF NOT EXISTS `ChatMember`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `roomId` TEXT, `phoneNumberId` TEXT, `userId` TEXT, `name` TEXT, `avatar` TEXT);";
	}

	public final ChatMember newInstance() {
		return new ChatMember();
	}
}
