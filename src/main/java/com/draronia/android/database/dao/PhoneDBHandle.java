/*
 * Keeps one shared helper holding the ContentResolver from the context first given to getInstance.
 * It uses that resolver to run a phone-contacts sync request on a caller-supplied spice manager.
 * The outcome reaches an OnPhoneFlowSync listener as the synced users list, or as null when the
 * request fails or returns no response. Contexts passed to later getInstance calls are ignored,
 * because init runs only once.
 */
package com.draronia.android.database.dao;

import android.content.ContentResolver;
import android.content.Context;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.database.exception.DBDeleteException;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.DBUsersHelper;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.networking.spice.CustomSpiceManager;

import java.util.List;

public class PhoneDBHandle
{

    private static PhoneDBHandle instance = null;
    /**
     * Taken from the first context in init and never replaced afterwards.
     */
    private ContentResolver contentResolver;

    public static PhoneDBHandle getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new PhoneDBHandle();
            instance.init(context);
        }
        return instance;
    }

    private void init(Context context)
    {
        contentResolver = context.getContentResolver();
    }

    // ************************************************** PHONE DATABASE
    // REQUESTS *

    /**
     * Retrieves the users list from the Phone Database.
     * 
     * @param listener
     * @param ctx
     * @throws DBWritingException
     * @throws DBDeleteException
     */
    public void syncPhoneContacts(CustomSpiceManager spiceOfflineManager,
            final OnPhoneFlowSync listener, Context ctx)
            throws DBWritingException, DBDeleteException
    {
        // ctx must be a BaseActivity, because the cast throws ClassCastException for any other
        // Context.
        spiceOfflineManager.execute(
                new UsersSpice.HandlePhoneDBSync(contentResolver),
                new CustomSpiceListener<DBUsersHelper>((BaseActivity) ctx,
                        false)
                {

                    @Override
                    public void onRequestFailure(SpiceException spiceException)
                    {
                        // Failure is reported as a null list, after the base listener's own
                        // failure handling.
                        super.onRequestFailure(spiceException);
                        if (listener != null)
                        {
                            listener.onPhoneFlowSync(null);
                        }
                    }

                    @Override
                    public void onRequestSuccess(DBUsersHelper response)
                    {
                        // A null response is also passed on as null, so the listener cannot tell
                        // it apart from a failed request. Only a non-null response yields
                        // getListOfUsers().
                        if (response != null)
                        {
                            if (listener != null)
                            {
                                listener.onPhoneFlowSync(response
                                        .getListOfUsers());
                            }
                        }
                        else
                        {
                            if (listener != null)
                            {
                                listener.onPhoneFlowSync(null);
                            }
                        }
                    }
                });
    }

    /**
     * Receives the synced users, or null when the sync failed or produced no response.
     */
    public interface OnPhoneFlowSync
    {
        public void onPhoneFlowSync(List<Users> usersList);
    }
}
