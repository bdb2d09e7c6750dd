/*
 * Flat transaction record where every field, including amounts, cost and dates, arrives as a
 * string; unknown properties are ignored.
 */
package com.draronia.android.models.crm.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TransactionData {
    public String id, userId, userPhonenumber, type, brainTreeId, absoluteAmount, source, cost, createdOn, active, brainTreeStatus, transaction_type;
}
