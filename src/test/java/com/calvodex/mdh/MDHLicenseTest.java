package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.TestServer;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The licence state as the startup listener loads it, and the licence operations called as their web actions
 * would. No licence is present and the trial server's stand-in refuses: every operation is tested up to that check.
 */
public class MDHLicenseTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
    }

    @BeforeEach
    void portal() {
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @AfterEach
    void clear() {
        MDHThreadLocal.remove();
    }

    /** A request carrying only the input_data parameter, as the trial form posts it. */
    private static HttpServletRequest trialForm(String inputData) {
        return (HttpServletRequest) Proxy.newProxyInstance(MDHLicenseTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) ->
                        "getParameter".equals(method.getName()) && "input_data".equals(args[0]) ? inputData : null);
    }

    /** The startup listener loaded the licence state: the help-desk product, no edition, no ESM licence. */
    @Test
    void licenceStateIsLoadedAtStartWithoutGrants() {
        MDHLicense licence = MDHLicense.getInstance();
        assertEquals("true", System.getProperty("IsWeb"));
        assertEquals("AdventNet CalvoDex ServiceDesk Plus", licence.getProductName());
        assertFalse(MDHLicense.isMSPLicense());
        assertFalse(MDHLicense.isSCPLicense());
        assertFalse(licence.isMDHLicense());
        assertFalse(licence.IsSasBuild());
        assertTrue(licence.isLocalizationSupported());
        assertEquals("AdventNetServiceDesk", licence.getServiceName());
    }

    /** Per-portal licence: no module is licensed, so module checks refuse and no component is offered. */
    @Test
    void perPortalLicenceGrantsNothing() throws Exception {
        MDHLicense licence = MDHLicense.getInstance();
        assertFalse(licence.checkModuleInLicense("Project_Management"));
        assertFalse(licence.checkModuleInLicense("ChangeModule"));
        // What the licence must grant is off for the program too (reports of unlicensed modules hidden)
        assertTrue(com.calvodex.servicedesk.reports.data.ReportDataUtil.getInstance().hideReportFoldersBasedOnModules()
                .containsAll(java.util.List.of("sdp.folder.allchanges", "sdp.folder.projects")));
        assertEquals("{\"license_details\":[{}]}", licence.getAvailableLicense().toString());
        // one IT asset in use and one disposed more on the default portal: one more counts
        int assets = licence.getLicenseDetails("ServiceDesk", 1L).getInt("assetCount");
        MDHSettingsTest.execute("INSERT INTO resourcecategory (category) VALUES ('IT') ON CONFLICT DO NOTHING");
        MDHSettingsTest.execute("INSERT INTO resourcetype (type) VALUES ('Asset') ON CONFLICT DO NOTHING");
        String componentType = MDHSettingsTest.query("INSERT INTO componenttype (resourcetypeid, resourcecategoryid) SELECT t.resourcetypeid,"
                + " c.resourcecategoryid FROM resourcetype t, resourcecategory c WHERE t.type = 'Asset' AND c.category = 'IT' RETURNING componenttypeid");
        String component = MDHSettingsTest.query("INSERT INTO componentdefinition (componenttypeid) VALUES (" + componentType + ") RETURNING componentid");
        String inUse = MDHSettingsTest.query("INSERT INTO resourcestate (displaystate) VALUES ('In Use') RETURNING resourcestateid");
        String disposed = MDHSettingsTest.query("INSERT INTO resourcestate (displaystate) VALUES ('Disposed') RETURNING resourcestateid");
        MDHSettingsTest.execute("INSERT INTO resources (componentid, helpdeskid, resourcestateid) VALUES (" + component + ", 1, " + inUse
                + "), (" + component + ", 1, " + disposed + ")");
        JSONObject details = licence.getLicenseDetails("ServiceDesk", 1L);
        assertTrue(details.has("techCount"));
        assertEquals(assets + 1, details.getInt("assetCount"));
        assertEquals("Production", MDHSettings.getInstance().getHelpdeskStatus(1L));
        assertEquals(null, MDHLicense.getLicCategProps(" "));
    }

    /** The advance trial is not offered, applying it is refused, cancelling has nothing to revert. */
    @Test
    void advanceTrialIsRefused() throws Exception {
        MDHLicense licence = MDHLicense.getInstance();
        assertFalse(licence.isFreeTrailSetup());
        assertFalse(licence.getAdvanceTrialLicenseDetails().getBoolean("is_enabled"));
        // the input checks come first, each with its own message
        assertEquals("Select at least one add-on or an edition to try.", licence.applyAdvanceTrialLicense(trialForm("{}")));
        assertEquals("Enter your email address.", licence.applyAdvanceTrialLicense(trialForm("{\"ChangeModule\":\"true\"}")));
        assertEquals("The input data is not valid.",
                licence.applyAdvanceTrialLicense(trialForm("{\"ChangeModule\":\"true\",\"edition\":\"Enterprise\",\"emailID\":\"a@b.c\"}")));
        // a well-formed request reaches the trial server, which refuses it: no licence to extend, no trial applied
        assertEquals("The trial could not be applied to this installation.",
                licence.applyAdvanceTrialLicense(trialForm("{\"ChangeModule\":\"true\",\"emailID\":\"a@b.c\"}")));
        assertFalse(licence.isMDHLicense());
        assertEquals("failed", licence.cancelTrial(false).getString("status"));
    }

    /** No premium support module, no banner. */
    @Test
    void premiumSupportBannerIsHidden() {
        assertFalse(MDHLicense.getInstance().isShowPremiumLicenseInfo());
    }
}
