/*
 * Holds a list of BranchBonus entries under the events key; other keys are ignored.
 */
package com.draronia.android.models.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Supersonic {
    public ArrayList<BranchBonus> events;
}
