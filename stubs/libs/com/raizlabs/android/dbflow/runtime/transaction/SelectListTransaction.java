// Stand-in for DBFlow 2.x's SelectListTransaction: runs queryList() off the main thread.
package com.raizlabs.android.dbflow.runtime.transaction;

import com.raizlabs.android.dbflow.sql.queriable.ModelQueriable;

import java.util.List;

public class SelectListTransaction<ModelClass> extends BaseTransaction<List<ModelClass>> {

    private final ModelQueriable<ModelClass> queriable;

    public SelectListTransaction(ModelQueriable<ModelClass> queriable, TransactionListener<List<ModelClass>> listener) {
        super(listener);
        this.queriable = queriable;
    }

    @Override
    public List<ModelClass> onExecute() {
        return queriable.queryList();
    }
}
