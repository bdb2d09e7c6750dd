/*
 * Pairs an emit type string with a JSONObject payload. Both values are set once in the constructor
 * and are only read afterwards.
 */
package com.draronia.android.models.chat;

import org.json.JSONObject;

public class QModel {

    private String emitType;
    private JSONObject content;

    public QModel(String emitType, JSONObject content) {
        this.emitType = emitType;
        this.content = content;
    }

    public String getEmitType() {
        return emitType;
    }

    public JSONObject getContent() {
        return content;
    }
}
