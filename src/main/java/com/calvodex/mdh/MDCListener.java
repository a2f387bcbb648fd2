package com.calvodex.mdh;

/**
 * Registered by MDHSettings with DataAccess.registerForMetaDataChanges to hear of table definitions that change at
 * run time. The persistence replacement raises no metadata-change events, so nothing reaches it; the helpdesk
 * tables MDHSettings classifies are reloaded through its own caches.
 */
public class MDCListener {

    public MDCListener() {
    }
}
