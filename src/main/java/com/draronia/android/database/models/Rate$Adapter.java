/*
 * Converts Rate objects to SQLite rows and back for DBFlow. Each row has two ids: `_id`, a local
 * autoincrement key that exists() and the where clauses use, and `id`, the server's string, stored
 * like any other column. The insert statement lists every column but `_id`, and bindToStatement
 * fills its nine placeholders in that order, so the two must change together.
 */
package com.draronia.android.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Maps Rate rows to and from SQLite for DBFlow. The insert columns and bind indices follow
 * Rate$Container; the boolean column goes through the Boolean type converter (stored as 1 / 0).
 */
public final class Rate$Adapter extends ModelAdapter<Rate> {
	public Class<Rate> getModelClass() {
		return Rate.class;
	}

	public String getTableName() {
		return "Rate";
	}

	protected final String getInsertStatementQuery() {
		return "INSERT INTO `Rate` (`ID`, `CODE`, `DESTINATION`, `NAME`, `RPI`, `ISCOUNTRYCODEANDITMATCHES`, `TYPE`, `COUNTRYCODE`, `CATEGORY`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	}

	public void bindToStatement(SQLiteStatement statement, Rate model) {
		// Index 1 is the server's `id`, matching the first insert column, not the local `_id`.
		bindString(statement, 1, model.id);
		bindString(statement, 2, model.code);
		bindString(statement, 3, model.destination);
		bindString(statement, 4, model.name);
		bindString(statement, 5, model.rpi);
		// The converter's value is cast to Integer and then widened for bindLong.
		statement.bindLong(6, (Integer) FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.isCountryCodeAndItMatches));
		bindString(statement, 7, model.type);
		bindString(statement, 8, model.countryCode);
		statement.bindLong(9, model.category);
	}

	/**
	 * SQLiteStatement.bindString rejects null, so null fields are bound as NULL instead.
	 */
	private static void bindString(SQLiteStatement statement, int index, String value) {
		if(value != null) {
			statement.bindString(index, value);
		}
		else {
			statement.bindNull(index);
		}
	}

	/**
	 * Adds `_id` so an update writes back to the same row.
	 */
	public void bindToContentValues(ContentValues contentValues, Rate model) {
		contentValues.put("_id", model._id);
		bindToInsertValues(contentValues, model);
	}

	/**
	 * Same as bindToContentValues but without `_id`, so a fresh row gets an autoincremented key.
	 */
	public void bindToInsertValues(ContentValues contentValues, Rate model) {
		contentValues.put("id", model.id);
		contentValues.put("code", model.code);
		contentValues.put("destination", model.destination);
		contentValues.put("name", model.name);
		contentValues.put("rpi", model.rpi);
		contentValues.put("isCountryCodeAndItMatches", (Integer) FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.isCountryCodeAndItMatches));
		contentValues.put("type", model.type);
		contentValues.put("countryCode", model.countryCode);
		contentValues.put("category", model.category);
	}

	public boolean exists(Rate model) {
		// A new instance has _id 0 and counts as absent, so saving it inserts a row.
		return model._id > 0;
	}

	/**
	 * A column missing from the cursor leaves that field unchanged.
	 */
	public void loadFromCursor(Cursor cursor, Rate model) {
		int index = cursor.getColumnIndex("_id");
		if(index != -1) {
			model._id = cursor.getLong(index);
		}
		model.id = getString(cursor, "id", model.id);
		model.code = getString(cursor, "code", model.code);
		model.destination = getString(cursor, "destination", model.destination);
		model.name = getString(cursor, "name", model.name);
		model.rpi = getString(cursor, "rpi", model.rpi);
		index = cursor.getColumnIndex("isCountryCodeAndItMatches");
		if(index != -1) {
			// The stored int goes back through the same converter and is unboxed into the boolean
			// field.
			model.isCountryCodeAndItMatches = (Boolean) FlowManager.getTypeConverterForClass(Boolean.class).getModelValue(cursor.getInt(index));
		}
		model.type = getString(cursor, "type", model.type);
		model.countryCode = getString(cursor, "countryCode", model.countryCode);
		index = cursor.getColumnIndex("category");
		if(index != -1) {
			model.category = cursor.getInt(index);
		}
	}

	private static String getString(Cursor cursor, String column, String current) {
		int index = cursor.getColumnIndex(column);
		if(index == -1) {
			return current;
		}
		// A column that is present but holds NULL sets the field to null, unlike a missing column.
		return cursor.isNull(index) ? null : cursor.getString(index);
	}

	public void updateAutoIncrement(Rate model, long id) {
		// Receives the row id SQLite assigned, so later saves of this instance update instead of
		// inserting again.
		model._id = id;
	}

	public long getAutoIncrementingId(Rate model) {
		return model._id;
	}

	public String getAutoIncrementingColumnName() {
		return "_id";
	}

	/**
	 * Matches on the local autoincrement `_id`, not on the server's `id` or `code`.
	 */
	public ConditionQueryBuilder<Rate> getPrimaryModelWhere(Rate model) {
		return new ConditionQueryBuilder<>(Rate.class, Condition.column("_id").is(model._id));
	}

	public ConditionQueryBuilder<Rate> createPrimaryModelWhere() {
		// Uses a ? placeholder in place of a value, bound later with the row's _id.
		return new ConditionQueryBuilder<>(Rate.class, Condition.column("_id").is("?"));
	}

	public String getCreationQuery() {
		// Nothing but `_id` is unique, so storing the same server rate twice leaves two rows.
		return "CREATE TABLE IF NOT EXISTS `Rate`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `id` TEXT, `code` TEXT, `destination` TEXT, `name` TEXT, `rpi` TEXT, `isCountryCodeAndItMatches` INTEGER, `type` TEXT, `countryCode` TEXT, `category` INTEGER);";
	}

	public final Rate newInstance() {
		return new Rate();
	}
}
