/*
 * User profile model whose numeric and flag values arrive as strings; two helpers turn the auto
 * top-up flag and the birth date into typed values.
 */
package com.draronia.android.models.crm.value;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draronia.android.database.models.ZiptBundle;
import com.draronia.android.models.crm.Bonus;
import com.draronia.android.models.crm.data.ImageDetailsWeb;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MeValue {
    public String id, username, name, email;
    public Bonus bonus;
    public String phoneNumber, balance, type, createdOn, myAutoTopValue, isAutoTop, pushToken, dateOfBirth, nationality, ambassadorsNotifications, chatToken;
    public List<String> ambassadors;
    public ZiptBundle bundles;
    public List<ZiptBundle> bundlesArray;
    public ImageDetailsWeb images;

    /**
     * True only for the exact string "1"; null, "0" or "true" all give false.
     */
    public boolean isAutoTopOn() {
        return "1".equals(this.isAutoTop);
    }

    /**
     * Empty or null gives 0; otherwise the string is parsed, so "123" gives 123 and a non-numeric
     * value throws NumberFormatException.
     */
    public long getMyDateOfBirth() {
        return (!TextUtils.isEmpty(dateOfBirth) ? Long.valueOf(dateOfBirth) : 0);
    }
}
