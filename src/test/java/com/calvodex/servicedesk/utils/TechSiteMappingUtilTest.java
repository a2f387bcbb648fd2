/*
 * Checks TechSiteMappingUtil against rows seeded once in setUp: three sites whose site-config rows
 * make Paris refer to Berlin, two technicians of which only 320 holds the site-restricting role,
 * one site mapping per technician and a group on Berlin. Every test takes the same singleton and
 * reads these shared rows with help desk 1 set on the thread. maintainsTheMapping rewrites and
 * then deletes technician 321's mapping, so it changes rows the other tests also read.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Which technician belongs to which site, on sites set up as an admin would: Berlin (501), Paris (502,
 * referring to Berlin), Oslo (503); technician 320 (site access restricted) mapped to Berlin, 321 to Oslo; the
 * group 601 of Berlin.
 */
public class TechSiteMappingUtilTest {

    @BeforeAll
    static void setUp() throws Exception {
        // Runs before anything else so the tables the inserts below write exist; entity metadata
        // is then initialized on top of them.
        TestServer.installLayout();
        com.calvodex.sdpod.v3api.entity.Entity.initialize();
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            // Only 320 gets an account, so only 320 can hold role 9320; 321 has a login but no
            // role. Config 7 points 502 at 501 and each of 501 and 503 at itself.
            for (String sql : new String[]{
                "INSERT INTO sitedefinition (siteid, isdeleted) VALUES (501, false), (502, false), (503, false)",
                "INSERT INTO sdorganization (org_id, name) VALUES (501, 'Berlin'), (502, 'Paris'), (503, 'Oslo')",
                "INSERT INTO siteconfigsettings (configid, siteid, refer_to_site_id) VALUES (7, 501, 501), (7, 502, 501), (7, 503, 503)",
                "INSERT INTO aaauser (user_id, first_name) VALUES (320, 'Restricted Tech'), (321, 'Oslo Tech')",
                "INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (320, 'restricted', '-', 320), (321, 'oslo', '-', 321)",
                "INSERT INTO aaaaccount (account_id, login_id) VALUES (320, 320)",
                "INSERT INTO aaarole (role_id, name) VALUES (9320, 'Restrict site access')",
                "INSERT INTO aaaauthorizedrole (account_id, role_id) VALUES (320, 9320)",
                "INSERT INTO portaltechnicians (id, userid, helpdeskid) VALUES (320, 320, 1), (321, 321, 1)",
                "INSERT INTO usersitemapping (userid, siteid, helpdeskid) VALUES (320, 501, 1), (321, 503, 1)",
                "INSERT INTO queuedefinition (queueid, queuename, siteid) VALUES (601, 'Berlin desk', 501)"}) {
                // All inserts share one Statement; the first failing one aborts setUp and with it
                // every test of the class.
                statement.execute(sql);
            }
        }
        // The util reads the help desk from this thread-local, and 1 matches the helpdeskid
        // carried by the seeded technician and mapping rows.
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @AfterAll
    static void tearDown() {
        // Clears the thread-local so help desk 1 does not stay set for whatever runs next on this
        // thread.
        MDHThreadLocal.remove();
    }

    @Test
    void restrictsListsToTheTechniciansSites() throws Exception {
        TechSiteMappingUtil util = TechSiteMappingUtil.getInstance();
        // a technician without restricted site access sees every site
        assertNull(util.getSiteRestrictedCriteria(321L, "WorkOrder", "SITEID"));
        // the restricted technician sees his site and the sites referring to it
        Criteria restricted = util.getSiteRestrictedCriteria(320L, "SDOrganization", "ORG_ID");
        assertNotNull(restricted);
        // Runs the returned criteria as the filter of a plain SDOrganization query, so the test
        // checks which sites it admits rather than how it is built.
        SelectQuery sites = new SelectQueryImpl(Table.getTable("SDOrganization"));
        sites.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        sites.setCriteria(restricted);
        List<Long> visible = new ArrayList<>();
        Iterator<?> rows = DataAccessUtil.getInstance().get(sites).getRows("SDOrganization");
        while (rows.hasNext()) {
            visible.add(((Row) rows.next()).getLong("ORG_ID"));
        }
        // Sorted because the query gives no row order. Expected are 501, which 320 is mapped to,
        // and 502, which refers to 501; 503 refers only to itself.
        Collections.sort(visible);
        assertEquals(List.of(501L, 502L), visible);
    }

