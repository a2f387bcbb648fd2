package com.adventnet.servicedesk.reports.utils;

/**
 * A report error with a numeric code (70001-70011) that the report pages use to pick the message shown,
 * for example 70008 not authorised, 70009 unable to save.
 */
public class ReportException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Long errorCode;

    public ReportException(String message, Long errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public Long getErrorCode() {
        return errorCode;
    }
}
