/*
 * Tests the list-view filter service for the "user" module, as seen by the signed-in technician
 * 100 of help desk 1. The service is a singleton, and every check reads the help desk and user ids
 * that setUp stores in MDHThreadLocal. The tests cover four areas: permission checks against a
 * filter's creator and scope, turning saved JSON criteria into database criteria, and lookups of
 * filter rows inserted straight into listviewfilter. The last two are the widening of date
 * criteria to whole days and the per-help-desk status entries of the portal.
 */
package com.calvodex.servicedesk.customfilter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Operation.Conditions;
import com.calvodex.servicedesk.testutil.TestServer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The list-view filter service as the v3 entity handlers call it, for technician 100 of help desk 1. */
public class CustomFilterUtilTest {

    /**
     * Runs once before any test: the schema, the tables and the entity metadata must all exist
     * before the service can be called.
     */
    @BeforeAll
    static void setUp() throws Exception {
        TestServer.installLayout();
        // the program's first database use creates its tables
        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AaaUser", (com.adventnet.ds.query.Criteria) null);
        TestServer.technicianKey();
        // Entity may already be initialized by another test class in the same JVM, so it is only
        // initialized when it is not.
        if (!Entity.isInitialized()) {
            Entity.initialize();
        }
        // These thread-local ids make technician 100 of help desk 1 the current user for every
        // permission check and filter lookup below.
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(100L);
    }

    @Test
    void filterPermissionsFollowOwnershipAndScope() {
        CustomFilterUtil util = CustomFilterUtil.getInstance();
        // Each bean holds only a creator id: 100 is the signed-in user and 7 is someone else;
        // publicOne also carries the public scope.
        EntityBeanObject own = new EntityBeanObject(null, new JSONObject().put("created_by", new JSONObject().put("id", 100L)));
        EntityBeanObject others = new EntityBeanObject(null, new JSONObject().put("created_by", new JSONObject().put("id", 7L)));
        EntityBeanObject publicOne = new EntityBeanObject(null, new JSONObject().put("created_by", new JSONObject().put("id", 7L))
                .put("scope", CustomFilterUtil.PUBLIC));
        // The user may add a filter, but not a public one, either by passing the scope or through
        // the dedicated check.
        assertTrue(util.isAllowedToAddFilter(100L, "user"));
        assertFalse(util.isAllowedToAddFilter(100L, "user", CustomFilterUtil.PUBLIC));
        assertFalse(util.isAllowedToCreatePublicFilter(100L, "user"));
        // He may keep his own filter private but not turn it public.
        assertTrue(util.isAllowedToUpdateFilter(100L, "user", own, CustomFilterUtil.PRIVATE));
        assertFalse(util.isAllowedToUpdateFilter(100L, "user", own, CustomFilterUtil.PUBLIC));
        // Another user's private filter can be neither deleted nor viewed; making it public is
        // enough for it to be viewed.
        assertFalse(util.isAllowedToDeleteFilter(100L, "user", others));
        assertTrue(util.isAllowedToViewFilter(100L, "user", publicOne));
        assertFalse(util.isAllowedToViewFilter(100L, "user", others));
    }

