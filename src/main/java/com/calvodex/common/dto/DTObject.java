package com.calvodex.common.dto;

/**
 * The outcome of an operation handed back to its caller: an HTTP-like status code (200 success, or an error code),
 * the i18n key of the message, and an already resolved message where there is one.
 */
public class DTObject {

    public int statusCode;
    public String i18nKey;
    public String message;

    public DTObject() {
    }
}