    @Test
    void looksUpSitesAndTechnicians() throws Exception {
        TechSiteMappingUtil util = TechSiteMappingUtil.getInstance();
        // Only the direct mapping counts here, so 502 is absent; the next call adds the sites
        // referring to 501 in no fixed order, hence containsAll plus a size check.
        assertEquals(List.of(501L), util.getAssociatedSites(320L));
        List<Long> referenced = util.getAssociatedAndReferencedSites(320L);
        assertTrue(referenced.containsAll(List.of(501L, 502L)) && referenced.size() == 2, referenced.toString());
        assertTrue(util.getAssociatedTechs(501L).contains(320L));
        // 320 sits on 501 and 321 on 503, so they share no site.
        assertFalse(util.isCommonSiteExistWithTechnicians(320L, 321L));
        assertEquals(501L, util.getGroupVsSite().get(601L));
        // Paris refers to Berlin; Berlin refers to itself and keeps its technicians
        org.json.JSONObject model = util.getSiteTechModel();
        // Keys are site ids as strings, and each JSON number is converted to long before
        // comparing, since the array may hold integers rather than longs.
        assertEquals(List.of(-1L), model.getJSONArray("502").toList().stream().map(v -> ((Number) v).longValue()).toList());
        assertTrue(model.getJSONArray("501").toList().stream().anyMatch(v -> ((Number) v).longValue() == 320L));
    }

    @Test
    void validatesSiteGroupAndTechnician() throws Exception {
        TechSiteMappingUtil util = TechSiteMappingUtil.getInstance();
        // 502 refers to 501, where 320 is mapped, so the pair is valid; 503 refers to itself and
        // 320 has no mapping there.
        assertTrue(util.validateSiteTech(502L, 320L));
        assertFalse(util.validateSiteTech(503L, 320L));
        // Group 601 belongs to 501, so it passes for 502 through the referral and fails for 503.
        assertTrue(util.validateGroupSite(601L, 502L));
        assertFalse(util.validateGroupSite(601L, 503L));
        // With every argument null the result is true; site 503 with Berlin's group 601 fails.
        assertTrue(util.validateSGT(null, null, null));
        assertFalse(util.validateSGT(503L, 601L, null));
        // Site id 0 yields null rather than an error, a known site yields the site it refers to,
        // and an unknown id throws with the id in the message.
        assertNull(util.getParentSiteID(0L));
        assertEquals(501L, util.getParentSiteID(502L));
        Exception unknown = assertThrows(Exception.class, () -> util.getParentSiteID(999L));
        assertEquals("Invalid site id passed to getParentSiteID() Siteid: 999", unknown.getMessage());
    }

    @Test
    void maintainsTheMapping() throws Exception {
        TechSiteMappingUtil util = TechSiteMappingUtil.getInstance();
        // Writes the 321-to-503 row again and returns it; its SITEID reads back as 503.
        assertEquals(503L, util.setAndReturnUserSitemappingRow(321L, 503L, 1L).get("SITEID"));
        assertTrue(util.validateSiteTech(503L, 321L));
        // Removes every site of 321, after which the pair that validated just above no longer
        // does.
        util.deleteAssociatedSites(321L);
        assertTrue(util.getAssociatedSites(321L).isEmpty());
        assertFalse(util.validateSiteTech(503L, 321L));
    }
}
