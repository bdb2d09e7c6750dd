// Stand-in for DBFlow 2.x's TransactionManager: runs each transaction on one background thread, in order, and
// delivers its result to the listener on the main thread.
package com.raizlabs.android.dbflow.runtime;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.raizlabs.android.dbflow.runtime.transaction.BaseTransaction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransactionManager {

    private static final TransactionManager INSTANCE = new TransactionManager();

    private final ExecutorService queue = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DBFlow Transaction Queue");
        thread.setDaemon(true);
        return thread;
    });

    public static TransactionManager getInstance() {
        return INSTANCE;
    }

    public <R> void addTransaction(final BaseTransaction<R> transaction) {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                final R result;
                try {
                    result = transaction.onExecute();
                } catch (RuntimeException e) {
                    Log.e("TransactionManager", "transaction failed", e);
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        transaction.onPostExecute(result);
                    }
                });
            }
        });
    }
}
