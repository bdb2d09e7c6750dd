/*
 * Maps the JSON keys top_up_1 through top_up_6 to one InnerTopUp each; a missing key leaves its
 * field null.
 */
package com.draronia.android.models.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TopUpResponse {
    public InnerTopUp top_up_1;
    public InnerTopUp top_up_2;
    public InnerTopUp top_up_3;
    public InnerTopUp top_up_4;
    public InnerTopUp top_up_5;
    public InnerTopUp top_up_6;
}
