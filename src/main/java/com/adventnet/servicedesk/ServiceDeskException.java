package com.adventnet.servicedesk;

/**
 * A failure of a help-desk operation whose message can be shown to the user, for example an API request that
 * names an invalid URL.
 */
public class ServiceDeskException extends Exception {

    public ServiceDeskException(String message) {
        super(message);
    }

    private int errorCode;

    public ServiceDeskException(String message, Throwable cause) {
        super(message, cause);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
