package com.adventnet.servicedesk.common;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

/**
 * Answers the SMTP server's login with the configured user name and password (or, for OAuth,
 * the access token in place of the password).
 */
public class SMTPAuthenticator extends Authenticator {

    private final String username;
    private final String password;

    public SMTPAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
