/*
 * Checked exception for write failures. Printing its stack trace also logs an error under the
 * ZiptException tag.
 */
package com.draronia.android.database.exception;

import android.util.Log;

public class DBWritingException extends Exception
{
    @Override
    public void printStackTrace()
    {
        super.printStackTrace();
        Log.e("ZiptException", "Error while writing to the DB.");
    }
}
