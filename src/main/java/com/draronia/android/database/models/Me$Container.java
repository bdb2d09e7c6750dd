/*
 * Persists Me rows through a ModelContainer, a keyed collection of column values read with
 * getValue and written with put, instead of through Me's fields. It mirrors Me$Adapter: the same
 * fifteen insert bindings in the same order, ContentValues with and without id, cursor loading and
 * the id auto-increment hooks, plus toModel to turn a filled container into a Me. Each value read
 * from the container is cast to String, Integer or Long, so whatever is put under a column must
 * have the boxed type that loadFromCursor itself stores. Because the container holds boxed values,
 * numeric columns can be written as NULL here, which the field-based adapter never does.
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

public final class Me$Container extends ModelContainerAdapter<Me> {
  // Key Mapping convenience for column mapped to conditions.
  private final Map<String, Class<?>> columnMap = new HashMap<>();

      /**
       * Records the Java type of every column, all sixteen including id. int and long are given as
       * primitive class objects, not as Integer or Long.
       */
      public Me$Container() {
        columnMap.put("id", long.class);
        columnMap.put("name", String.class);
        columnMap.put("email", String.class);
        columnMap.put("userPhotoPath", String.class);
        columnMap.put("webPhotoUrl", String.class);
        columnMap.put("myCountryPhoneCode", String.class);
        columnMap.put("myPhoneNumber", String.class);
        columnMap.put("isTopUpOn", int.class);
        columnMap.put("topUpAlertAmount", int.class);
        columnMap.put("timeStamp", long.class);
        columnMap.put("dateOfBirthTimestamp", long.class);
        columnMap.put("nationality", String.class);
        columnMap.put("pushToken", String.class);
        columnMap.put("chatToken", String.class);
        columnMap.put("balance", String.class);
        columnMap.put("ambassadors", String.class);
      }

	  /**
	   * Returns null for any name not put in the constructor. Keys are case-sensitive, so "ID"
	   * gives null even though SQLite would accept that spelling for the id column.
	   */
	  public final Class<?> getClassForColumn(String column){
       return columnMap.get(column);
      }

  @Override
  public Class<Me> getModelClass() {
    return Me.class;
  }

  @Override
  public String getTableName() {
    return "Me";
  }

  /**
   * Index positions 1 to 15 follow the column order of Me$Adapter's INSERT query, with id left
   * out. A new column must take the same position in both classes.
   */
  @Override
  public void bindToStatement(SQLiteStatement statement, ModelContainer<Me, ?> modelContainer) {
      
  	// The cast fails with ClassCastException if something other than a String was put under
  	// "name"; a null value binds SQL NULL.
  	String modelname = (String) modelContainer.getValue("name");
		if (modelname != null) {
			statement.bindString(1, (String) modelname);
		} else {
			statement.bindNull(1);
		}
  	
  	String modelemail = (String) modelContainer.getValue("email");
		if (modelemail != null) {
			statement.bindString(2, (String) modelemail);
		} else {
			statement.bindNull(2);
		}
  	
  	// The second cast into a local changes nothing. The value is bound exactly as for the other
  	// String columns.
  	String modeluserPhotoPath = (String) modelContainer.getValue("userPhotoPath");
  		if (modeluserPhotoPath != null) {
  			String baseValueuserPhotoPath = (String)
  				modeluserPhotoPath;
  			statement.bindString(3, baseValueuserPhotoPath);
  		} else {
  			statement.bindNull( 3);
  		}
  	
  	String modelwebPhotoUrl = (String) modelContainer.getValue("webPhotoUrl");
  		if (modelwebPhotoUrl != null) {
  			String baseValuewebPhotoUrl = (String)
  				modelwebPhotoUrl;
  			statement.bindString(4, baseValuewebPhotoUrl);
  		} else {
  			statement.bindNull( 4);
  		}
  	
  	String modelmyCountryPhoneCode = (String) modelContainer.getValue("myCountryPhoneCode");
		if (modelmyCountryPhoneCode != null) {
			statement.bindString(5, (String) modelmyCountryPhoneCode);
		} else {
			statement.bindNull(5);
		}
  	
  	String modelmyPhoneNumber = (String) modelContainer.getValue("myPhoneNumber");
		if (modelmyPhoneNumber != null) {
			statement.bindString(6, (String) modelmyPhoneNumber);
		} else {
			statement.bindNull(6);
		}
  	
  	// A null Integer binds SQL NULL, so a container that holds no value for this column writes
  	// NULL. A Me written through Me$Adapter always writes its primitive int.
  	Integer modelisTopUpOn = (Integer) modelContainer.getValue("isTopUpOn");
		if (modelisTopUpOn != null) {
			// The Integer is unboxed to int and then widened to long for bindLong.
			statement.bindLong(7, (int)modelisTopUpOn);
		} else {
			statement.bindNull(7);
		}
  	
  	Integer modeltopUpAlertAmount = (Integer) modelContainer.getValue("topUpAlertAmount");
		if (modeltopUpAlertAmount != null) {
			statement.bindLong(8, (int)modeltopUpAlertAmount);
		} else {
			statement.bindNull(8);
		}
  	
  	// The stored value must be a Long. For example, put("timeStamp", 5) autoboxes 5 to an Integer,
  	// and this cast then throws ClassCastException; loadFromCursor stores a Long here via getLong.
  	Long modeltimeStamp = (Long) modelContainer.getValue("timeStamp");
		if (modeltimeStamp != null) {
			statement.bindLong(9, (long)modeltimeStamp);
		} else {
			statement.bindNull(9);
		}
  	
  	Long modeldateOfBirthTimestamp = (Long) modelContainer.getValue("dateOfBirthTimestamp");
		if (modeldateOfBirthTimestamp != null) {
			statement.bindLong(10, (long)modeldateOfBirthTimestamp);
		} else {
			statement.bindNull(10);
		}
  	
  	String modelnationality = (String) modelContainer.getValue("nationality");
		if (modelnationality != null) {
			statement.bindString(11, (String) modelnationality);
		} else {
			statement.bindNull(11);
		}
  	
  	String modelpushToken = (String) modelContainer.getValue("pushToken");
		if (modelpushToken != null) {
			statement.bindString(12, (String) modelpushToken);
		} else {
			statement.bindNull(12);
		}
  	
  	String modelchatToken = (String) modelContainer.getValue("chatToken");
		if (modelchatToken != null) {
			statement.bindString(13, (String) modelchatToken);
		} else {
			statement.bindNull(13);
		}
  	
  	String modelbalance = (String) modelContainer.getValue("balance");
		if (modelbalance != null) {
			statement.bindString(14, (String) modelbalance);
		} else {
			statement.bindNull(14);
		}
  	
  	String modelambassadors = (String) modelContainer.getValue("ambassadors");
		if (modelambassadors != null) {
			statement.bindString(15, (String) modelambassadors);
		} else {
			statement.bindNull(15);
		}
		
}

  /**
   * Includes id, as Me$Adapter.bindToContentValues does. A container with no id value puts NULL
   * for it instead of skipping the key.
   */
  @Override
  public void bindToContentValues(ContentValues contentValues,
                                           ModelContainer<Me, ?> modelContainer) {
      
  	// Must be a Long, the type that loadFromCursor and updateAutoIncrement store.
  	Long modelid = (Long) modelContainer.getValue("id");
		if (modelid != null) {
			contentValues.put("id", modelid);
		} else {
			contentValues.putNull("id");
		}
  	
  	String modelname = (String) modelContainer.getValue("name");
		if (modelname != null) {
			contentValues.put("name", (String) modelname);
		} else {
			contentValues.putNull("name");
		}
  	
  	String modelemail = (String) modelContainer.getValue("email");
		if (modelemail != null) {
			contentValues.put("email", (String) modelemail);
		} else {
			contentValues.putNull("email");
		}
  	
  	String modeluserPhotoPath = (String) modelContainer.getValue("userPhotoPath");
  		if (modeluserPhotoPath != null) {
  			String baseValueuserPhotoPath = (String)
  				modeluserPhotoPath;
  			contentValues.put("userPhotoPath",  baseValueuserPhotoPath);
  		} else {
  			contentValues.putNull( "userPhotoPath");
  		}
  	
  	String modelwebPhotoUrl = (String) modelContainer.getValue("webPhotoUrl");
  		if (modelwebPhotoUrl != null) {
  			String baseValuewebPhotoUrl = (String)
  				modelwebPhotoUrl;
  			contentValues.put("webPhotoUrl",  baseValuewebPhotoUrl);
  		} else {
  			contentValues.putNull( "webPhotoUrl");
  		}
  	
  	String modelmyCountryPhoneCode = (String) modelContainer.getValue("myCountryPhoneCode");
		if (modelmyCountryPhoneCode != null) {
			contentValues.put("myCountryPhoneCode", (String) modelmyCountryPhoneCode);
		} else {
			contentValues.putNull("myCountryPhoneCode");
		}
  	
  	String modelmyPhoneNumber = (String) modelContainer.getValue("myPhoneNumber");
		if (modelmyPhoneNumber != null) {
			contentValues.put("myPhoneNumber", (String) modelmyPhoneNumber);
		} else {
			contentValues.putNull("myPhoneNumber");
		}
  	
  	// A null value becomes putNull, so the column is written as NULL.
  	Integer modelisTopUpOn = (Integer) modelContainer.getValue("isTopUpOn");
		if (modelisTopUpOn != null) {
			contentValues.put("isTopUpOn", (int)modelisTopUpOn);
		} else {
			contentValues.putNull("isTopUpOn");
		}
  	
  	// Same as isTopUpOn; the local copy just unboxes before put.
  	Integer modeltopUpAlertAmount = (Integer) modelContainer.getValue("topUpAlertAmount");
  		if (modeltopUpAlertAmount != null) {
  			int baseValuetopUpAlertAmount = (int)
  				modeltopUpAlertAmount;
  			contentValues.put("topUpAlertAmount",  baseValuetopUpAlertAmount);
  		} else {
  			contentValues.putNull( "topUpAlertAmount");
  		}
  	
  	// Requires a Long; see the bindToStatement note on the same column.
  	Long modeltimeStamp = (Long) modelContainer.getValue("timeStamp");
  		if (modeltimeStamp != null) {
  			long baseValuetimeStamp = (long)
  				modeltimeStamp;
  			contentValues.put("timeStamp",  baseValuetimeStamp);
  		} else {
  			contentValues.putNull( "timeStamp");
  		}
  	
  	Long modeldateOfBirthTimestamp = (Long) modelContainer.getValue("dateOfBirthTimestamp");
		if (modeldateOfBirthTimestamp != null) {
			contentValues.put("dateOfBirthTimestamp", (long) modeldateOfBirthTimestamp);
		} else {
			contentValues.putNull("dateOfBirthTimestamp");
		}
  	
  	String modelnationality = (String) modelContainer.getValue("nationality");
		if (modelnationality != null) {
			contentValues.put("nationality", (String) modelnationality);
		} else {
			contentValues.putNull("nationality");
		}
  	
  	String modelpushToken = (String) modelContainer.getValue("pushToken");
		if (modelpushToken != null) {
			contentValues.put("pushToken", (String) modelpushToken);
		} else {
			contentValues.putNull("pushToken");
		}
  	
  	String modelchatToken = (String) modelContainer.getValue("chatToken");
		if (modelchatToken != null) {
			contentValues.put("chatToken", (String) modelchatToken);
		} else {
			contentValues.putNull("chatToken");
		}
  	
  	String modelbalance = (String) modelContainer.getValue("balance");
		if (modelbalance != null) {
			contentValues.put("balance", (String) modelbalance);
		} else {
			contentValues.putNull("balance");
		}
  	
  	String modelambassadors = (String) modelContainer.getValue("ambassadors");
		if (modelambassadors != null) {
			contentValues.put("ambassadors", (String) modelambassadors);
		} else {
			contentValues.putNull("ambassadors");
		}
	}

  /**
   * Same values as bindToContentValues minus id, so an insert lets AUTOINCREMENT assign the key.
   */
  @Override
  public final void bindToInsertValues(ContentValues contentValues, ModelContainer<Me, ?> modelContainer) {
      
  	String modelname = (String) modelContainer.getValue("name");
		if (modelname != null) {
			contentValues.put("name", (String) modelname);
		} else {
			contentValues.putNull("name");
		}
  	
  	String modelemail = (String) modelContainer.getValue("email");
		if (modelemail != null) {
			contentValues.put("email", (String) modelemail);
		} else {
			contentValues.putNull("email");
		}
  	
  	String modeluserPhotoPath = (String) modelContainer.getValue("userPhotoPath");
  		if (modeluserPhotoPath != null) {
  			String baseValueuserPhotoPath = (String)
  				modeluserPhotoPath;
  			contentValues.put("userPhotoPath",  baseValueuserPhotoPath);
  		} else {
  			contentValues.putNull( "userPhotoPath");
  		}
  	
  	String modelwebPhotoUrl = (String) modelContainer.getValue("webPhotoUrl");
  		if (modelwebPhotoUrl != null) {
  			String baseValuewebPhotoUrl = (String)
  				modelwebPhotoUrl;
  			contentValues.put("webPhotoUrl",  baseValuewebPhotoUrl);
  		} else {
  			contentValues.putNull( "webPhotoUrl");
  		}
  	
  	String modelmyCountryPhoneCode = (String) modelContainer.getValue("myCountryPhoneCode");
		if (modelmyCountryPhoneCode != null) {
			contentValues.put("myCountryPhoneCode", (String) modelmyCountryPhoneCode);
		} else {
			contentValues.putNull("myCountryPhoneCode");
		}
  	
  	String modelmyPhoneNumber = (String) modelContainer.getValue("myPhoneNumber");
		if (modelmyPhoneNumber != null) {
			contentValues.put("myPhoneNumber", (String) modelmyPhoneNumber);
		} else {
			contentValues.putNull("myPhoneNumber");
		}
  	
  	Integer modelisTopUpOn = (Integer) modelContainer.getValue("isTopUpOn");
		if (modelisTopUpOn != null) {
			contentValues.put("isTopUpOn", (int)modelisTopUpOn);
		} else {
			contentValues.putNull("isTopUpOn");
		}
  	
  	Integer modeltopUpAlertAmount = (Integer) modelContainer.getValue("topUpAlertAmount");
  		if (modeltopUpAlertAmount != null) {
  			int baseValuetopUpAlertAmount = (int)
  				modeltopUpAlertAmount;
  			contentValues.put("topUpAlertAmount",  baseValuetopUpAlertAmount);
  		} else {
  			contentValues.putNull( "topUpAlertAmount");
  		}
  	
  	Long modeltimeStamp = (Long) modelContainer.getValue("timeStamp");
  		if (modeltimeStamp != null) {
  			long baseValuetimeStamp = (long)
  				modeltimeStamp;
  			contentValues.put("timeStamp",  baseValuetimeStamp);
  		} else {
  			contentValues.putNull( "timeStamp");
  		}
  	
  	Long modeldateOfBirthTimestamp = (Long) modelContainer.getValue("dateOfBirthTimestamp");
		if (modeldateOfBirthTimestamp != null) {
			contentValues.put("dateOfBirthTimestamp", (long) modeldateOfBirthTimestamp);
		} else {
			contentValues.putNull("dateOfBirthTimestamp");
		}
  	
  	String modelnationality = (String) modelContainer.getValue("nationality");
		if (modelnationality != null) {
			contentValues.put("nationality", (String) modelnationality);
		} else {
			contentValues.putNull("nationality");
		}
  	
  	String modelpushToken = (String) modelContainer.getValue("pushToken");
		if (modelpushToken != null) {
			contentValues.put("pushToken", (String) modelpushToken);
		} else {
			contentValues.putNull("pushToken");
		}
  	
  	String modelchatToken = (String) modelContainer.getValue("chatToken");
		if (modelchatToken != null) {
			contentValues.put("chatToken", (String) modelchatToken);
		} else {
			contentValues.putNull("chatToken");
		}
  	
  	String modelbalance = (String) modelContainer.getValue("balance");
		if (modelbalance != null) {
			contentValues.put("balance", (String) modelbalance);
		} else {
			contentValues.putNull("balance");
		}
  	
  	String modelambassadors = (String) modelContainer.getValue("ambassadors");
		if (modelambassadors != null) {
			contentValues.put("ambassadors", (String) modelambassadors);
		} else {
			contentValues.putNull("ambassadors");
		}
}

  /**
   * The Object is cast to Long and unboxed. It returns true only when the id is 1 or more, the
   * same rule as Me$Adapter.exists.
   */
  @Override
  public final boolean exists(ModelContainer<Me, ?> modelContainer) {
    return (long)modelContainer.getValue("id") > 0;
  }

  @Override
  public final ConditionQueryBuilder<Me> getPrimaryModelWhere(ModelContainer<Me, ?> modelContainer) {
    // Uses the stored value as it is, so the condition compares id with whatever object the
    // container holds under "id".
    return new ConditionQueryBuilder<Me>(Me.class, Condition.column("id").is(
        modelContainer.getValue("id")));
  }

  /**
   * Starts from a blank Me and copies only the values that are not null. A missing or null value
   * leaves the field's default: 0 for numbers and null for Strings. For example, a container
   * without isTopUpOn gives a model whose getIsTopUpOn() is false.
   */
  @Override
  public final Me toModel(ModelContainer<Me, ?> modelContainer) {
    Me model = new Me();
    Object valueid = modelContainer.getValue("id");
    if (valueid != null) {
      // Casting Object to long casts to Long and unboxes, so the stored value must be a Long.
      model.id = (long)
        valueid;
    }
    Object valuename = modelContainer.getValue("name");
    if (valuename != null) {
      model.name = (String)
        valuename;
    }
    Object valueemail = modelContainer.getValue("email");
    if (valueemail != null) {
      model.email = (String)
        valueemail;
    }
    Object valueuserPhotoPath = modelContainer.getValue("userPhotoPath");
    if (valueuserPhotoPath != null) {
      String baseValueuserPhotoPath = (String)
          valueuserPhotoPath;
      model.userPhotoPath = baseValueuserPhotoPath;
    }
    Object valuewebPhotoUrl = modelContainer.getValue("webPhotoUrl");
    if (valuewebPhotoUrl != null) {
      String baseValuewebPhotoUrl = (String)
          valuewebPhotoUrl;
      model.webPhotoUrl = baseValuewebPhotoUrl;
    }
    Object valuemyCountryPhoneCode = modelContainer.getValue("myCountryPhoneCode");
    if (valuemyCountryPhoneCode != null) {
      model.myCountryPhoneCode = (String)
        valuemyCountryPhoneCode;
    }
    Object valuemyPhoneNumber = modelContainer.getValue("myPhoneNumber");
    if (valuemyPhoneNumber != null) {
      model.myPhoneNumber = (String)
        valuemyPhoneNumber;
    }
    Object valueisTopUpOn = modelContainer.getValue("isTopUpOn");
    if (valueisTopUpOn != null) {
      // This value must be an Integer, which is what loadFromCursor stores via getInt.
      model.isTopUpOn = (int)
        valueisTopUpOn;
    }
    Object valuetopUpAlertAmount = modelContainer.getValue("topUpAlertAmount");
    if (valuetopUpAlertAmount != null) {
      model.topUpAlertAmount = (int)
        valuetopUpAlertAmount;
    }
    Object valuetimeStamp = modelContainer.getValue("timeStamp");
    if (valuetimeStamp != null) {
      model.timeStamp = (long)
        valuetimeStamp;
    }
    Object valuedateOfBirthTimestamp = modelContainer.getValue("dateOfBirthTimestamp");
    if (valuedateOfBirthTimestamp != null) {
      model.dateOfBirthTimestamp = (long)
        valuedateOfBirthTimestamp;
    }
    Object valuenationality = modelContainer.getValue("nationality");
    if (valuenationality != null) {
      model.nationality = (String)
        valuenationality;
    }
    Object valuepushToken = modelContainer.getValue("pushToken");
    if (valuepushToken != null) {
      model.pushToken = (String)
        valuepushToken;
    }
    Object valuechatToken = modelContainer.getValue("chatToken");
    if (valuechatToken != null) {
      model.chatToken = (String)
        valuechatToken;
    }
    Object valuebalance = modelContainer.getValue("balance");
    if (valuebalance != null) {
      model.balance = (String)
        valuebalance;
    }
    Object valueambassadors = modelContainer.getValue("ambassadors");
    if (valueambassadors != null) {
      model.ambassadors = (String)
        valueambassadors;
    }
    return model;
  }

  /**
   * Fills the container from the cursor row. A column missing from the cursor (index -1) is
   * skipped, so any value already held under that key stays as it was.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, ModelContainer<Me, ?> modelContainer) {
      
    int indexid = cursor.getColumnIndex("id");
		if(indexid != -1) {
			// getLong is autoboxed to Long, the type that exists, getAutoIncrementingId and the
			// bind methods cast to.
			modelContainer.put("id" ,  cursor.getLong(indexid) ) ;
		}
      
    int indexname = cursor.getColumnIndex("name");
		if(indexname != -1) {
			if (cursor.isNull(indexname)) {
				// A SQL NULL is stored as an explicit null, so toModel and the bind methods later
				// see it as absent and write NULL.
				modelContainer.put("name", null);
			} else {
				modelContainer.put("name",(String) cursor.getString(indexname));
			}
		}
      
    int indexemail = cursor.getColumnIndex("email");
		if(indexemail != -1) {
			if (cursor.isNull(indexemail)) {
				modelContainer.put("email", null);
			} else {
				modelContainer.put("email",(String) cursor.getString(indexemail));
			}
		}
      
    int indexuserPhotoPath = cursor.getColumnIndex("userPhotoPath");
		if(indexuserPhotoPath != -1) {
			if (cursor.isNull(indexuserPhotoPath)) {
				modelContainer.put("userPhotoPath", null);
			} else {
				modelContainer.put("userPhotoPath", cursor.getString(indexuserPhotoPath));
			}
		}
      
    int indexwebPhotoUrl = cursor.getColumnIndex("webPhotoUrl");
		if(indexwebPhotoUrl != -1) {
			if (cursor.isNull(indexwebPhotoUrl)) {
				modelContainer.put("webPhotoUrl", null);
			} else {
				modelContainer.put("webPhotoUrl", cursor.getString(indexwebPhotoUrl));
			}
		}
      
    int indexmyCountryPhoneCode = cursor.getColumnIndex("myCountryPhoneCode");
		if(indexmyCountryPhoneCode != -1) {
			if (cursor.isNull(indexmyCountryPhoneCode)) {
				modelContainer.put("myCountryPhoneCode", null);
			} else {
				modelContainer.put("myCountryPhoneCode",(String) cursor.getString(indexmyCountryPhoneCode));
			}
		}
      
    int indexmyPhoneNumber = cursor.getColumnIndex("myPhoneNumber");
		if(indexmyPhoneNumber != -1) {
			if (cursor.isNull(indexmyPhoneNumber)) {
				modelContainer.put("myPhoneNumber", null);
			} else {
				modelContainer.put("myPhoneNumber",(String) cursor.getString(indexmyPhoneNumber));
			}
		}
      
    int indexisTopUpOn = cursor.getColumnIndex("isTopUpOn");
		if(indexisTopUpOn != -1) {
			// getInt is autoboxed to Integer, matching the Integer casts in the bind methods and
			// in toModel. Numeric columns have no isNull check here.
			modelContainer.put("isTopUpOn" ,  cursor.getInt(indexisTopUpOn) ) ;
		}
      
    int indextopUpAlertAmount = cursor.getColumnIndex("topUpAlertAmount");
		if(indextopUpAlertAmount != -1) {
			modelContainer.put("topUpAlertAmount" ,  cursor.getInt(indextopUpAlertAmount) ) ;
		}
      
    int indextimeStamp = cursor.getColumnIndex("timeStamp");
		if(indextimeStamp != -1) {
			modelContainer.put("timeStamp" ,  cursor.getLong(indextimeStamp) ) ;
		}
      
    int indexdateOfBirthTimestamp = cursor.getColumnIndex("dateOfBirthTimestamp");
		if(indexdateOfBirthTimestamp != -1) {
			modelContainer.put("dateOfBirthTimestamp" ,  cursor.getLong(indexdateOfBirthTimestamp) ) ;
		}
      
    int indexnationality = cursor.getColumnIndex("nationality");
		if(indexnationality != -1) {
			if (cursor.isNull(indexnationality)) {
				modelContainer.put("nationality", null);
			} else {
				modelContainer.put("nationality",(String) cursor.getString(indexnationality));
			}
		}
      
    int indexpushToken = cursor.getColumnIndex("pushToken");
		if(indexpushToken != -1) {
			if (cursor.isNull(indexpushToken)) {
				modelContainer.put("pushToken", null);
			} else {
				modelContainer.put("pushToken",(String) cursor.getString(indexpushToken));
			}
		}
      
    int indexchatToken = cursor.getColumnIndex("chatToken");
		if(indexchatToken != -1) {
			if (cursor.isNull(indexchatToken)) {
				modelContainer.put("chatToken", null);
			} else {
				modelContainer.put("chatToken",(String) cursor.getString(indexchatToken));
			}
		}
      
    int indexbalance = cursor.getColumnIndex("balance");
		if(indexbalance != -1) {
			if (cursor.isNull(indexbalance)) {
				modelContainer.put("balance", null);
			} else {
				modelContainer.put("balance",(String) cursor.getString(indexbalance));
			}
		}
      
    int indexambassadors = cursor.getColumnIndex("ambassadors");
		if(indexambassadors != -1) {
			if (cursor.isNull(indexambassadors)) {
				modelContainer.put("ambassadors", null);
			} else {
				modelContainer.put("ambassadors",(String) cursor.getString(indexambassadors));
			}
		}
}

  @Override
  public void updateAutoIncrement(ModelContainer<Me, ?> modelContainer, long id) {
    // Stores the key as a Long so the (long) casts in exists and getAutoIncrementingId succeed.
    modelContainer.put("id", (long)id);
  }


  @Override
  public long getAutoIncrementingId(ModelContainer<Me, ?> modelContainer) {
    // Reads back the Long stored under "id". The cast fails if the value is missing or of another
    // type.
    return (long)modelContainer.getValue("id");
  }

}
