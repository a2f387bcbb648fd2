package com.calvodex.sdpod.v3api.message;

/**
 * Kind of a v3 API message; its JSON name is written as the message "type" and the response "status".
 */
public enum MessageType {
    SUCCESS("success"), FAILED("failed"), WARNING("warning");

    private final String jsonName;

    MessageType(String jsonName) {
        this.jsonName = jsonName;
    }

    public String getJSONName() {
        return jsonName;
    }
}
