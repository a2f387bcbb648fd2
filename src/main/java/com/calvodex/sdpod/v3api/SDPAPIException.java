/*
 * Carries the status code of a failed v3 call along with what is needed to build its error
 * message. Every public constructor funnels into the private one, which records the optional field
 * and hands the message key, or when there is none the code's message from APICodes, to the base
 * exception. getMessage resolves the text again on each call, through the i18n bundle when a key
 * is present.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * A failure of a v3 API call: the status code, the fields it concerns, the message (an i18n key or text, with
 * arguments) and extra keys written into the message JSON (for example "message").
 */
public class SDPAPIException extends Exception {

    private final int errorCode;
    private final List<String> fields = new ArrayList<>();
    private final String messageKey;
    private final Object[] messageArgs;
    private final JSONObject additionalInfo;

    public SDPAPIException(int errorCode) {
        this(null, null, errorCode, (String) null, null);
    }

    public SDPAPIException(int errorCode, String field) {
        this(null, null, errorCode, field, null);
    }

    public SDPAPIException(int errorCode, JSONObject additionalInfo) {
        this(null, null, errorCode, (String) null, additionalInfo);
    }

    public SDPAPIException(int errorCode, String field, JSONObject additionalInfo) {
        this(null, null, errorCode, field, additionalInfo);
    }

    /**
     * Each relationship field's name is added, so fields can hold several entries; an empty list
     * leaves fields empty.
     */
    public SDPAPIException(int errorCode, List<ModuleRelationship.ModuleRelationshipField> fieldList) {
        this(null, null, errorCode, (String) null, null);
        for (ModuleRelationship.ModuleRelationshipField field : fieldList) {
            fields.add(field.getName());
        }
    }

    public SDPAPIException(String messageKey, int errorCode) {
        this(messageKey, null, errorCode, (String) null, null);
    }

    public SDPAPIException(String messageKey, int errorCode, String field) {
        this(messageKey, null, errorCode, field, null);
    }

    /**
     * The single argument is wrapped into a one-element array for the message lookup.
     */
    public SDPAPIException(String messageKey, String messageArg, int errorCode, String field) {
        this(messageKey, new Object[]{messageArg}, errorCode, field, null);
    }

    public SDPAPIException(String messageKey, Object[] messageArgs, int errorCode, String field) {
        this(messageKey, messageArgs, errorCode, field, null);
    }

    public SDPAPIException(String messageKey, Object[] messageArgs, int errorCode, JSONObject additionalInfo) {
        this(messageKey, messageArgs, errorCode, (String) null, additionalInfo);
    }

    private SDPAPIException(String messageKey, Object[] messageArgs, int errorCode, String field, JSONObject additionalInfo) {
        // The base message is fixed here, but getMessage is overridden, so callers of getMessage
        // get resolved text rather than the raw key.
        super(messageKey != null ? messageKey : APICodes.getMessage(errorCode));
        this.errorCode = errorCode;
        this.messageKey = messageKey;
        this.messageArgs = messageArgs;
        this.additionalInfo = additionalInfo;
        // A null field leaves the list empty rather than holding a null entry.
        if (field != null) {
            fields.add(field);
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<String> getFields() {
        return fields;
    }

    public JSONObject getAdditionalInfo() {
        return additionalInfo;
    }

    /** The message text: the key resolved in the resource bundle with its arguments, else the code's message. */
    @Override
    public String getMessage() {
        if (messageKey == null) {
            return APICodes.getMessage(errorCode);
        }
        // Without arguments the one-parameter lookup is used, so the key's text is returned
        // without any argument substitution.
        return messageArgs != null ? SDPAPIUtil.getI18NString(messageKey, messageArgs) : SDPAPIUtil.getI18NString(messageKey);
    }
}
