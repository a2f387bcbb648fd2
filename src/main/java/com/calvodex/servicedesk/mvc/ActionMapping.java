package com.calvodex.servicedesk.mvc;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of one action URL: its path and the named forwards the action may return.
 */
public class ActionMapping {

    private final String path;
    private final Map<String, ActionForward> forwards = new HashMap<>();

    public ActionMapping(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * The forward configured under the name, or null when there is none.
     */
    public ActionForward findForward(String name) {
        return forwards.get(name);
    }
}
