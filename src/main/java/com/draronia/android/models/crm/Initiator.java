/*
 * Limits for the initiating side: amount, allowed amount and allowed times as doubles, plus a
 * whole-number amount percentage.
 */
package com.draronia.android.models.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Initiator {
    public double amount;
    public double allowedAmount;
    public double allowedTimes;
    public long amountPercentage;
}
