/*
 * One bonus entry: a creation time, type and phone number, plus two nested groups of BranchBonus
 * events.
 */
package com.draronia.android.models.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Bonus {
    public long createdOn;
    public String type;
    public String phoneNumber;
    public Branch branch;
    public Supersonic supersonic;
}
