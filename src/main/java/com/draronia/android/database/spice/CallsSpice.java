/*
 * Call-log queries and writes. getCalls runs synchronously and returns each Call row joined with
 * its Numbers and Users rows, mapped into UserCall objects with the newest time first. The deletes
 * are queued on DBFlow's TransactionManager and return before the rows are gone, while getLastCall
 * queries on the calling thread. SetCallToDb saves one call when the request runs and raises a
 * preference flag for typeCall 3.
 */
package com.draronia.android.database.spice;

import com.raizlabs.android.dbflow.runtime.DBTransactionInfo;
import com.raizlabs.android.dbflow.runtime.TransactionManager;
import com.raizlabs.android.dbflow.runtime.transaction.DeleteTransaction;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.ColumnAlias;
import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.Call;
import com.draronia.android.database.models.Numbers;
import com.draronia.android.database.models.Users;
import com.draronia.android.models.UserCall;
import com.draronia.android.networking.spice.CustomSpiceRequest;

import java.util.List;

public class CallsSpice {

    public static List<UserCall> getCalls() {

        // The aliases name each result column after the UserCall property that queryCustomList
        // fills. Calls join to Numbers by comparing C.numberId with the number text, not with
        // N.id. Both joins are LEFT, so a call with no matching number or contact still appears,
        // with its contact columns empty.
        return new Select(ColumnAlias.columnWithTable("C", "id").as("callId"), ColumnAlias.column("time").as("time")
                , ColumnAlias.column("name").as("contactName"), ColumnAlias.column("webPhotoUrl").as("contactWebImage")
                , ColumnAlias.column("userPhotoPath").as("contactLocalImage"), ColumnAlias.column("colorHex").as("contactColorHex")
                , ColumnAlias.columnWithTable("U", "phoneContactId").as("contactPhoneId")
                , ColumnAlias.column("typeCall").as("typeCall")
                , ColumnAlias.column("typeZipt").as("typeZipt")
                , ColumnAlias.column("numberId").as("numberId")).from(Call.class).as("C")
                .join(Numbers.class, Join.JoinType.LEFT).as("N")
                .on(Condition.column(ColumnAlias.columnWithTable("C", "numberId"))
                        .eq(ColumnAlias.columnWithTable("N", "number")))
                .join(Users.class, Join.JoinType.LEFT).as("U")
                .on(Condition.column(ColumnAlias.columnWithTable("N", "phoneContactId"))
                        .eq(ColumnAlias.columnWithTable("U", "phoneContactId")))
                .orderBy(false, "time").queryCustomList(UserCall.class);
    }

    /**
     * Only queues the delete; the row may still be readable right after this returns.
     */
    public static void deleteCall(long id) {
        TransactionManager.getInstance().addTransaction(
                new DeleteTransaction<>(DBTransactionInfo.create(), Call.class, Condition.column("id").eq(id)));
    }

    /**
     * Queues deletion of every Call row, with no condition.
     */
    public static void deleteAllCalls() {
        TransactionManager.getInstance().addTransaction(
                new DeleteTransaction<>(DBTransactionInfo.create(), Call.class));
    }

    public static Call getLastCall() {
        // Picks the highest-id call whose typeCall is 2 or 4, or gives no model when no row
        // matches.
        return new Select().from(Call.class)
                .where(Condition.column("typeCall").eq(2))
                .or(Condition.column("typeCall").eq(4))
                .orderBy(false, "id").querySingle();
    }


    /**
     * A request whose work is a local save of one call; it makes no network access despite the
     * method name.
     */
    public static class SetCallToDb extends CustomSpiceRequest<Call> {

        Call call;

        public SetCallToDb(Call callToDb) {
            super(Call.class);
            call = callToDb;
        }

        @Override
        public Call loadDataFromNetwork() throws Exception {
            // A failed save is printed and rethrown as DBWritingException, which also means the
            // flag below is set only for saved calls.
            try {
                call.save();
            } catch (Exception e) {
                e.printStackTrace();
                throw new DBWritingException();
            }
            // Saving a typeCall 3 call sets the "isSomethingNewOnCall" preference to true; nothing
            // here sets it back to false.
            if (call.getTypeCall() == 3) {
                ZiptApp.getSharedPreferences().setCustomBoolean("isSomethingNewOnCall", true);
            }
            return call;
        }
    }

}
