// Stands in for the framework's licence reader (com.adventnet.tools.prevalent.Wield). This
// installation has no licence file, so the stand-in grants nothing: the free edition, no licensed
// modules, no licence type, no evaluation days. It names the installed product (the help-desk
// build), which the code needs to tell the build apart; that is not a licence grant.
package com.adventnet.tools.prevalent;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Wield {

    private static final Logger LOGGER = Logger.getLogger(Wield.class.getName());

    /**
     * The installed product: the help-desk build (not the MSP, support-centre or asset-only product).
     */
    private static final String INSTALLED_PRODUCT = "AdventNet CalvoDex ServiceDesk Plus";

    private static final Wield INSTANCE = new Wield();

    private String searchPath = null;
    private String bundleName = null;

    private Wield() {
    }

    public static Wield getInstance() {
        return INSTANCE;
    }

    /**
     * The licence's user type: "F" free, "T" trial, "R" registered. Without a licence file, "F".
     */
    public String getUserType() {
        return "F";
    }

    public String getProductName() {
        return INSTALLED_PRODUCT;
    }

    public void setLocale(String language, String country) {
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public void setSearchPath(String searchPath) {
        this.searchPath = searchPath;
    }

    /**
     * Looks for the licence of the product under the directory given (and the search path set before). The stand-in
     * reads no licence file: none is installed, so nothing is validated and false is returned.
     */
    public boolean validateInvoke(String productName, String homeDir, boolean displayFlag, String libDir, boolean silent) {
        LOGGER.log(Level.FINE, "No licence file for {0} under {1} (search path {2}); free edition",
                new Object[]{productName, homeDir, searchPath == null ? homeDir + File.separator + "conf" : searchPath});
        return false;
    }

    /**
     * The name of the licence holder; there is none.
     */
    public String getUserName() {
        return null;
    }

    /**
     * The licence type, e.g. "ESM" for a multi-helpdesk licence; none without a licence.
     */
    public String getLicenseTypeString() {
        return null;
    }

    /**
     * The product category (edition) of the licence; none without a licence.
     */
    public String getProductCategoryString() {
        return null;
    }

    /**
     * The properties the licence gives a module (component); null: no module is licensed.
     */
    public Properties getModuleProperties(String moduleName) {
        return null;
    }

    public boolean isModulePresent(String moduleName) {
        return false;
    }

    /**
     * The names of the licensed modules: none.
     */
    public ArrayList getAllModules() {
        return new ArrayList();
    }

    /**
     * The licensed modules as a JSON object text (module name to its properties): an empty object.
     */
    public String getAllModulesAsJson(boolean withProperties) {
        return "{}";
    }

    /**
     * Days left of an evaluation licence: none.
     */
    public long getEvaluationDays() {
        return 0;
    }
}
