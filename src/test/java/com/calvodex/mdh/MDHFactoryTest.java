/*
 * Drives MDHFactory, with a new instance per operation, against the running server's database and
 * install layout. It covers creating, rolling back, deleting and rebuilding portals, as well as
 * custom link portals, licence updates and concurrent key generation. Each test starts with help
 * desk 1 and user 100 on the thread; orgAdmin() switches to user 150 and seeds his rows. The add
 * methods write the new portal's id back into the input JSON, and the tests read it from there.
 * Tests that create a portal delete it in finally and then call removePortal, which restores
 * single-portal mode and reloads the portal cache for the next test.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.common.dto.DTObject;
import com.calvodex.servicedesk.testutil.TestServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The portal back end (MDHFactory) called as the portal API's handler would, one instance per operation,
 * on the running program's database.
 */
public class MDHFactoryTest {

    /**
     * The install layout directory, used to check each portal's copies under
     * conf/Helpdesk/dynamic_config_files/<id>.
     */
    private static File home;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        // The layout is prepared after the server has started.
        home = TestServer.installLayout();
    }

    @BeforeEach
    void portal() {
        MDHThreadLocal.setHelpdeskId(1L);
        // User 100 is the default caller; tests that switch user or portal set help desk 1 back
        // before deleting.
        MDHThreadLocal.setUserId(100L);
    }

    @AfterEach
    void clear() {
        MDHThreadLocal.remove();
    }

    private static long type(String name) throws Exception {
        // Looks up a portal type id by its internal name (IT, Facilities, Custom); the query
        // returns text, so it is parsed.
        return Long.parseLong(MDHSettingsTest.query("SELECT id FROM helpdesktypedefinition WHERE internal_name = '" + name + "'"));
    }

    private static String portals() throws Exception {
        // The count is kept as text and compared before and after, to show that the tests leave no
        // portal row behind.
        return MDHSettingsTest.query("SELECT count(*) FROM helpdeskdetails");
    }

    /** An organisation admin (user 150) signed in on the thread, as the portal API's handler runs for him. */
    private static void orgAdmin() throws Exception {
        // ON CONFLICT DO NOTHING lets several tests call this; the role is selected by name, so no
        // role is granted if SDOrgAdmin is not seeded.
        MDHSettingsTest.execute("INSERT INTO aaauser (user_id, first_name) VALUES (150, 'Org Admin') ON CONFLICT DO NOTHING;"
                + "INSERT INTO sduser (userid, status, typeid) VALUES (150, 'ACTIVE', 2) ON CONFLICT DO NOTHING;"
                + "INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (150, 'orgadmin', '-', 150) ON CONFLICT DO NOTHING;"
                + "INSERT INTO aaaaccount (account_id, login_id) VALUES (150, 150) ON CONFLICT DO NOTHING;"
                + "INSERT INTO aaaauthorizedrole (account_id, role_id) SELECT 150, role_id FROM aaarole WHERE name = 'SDOrgAdmin' ON CONFLICT DO NOTHING");
        MDHThreadLocal.setUserId(150L);
    }

    /** Removes what a portal test left: the portal, the organisation admin and his rows; single-portal mode again. */
    private static void removePortal(long id) throws Exception {
        // The statements run as one batch; every user row removed is keyed on 150, the same user
        // orgAdmin seeds.
        MDHSettingsTest.execute("DELETE FROM esmsequenceconfig WHERE helpdeskid = " + id + "; DELETE FROM helpdeskdetails WHERE id = " + id + ";"
                + "DELETE FROM mediadetails WHERE addedby = 150; DELETE FROM aaaauthorizedrole WHERE account_id = 150;"
                + "DELETE FROM portaltechnicians WHERE userid = 150; DELETE FROM queue_technician WHERE technicianid = 150;"
                + "DELETE FROM aaaaccount WHERE account_id = 150; DELETE FROM aaauser WHERE user_id = 150");
        // Switching MDH mode off and reloading the portal cache puts later tests back on a single
        // portal.
        MDHSettings.getInstance().setMDHSetup(false);
        MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
    }

    /**
     * Portal creation and the clean-up of a partly created portal: the IT type is refused (11000); a creation that fails
     * after the portal row and its key block were written is rolled back (no row left, MDH mode off again), and the
     * partly created portal's id is then cleaned up by a delete. An organisation admin then creates a Facilities
     * portal: New, owned by him (v3 orguser associate_owners), MDH mode on, creation marker cleared, with its own
     * tables and configuration copies keyed from its own key block; the owner's access. Deleting it
     * empties the portal tables for it alone: the default portal's and the shared rows stay; MDH mode is off again and
     * its shared reorder setting is removed.
     */
    @Test
    void createPortal() throws Exception {
        // The count before the test, compared at the end to show that no portal row is left.
        String before = portals();
        JSONObject it = new JSONObject().put("name", "Second IT").put("description", "").put("short_name", "it2")
                .put("type", new JSONObject().put("id", type("IT"))).put("owners", new JSONArray().put(new JSONObject().put("id", 100)));
        // IT is refused with 11000 even though an owner is given.
        DTObject refused = new MDHFactory().addNewHelpDesk(it);
        assertEquals(11000, refused.statusCode);
        assertEquals("mdh.it.instance.create", refused.i18nKey);
        JSONObject noOwner = new JSONObject().put("name", "Facilities").put("description", "").put("short_name", "fm")
                .put("type", new JSONObject().put("id", type("Facilities"))).put("owners", new JSONArray());
        // An empty owners list fails after the portal row and its key block are written, so the
        // creation is rolled back and returns 11001.
        DTObject failed = new MDHFactory().addNewHelpDesk(noOwner);
        assertEquals(11001, failed.statusCode);
        assertEquals("mdh.instance.create.operation.error", failed.i18nKey);
        assertEquals(before, portals());
        assertFalse(MDHSettings.getInstance().isMDHSetup());
        assertFalse(MDHSettings.getInstance().isMDHSetupTransitionInProgress());
        // The thread's portal is back to 1 after the failed creation.
        assertEquals(Long.valueOf(1L), MDHThreadLocal.getHelpdesk());
        Long partial = MDHSettings.getInstance().getPartiallyCreatedHelpDeskID();
        // The failed call still wrote its id into the input JSON, and that id is the one recorded
        // as partly created.
        assertEquals(noOwner.getLong("id"), partial.longValue());
        // Deleting the partly created id succeeds and clears the marker.
        DTObject cleanup = new MDHFactory().deleteHelpdesk(partial);
        assertEquals(200, cleanup.statusCode);
        assertEquals(null, MDHSettings.getInstance().getPartiallyCreatedHelpDeskID());
        orgAdmin();
        // The toString round trip makes a separate object; removing id lets the add assign a fresh
        // one.
        JSONObject facilities = new JSONObject(noOwner.put("owners", new JSONArray().put(new JSONObject().put("id", 150))).toString());
        facilities.remove("id");
        try {
            DTObject created = new MDHFactory().addNewHelpDesk(facilities);
            assertEquals(200, created.statusCode);
            long id = facilities.getLong("id");
            // A new portal starts in the New status.
            assertEquals("New", MDHSettingsTest.query("SELECT s.name FROM helpdeskdetails d JOIN helpdeskstatusdefinition s ON s.id = d.statusid WHERE d.id = " + id));
            assertEquals("150", MDHSettingsTest.query("SELECT ownedby FROM helpdeskowners WHERE helpdeskid = " + id));
            assertTrue(MDHSettings.getInstance().isMDHSetup());
            assertTrue(MDHSettings.getInstance().isPortalOwnerForHelpdesk(id, 150L));
            // its own tables and configuration copies, from the layout's data dictionary and module files
            assertEquals("1", MDHSettingsTest.query("SELECT count(*) FROM pg_tables WHERE tablename = 'project_fields_" + id + "'"));
            assertTrue(new File(home, "conf/Helpdesk/dynamic_config_files/" + id + "/portal-data.xml").exists());
            // The portal has its own GlobalConfig copy, with the value false.
            assertEquals("false", MDHSettingsTest.query("SELECT paramvalue FROM globalconfig WHERE parameter = 'SOLUTION_VIEW_NONLOGIN' AND helpdeskid = " + id));
            // The copy's key comes from the portal's own key block, which its sequence state records
            assertEquals("2", MDHSettingsTest.query("SELECT count(*) FROM globalconfig g JOIN esmsequenceconfig e ON e.helpdeskid = g.helpdeskid"
                    + " JOIN sdseqgenstate s ON s.helpdeskid = g.helpdeskid AND s.seqname = 'GlobalConfig.GLOBALCONFIGID'"
                    + " WHERE g.globalconfigid BETWEEN e.start_sequence AND s.currentbatchend AND g.helpdeskid = " + id));
            // The owner may use his portal and his first visit moves it to Pre-Production; a technician of
            // another portal is refused with the API's refusal (4002, HTTP 403)
            MDHThreadLocal.setHelpdeskId(id);
            assertTrue(MDHSettings.getInstance().isUserAuthorizedForPortal());
            MDHThreadLocal.setHelpdeskId(1L);
            HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpSession.class}, (p, m, a) -> null);
            // Each proxy returns null from every method except getCookies, which gives the
            // PORTALID cookie, and getSession.
            HttpServletRequest visit = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                    (p, m, a) -> "getCookies".equals(m.getName()) ? new Cookie[]{new Cookie("PORTALID", String.valueOf(id))} : "getSession".equals(m.getName()) ? session : null);
            // The default portal is taken from the cookie, and this first visit by the owner moves
            // the portal to Pre-Production.
            assertEquals(id, MDHSettings.getInstance().getUserDefaultHelpdesk(visit, null).longValue());
            assertEquals("Pre-Production", MDHSettingsTest.query("SELECT s.name FROM helpdeskdetails d JOIN helpdeskstatusdefinition s ON s.id = d.statusid WHERE d.id = " + id));
            // The technician key with the new portal's PORTALID header is answered 403, with 4002
            // in the body.
            HttpURLConnection stranger = TestServer.request("GET", "/api/v3/users", Map.of("TECHNICIAN_KEY", TestServer.technicianKey(),
                    "PORTALID", String.valueOf(id), "Accept", "application/vnd.calvodex.sdp.v3+json"));
            assertEquals(403, stranger.getResponseCode());
            assertTrue(TestServer.body(stranger).contains("\"status_code\":4002"));
            assertEquals(null, MDHSettings.getInstance().getPartiallyCreatedHelpDeskID());
            // Builds one string of counts for the default portal, such as "120/3/1": its global
            // config without the reorder setting, its portal users and its additional info.
            String others = "SELECT (SELECT count(*) FROM globalconfig WHERE (helpdeskid IS NULL OR helpdeskid = 1)"
                    + " AND parameter <> 'IS_USER_ALLOW_TO_REORDER_INSTANCE') || '/'"
                    + " || (SELECT count(*) FROM portalusers WHERE helpdeskid = 1) || '/' || (SELECT count(*) FROM helpdeskadditionalinfo WHERE helpdeskid = 1)";
            String kept = MDHSettingsTest.query(others);
            // After the delete the same counts must match, showing that only the deleted portal's
            // rows went.
            DTObject deleted = new MDHFactory().deleteHelpdesk(id);
            assertEquals(200, deleted.statusCode, deleted.i18nKey);
            assertEquals("0", MDHSettingsTest.query("SELECT count(*) FROM helpdeskdetails WHERE id = " + id));
            assertEquals(kept, MDHSettingsTest.query(others));
            assertFalse(MDHSettings.getInstance().isMDHSetup());
            assertEquals("0", MDHSettingsTest.query("SELECT count(*) FROM globalconfig WHERE parameter = 'IS_USER_ALLOW_TO_REORDER_INSTANCE'"));
        } finally {
            // optLong gives -1 if the add never set an id; removePortal then finds no portal rows
            // but still removes user 150's rows.
            removePortal(facilities.optLong("id", -1));
        }
        assertEquals(before, portals());
    }

    /** A custom link portal is added in Production; it does not make the setup multi-portal. */
    @Test
    void addCustomPortal() throws Exception {
        JSONObject link = new JSONObject().put("name", "Intranet").put("description", "Link").put("url", "http://127.0.0.1/intranet")
                .put("is_open_in_new_tab", true).put("type", new JSONObject().put("id", type("Custom")));
        // A custom link portal needs a url; its id is written back into the input.
        DTObject added = new MDHFactory().addNewCustomHelpdesk(link);
        assertEquals(200, added.statusCode);
        long id = link.getLong("id");
        assertEquals("http://127.0.0.1/intranet", MDHSettingsTest.query("SELECT url FROM customhelpdeskdetails WHERE helpdeskid = " + id));
        assertEquals("Production", MDHSettingsTest.query("SELECT s.name FROM helpdeskdetails d JOIN helpdeskstatusdefinition s ON s.id = d.statusid WHERE d.id = " + id));
        // A link portal alone keeps the setup single-portal.
        assertFalse(MDHSettings.getInstance().isMDHSetup());
        // Without url the add fails with 11001 and a message.
        DTObject broken = new MDHFactory().addNewCustomHelpdesk(new JSONObject().put("name", "No URL").put("description", "")
                .put("type", new JSONObject().put("id", type("Custom"))));
        assertEquals(11001, broken.statusCode);
        assertNotNull(broken.message);
        // No delete call is used here, so the link's rows are removed by hand, the details row
        // last.
        MDHSettingsTest.execute("DELETE FROM customhelpdeskdetails WHERE helpdeskid = " + id);
        MDHSettingsTest.execute("DELETE FROM helpdeskdetails WHERE id = " + id);
    }

    /** The default portal cannot be deleted; a deletion already running is refused; unknown ids fail. */
    @Test
    void deletePortal() throws Exception {
        // The default portal 1 is refused with 11001.
        DTObject defaultPortal = new MDHFactory().deleteHelpdesk(1L);
        assertEquals(11001, defaultPortal.statusCode);
        assertEquals("mdh.it.instance.delete", defaultPortal.i18nKey);
        // While 55 is marked as being deleted, a delete of 55 is refused with 11009; the finally
        // removes the mark so it does not persist.
        MDHSettings.getInstance().setPortalDeletionOperation(55L);
        try {
            DTObject running = new MDHFactory().deleteHelpdesk(55L);
            assertEquals(11009, running.statusCode);
            assertEquals("mdh.portal.deletion.alreadyInProgress", running.i18nKey);
        } finally {
            MDHSettings.getInstance().removePortalDeletionOperation(55L);
        }
        // An unknown id fails and is not left marked as being deleted.
        DTObject unknown = new MDHFactory().deleteHelpdesk(999L);
        assertEquals(11001, unknown.statusCode);
        assertFalse(MDHSettings.getInstance().isPortalDeletionInProgress(999L));
        assertEquals("1", MDHSettingsTest.query("SELECT count(*) FROM helpdeskdetails WHERE id = 1"));
    }

    /** Licence allocation is stored on the portal; without one the portal gets its placeholder; bad input 11001. */
    @Test
    void updateLicenceAllocation() throws Exception {
        try {
            // With license_details its name is stored on the portal's additional info row.
            JSONObject update = new JSONObject().put("id", 1).put("isOwnersAssigned", false).put("isLicenseAllocated", true)
                    .put("license_details", new JSONObject().put("name", "ServiceDesk"));
            assertEquals(200, new MDHFactory().updateHelpDesk(update).statusCode);
            assertEquals("ServiceDesk", MDHSettingsTest.query("SELECT license_component_name FROM helpdeskadditionalinfo WHERE helpdeskid = 1"));
            // Without license_details the stored name is the placeholder NO_LICENSE_ALLOCATED_1,
            // which ends with the portal id.
            update = new JSONObject().put("id", 1).put("isOwnersAssigned", false).put("isLicenseAllocated", true);
            assertEquals(200, new MDHFactory().updateHelpDesk(update).statusCode);
            assertEquals("NO_LICENSE_ALLOCATED_1", MDHSettingsTest.query("SELECT license_component_name FROM helpdeskadditionalinfo WHERE helpdeskid = 1"));
            // An update carrying only id is refused with 11001.
            DTObject bad = new MDHFactory().updateHelpDesk(new JSONObject().put("id", 1));
            assertEquals(11001, bad.statusCode);
            assertEquals("mdh.instance.update.operation.error", bad.i18nKey);
            assertEquals(Long.valueOf(1L), MDHThreadLocal.getHelpdesk());
        } finally {
            // Clearing the column and reloading the cache undoes the update for later tests.
            MDHSettingsTest.execute("UPDATE helpdeskadditionalinfo SET license_component_name = NULL WHERE helpdeskid = 1");
            MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
        }
    }

    /** A portal's copy of a module's configuration file, once lost, is built again from the module's file. */
    @Test
    void rebuildConfigCopies() throws Exception {
        JSONObject portal = new JSONObject().put("name", "Rebuilt").put("description", "").put("short_name", "rb")
                .put("type", new JSONObject().put("id", type("Facilities"))).put("owners", new JSONArray().put(new JSONObject().put("id", 150)));
        orgAdmin();
        assertEquals(200, new MDHFactory().addNewHelpDesk(portal).statusCode);
        long id = portal.getLong("id");
        File copy = new File(home, "conf/Helpdesk/dynamic_config_files/" + id + "/portal-data.xml");
        try {
            // delete() returning true shows the copy existed before the rebuild.
            assertTrue(copy.delete());
            MDHThreadLocal.setHelpdeskId(id);
            new MDHFactory().createMissingDynamicConfigFolder("Helpdesk", id, true);
            // The rebuilt file is filled from the module's file, which holds
            // SOLUTION_VIEW_NONLOGIN.
            assertTrue(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).contains("SOLUTION_VIEW_NONLOGIN"));
            String list = new String(Files.readAllBytes(new File(copy.getParentFile(), "conf-files.xml").toPath()), StandardCharsets.UTF_8);
            // split with limit -1 counts occurrences, even one at the end: "x portal-data.xml y"
            // gives 2 parts, so 1 entry, which means the rebuild did not list the file twice.
            assertEquals(1, list.split("portal-data.xml", -1).length - 1, list);
            // The rebuild does not leave the creation-in-progress flag set.
            assertFalse(MDHSettings.getInstance().isHelpDeskCreationInProcess());
        } finally {
            // Help desk 1 is set back before deleting, as in createPortal.
            MDHThreadLocal.setHelpdeskId(1L);
            assertEquals(200, new MDHFactory().deleteHelpdesk(id).statusCode);
            removePortal(id);
        }
    }

    /** Keys of a portal table handed out on a second portal to requests running at once are all different. */
    @Test
    void concurrentKeysOnAPortalAreDistinct() throws Exception {
        JSONObject portal = new JSONObject().put("name", "Busy").put("description", "").put("short_name", "bz")
                .put("type", new JSONObject().put("id", type("Facilities"))).put("owners", new JSONArray().put(new JSONObject().put("id", 150)));
        orgAdmin();
        assertEquals(200, new MDHFactory().addNewHelpDesk(portal).statusCode);
        long id = portal.getLong("id");
        try {
            // Copy-on-write lists take adds from the four threads without extra locking.
            List<Long> keys = new CopyOnWriteArrayList<>();
            List<Throwable> errors = new CopyOnWriteArrayList<>();
            List<Thread> requests = new ArrayList<>();
            // Four threads asking for 50 keys each should give 200 keys.
            for (int t = 0; t < 4; t++) {
                requests.add(new Thread(() -> {
                    // Each worker sets the portal itself before asking for keys and removes it
                    // afterwards.
                    MDHThreadLocal.setHelpdeskId(id);
                    try {
                        for (int i = 0; i < 50; i++) {
                            keys.add(new MDHQueryInterceptor().getGeneratedValue("GlobalConfig", "GLOBALCONFIGID"));
                        }
                    } catch (Throwable e) {
                        // Failures inside a worker thread would not fail the test on their own, so
                        // they are collected and checked after join.
                        errors.add(e);
                    } finally {
                        MDHThreadLocal.remove();
                    }
                }));
            }
            requests.forEach(Thread::start);
            for (Thread request : requests) {
                request.join();
            }
            // Comparing with an empty list prints any collected errors in the failure message.
            assertEquals(List.of(), errors);
            assertEquals(200, keys.size());
            // A set of the same size means no key was handed out twice.
            assertEquals(200, new HashSet<>(keys).size());
        } finally {
            MDHThreadLocal.setHelpdeskId(1L);
            assertEquals(200, new MDHFactory().deleteHelpdesk(id).statusCode);
            removePortal(id);
        }
    }
}
