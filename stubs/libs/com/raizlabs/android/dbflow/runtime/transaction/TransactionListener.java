// Stand-in for DBFlow 2.x's TransactionListener: receives a transaction's result on the main thread.
package com.raizlabs.android.dbflow.runtime.transaction;

public interface TransactionListener<ResultClass> {

    void onResultReceived(ResultClass result);
}
