// Stand-in for the Mixpanel SDK's com.mixpanel.android.mpmetrics.MixpanelAPI (analytics SDK): keeps and sends nothing.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.Map;

public class MixpanelAPI {
    public interface People {
        void identify(String distinctId);

        void set(String property, Object value);
    }

    private final People people = new People() {
        @Override
        public void identify(String distinctId) {
        }

        @Override
        public void set(String property, Object value) {
        }
    };

    private MixpanelAPI() {
    }

    /**
     * Token ignored, new object each call; Mixpanel returns one instance per token.
     */
    public static MixpanelAPI getInstance(Context context, String token) {
        return new MixpanelAPI();
    }

    public void identify(String distinctId) {
    }

    public void trackMap(String eventName, Map<String, Object> properties) {
    }

    public People getPeople() {
        return people;
    }
}
