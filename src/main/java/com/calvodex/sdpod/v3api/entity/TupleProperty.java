package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A limit on the tuples of a collection field (e.g. the number of attachments of a record).
 */
public class TupleProperty {

    private final JSONObject meta;

    public TupleProperty(JSONObject meta) {
        this.meta = meta;
    }

    public int getMaximumLimit() {
        return meta.optInt("maximum_limit", Integer.MAX_VALUE);
    }
}
