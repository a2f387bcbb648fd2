package com.calvodex.servicedesk.mailutils;

/**
 * A failure while reading, moving or sending mail. The error code (e.g. 405 no mail server,
 * 416 mail id used by another portal, 422 custom trust store failure) is what the admin page
 * turns into a message; 0 when none was given.
 */
public class MailException extends Exception {

    private int errorCode;

    public MailException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public MailException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
