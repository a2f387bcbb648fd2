package com.calvodex.servicedesk.mailutils;

/**
 * How a mail server is logged in to: with a stored user name and password (BASIC) or with an
 * OAuth access token (OAUTH). The id is the AUTHTYPEID stored in the mail server and port rows.
 */
public enum MailAuthType {

    BASIC(1L, "basic"),
    OAUTH(2L, "oauth");

    private final Long id;
    private final String value;

    MailAuthType(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static Long getId(MailAuthType authType) {
        return authType == null ? null : authType.id;
    }

    public static Long oauthId() {
        return OAUTH.id;
    }

    /**
     * The auth type for an AUTHTYPEID; a null or unknown id is BASIC, the default login.
     */
    public static MailAuthType fromId(Long id) {
        for (MailAuthType authType : values()) {
            if (authType.id.equals(id)) {
                return authType;
            }
        }
        return BASIC;
    }

    /**
     * The auth type for a form value "basic" or "oauth" (case ignored); anything else is BASIC.
     */
    public static MailAuthType fromValue(String value) {
        for (MailAuthType authType : values()) {
            if (authType.value.equalsIgnoreCase(value)) {
                return authType;
            }
        }
        return BASIC;
    }
}
