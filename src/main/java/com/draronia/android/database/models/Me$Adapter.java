/*
 * Stores and loads Me objects in the SQLite table Me for DBFlow's ModelAdapter. It creates the
 * table, binds a model's fields to the prepared INSERT or to ContentValues, and fills a model back
 * from a Cursor. The column order in getInsertStatementQuery and the bind indices in
 * bindToStatement must stay in step, and Me$Container uses the same indices. The id column is
 * auto-incremented, so the insert bindings leave it out. updateAutoIncrement is the hook that
 * writes a generated key back into the model, and exists and the primary-key WHERE builders read
 * that key.
 */
package com.draronia.android.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Me's fields are read and assigned directly. This works because they are package-private and this
 * adapter is in the same package.
 */
public final class Me$Adapter extends ModelAdapter<Me>{
	
	public Me$Adapter() {
	}

	public Class<Me> getModelClass(){
		return Me.class ;
	}

	/**
	 * Must match the table named in the SQL strings below and Me$Table.TABLE_NAME.
	 */
	public String getTableName() {
		return "Me";
	}

	@Override
	protected final String getInsertStatementQuery() {
		// The uppercase column names still match the camelCase columns of the CREATE statement,
		// because SQLite identifiers are case-insensitive. id is left out so AUTOINCREMENT picks
		// the key. The fifteen placeholders, in this order, are bind indices 1 to 15.
		return "INSERT INTO `Me` (`NAME`, `EMAIL`, `USERPHOTOPATH`, `WEBPHOTOURL`, `MYCOUNTRYPHONECODE`, `MYPHONENUMBER`, `ISTOPUPON`, `TOPUPALERTAMOUNT`, `TIMESTAMP`, `DATEOFBIRTHTIMESTAMP`, `NATIONALITY`, `PUSHTOKEN`, `CHATTOKEN`, `BALANCE`, `AMBASSADORS`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	}

	public void bindToStatement(SQLiteStatement sqLiteStatement, Me singleModel)
	{
		// Each String field is checked before binding because SQLiteStatement.bindString does not
		// accept null; a null field is stored as SQL NULL instead.
		if (singleModel.name != null) {
			sqLiteStatement.bindString(1, singleModel.name);
		} else {
			sqLiteStatement.bindNull(1);
		}
		if (singleModel.email != null) {
			sqLiteStatement.bindString(2, singleModel.email);
		} else {
			sqLiteStatement.bindNull(2);
		}
		if (singleModel.userPhotoPath != null) {
			sqLiteStatement.bindString(3, singleModel.userPhotoPath);
		} else {
			sqLiteStatement.bindNull(3);
		}
		if (singleModel.webPhotoUrl != null) {
			sqLiteStatement.bindString(4, singleModel.webPhotoUrl);
		} else {
			sqLiteStatement.bindNull(4);
		}
		if (singleModel.myCountryPhoneCode != null) {
			sqLiteStatement.bindString(5, singleModel.myCountryPhoneCode);
		} else {
			sqLiteStatement.bindNull(5);
		}
		if (singleModel.myPhoneNumber != null) {
			sqLiteStatement.bindString(6, singleModel.myPhoneNumber);
		} else {
			sqLiteStatement.bindNull(6);
		}
		// Primitive fields have no null state, so they are always bound. The int fields isTopUpOn
		// and topUpAlertAmount are widened to long for bindLong.
		sqLiteStatement.bindLong(7, singleModel.isTopUpOn);
		sqLiteStatement.bindLong(8, singleModel.topUpAlertAmount);
		sqLiteStatement.bindLong(9, singleModel.timeStamp);
		sqLiteStatement.bindLong(10, singleModel.dateOfBirthTimestamp);
		if (singleModel.nationality != null) {
			sqLiteStatement.bindString(11, singleModel.nationality);
		} else {
			sqLiteStatement.bindNull(11);
		}
		if (singleModel.pushToken != null) {
			sqLiteStatement.bindString(12, singleModel.pushToken);
		} else {
			sqLiteStatement.bindNull(12);
		}
		if (singleModel.chatToken != null) {
			sqLiteStatement.bindString(13, singleModel.chatToken);
		} else {
			sqLiteStatement.bindNull(13);
		}
		if (singleModel.balance != null) {
			sqLiteStatement.bindString(14, singleModel.balance);
		} else {
			sqLiteStatement.bindNull(14);
		}
		if (singleModel.ambassadors != null) {
			sqLiteStatement.bindString(15, singleModel.ambassadors);
		} else {
			sqLiteStatement.bindNull(15);
		}
	}

    /**
     * Unlike bindToInsertValues, this also puts id, so the values identify an existing row. The
     * keys are the camelCase column names from the CREATE statement.
     */
    public final void bindToContentValues(ContentValues contentValues, Me singleModel)
	{
		contentValues.put("id", (long) singleModel.id);
		if (singleModel.name != null) {
			contentValues.put("name", (String) singleModel.name);
		} else {
			contentValues.putNull("name");
		}
		if (singleModel.email != null) {
			contentValues.put("email", (String) singleModel.email);
		} else {
			contentValues.putNull("email");
		}
		if (singleModel.userPhotoPath != null) {
			contentValues.put("userPhotoPath", (String) singleModel.userPhotoPath);
		} else {
			contentValues.putNull("userPhotoPath");
		}
		if (singleModel.webPhotoUrl != null) {
			contentValues.put("webPhotoUrl", (String) singleModel.webPhotoUrl);
		} else {
			contentValues.putNull("webPhotoUrl");
		}
		if (singleModel.myCountryPhoneCode != null) {
			contentValues.put("myCountryPhoneCode", (String) singleModel.myCountryPhoneCode);
		} else {
			contentValues.putNull("myCountryPhoneCode");
		}
		if (singleModel.myPhoneNumber != null) {
			contentValues.put("myPhoneNumber", (String) singleModel.myPhoneNumber);
		} else {
			contentValues.putNull("myPhoneNumber");
		}
		contentValues.put("isTopUpOn", (int) singleModel.isTopUpOn);
		contentValues.put("topUpAlertAmount", (int) singleModel.topUpAlertAmount);
		contentValues.put("timeStamp", (long) singleModel.timeStamp);
		contentValues.put("dateOfBirthTimestamp", (long) singleModel.dateOfBirthTimestamp);
		if (singleModel.nationality != null) {
			contentValues.put("nationality", (String) singleModel.nationality);
		} else {
			contentValues.putNull("nationality");
		}
		if (singleModel.pushToken != null) {
			contentValues.put("pushToken", (String) singleModel.pushToken);
		} else {
			contentValues.putNull("pushToken");
		}
		if (singleModel.chatToken != null) {
			contentValues.put("chatToken", (String) singleModel.chatToken);
		} else {
			contentValues.putNull("chatToken");
		}
		if (singleModel.balance != null) {
			contentValues.put("balance", (String) singleModel.balance);
		} else {
			contentValues.putNull("balance");
		}
		if (singleModel.ambassadors != null) {
			contentValues.put("ambassadors", (String) singleModel.ambassadors);
		} else {
			contentValues.putNull("ambassadors");
		}
	}

	/**
	 * Same values as bindToContentValues except id, which is omitted so an insert lets SQLite
	 * assign the key.
	 */
	public final void bindToInsertValues(ContentValues contentValues, Me singleModel)
	{
		if (singleModel.name != null) {
			contentValues.put("name", (String) singleModel.name);
		} else {
			contentValues.putNull("name");
		}
		if (singleModel.email != null) {
			contentValues.put("email", (String) singleModel.email);
		} else {
			contentValues.putNull("email");
		}
		if (singleModel.userPhotoPath != null) {
			contentValues.put("userPhotoPath", (String) singleModel.userPhotoPath);
		} else {
			contentValues.putNull("userPhotoPath");
		}
		if (singleModel.webPhotoUrl != null) {
			contentValues.put("webPhotoUrl", (String) singleModel.webPhotoUrl);
		} else {
			contentValues.putNull("webPhotoUrl");
		}
		if (singleModel.myCountryPhoneCode != null) {
			contentValues.put("myCountryPhoneCode", (String) singleModel.myCountryPhoneCode);
		} else {
			contentValues.putNull("myCountryPhoneCode");
		}
		if (singleModel.myPhoneNumber != null) {
			contentValues.put("myPhoneNumber", (String) singleModel.myPhoneNumber);
		} else {
			contentValues.putNull("myPhoneNumber");
		}
		contentValues.put("isTopUpOn", (int) singleModel.isTopUpOn);
		contentValues.put("topUpAlertAmount", (int) singleModel.topUpAlertAmount);
		contentValues.put("timeStamp", (long) singleModel.timeStamp);
		contentValues.put("dateOfBirthTimestamp", (long) singleModel.dateOfBirthTimestamp);
		if (singleModel.nationality != null) {
			contentValues.put("nationality", (String) singleModel.nationality);
		} else {
			contentValues.putNull("nationality");
		}
		if (singleModel.pushToken != null) {
			contentValues.put("pushToken", (String) singleModel.pushToken);
		} else {
			contentValues.putNull("pushToken");
		}
		if (singleModel.chatToken != null) {
			contentValues.put("chatToken", (String) singleModel.chatToken);
		} else {
			contentValues.putNull("chatToken");
		}
		if (singleModel.balance != null) {
			contentValues.put("balance", (String) singleModel.balance);
		} else {
			contentValues.putNull("balance");
		}
		if (singleModel.ambassadors != null) {
			contentValues.put("ambassadors", (String) singleModel.ambassadors);
		} else {
			contentValues.putNull("ambassadors");
		}
	}

	@Override
	public boolean exists(Me singleModel)
	{
		// A new Me keeps the default id 0 and reports false. Any id of 1 or more, as set by
		// loadFromCursor or updateAutoIncrement, reports true.
		return (singleModel.id > 0 ) ? true : false;
	}

	public void loadFromCursor(Cursor cursor, Me singleModel)
	{

		// getColumnIndex returns -1 when the cursor lacks the column, and the field is then left
		// as it was. A cursor over a partial projection therefore updates only the columns it
		// carries.
		int indexid = cursor.getColumnIndex("id");
		if(indexid != -1) {
			singleModel.id = cursor.getLong(indexid);
		}

		int indexname = cursor.getColumnIndex("name");
		if(indexname != -1) {
			// A SQL NULL is assigned explicitly as null, so a reused model does not keep a value
			// from an earlier row.
			if (cursor.isNull(indexname)) {
				singleModel.name = null;
			} else {
				singleModel.name = (String) cursor.getString(indexname);
			}
		}

		int indexemail = cursor.getColumnIndex("email");
		if(indexemail != -1) {
			if (cursor.isNull(indexemail)) {
				singleModel.email = null;
			} else {
				singleModel.email = (String) cursor.getString(indexemail);
			}
		}

		int indexuserPhotoPath = cursor.getColumnIndex("userPhotoPath");
		if(indexuserPhotoPath != -1) {
			if (cursor.isNull(indexuserPhotoPath)) {
				singleModel.userPhotoPath = null;
			} else {
				singleModel.userPhotoPath = (String) cursor.getString(indexuserPhotoPath);
			}
		}

		int indexwebPhotoUrl = cursor.getColumnIndex("webPhotoUrl");
		if(indexwebPhotoUrl != -1) {
			if (cursor.isNull(indexwebPhotoUrl)) {
				singleModel.webPhotoUrl = null;
			} else {
				singleModel.webPhotoUrl = (String) cursor.getString(indexwebPhotoUrl);
			}
		}

		int indexmyCountryPhoneCode = cursor.getColumnIndex("myCountryPhoneCode");
		if(indexmyCountryPhoneCode != -1) {
			if (cursor.isNull(indexmyCountryPhoneCode)) {
				singleModel.myCountryPhoneCode = null;
			} else {
				singleModel.myCountryPhoneCode = (String) cursor.getString(indexmyCountryPhoneCode);
			}
		}

		int indexmyPhoneNumber = cursor.getColumnIndex("myPhoneNumber");
		if(indexmyPhoneNumber != -1) {
			if (cursor.isNull(indexmyPhoneNumber)) {
				singleModel.myPhoneNumber = null;
			} else {
				singleModel.myPhoneNumber = (String) cursor.getString(indexmyPhoneNumber);
			}
		}

		// Numeric columns are read with no isNull check, unlike the String columns above.
		int indexisTopUpOn = cursor.getColumnIndex("isTopUpOn");
		if(indexisTopUpOn != -1) {
			singleModel.isTopUpOn = cursor.getInt(indexisTopUpOn);
		}

		int indextopUpAlertAmount = cursor.getColumnIndex("topUpAlertAmount");
		if(indextopUpAlertAmount != -1) {
			singleModel.topUpAlertAmount = cursor.getInt(indextopUpAlertAmount);
		}

		int indextimeStamp = cursor.getColumnIndex("timeStamp");
		if(indextimeStamp != -1) {
			singleModel.timeStamp = cursor.getLong(indextimeStamp);
		}

		int indexdateOfBirthTimestamp = cursor.getColumnIndex("dateOfBirthTimestamp");
		if(indexdateOfBirthTimestamp != -1) {
			singleModel.dateOfBirthTimestamp = cursor.getLong(indexdateOfBirthTimestamp);
		}

		int indexnationality = cursor.getColumnIndex("nationality");
		if(indexnationality != -1) {
			if (cursor.isNull(indexnationality)) {
				singleModel.nationality = null;
			} else {
				singleModel.nationality = (String) cursor.getString(indexnationality);
			}
		}

		int indexpushToken = cursor.getColumnIndex("pushToken");
		if(indexpushToken != -1) {
			if (cursor.isNull(indexpushToken)) {
				singleModel.pushToken = null;
			} else {
				singleModel.pushToken = (String) cursor.getString(indexpushToken);
			}
		}

		int indexchatToken = cursor.getColumnIndex("chatToken");
		if(indexchatToken != -1) {
			if (cursor.isNull(indexchatToken)) {
				singleModel.chatToken = null;
			} else {
				singleModel.chatToken = (String) cursor.getString(indexchatToken);
			}
		}

		int indexbalance = cursor.getColumnIndex("balance");
		if(indexbalance != -1) {
			if (cursor.isNull(indexbalance)) {
				singleModel.balance = null;
			} else {
				singleModel.balance = (String) cursor.getString(indexbalance);
			}
		}

		int indexambassadors = cursor.getColumnIndex("ambassadors");
		if(indexambassadors != -1) {
			if (cursor.isNull(indexambassadors)) {
				singleModel.ambassadors = null;
			} else {
				singleModel.ambassadors = (String) cursor.getString(indexambassadors);
			}
		}
	}

	@Override
	public final void updateAutoIncrement(Me singleModel, long newValue)
	{
		// Receives the generated key so that later exists, getAutoIncrementingId and
		// getPrimaryModelWhere calls see the stored row's id.
		singleModel.id = (long) newValue;
	}

	@Override
	public final long getAutoIncrementingId(Me singleModel)
	{
		return (long) singleModel.id;
	}

	@Override
	public final String getAutoIncrementingColumnName()
	{
		return "id";
	}

	@Override
	public final ConditionQueryBuilder<Me> getPrimaryModelWhere(Me singleModel)
	{
		// Builds WHERE id = <this model's id>. It identifies the row by id alone, because id is
		// the only primary-key column.
		return new ConditionQueryBuilder<Me>(Me.class, Condition.column("id").is(singleModel.id));
	}

	@Override
	public final ConditionQueryBuilder<Me> createPrimaryModelWhere()
	{
		// Builds the same id condition without a model, with "?" as a placeholder for a value
		// bound later.
		return new ConditionQueryBuilder<>(Me.class, Condition.column("id").is("?"));
	}

	@Override
	public String getCreationQuery(){
		// id is INTEGER PRIMARY KEY AUTOINCREMENT. Only dateOfBirthTimestamp has a DEFAULT (0);
		// every other column defaults to NULL. IF NOT EXISTS makes running this against an
		// existing table a no-op.
		return "CREATE TABLE IF NOT EXISTS `Me`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `email` TEXT, `userPhotoPath` TEXT, `webPhotoUrl` TEXT, `myCountryPhoneCode` TEXT, `myPhoneNumber` TEXT, `isTopUpOn` INTEGER, `topUpAlertAmount` INTEGER, `timeStamp` INTEGER, `dateOfBirthTimestamp` INTEGER DEFAULT 0, `nationality` TEXT, `pushToken` TEXT, `chatToken` TEXT, `balance` TEXT, `ambassadors` TEXT);" ;
	}

	@Override
	public final Me newInstance(){
		// Gives the blank Me that loadFromCursor then fills. Its numeric fields start at 0 and its
		// String fields at null.
		return new Me();
	}
}
