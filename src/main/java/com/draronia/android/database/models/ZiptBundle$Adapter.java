/*
 * Converts ZiptBundle objects to SQLite rows and back for DBFlow. Since all thirteen data fields
 * are strings, values() lists them once in COLUMNS order and both bindToStatement and
 * bindToInsertValues loop over that list by position. The local autoincrement `_id` is the row key
 * for exists() and the where clauses; the server's `id` is just the first data column.
 */
package com.draronia.android.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Maps ZiptBundle rows to and from SQLite for DBFlow. Every column but `_id` is TEXT; COLUMNS
 * gives the insert order, which ZiptBundle$Container binds too.
 */
public final class ZiptBundle$Adapter extends ModelAdapter<ZiptBundle> {
	/**
	 * Position i must match element i of values() and placeholder i + 1 of the insert statement;
	 * adding a field means changing all three and the creation query.
	 */
	private static final String[] COLUMNS = {"id", "activationDate", "deactivationDate", "expirationDate", "createdOn", "active", "minutes", "description", "name", "period", "price", "balance", "countryCount"};

	public Class<ZiptBundle> getModelClass() {
		return ZiptBundle.class;
	}

	public String getTableName() {
		return "ZiptBundle";
	}

	protected final String getInsertStatementQuery() {
		return "INSERT INTO `ZiptBundle` (`ID`, `ACTIVATIONDATE`, `DEACTIVATIONDATE`, `EXPIRATIONDATE`, `CREATEDON`, `ACTIVE`, `MINUTES`, `DESCRIPTION`, `NAME`, `PERIOD`, `PRICE`, `BALANCE`, `COUNTRYCOUNT`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	}

	/**
	 * The values in COLUMNS order.
	 */
	private static String[] values(ZiptBundle model) {
		// Thirteen values, the same count as COLUMNS; a longer array would run past COLUMNS in
		// bindToInsertValues and a shorter one would leave later placeholders unbound.
		return new String[]{model.id, model.activationDate, model.deactivationDate, model.expirationDate, model.createdOn, model.active, model.minutes, model.description, model.name, model.period, model.price, model.balance, model.countryCount};
	}

	public void bindToStatement(SQLiteStatement statement, ZiptBundle model) {
		String[] values = values(model);
		for(int i = 0; i < values.length; i++) {
			if(values[i] != null) {
				// SQLite parameters are 1-based, hence i + 1; bindString rejects null, so nulls go
				// through bindNull.
				statement.bindString(i + 1, values[i]);
			}
			else {
				statement.bindNull(i + 1);
			}
		}
	}

	public void bindToContentValues(ContentValues contentValues, ZiptBundle model) {
		// Adds `_id` so an update writes back to the same row.
		contentValues.put("_id", model._id);
		bindToInsertValues(contentValues, model);
	}

	/**
	 * Same as bindToContentValues but without `_id`, so a fresh row gets an autoincremented key.
	 */
	public void bindToInsertValues(ContentValues contentValues, ZiptBundle model) {
		String[] values = values(model);
		for(int i = 0; i < values.length; i++) {
			contentValues.put(COLUMNS[i], values[i]);
		}
	}

	public boolean exists(ZiptBundle model) {
		// A new instance has _id 0 and counts as absent, so saving it inserts a row.
		return model._id > 0;
	}

	/**
	 * A column missing from the cursor leaves that field unchanged.
	 */
	public void loadFromCursor(Cursor cursor, ZiptBundle model) {
		int index = cursor.getColumnIndex("_id");
		if(index != -1) {
			model._id = cursor.getLong(index);
		}
		model.id = getString(cursor, "id", model.id);
		model.activationDate = getString(cursor, "activationDate", model.activationDate);
		model.deactivationDate = getString(cursor, "deactivationDate", model.deactivationDate);
		model.expirationDate = getString(cursor, "expirationDate", model.expirationDate);
		model.createdOn = getString(cursor, "createdOn", model.createdOn);
		model.active = getString(cursor, "active", model.active);
		model.minutes = getString(cursor, "minutes", model.minutes);
		model.description = getString(cursor, "description", model.description);
		model.name = getString(cursor, "name", model.name);
		model.period = getString(cursor, "period", model.period);
		model.price = getString(cursor, "price", model.price);
		model.balance = getString(cursor, "balance", model.balance);
		model.countryCount = getString(cursor, "countryCount", model.countryCount);
	}

	private static String getString(Cursor cursor, String column, String current) {
		int index = cursor.getColumnIndex(column);
		if(index == -1) {
			return current;
		}
		// A column that is present but holds NULL sets the field to null, unlike a missing column.
		return cursor.isNull(index) ? null : cursor.getString(index);
	}

	public void updateAutoIncrement(ZiptBundle model, long id) {
		// Receives the row id SQLite assigned, so later saves of this instance update instead of
		// inserting again.
		model._id = id;
	}

	public long getAutoIncrementingId(ZiptBundle model) {
		return model._id;
	}

	public String getAutoIncrementingColumnName() {
		return "_id";
	}

	/**
	 * Matches on the local autoincrement `_id`, not on the server's `id`.
	 */
	public ConditionQueryBuilder<ZiptBundle> getPrimaryModelWhere(ZiptBundle model) {
		return new ConditionQueryBuilder<>(ZiptBundle.class, Condition.column("_id").is(model._id));
	}

	public ConditionQueryBuilder<ZiptBundle> createPrimaryModelWhere() {
		// Uses a ? placeholder in place of a value, bound later with the row's _id.
		return new ConditionQueryBuilder<>(ZiptBundle.class, Condition.column("_id").is("?"));
	}

	public String getCreationQuery() {
		// Dates, flags and amounts are all TEXT, so comparisons in SQL are text comparisons, e.g.
		// '10' sorts before '9'; nothing but `_id` is unique.
		return "CREATE TABLE IF NOT EXISTS `ZiptBundle`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `id` TEXT, `activationDate` TEXT, `deactivationDate` TEXT, `expirationDate` TEXT, `createdOn` TEXT, `active` TEXT, `minutes` TEXT, `description` TEXT, `name` TEXT, `period` TEXT, `price` TEXT, `balance` TEXT, `countryCount` TEXT);";
	}

	public final ZiptBundle newInstance() {
		return new ZiptBundle();
	}
}
