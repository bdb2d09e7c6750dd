package com.draronia.android.database.models;

import com.raizlabs.android.dbflow.sql.language.Select;

/**
 * Holds the {@link Me} model used internally by the application, loading it
 * from the database when it has not been set.
 * 
 */
public class GlobalMe
{

    /**
     * Cached Me, null until it is loaded or set.
     */
    private static Me instance;

    public static Me getMe()
    {
        // If the table has no Me row, instance stays null and every call queries again.
        if (instance == null)
        {
            setMe(null);
        }
        return instance;
    }

    /**
     * Requests database to get the {@link Me} reference.
     */
    public static void setMe()
    {
        setMe(null);
    }

    public static void setMe(Me me)
    {
        if (me == null)
        {
            // Passing null reloads from the database rather than clearing the cache.
            instance = new Select().from(Me.class).querySingle();
        }
        else
        {
            instance = me;
        }
    }

}