    @Test
    void savedCriteriaBecomeDatabaseCriteria() throws Exception {
        CustomFilterUtil util = CustomFilterUtil.getInstance();
        JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "name").put("condition", Conditions.IS.getKey()).put("value", "Tech One"));
        assertNotNull(util.getFilterCriteria("user", criteria, new SelectQueryImpl(Table.getTable("SDUser"))));
        // An empty criteria array yields null rather than an empty criteria object, so the query
        // stays unfiltered.
        assertNull(util.getFilterCriteria("user", new JSONArray(), new SelectQueryImpl(Table.getTable("SDUser"))));
        // The criteria builder lists the user's fields
        JSONArray fields = util.getCriteriaFieldDetails("user");
        // The field list is passed as the failure message, so a failing assertion shows the fields
        // that were returned.
        assertTrue(fields.toString().contains("\"name\""), fields.toString());
    }

    @Test
    void savedFiltersByIdAndModuleList() throws Exception {
        // a public filter of technician 7 and a private one of his, as saved in the list view
        String active = new JSONArray().put(new JSONObject().put("field", "status").put("condition", Conditions.IS.getKey()).put("value", "ACTIVE")).toString();
        // The parameters bind, in order, the filter id, name, display name, criteria and scope;
        // every row is created by technician 7.
        try (java.sql.Connection c = TestServer.connection(); java.sql.PreparedStatement ps = c.prepareStatement(
                "INSERT INTO listviewfilter (filter_id, module, name, display_name, criteria, scope, created_by) VALUES (?, 'user', ?, ?, ?, ?, 7)")) {
            // Filter 21101 is public with a status-is-ACTIVE criterion, and filter 21102 is
            // private with no criteria.
            Object[][] rows = {{21101L, "active_users", "Active users", active, CustomFilterUtil.PUBLIC}, {21102L, "my_users", "My users", "[]", CustomFilterUtil.PRIVATE}};
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.executeUpdate();
            }
            // An inactive user, 21103, gives the saved criterion something to exclude.
            c.createStatement().execute("INSERT INTO aaauser (user_id, first_name) VALUES (21103, 'Gone User')");
            c.createStatement().execute("INSERT INTO sduser (userid, status) VALUES (21103, 'INACTIVE')");
        }
        CustomFilterUtil util = CustomFilterUtil.getInstance();
        // A saved filter's criteria select the active users
        com.adventnet.ds.query.SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("SDUser", "USERID"));
        query.setCriteria(util.getFilterCriteria(21101L, query));
        java.util.List<Object> ids = new java.util.ArrayList<>();
        com.adventnet.persistence.DataAccess.get(query).getRows("SDUser").forEachRemaining(r -> ids.add(r.get("USERID")));
        assertTrue(ids.contains(100L), ids.toString());
        // Active user 100 is selected and the inactive user 21103 is not.
        assertFalse(ids.contains(21103L), ids.toString());
        // The user sees the public filter only; lookups by name and id see all; the default "all" filter is 0
        JSONObject[] listed = util.getFilterAsJson("user");
        // Technician 7's private filter is hidden from user 100, so only the public filter is
        // listed.
        assertEquals(1, listed.length);
        assertEquals("Active users", listed[0].getString("display_name"));
        // Filter ids come back as strings, and the default all_users name maps to "0".
        assertEquals("21101", util.getFilterIDFromName("user", "active_users"));
        assertEquals("my_users", util.getInternalNameForFilterID("user", 21102L));
        assertEquals("0", util.getFilterIDFromName("user", "all_users"));
        assertEquals(active, util.getFilterInfo("user", 21101L).getJSONArray("criteria").toString());
        // An unknown filter id gives an empty object, not null.
        assertTrue(util.getFilterInfo("user", 99L).isEmpty());
    }

    @Test
    void dateCriteriaCoverWholeDays() {
        Entity media = Entity.getByName("media");
        // A fixed instant plus twelve hours, so the instant falls in the middle of its day.
        long noon = 1736164800000L + 12 * 3600_000L;
        JSONObject is = CustomFilterUtil.modifyDateFieldCriteria(new JSONObject().put("field", "added_on").put("condition", Conditions.IS.getKey())
                .put("value", String.valueOf(noon)), media, new HashMap<>(), new ArrayList<>());
        assertEquals(Conditions.BETWEEN.getKey(), is.getString("condition"));
        long start = Long.parseLong(is.getJSONArray("values").getString(0));
        long end = Long.parseLong(is.getJSONArray("values").getString(1));
        // The range runs from the day's first millisecond to its last: 86,400,000 − 1 = 86,399,999
        // ms wide.
        assertEquals(24 * 3600_000L - 1, end - start);
        assertTrue(start <= noon && noon <= end);
        JSONObject gt = CustomFilterUtil.modifyDateFieldCriteria(new JSONObject().put("field", "added_on").put("condition", Conditions.GT.getKey())
                .put("value", String.valueOf(noon)), media, new HashMap<>(), new ArrayList<>());
        // For "greater than", the value becomes that day's last millisecond, so only later days
        // match.
        assertEquals(end, gt.getLong("value"));
        JSONObject lt = CustomFilterUtil.modifyDateFieldCriteria(new JSONObject().put("field", "added_on").put("condition", Conditions.LT.getKey())
                .put("value", String.valueOf(noon)), media, new HashMap<>(), new ArrayList<>());
        // For "less than", the values become "1" and the start of the day, so only earlier days
        // match.
        assertEquals(new JSONArray().put("1").put(String.valueOf(start)).toString(), lt.getJSONArray("values").toString());
        // a field of another kind is left as it is
        JSONObject other = new JSONObject().put("field", "description").put("condition", Conditions.IS.getKey()).put("value", "x");
        // A field that is not a date is returned unchanged.
        assertEquals(other.toString(), CustomFilterUtil.modifyDateFieldCriteria(other, media, new HashMap<>(), new ArrayList<>()).toString());
    }

    @Test
    void featureFlagsAndPortalState() {
        CustomFilterUtil util = CustomFilterUtil.getInstance();
        assertFalse(CustomFilterUtil.isCustomViewFeatureEnabled("user"));
        assertFalse(CustomFilterUtil.isPreferredColumnsEnabled("user"));
        JSONArray status = new JSONArray().put(new JSONObject().put("helpdesk_id", 2L).put("inactive", false))
                .put(new JSONObject().put("helpdesk_id", 1L).put("inactive", true));
        // Index 1 is the entry whose helpdesk_id equals the current help desk, 1; that entry is
        // inactive, so the check is false.
        assertEquals(1, util.getUpdateInfoIndexForPortal(status));
        assertFalse(util.isActiveDefaultFilterInPortal(status));
        // With no status entries at all, the default filter counts as active.
        assertTrue(util.isActiveDefaultFilterInPortal(new JSONArray()));
    }
}
