package com.calvodex.servicedesk.utils;

/**
 * Rebranding of the product (own name and logo in place of the product's).
 */
public class RebrandUtil {

    private static final RebrandUtil INSTANCE = new RebrandUtil();

    private RebrandUtil() {
    }

    public static RebrandUtil getInstance() {
        return INSTANCE;
    }

    /**
     * True for a rebranded install. This install carries no rebranding, so false.
     */
    public boolean isRebrand() {
        return false;
    }
}
