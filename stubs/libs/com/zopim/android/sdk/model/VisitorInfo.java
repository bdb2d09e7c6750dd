// Stand-in for the Zopim chat SDK's com.zopim.android.sdk.model.VisitorInfo (vendor chat service, not served).
package com.zopim.android.sdk.model;

public class VisitorInfo {
    public static class Builder {
        private String name;
        private String email;
        private String phoneNumber;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public VisitorInfo build() {
            return new VisitorInfo(name, email, phoneNumber);
        }
    }

    private final String name;
    private final String email;
    private final String phoneNumber;

    private VisitorInfo(String name, String email, String phoneNumber) {
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return name + " <" + email + "> " + phoneNumber;
    }
}
