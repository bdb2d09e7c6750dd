package com.draronia.android.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * This is generated code. Please do not modify
 */
public final class Call$Adapter extends ModelAdapter<Call> {

	/**
	 * @return String of the query to create the table associated with this.
	 */
	@Override
	public String getCreationQuery() {
		// id is the autoincrement key. The user field gets no column.
		return "CREATE TABLE IF NOT EXISTS `Call`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `numberId` TEXT, `time` INTEGER, `typeCall` INTEGER, `typeZipt` INTEGER);";
	}

	/**
	 * @return The {@link Class} that this adapter models.
	 */
	@Override
	public Class<Call> getModelClass() {
		return Call.class;
	}

	/**
	 * @return The name of the table this adapter models.
	 */
	@Override
	public String getTableName() {
		return "Call";
	}

	/**
	 * This is used to create a where statement based on a {@link Call}'s primary key
	 * Used in {@link Select} construction.
	 * * @return A new full primary key {@link ConditionQueryBuilder} * @see BaseModel#where()
	 */
	@Override
	public ConditionQueryBuilder<Call> createPrimaryModelWhere() {
		return new ConditionQueryBuilder<Call>(Call.class,
			Condition.column("id").is("?"));
	}

	/**
	 * Retrieves the query used for insertion to be used.
	 * @return A custom insert prepared statement map
	 */
	@Override
	protected final String getInsertStatementQuery() {
		// id is left out so SQLite assigns it. Positions 1 to 4 are the ones bindToStatement
		// fills. The upper-case names still match, because SQLite column names ignore case.
		return "INSERT INTO `Call` (`NUMBERID`, `TIME`, `TYPECALL`, `TYPEZIPT`) VALUES (?, ?, ?, ?)";
	}

	/**
	 * This is used to bind the {@link Call} model into a {@link SQLiteStatement}
	 * It is the reverse of {@link #loadFromCursor(Cursor, Call)}
	 * * @return void
	 */
	@Override
	public void bindToStatement(SQLiteStatement sqLiteStatement, Call model) {
		// numberId is the only field that can bind NULL. The primitive fields always bind a value,
		// 0 when unset.
		if (model.numberId != null) {
			sqLiteStatement.bindString(1, model.numberId);
		} else {
			sqLiteStatement.bindNull(1);
		}
		sqLiteStatement.bindLong(2, model.time);
		sqLiteStatement.bindLong(3, model.typeCall);
		sqLiteStatement.bindLong(4, model.typeZipt);
	}

	/**
	 * This is used to bind the {@link Call} model into a {@link ContentValues}.
	 * @return void
	 */
	@Override
	public void bindToContentValues(ContentValues contentValues, Call model) {
		// Unlike bindToInsertValues, this includes the key. A model that was never saved carries
		// id 0.
		contentValues.put("id", model.id);
		if (model.numberId != null) {
			contentValues.put("numberId", model.numberId);
		} else {
			contentValues.putNull("numberId");
		}
		contentValues.put("time", model.time);
		contentValues.put("typeCall", model.typeCall);
		contentValues.put("typeZipt", model.typeZipt);
	}

	/**
	 * This is used to bind the {@link Call} model into a {@link ContentValues},
	 * but does not bind primary keys. Used for {@link ContentValues}
	 * from {@link ModelAdapter#insert(Object)}.
	 * @see BaseModel#save()
	 * @return void
	 */
	@Override
	public void bindToInsertValues(ContentValues contentValues, Call model) {
		if (model.numberId != null) {
			contentValues.put("numberId", model.numberId);
		} else {
			contentValues.putNull("numberId");
		}
		contentValues.put("time", model.time);
		contentValues.put("typeCall", model.typeCall);
		contentValues.put("typeZipt", model.typeZipt);
	}

	/**
	 * This is used to determine if the model exists already in the DB, based on
	 * whether its auto-incrementing primary key has been assigned.
	 * @see ModelAdapter#save()
	 * @return true if the id is greater than 0.
	 */
	@Override
	public boolean exists(Call model) {
		// Decided from id alone, with no query. A row deleted elsewhere still counts as existing
		// while id > 0.
		return model.id > 0 ;
	}

	/**
	 * Reads the cursor into the reusable model via the {@link ModelAdapter#newInstance()}
	 * * @param cursor
	 * * @param model the model to reuse. 
	 * {@link ModelAdapter#newInstance()} instantiates a new {@link Call} and uses that as the model.
	 */
	@Override
	public void loadFromCursor(Cursor cursor, Call model) {
		// getColumnIndex gives -1 for columns the cursor lacks, such as a partial projection.
		// Those fields keep their current values, which matters when a model is reused.
		int indexId = cursor.getColumnIndex("id");
		if (indexId != -1) {
			model.id = cursor.getLong(indexId);
		}
		int indexNumberId = cursor.getColumnIndex("numberId");
		if (indexNumberId != -1) {
			// Keeps SQL NULL as Java null rather than reading it as a string.
			if (cursor.isNull(indexNumberId)) {
				model.numberId = null;
			} else {
				model.numberId = cursor.getString(indexNumberId);
			}
		}
		int indexTime = cursor.getColumnIndex("time");
		if (indexTime != -1) {
			// A NULL in an int column reads as 0 through getInt.
			model.time = cursor.getInt(indexTime);
		}
		int indexTypeCall = cursor.getColumnIndex("typeCall");
		if (indexTypeCall != -1) {
			model.typeCall = cursor.getInt(indexTypeCall);
		}
		int indexTypeZipt = cursor.getColumnIndex("typeZipt");
		if (indexTypeZipt != -1) {
			model.typeZipt = cursor.getInt(indexTypeZipt);
		}
	}

	/**
	 * Updates the auto-incrementing primary key in this model if it has one. 
	 * This is not done in {@link #loadFromCursor(Cursor, Call)} because 
	 * {@link BaseModel#save()} and {@link BaseModel#insert()}
	 * can insert data into this object.
	 * * @param id
	 */
	@Override
	public void updateAutoIncrement(Call model, long id) {
		// Receives the row id SQLite assigned on insert, so later saves see exists() as true.
		model.id = id;
	}

	/**
	 * @return Called to assign the primary key based on the cached value in {@link #updateAutoIncrement(Object, long)}
	 */
	@Override
	public long getAutoIncrementingId(Call model) {
		return model.id;
	}

	/**
	 * @return the primary key name. Useful for {@link Select}
	 */
	@Override
	public String getAutoIncrementingColumnName() {
		return "id";
	}

	/**
	 * Used for when the {@link Model} is being updated, NOT saved/inserted. This WHERE query is used
	 * to determine which objects get updated.
	 * 
	 * @return {@link ConditionQueryBuilder} A WHERE query with the primary keys.
	 * @see ModelAdapter#update(Object)
	 */
	@Override
	public ConditionQueryBuilder<Call> getPrimaryModelWhere(Call model) {
		// Uses the model's current id. With id 0 it matches no autoincremented row.
		return new ConditionQueryBuilder<Call>(Call.class,
			 Condition.column("id").is(model.id));
	}

	/**
	 * @return A new empty {@link Call} instance.
	 */
	@Override
	public final Call newInstance() {
		return new Call();
	}
}
