// Stand-in for DBFlow 2.x's BaseTransaction: work for the TransactionManager's queue and the listener that gets
// its result.
package com.raizlabs.android.dbflow.runtime.transaction;

public abstract class BaseTransaction<ResultClass> {

    private final TransactionListener<ResultClass> listener;

    protected BaseTransaction(TransactionListener<ResultClass> listener) {
        this.listener = listener;
    }

    /**
     * Runs on the queue's thread.
     */
    public abstract ResultClass onExecute();

    /**
     * Runs on the main thread with what onExecute returned.
     */
    public void onPostExecute(ResultClass result) {
        if (listener != null) {
            listener.onResultReceived(result);
        }
    }
}
