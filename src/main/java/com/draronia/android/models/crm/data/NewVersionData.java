/*
 * Carries version strings, dialog title, text and button labels, plus an integer forced value;
 * extra JSON is skipped.
 */
package com.draronia.android.models.crm.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NewVersionData {
    public String upgradeButton, continueButton, updateTitle, updateText, version, buildVersion;
    public int forced;
}
