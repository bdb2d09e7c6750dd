// Stand-in for DBFlow 2.x's DBTransactionInfo, which DeleteTransaction takes; the queue here runs every
// transaction in the order it was added, so it carries no priority.
package com.raizlabs.android.dbflow.runtime;

public final class DBTransactionInfo {

    private DBTransactionInfo() {
    }

    public static DBTransactionInfo create() {
        return new DBTransactionInfo();
    }
}
