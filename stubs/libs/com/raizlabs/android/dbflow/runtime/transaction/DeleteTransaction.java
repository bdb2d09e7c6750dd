// Stand-in for DBFlow 2.x's DeleteTransaction: deletes the table's rows that match all the conditions (all rows
// when there are none) off the main thread.
package com.raizlabs.android.dbflow.runtime.transaction;

import com.raizlabs.android.dbflow.runtime.DBTransactionInfo;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.structure.Model;

public class DeleteTransaction<ModelClass extends Model> extends BaseTransaction<Void> {

    private final Class<ModelClass> table;
    private final Condition[] conditions;

    public DeleteTransaction(DBTransactionInfo transactionInfo, Class<ModelClass> table, Condition... conditions) {
        super(null);
        this.table = table;
        this.conditions = conditions;
    }

    @Override
    public Void onExecute() {
        new Delete().from(table).where(conditions).queryClose();
        return null;
    }
}
