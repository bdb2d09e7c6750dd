/*
 * Limits for the responding side: amount, allowed amount and allowed times, all doubles.
 */
package com.draronia.android.models.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Responder {
    public double amount;
    public double allowedAmount;
    public double allowedTimes;
}
