/*
 * Stand-in for the analytics integration framework's manager of API-based modules: it asks the product's plug-in
 * (ZRMEFrameWorkHandler) for what it needs.
 */
package com.calvodex.zrmeinteg.sdputils;

import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

public class APIBasedModuleManager {

    private static final APIBasedModuleManager INSTANCE = new APIBasedModuleManager();

    private APIBasedModuleManager() {
    }

    public static APIBasedModuleManager getInstance() {
        return INSTANCE;
    }

    /**
     * The display name of the module's field, as the product shows it.
     */
    public String getDisplayName(String moduleApiName, String fieldApiName) throws Exception {
        return ZRMEFrameWorkHandler.getInstance().getDisplayName(fieldApiName, moduleApiName);
    }
}
