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

/**
 * This is generated code. Please do not modify
 */
public final class Call$Container extends ModelContainerAdapter<Call> {

	/**
	 * Maps each column name to its Java type. getClassForColumn returns null for a name not
	 * listed.
	 */
	private final Map<String, Class<?>> columnMap = new HashMap<>();

	/**
	 * Constructs an instance of this {@link ModelContainerAdapter} and provides the
	 * {@link Class} for each column in the object.
	 */
	public Call$Container() {
		
		columnMap.put("id", long.class);
		columnMap.put("numberId", String.class);
		columnMap.put("time", int.class);
		columnMap.put("typeCall", int.class);
		columnMap.put("typeZipt", int.class);
	}

	/**
	 * @return Retrieves the {@link Class} type of a column
	 */
	@Override
	public Class<?> getClassForColumn(String column) {
		return columnMap.get(column);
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
	 * This is used to bind the {@link Call} model into a {@link SQLiteStatement}
	 * It is the reverse of {@link #loadFromCursor(Cursor, ModelContainer)}
	 * * @return void
	 */
	@Override
	public void bindToStatement(SQLiteStatement sqLiteStatement, ModelContainer<Call, ?> model) {
		// switchName only holds the key for each lookup in turn.
		String switchName;
		switchName = "numberId";
		// Values come boxed from the container. A missing key binds SQL NULL, unlike Call$Adapter,
		// where the primitives always bind a number. Positions 1 to 4 match the insert statement.
		String modelNumberId = (String) model.getValue(switchName);
		if (modelNumberId != null) {
			sqLiteStatement.bindString(1, (String) modelNumberId);
		} else {
			sqLiteStatement.bindNull(1);
		}
		switchName = "time";
		// The int columns must be stored as Integer. A Long or other Number under these keys fails
		// the cast with ClassCastException.
		Integer modelTime = (Integer) model.getValue(switchName);
		if (modelTime != null) {
			sqLiteStatement.bindLong(2, (Integer) modelTime);
		} else {
			sqLiteStatement.bindNull(2);
		}
		switchName = "typeCall";
		Integer modelTypeCall = (Integer) model.getValue(switchName);
		if (modelTypeCall != null) {
			sqLiteStatement.bindLong(3, (Integer) modelTypeCall);
		} else {
			sqLiteStatement.bindNull(3);
		}
		switchName = "typeZipt";
		Integer modelTypeZipt = (Integer) model.getValue(switchName);
		if (modelTypeZipt != null) {
			sqLiteStatement.bindLong(4, (Integer) modelTypeZipt);
		} else {
			sqLiteStatement.bindNull(4);
		}
	}

	/**
	 * This is used to bind the {@link Call} model into a {@link ContentValues}.
	 * @return void
	 */
	@Override
	public void bindToContentValues(ContentValues contentValues, ModelContainer<Call, ?> model) {
		String switchName;
		switchName = "id";
		// id must be a Long. A container without id writes NULL for the key column.
		Long modelId = (Long) model.getValue(switchName);
		if (modelId != null) {
			contentValues.put("id", (Long) modelId);
		} else {
			contentValues.putNull("id");
		}
		switchName = "numberId";
		String modelNumberId = (String) model.getValue(switchName);
		if (modelNumberId != null) {
			contentValues.put("numberId", (String) modelNumberId);
		} else {
			contentValues.putNull("numberId");
		}
		switchName = "time";
		Integer modelTime = (Integer) model.getValue(switchName);
		if (modelTime != null) {
			contentValues.put("time", (Integer) modelTime);
		} else {
			contentValues.putNull("time");
		}
		switchName = "typeCall";
		Integer modelTypeCall = (Integer) model.getValue(switchName);
		if (modelTypeCall != null) {
			contentValues.put("typeCall", (Integer) modelTypeCall);
		} else {
			contentValues.putNull("typeCall");
		}
		switchName = "typeZipt";
		Integer modelTypeZipt = (Integer) model.getValue(switchName);
		if (modelTypeZipt != null) {
			contentValues.put("typeZipt", (Integer) modelTypeZipt);
		} else {
			contentValues.putNull("typeZipt");
		}
	}

	/**
	 * This is used to bind the {@link Call} model into a {@link ContentValues},
	 * but does not bind primary keys. Used for {@link ContentValues}
	 * from {@link ModelAdapter#insert(Object)}.
	 * @see BaseModel#save()
	 * @return void
	 */
	@Override
	public void bindToInsertValues(ContentValues contentValues, ModelContainer<Call, ?> model) {
		// Same as bindToContentValues, but without id, so the insert leaves key assignment to
		// SQLite.
		String switchName = "numberId";
		String modelNumberId = (String) model.getValue(switchName);
		if (modelNumberId != null) {
			contentValues.put("numberId", (String) modelNumberId);
		} else {
			contentValues.putNull("numberId");
		}
		switchName = "time";
		Integer modelTime = (Integer) model.getValue(switchName);
		if (modelTime != null) {
			contentValues.put("time", (Integer) modelTime);
		} else {
			contentValues.putNull("time");
		}
		switchName = "typeCall";
		Integer modelTypeCall = (Integer) model.getValue(switchName);
		if (modelTypeCall != null) {
			contentValues.put("typeCall", (Integer) modelTypeCall);
		} else {
			contentValues.putNull("typeCall");
		}
		switchName = "typeZipt";
		Integer modelTypeZipt = (Integer) model.getValue(switchName);
		if (modelTypeZipt != null) {
			contentValues.put("typeZipt", (Integer) modelTypeZipt);
		} else {
			contentValues.putNull("typeZipt");
		}
	}

	/**
	 * This is used to determine if the model exists already in the DB, based on
	 * whether its auto-incrementing primary key has been assigned.
	 * @see ModelAdapter#save()
	 * @return true if the id is greater than 0.
	 */
	@Override
	public boolean exists(ModelContainer<Call, ?> modelContainer) {
		// Unboxes id directly. A container with no id throws NullPointerException instead of
		// returning false.
		return (((Long) modelContainer.getValue("id")) > 0);

	}

	/**
	 * Used for when the {@link Model} is being updated, NOT saved/inserted. This WHERE query is used
	 * to determine which objects get updated.
	 * 
	 * @return {@link ConditionQueryBuilder} A WHERE query with the primary keys.
	 * @see ModelAdapter#update(Object)
	 */
	@Override
	public ConditionQueryBuilder<Call> getPrimaryModelWhere(ModelContainer<Call, ?> model) {
		String switchName = "id";
		// A missing id gives a WHERE on id with a null value.
		return new ConditionQueryBuilder<Call>(Call.class,
			 Condition.column("id").is(model.getValue(switchName)));
	}

	/**
	 * This is used to create a {@link Call} from a dynamic map structure.
	 *
	 * @return The model object instance
	 */
	@Override
	public Call toModel(ModelContainer<Call, ?> modelContainer) {
		// Keys that are absent or null leave the new Call's defaults: null numberId and 0 for the
		// numbers.
		Call model = new Call();
		Object valueId = modelContainer.getValue("id");
		if (valueId != null) {
			// Casts need a Long for id and Integer for the int fields, the types loadFromCursor
			// stores.
			model.id = (Long) valueId;
		}
		Object valueNumberId = modelContainer.getValue("numberId");
		if (valueNumberId != null) {
			model.numberId = (String) valueNumberId;
		}
		Object valueTime = modelContainer.getValue("time");
		if (valueTime != null) {
			model.time = (Integer) valueTime;
		}
		Object valueTypeCall = modelContainer.getValue("typeCall");
		if (valueTypeCall != null) {
			model.typeCall = (Integer) valueTypeCall;
		}
		Object valueTypeZipt = modelContainer.getValue("typeZipt");
		if (valueTypeZipt != null) {
			model.typeZipt = (Integer) valueTypeZipt;
		}
		return model;
	}

	/**
	 * Reads the cursor into the given model container.
	 * * @param cursor
	 * * @param model the container to fill.
	 */
	@Override
	public void loadFromCursor(Cursor cursor, ModelContainer<Call, ?> model) {
		int indexId = cursor.getColumnIndex("id");
		if (indexId != -1) {
			// getLong boxes to Long and getInt to Integer, matching the casts used to read the
			// values back.
			model.put("id", cursor.getLong(indexId));
		}
		int indexNumberId = cursor.getColumnIndex("numberId");
		if (indexNumberId != -1) {
			if (cursor.isNull(indexNumberId)) {
				// Stores an explicit null, so the key is present with no value.
				model.put("numberId", null);
			} else {
				model.put("numberId", cursor.getString(indexNumberId));
			}
		}
		int indexTime = cursor.getColumnIndex("time");
		if (indexTime != -1) {
			model.put("time", cursor.getInt(indexTime));
		}
		int indexTypeCall = cursor.getColumnIndex("typeCall");
		if (indexTypeCall != -1) {
			model.put("typeCall", cursor.getInt(indexTypeCall));
		}
		int indexTypeZipt = cursor.getColumnIndex("typeZipt");
		if (indexTypeZipt != -1) {
			model.put("typeZipt", cursor.getInt(indexTypeZipt));
		}
	}

	/**
	 * Updates the auto-incrementing primary key in this model container.
	 * * @param id
	 */
	@Override
	public void updateAutoIncrement(ModelContainer<Call, ?> modelContainer, long id) {
		// Stored as Long, which getAutoIncrementingId and exists() rely on when they unbox.
		modelContainer.put("id", id);
	}

	/**
	 * @return Called to assign the primary key based on the cached value in {@link #updateAutoIncrement(ModelContainer, long)}
	 */
	@Override
	public long getAutoIncrementingId(ModelContainer<Call, ?> modelContainer) {
		// Throws NullPointerException if id was never put.
		return (Long) modelContainer.getValue("id");
	}
}
