/*
 * Stand-in for the analytics integration framework's additional-field (UDF) handler, which pushes a module's
 * additional fields to the analytics server and keeps a cache of column aliases. The analytics server is not part of
 * this build: nothing is pushed and there is no cache to clear; both calls are logged only.
 */
package com.calvodex.zrmeinteg.sdputils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRUDFHandler {

    private static final Logger LOGGER = Logger.getLogger(ZRUDFHandler.class.getName());

    private static final ZRUDFHandler INSTANCE = new ZRUDFHandler();

    private ZRUDFHandler() {
    }

    public static ZRUDFHandler getInstance() {
        return INSTANCE;
    }

    public void populateModuleAdditionalFields(String moduleName) {
        LOGGER.log(Level.FINE, "Analytics sync not present; additional fields of {0} not pushed", moduleName);
    }

    public void resetcolumnAliasCache() {
        LOGGER.log(Level.FINE, "Analytics sync not present; no column alias cache");
    }
}
