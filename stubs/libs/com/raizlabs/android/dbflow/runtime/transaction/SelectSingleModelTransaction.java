// Stand-in for DBFlow 2.x's SelectSingleModelTransaction: runs querySingle() off the main thread (null when no row).
package com.raizlabs.android.dbflow.runtime.transaction;

import com.raizlabs.android.dbflow.sql.queriable.ModelQueriable;

public class SelectSingleModelTransaction<ModelClass> extends BaseTransaction<ModelClass> {

    private final ModelQueriable<ModelClass> queriable;

    public SelectSingleModelTransaction(ModelQueriable<ModelClass> queriable, TransactionListener<ModelClass> listener) {
        super(listener);
        this.queriable = queriable;
    }

    @Override
    public ModelClass onExecute() {
        return queriable.querySingle();
    }
}
