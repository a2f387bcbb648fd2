package com.calvodex.servicedesk.mailutils;

/**
 * A failure while fetching mail that the fetcher raises itself. When it has no cause its stack
 * trace carries nothing useful, so MailUtilities.getRootCauseAsString leaves it out.
 */
public class FetcherException extends Exception {

    public FetcherException(String message) {
        super(message);
    }

    public FetcherException(String message, Throwable cause) {
        super(message, cause);
    }
}
