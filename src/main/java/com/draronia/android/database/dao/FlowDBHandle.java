/*
 * Lazily creates one shared helper that queues DBFlow select transactions on the Users table and
 * hands each result list to a caller-supplied listener interface. The three queries differ only in
 * their filter and sort order: all users, users whose ziptType is 1, and users whose isFavorite is
 * 1. Each select runs asynchronously through TransactionManager, so the public methods return
 * before any list exists and the result arrives later in onResultReceived. Changing a user's
 * favored status goes through a spice request on the spice manager the caller passes in.
 */
package com.draronia.android.database.dao;

import android.app.Activity;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.raizlabs.android.dbflow.runtime.TransactionManager;
import com.raizlabs.android.dbflow.runtime.transaction.SelectListTransaction;
import com.raizlabs.android.dbflow.runtime.transaction.TransactionListenerAdapter;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.networking.spice.CustomSpiceManager;

import java.util.List;

/**
 * This helper class interacts with the DBFlow library to read users from the
 * Database and to change their favored status.
 * 
 */
public class FlowDBHandle
{

    /**
     * Shared instance, built and initialised by the first getInstance call and then reused.
     */
    private static FlowDBHandle instance = null;

    public static FlowDBHandle getInstance()
    {
        if (instance == null)
        {
            instance = new FlowDBHandle();
            instance.init();
        }
        return instance;
    }

    private void init()
    {
    }

    // ********************************************************** USERS REQUESTS
    // *

    /**
     * Will get the Users Data from the Database.
     * 
     * @param listener
     */
    public void getFlowUsers(final OnUsersDataFetched listener)
    {
        // Queues the select instead of running it, so the list reaches the listener later, not as
        // a return value. Sorting on LOWER(name) ignores case, so "alice" sorts before "Bob".
        TransactionManager.getInstance().addTransaction(
                new SelectListTransaction<Users>(
                        new Select().from(Users.class).orderBy("LOWER(name)"),
                        new TransactionListenerAdapter<List<Users>>()
                        {
                            @Override
                            public void onResultReceived(List<Users> usersList)
                            {
                                // With a null listener the query still runs, but its result is
                                // dropped.
                                if (listener != null)
                                {
                                    listener.onUsersDataFetched(usersList);
                                }
                            }
                        }));
    }

    public void getZiptFlowUsers(final OnUsersDataFetched listener)
    {
        // Same query and case-insensitive order as getFlowUsers, limited to rows whose ziptType
        // column equals 1.
        TransactionManager.getInstance().addTransaction(
                new SelectListTransaction<Users>(new Select().from(Users.class)
                        .where(Condition.column("ziptType").eq(1))
                        .orderBy("LOWER(name)"),
                        new TransactionListenerAdapter<List<Users>>()
                        {
                            @Override
                            public void onResultReceived(List<Users> usersList)
                            {
                                if (listener != null)
                                {
                                    listener.onUsersDataFetched(usersList);
                                }
                            }
                        }));
    }

    public void getFavoredUsers(final OnFavoredUsersFetched listener)
    {
        // Keeps rows whose isFavorite is 1 and sorts on the raw name column with the boolean flag
        // set, not on LOWER(name). Here, unlike the other two queries, upper and lower case may
        // sort apart.
        TransactionManager.getInstance().addTransaction(
                new SelectListTransaction<Users>(new Select().from(Users.class)
                        .where(Condition.column("isFavorite").eq(1))
                        .orderBy(true, "name"),
                        new TransactionListenerAdapter<List<Users>>()
                        {
                            @Override
                            public void onResultReceived(List<Users> usersList)
                            {
                                if (listener != null)
                                {
                                    listener.onFavoredUsersFetched(usersList);
                                }
                            }
                        }));
    }

    public void setFavoredUser(Users userIn, boolean favoredStatus,
            final OnUserFavored listener,
            CustomSpiceManager offlineSpiceManager, Activity ctx)
    {
        // Runs SetIsUserFavored on the given spice manager. The listener receives userOut, the
        // user the request returns, not the userIn object passed in.
        offlineSpiceManager.execute(
                new UsersSpice.SetIsUserFavored(userIn, favoredStatus),
                new CustomSpiceListener<Users>(ctx)
                {

                    @Override
                    public void onRequestFailure(SpiceException spiceException)
                    {
                        // Only the base failure handling runs, so the listener is never called
                        // when the request fails.
                        super.onRequestFailure(spiceException);
                    }

                    @Override
                    public void onRequestSuccess(Users userOut)
                    {
                        super.onRequestSuccess(userOut);
                        if (listener != null)
                        {
                            listener.onUserFavored(userOut);
                        }
                    }
                });
    }

    /**
     * Interface for a User whose favored status was changed.
     */
    public interface OnUserFavored
    {
        public void onUserFavored(Users userOut);
    }

    /**
     * Interface for Favored Users fetched.
     */
    public interface OnFavoredUsersFetched
    {
        public void onFavoredUsersFetched(List<Users> usersList);
    }

    /**
     * Interface for DBFlow read transaction on Database.
     */
    public interface OnUsersDataFetched
    {
        public void onUsersDataFetched(List<Users> usersList);
    }

}
