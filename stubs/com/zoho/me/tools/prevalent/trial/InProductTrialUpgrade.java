// Stands in for the framework's in-product trial upgrade (com.zoho.me.tools.prevalent.trial.InProductTrialUpgrade),
// which asks the vendor's trial server for a trial licence. That server can't be had: the stand-in always refuses,
// applies no licence and writes no licence file.
package com.zoho.me.tools.prevalent.trial;

import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InProductTrialUpgrade {

    private static final Logger LOGGER = Logger.getLogger(InProductTrialUpgrade.class.getName());

    /**
     * The trial server refused the request. (1000 and 2000 are the codes of a server that could not be reached.)
     */
    public static final int REFUSED = 3000;

    private int errorCode = 0;

    public InProductTrialUpgrade() {
    }

    /**
     * Asks for a trial of the components in the input (component name to its properties) for the days given. The
     * trial server refuses: false, with error code REFUSED.
     */
    public boolean checkAndApplyTrialLicense(JSONObject input, int days, String edition, boolean isAdvanceTrial,
            JSONObject selectedProperties, String emailId, Properties proxyDetails) {
        LOGGER.info("The trial server refused the trial request");
        errorCode = REFUSED;
        return false;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
