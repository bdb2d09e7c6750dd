/*
 * Groups BranchBonus lists by JSON key, one list per key: top_up_1 through top_up_6, plus the
 * tier, loyalty, bundle and register keys. The field names must match the JSON keys exactly, so
 * renaming a field breaks its binding. A key absent from the JSON leaves its list null.
 */
package com.draronia.android.models.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Branch {
    public ArrayList<BranchBonus> top_up_1;
    public ArrayList<BranchBonus> top_up_2;
    public ArrayList<BranchBonus> top_up_3;
    public ArrayList<BranchBonus> top_up_4;
    public ArrayList<BranchBonus> top_up_5;
    public ArrayList<BranchBonus> top_up_6;

    public ArrayList<BranchBonus> first_tier_topup;
    public ArrayList<BranchBonus> second_tier_topup;
    public ArrayList<BranchBonus> third_tier_topup;
    public ArrayList<BranchBonus> login_loyalty;
    public ArrayList<BranchBonus> first_bundle;
    public ArrayList<BranchBonus> custom_register;
}
