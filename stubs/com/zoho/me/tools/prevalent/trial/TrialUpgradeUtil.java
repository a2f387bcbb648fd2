// Stands in for the framework's in-product trial state (com.zoho.me.tools.prevalent.trial.TrialUpgradeUtil), which
// asks the vendor's trial server. That server can't be had: the stand-in always refuses. No trial is or was applied,
// no trial may be taken, and there is no licence to revert to.
package com.zoho.me.tools.prevalent.trial;

import org.json.JSONObject;

public class TrialUpgradeUtil {

    /**
     * Status of the advance trial: -1 no trial may be taken (refused), 0 a trial is running, 1 the trial has ended.
     */
    public static final int TRIAL_NOT_ALLOWED = -1;

    public TrialUpgradeUtil() {
    }

    public int getTrailUpgradeStatus() {
        return TRIAL_NOT_ALLOWED;
    }

    /**
     * What the running trial was applied with; no trial runs: null.
     */
    public JSONObject getCustomData() {
        return null;
    }

    /**
     * Puts back the licence held before the trial. No trial was applied: nothing is reverted, false.
     */
    public boolean revertLicense(Object details) {
        return false;
    }
}
