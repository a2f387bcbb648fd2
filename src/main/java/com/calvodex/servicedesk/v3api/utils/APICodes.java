/*
 * Defines the v3 API status codes, each with an HTTP status and a message, and looks them up by
 * number. A static block indexes every enum constant by its code. Unknown codes fall back to an
 * HTTP status taken from the code's range, and to a generic message.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Status codes of the v3 API. Each code carries the HTTP status the servlet answers with and the
 * message written into response_status.messages[].message (a key of the message bundle, or the text itself).
 */
public class APICodes {

    /**
     * These generic success and failure codes match SUCCESS and FAILED in the enum.
     */
    public static final int SUCCESS_CODE = 2000;
    public static final int FAILURE_CODE = 4000;

    public enum CodeEnum {
        SUCCESS(2000, 200, "Success"),
        DESCRIPTION_FILE_MISSING(2100, 200, "The description file of the record is missing"),
        FAILED(4000, 400, "Failed"),
        INVALID_FIELD_VALUE(4001, 400, "Invalid value given"),
        UNAUTHORISED(4002, 403, "Not authorised to perform this operation"),
        INTERNAL_ERROR(4004, 500, "Internal error"),
        REFERRED_ENTITY(4005, 400, "The record is referred elsewhere and cannot be removed"),
        INVALID_URL(4007, 404, "sdp.api.validation.url.invalid"),
        NOT_UNIQUE(4008, 400, "Value is not unique"),
        NON_EDITABLE(4009, 400, "Value cannot be edited"),
        MANDATORY_MISSING(4012, 400, "Mandatory field is missing"),
        LIMIT_EXCEEDED(4018, 400, "Limit exceeded"),
        METHOD_NOT_ALLOWED(4020, 405, "HTTP method not allowed for this operation"),
        INVALID_INPUT(4022, 400, "Invalid input"),
        AUTHENTICATION_FAILED(4510, 401, "Authentication failed"),
        LICENSE_RESTRICTED(7001, 403, "Not allowed in the current license"),
        NOT_INITIALIZED(12000, 503, "The API is not ready yet, try again later"),
        MAX_FIELDS_REACHED(16000, 400, "Maximum number of fields reached"),
        UDF_TYPE_NOT_ALLOWED(16001, 400, "This field type is not allowed"),
        OPTIONS_ADDITIONAL_ATTRIBUTES_NOT_ALLOWED(16002, 400, "Additional attributes are not allowed for options of this field"),
        OPTIONS_UNAVAILABLE(16003, 400, "No options available for the reference entity"),
        UDF_DISPLAY_NAME_LENGTH_EXCEEDED(16004, 400, "Display name exceeds the allowed length of {0} characters");

        private final int code;
        private final int httpStatus;
        private final String message;

        CodeEnum(int code, int httpStatus, String message) {
            this.code = code;
            this.httpStatus = httpStatus;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public int getHttpStatus() {
            return httpStatus;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * The code numbers are all distinct, so no constant overwrites another in this map.
     */
    private static final Map<Integer, CodeEnum> CODES = new HashMap<>();

    static {
        for (CodeEnum codeEnum : CodeEnum.values()) {
            CODES.put(codeEnum.getCode(), codeEnum);
        }
    }

    /** HTTP status for a code; unknown 4xxx codes are client errors, anything else a server error. */
    public static int getHttpStatus(int code) {
        CodeEnum codeEnum = CODES.get(code);
        if (codeEnum != null) {
            return codeEnum.getHttpStatus();
        }
        // For example, an unknown 2500 gives 200, 4999 gives 400, and 7002 gives 500, while the
        // known 4510 gives its own 401.
        if (code >= 2000 && code < 3000) {
            return 200;
        }
        return code >= 4000 && code < 5000 ? 400 : 500;
    }

    public static String getMessage(int code) {
        CodeEnum codeEnum = CODES.get(code);
        // A known code's message goes through the i18n lookup, so either a bundle key or plain
        // text can be stored; an unknown 9001 gives "Error code 9001".
        return codeEnum != null ? SDPAPIUtil.getI18NString(codeEnum.getMessage()) : "Error code " + code;
    }
}
