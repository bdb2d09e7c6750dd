package com.draronia.android.models.nexmo;

/**
 * A language offered for verification messages: its display name and its code, e.g. "hr".
 */
public class Language {

    private String languageName;
    private String languageCode;

    public Language(String languageName, String languageCode) {
        this.languageName = languageName;
        this.languageCode = languageCode;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
