// Stand-in for the Zopim chat SDK's com.zopim.android.sdk.prechat.PreChatForm (vendor chat service, not served).
package com.zopim.android.sdk.prechat;

public class PreChatForm {
    public enum Field { NOT_REQUIRED, OPTIONAL, REQUIRED, OPTIONAL_EDITABLE, REQUIRED_EDITABLE }

    public static class Builder {
        private Field name = Field.NOT_REQUIRED;
        private Field email = Field.NOT_REQUIRED;
        private Field phoneNumber = Field.NOT_REQUIRED;

        public Builder name(Field field) {
            name = field;
            return this;
        }

        public Builder email(Field field) {
            email = field;
            return this;
        }

        public Builder phoneNumber(Field field) {
            phoneNumber = field;
            return this;
        }

        public PreChatForm build() {
            return new PreChatForm(name, email, phoneNumber);
        }
    }

    private final Field name;
    private final Field email;
    private final Field phoneNumber;

    private PreChatForm(Field name, Field email, Field phoneNumber) {
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return "name=" + name + ", email=" + email + ", phoneNumber=" + phoneNumber;
    }
}
