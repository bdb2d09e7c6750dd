/*
 * Maps Numbers objects to and from the SQLite table `Numbers` for the DBFlow ORM. Writes take one
 * of two paths: the insert query with eight positional placeholders filled by bindToStatement, or
 * ContentValues keyed by column name. Reads go through loadFromCursor, which matches by column
 * name. The id column is never bound on insert; SQLite assigns it, and updateAutoIncrement writes
 * it back onto the model. From then on, exists and the primary-key where clauses rely on that id.
 */
package com.draronia.android.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class Numbers$Adapter extends ModelAdapter<Numbers> {

	@Override
	public final Class<Numbers> getModelClass() {
		return Numbers.class;
	}

	@Override
	public final String getTableName() {
		return "Numbers";
	}

	@Override
	protected final String getInsertStatementQuery() {
		// The id column is left out so SQLite assigns it. Placeholders 1 to 8 follow the column
		// order written here, and bindToStatement must use the same order. The upper-case column
		// names still match the camel-case ones in the creation query because SQLite compares
		// identifiers without regard to case.
		return "INSERT INTO `Numbers` (`PHONECONTACTID`, `PHONENUMBERID`, `NUMBERTYPE`, `NUMBER`, `ISZIPT`, `TIMESTAMP`, `COUNTRYCODE`, `COUNTRYPHONECODE`) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	}

	@Override
	public final void bindToStatement(SQLiteStatement sqLiteStatement, Numbers numbers) {

		// Positions must match the insert query. Swapping two long fields would put values in the
		// wrong columns with no error.
		sqLiteStatement.bindLong(1, numbers.phoneContactId);
		sqLiteStatement.bindLong(2, numbers.phoneNumberId);
		sqLiteStatement.bindLong(3, numbers.numberType);
		// String fields need an explicit bindNull because Android's bindString throws on a null
		// value.
		if (numbers.number != null) {
			sqLiteStatement.bindString(4, numbers.number);
		} else {
			sqLiteStatement.bindNull(4);
		}
		sqLiteStatement.bindLong(5, numbers.isZipt);
		sqLiteStatement.bindLong(6, numbers.timeStamp);
		if (numbers.countryCode != null) {
			sqLiteStatement.bindString(7, numbers.countryCode);
		} else {
			sqLiteStatement.bindNull(7);
		}
		if (numbers.countryPhoneCode != null) {
			sqLiteStatement.bindString(8, numbers.countryPhoneCode);
		} else {
			sqLiteStatement.bindNull(8);
		}

	}

	@Override
	public final void bindToContentValues(ContentValues contentValues, Numbers numbers) {
		// Unlike bindToInsertValues, this puts id as well, so the values can target the existing
		// row's key.
		contentValues.put("id", numbers.id);
		contentValues.put("phoneContactId", numbers.phoneContactId);
		contentValues.put("phoneNumberId", numbers.phoneNumberId);
		contentValues.put("numberType", numbers.numberType);
		if (numbers.number != null) {
			contentValues.put("number", numbers.number);
		} else {
			contentValues.putNull("number");
		}
		contentValues.put("isZipt", numbers.isZipt);
		contentValues.put("timeStamp", numbers.timeStamp);
		if (numbers.countryCode != null) {
			contentValues.put("countryCode", numbers.countryCode);
		} else {
			contentValues.putNull("countryCode");
		}
		if (numbers.countryPhoneCode != null) {
			contentValues.put("countryPhoneCode", numbers.countryPhoneCode);
		} else {
			contentValues.putNull("countryPhoneCode");
		}

	}

	@Override
	public final void bindToInsertValues(ContentValues contentValues, Numbers numbers) {
		// Omits id so that an insert built from these values lets AUTOINCREMENT pick the key.
		contentValues.put("phoneContactId", numbers.phoneContactId);
		contentValues.put("phoneNumberId", numbers.phoneNumberId);
		contentValues.put("numberType", numbers.numberType);
		if (numbers.number != null) {
			contentValues.put("number", numbers.number);
		} else {
			contentValues.putNull("number");
		}
		contentValues.put("isZipt", numbers.isZipt);
		contentValues.put("timeStamp", numbers.timeStamp);
		if (numbers.countryCode != null) {
			contentValues.put("countryCode", numbers.countryCode);
		} else {
			contentValues.putNull("countryCode");
		}
		if (numbers.countryPhoneCode != null) {
			contentValues.put("countryPhoneCode", numbers.countryPhoneCode);
		} else {
			contentValues.putNull("countryPhoneCode");
		}

	}

	@Override
	public final boolean exists(Numbers numbers) {
		// A new Numbers has id 0, the long default, and AUTOINCREMENT keys start at 1. So only a
		// model that has been inserted, or loaded with its id, counts as stored.
		return numbers.id > 0;
	}

	@Override
	public final void loadFromCursor(Cursor cursor, Numbers numbers) {
		// Each field is set only if the cursor has that column, since getColumnIndex returns -1
		// otherwise. A query that selects a few columns therefore leaves the other fields
		// untouched instead of failing.
		int index_id = cursor.getColumnIndex("id");
		if (index_id != -1) {
			numbers.id = cursor.getLong(index_id);
		}

		int index_phoneContactId = cursor.getColumnIndex("phoneContactId");
		if (index_phoneContactId != -1) {
			numbers.phoneContactId = cursor.getLong(index_phoneContactId);
		}

		int index_phoneNumberId = cursor.getColumnIndex("phoneNumberId");
		if (index_phoneNumberId != -1) {
			numbers.phoneNumberId = cursor.getLong(index_phoneNumberId);
		}

		int index_numberType = cursor.getColumnIndex("numberType");
		if (index_numberType != -1) {
			numbers.numberType = cursor.getInt(index_numberType);
		}

		int index_number = cursor.getColumnIndex("number");
		if (index_number != -1) {
			// Only the text columns check for NULL; a NULL in a numeric column is read by getLong
			// or getInt as 0.
			if (cursor.isNull(index_number)) {
				numbers.number = null;
			} else {
				numbers.number = cursor.getString(index_number);
			}
		}

		int index_isZipt = cursor.getColumnIndex("isZipt");
		if (index_isZipt != -1) {
			numbers.isZipt = cursor.getInt(index_isZipt);
		}

		int index_timeStamp = cursor.getColumnIndex("timeStamp");
		if (index_timeStamp != -1) {
			numbers.timeStamp = cursor.getLong(index_timeStamp);
		}

		int index_countryCode = cursor.getColumnIndex("countryCode");
		if (index_countryCode != -1) {
			if (cursor.isNull(index_countryCode)) {
				numbers.countryCode = null;
			} else {
				numbers.countryCode = cursor.getString(index_countryCode);
			}
		}

		int index_countryPhoneCode = cursor.getColumnIndex("countryPhoneCode");
		if (index_countryPhoneCode != -1) {
			if (cursor.isNull(index_countryPhoneCode)) {
				numbers.countryPhoneCode = null;
			} else {
				numbers.countryPhoneCode = cursor.getString(index_countryPhoneCode);
			}
		}

	}

	@Override
	public final void updateAutoIncrement(Numbers numbers, long id) {
		// Receives the key SQLite generated for the inserted row, so later updates and exists()
		// see it.
		numbers.id = id;
	}

	@Override
	public final long getAutoIncrementingId(Numbers numbers) {
		return numbers.id;
	}

	@Override
	public final String getAutoIncrementingColumnName() {
		return "id";
	}

	@Override
	public final ConditionQueryBuilder<Numbers> getPrimaryModelWhere(Numbers numbers) {
		return new ConditionQueryBuilder<>(Numbers.class, Condition.column("id").is(numbers.id));
	}

	@Override
	public final ConditionQueryBuilder<Numbers> createPrimaryModelWhere() {
		// Same id condition as getPrimaryModelWhere, but with a '?' in place of a concrete id.
		return new ConditionQueryBuilder<>(Numbers.class, Condition.column("id").is("?"));
	}

	@Override
	public final String getCreationQuery() {
		// phoneNumberId and number are each UNIQUE ON CONFLICT FAIL, so a second row with an
		// existing value in either column makes the write fail. Several rows may still hold NULL
		// there, because SQLite treats NULLs as distinct under UNIQUE. isZipt gets 0 only when a
		// write leaves it out.
		return "CREATE TABLE IF NOT EXISTS `Numbers`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `phoneContactId` INTEGER, `phoneNumberId` INTEGER UNIQUE ON CONFLICT FAIL, `numberType` INTEGER, `number` TEXT UNIQUE ON CONFLICT FAIL, `isZipt` INTEGER DEFAULT 0, `timeStamp` INTEGER, `countryCode` TEXT, `countryPhoneCode` TEXT);";
	}

	@Override
	public final Numbers newInstance() {
		return new Numbers();
	}
}
