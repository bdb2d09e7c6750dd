// Stand-in for DBFlow 2.x's TransactionListenerAdapter, the listener base class the app subclasses.
package com.raizlabs.android.dbflow.runtime.transaction;

public abstract class TransactionListenerAdapter<ResultClass> implements TransactionListener<ResultClass> {
}
