package com.calvodex.sdpod.v3api.rule;

/**
 * A search rule that cannot be parsed or is refused by its validator; field names the criteria entry.
 */
public class RuleParserException extends Exception {

    private final String field;

    public RuleParserException(String message, String field) {
        super(message);
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
