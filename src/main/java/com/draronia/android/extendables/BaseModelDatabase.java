package com.draronia.android.extendables;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * Base class for database models
 */
public class BaseModelDatabase extends BaseModel
{
	/**
	 * Adds nothing to the BaseModel constructor. Subclasses get a public no-argument form.
	 */
	public BaseModelDatabase()
	{
	}
}
