/*
 * Pairs one transaction record with a user profile in a single object.
 */
package com.draronia.android.models.crm.data;

import com.draronia.android.models.crm.value.MeValue;

public class BrainTreeTransactionData {
    public TransactionData transaction;
    public MeValue user;
}
