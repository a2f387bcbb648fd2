package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The limits that keep report runs stable, from GlobalConfig (category "REPORTS") with defaults: the query
 * time-out in minutes, the most rows an export carries, how many days a mailed download link stays valid,
 * and the most characters of a long text shown (0: no limit).
 */
public class ReportStabilityUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportStabilityUtil.class.getName());

    private static final String CATEGORY = "REPORTS";

    private static ReportStabilityUtil instance = null;

    public static synchronized ReportStabilityUtil getInstance() {
        if (instance == null) {
            instance = new ReportStabilityUtil();
        }
        return instance;
    }

    public Integer getReportTimeOut() {
        return getValue("REPORT_TIMEOUT", 10);
    }

    public int getMaxRowsToBeExported() {
        return getValue("MAX_ROWS_TO_EXPORT", 100000);
    }

    public int getReportLinkExpiry() {
        return getValue("REPORT_LINK_EXPIRY", 7);
    }

    public int getDescCharactersSizeLimit() {
        return getValue("DESC_CHARACTERS_SIZE_LIMIT", 0);
    }

    private int getValue(String parameter, int defaultValue) {
        try {
            return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, CATEGORY, String.valueOf(defaultValue)).trim());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read " + CATEGORY + "/" + parameter + "; taking " + defaultValue, e);
            return defaultValue;
        }
    }
}
