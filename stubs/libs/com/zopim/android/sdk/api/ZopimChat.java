// Stand-in for the Zopim chat SDK's com.zopim.android.sdk.api.ZopimChat (vendor chat service, not served).
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;

public class ZopimChat {
    private static VisitorInfo visitorInfo;

    private ZopimChat() {
    }

    public static class SessionConfig {
        private PreChatForm preChatForm;

        public SessionConfig preChatForm(PreChatForm preChatForm) {
            this.preChatForm = preChatForm;
            return this;
        }

        @Override
        public String toString() {
            return "preChatForm: " + preChatForm + ", visitor: " + visitorInfo;
        }
    }

    /**
     * Here the visitor is only kept for SessionConfig.toString; the Zopim SDK applies it to the
     * visitor of the chat session.
     */
    public static void setVisitorInfo(VisitorInfo info) {
        visitorInfo = info;
    }
}
