package com.adventnet.servicedesk.task;

import com.adventnet.servicedesk.util.CacheUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product licence details the server works with, kept in the cache PRODUCTLICENSE_INFO.
 */
public class LicenseExpire {

    private static final Logger LOGGER = Logger.getLogger(LicenseExpire.class.getName());
    private static final LicenseExpire INSTANCE = new LicenseExpire();

    private LicenseExpire() {
    }

    public static LicenseExpire getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the licence details into the cache PRODUCTLICENSE_INFO and returns them. LICENSEID is
     * the id of the installed licence; this installation has no licence file, so it is "" (the
     * caller then tells a free edition from a trial).
     */
    public HashMap<String, Object> getLicenseInfo() {
        HashMap<String, Object> licenseInfo = new HashMap<>();
        licenseInfo.put("LICENSEID", "");
        CacheUtil.addToCache("PRODUCTLICENSE_INFO", licenseInfo, Arrays.asList("GlobalConfig"));
        LOGGER.log(Level.INFO, "Product licence info loaded");
        return licenseInfo;
    }
}
