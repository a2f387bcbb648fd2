/*
 * Holds one response message: its type, numeric code, text, the fields it concerns and optional
 * extra keys. toJSON renders all of these as one entry of the response_status messages array. The
 * field names are copied into a new list of strings when the message is built, so the caller's
 * list is not kept.
 */
package com.calvodex.sdpod.v3api.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One entry of response_status.messages: {status_code, type, message[, field | fields]} plus extra keys.
 */
public class Message {

    private final MessageType type;
    private final int errorCode;
    private final String message;
    private final List<String> fields;
    private JSONObject additionalInfo;

    public Message(MessageType type, int errorCode, String message, List fields) {
        this.type = type;
        this.errorCode = errorCode;
        this.message = message;
        // A null fields argument becomes an empty list, so toJSON never has to check for null
        // here. Each element is turned into a string with String.valueOf.
        this.fields = new ArrayList<>();
        if (fields != null) {
            for (Object field : fields) {
                this.fields.add(String.valueOf(field));
            }
        }
    }

    public MessageType getType() {
        return type;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getFields() {
        return fields;
    }

    /**
     * Package-private, so only classes in this package, such as EntityMessages, can attach extra
     * keys.
     */
    void setAdditionalInfo(JSONObject additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("status_code", errorCode);
        json.put("type", type.getJSONName());
        if (message != null) {
            json.put("message", message);
        }
        // Exactly one field is written as a plain "field" string; two or more are written as a
        // "fields" array; none writes neither key.
        if (fields.size() == 1) {
            json.put("field", fields.get(0));
        } else if (fields.size() > 1) {
            json.put("fields", fields);
        }
        if (additionalInfo != null) {
            // The extra keys are copied last, so a key that matches status_code, type, message or
            // field replaces the value written above.
            for (String key : additionalInfo.keySet()) {
                json.put(key, additionalInfo.get(key));
            }
        }
        return json;
    }
}
