/*
 * One bonus event: initiator and responder strings, a float amount, a long created value and an
 * event name.
 */
package com.draronia.android.models.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BranchBonus {
    public String initiator;
    public String responder;
    public float amount;
    public long created;
    public String event;
}
