package com.calvodex.sdpod.v3api.rule;

/**
 * The field a condition is on (its API name, dotted for a reference attribute, e.g. "status.name").
 */
public class Variable extends Expression {

    private final String name;

    public Variable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
