package com.calvodex.mdh;

/**
 * A refused helpdesk (portal) operation: the message is the i18n key of the reason, the error code the API's
 * (e.g. 11000 for creating an "it" helpdesk, 11020 when the owners can't be associated).
 */
public class MDHException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public MDHException(String messageKey, int errorCode) {
        super(messageKey);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
