package com.adventnet.servicedesk.reports.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the report designer of each user, kept while the server runs.
 */
public class DesignerObject {

    private static final ConcurrentHashMap<Long, CoreReportDesigner> DESIGNERS = new ConcurrentHashMap<>();

    private DesignerObject() {
    }

    public static CoreReportDesigner getDesignerObject(Long userId) {
        return DESIGNERS.computeIfAbsent(userId, id -> new CoreReportDesigner());
    }
}
