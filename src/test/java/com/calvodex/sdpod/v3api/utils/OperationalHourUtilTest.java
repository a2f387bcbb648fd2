/*
 * Calls OperationalHourUtil directly, without HTTP, on schedules, mappings and a holiday inserted
 * in setUp. The tests run in @Order because later ones depend on earlier changes: test 7 adds
 * special schedule 21001, which tests 8 and 9 use, test 9 writes versions, and test 10 makes 9002
 * the base. Times come from utc(day, hour) in January 2025, where day 6 is a Monday, 7 the holiday
 * Tuesday, 8 Wednesday, 10 Friday, 11 Saturday and 13 the next Monday. Durations are multiples of
 * H, and the expected values are hand-traced against the 09:00-17:00 day with its one-hour break.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.testutil.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The operational-hours engine as the SLA code and the operational_hour handler call it, on a schedule an
 * administrator set up: Mon-Fri 09:00-17:00 with a 12:00-13:00 break, site 9101 in UTC with a holiday on
 * Tuesday 2025-01-07, group 9201 on a 24-hour schedule, site 9102 in region 9301 on a 10:00-12:00 schedule.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class OperationalHourUtilTest {

    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long H = 3600_000L;
    /**
     * Boxed because the util's methods take the site as a Long.
     */
    private static final Long SITE = 9101L;

    /**
     * Epoch milliseconds of the given January 2025 day at hour:00 UTC; utc(6, 11) is Monday 11:00.
     */
    static long utc(int day, int hour) {
        return ZonedDateTime.of(2025, 1, day, hour, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    static Connection db() throws Exception {
        // Lays out the tables before the first data-access call below.
        TestServer.installLayout();
        // the program's first database use creates its tables
        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("SiteDefinition", (com.adventnet.ds.query.Criteria) null);
        // A new connection each time; the caller closes it.
        return TestServer.connection();
    }

    /**
     * Writes a schedule: one definition row and one hours row that share the id oh, plus a row for
     * each of the seven weekdays.
     */
    static void schedule(Statement st, long oh, boolean base, String start, String end, String... workDays) throws Exception {
        st.execute("INSERT INTO operationalhoursdef (operationalhoursdefid, name, isbase, isspecial, isdeleted) VALUES (" + oh
                + ", 'OH " + oh + "', " + base + ", false, false)");
        st.execute("INSERT INTO hoursofoperation (hoursofoperationid, operationalhoursdefid, starttime, endtime, isstandard) VALUES ("
                + oh + ", " + oh + ", '" + start + "', '" + end + "', true)");
        for (String day : new String[] {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"}) {
            boolean working = Arrays.asList(workDays).contains(day);
            st.execute("INSERT INTO daysofoperation (operationalhoursdefid, hoursofoperationid, weekday, isworking) VALUES (" + oh + ", "
                    + (working ? oh : "NULL") + ", '" + day + "', " + working + ")");
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        try (Connection c = db(); Statement st = c.createStatement()) {
            String[] weekDays = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY"};
            // 9001 is the base schedule, the fallback when neither group, site nor region has one.
            schedule(st, 9001, true, "09:00", "17:00", weekDays);
            // The lunch break belongs to 9001's hours row, so only the base schedule has a break.
            st.execute("INSERT INTO breakhoursconfiguration (breakhoursid, hoursofoperationid, breakstarttime, breakendtime, orderid) VALUES (9001, 9001, '12:00', '13:00', 1)");
            schedule(st, 9002, false, "00:00", "23:59", "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY");
            // Group (queue) 9201 uses the round-the-clock schedule 9002.
            st.execute("INSERT INTO operationalhourgroupmapping (operationalhourid, queueid) VALUES (9002, 9201)");
            schedule(st, 9003, false, "10:00", "12:00", weekDays);
            st.execute("INSERT INTO regiondefinition (regionid, regionname) VALUES (9301, 'Test Region')");
            st.execute("INSERT INTO operationalhourregionmapping (operationalhourid, regionid) VALUES (9003, 9301)");
            // Site 9101 has no region and so falls back to the base; site 9102 lies in region 9301
            // and so gets 9003.
            st.execute("INSERT INTO sitedefinition (siteid, isdeleted, regionid, timezone) VALUES (9101, false, NULL, 'UTC'), (9102, false, 9301, 'UTC')");
            st.execute("INSERT INTO sdorganization (org_id, name) VALUES (9101, 'Test Site'), (9102, 'Region Site')");
            // The holiday is tied to site 9101 only.
            st.execute("INSERT INTO holidaydefinition (holidaydefinitionid, holidaydate, siteid) VALUES (9101, DATE '2025-01-07', 9101)");
        }
    }

    @Test
    @Order(1)
    void scheduleFollowsGroupThenSiteThenRegionThenBase() throws Exception {
        OperationalHourUtil util = OperationalHourUtil.getInstance();
        // The group's mapping wins over the site: group 9201 gives 9002 even when site 9101 is
        // passed too.
        assertEquals(9002L, util.getOperationalHoursID(9201L, SITE));
        // No group, so site 9102 is resolved through region 9301 to 9003.
        assertEquals(9003L, util.getOperationalHoursID(null, 9102L));
        assertEquals(9001L, util.getOperationalHoursID(null, SITE));
        // An unmapped group and site -1 both fall through to the base 9001.
        assertEquals(9001L, util.getOperationalHoursID(9299L, -1L));
        assertEquals(9001L, OperationalHourUtil.getAllOperationalHourData(SITE, null).getBaseOperationalHours().getOhID());
        // Region and site helpers
        assertEquals(9301L, util.getRegionIdFromSite(9102L));
        // Region 9301 lists only site 9102.
        assertEquals(Arrays.asList(9102L), util.getAssociatedSitesForRegion(9301L));
    }

    @Test
    @Order(2)
    void dueByTimeSkipsBreaksWeekendsAndHolidays() throws Exception {
        OperationalHourUtil util = OperationalHourUtil.getInstance();
        // Monday 11:00 + 2h of work: the 12:00-13:00 break is skipped
        assertEquals(utc(6, 14), util.findTime(utc(6, 11), 2 * H, SITE, null, false, false, false));
        // Monday 16:00 + 2h: Tuesday is a holiday, so Wednesday 10:00; overriding holidays gives Tuesday 10:00
        assertEquals(utc(8, 10), util.findTime(utc(6, 16), 2 * H, SITE, null, false, false, false));
        // Setting the second boolean flag counts the holiday, so the second hour is Tuesday
        // 09:00-10:00.
        assertEquals(utc(7, 10), util.findTime(utc(6, 16), 2 * H, SITE, null, false, true, false));
        // Friday 16:00 + 2h: over the weekend to Monday 10:00; backwards from Monday 10:00 by 2h gives Friday 16:00
        assertEquals(utc(13, 10), util.findTime(utc(10, 16), 2 * H, SITE, null, false, false, false));
        // A negative duration counts backwards: Monday 10:00 back to 09:00, the weekend is
        // skipped, then Friday 17:00 back to 16:00.
        assertEquals(utc(10, 16), util.findTime(utc(13, 10), -2 * H, SITE, null, false, false, false));
        // overriding the schedule counts plain time
        assertEquals(utc(6, 18), util.findTime(utc(6, 16), 2 * H, SITE, null, true, true, true));
        JSONObject log = new JSONObject();
        // The longer overload also writes its working into the log object given.
        util.findTime(utc(6, 16), 2 * H, SITE, null, false, false, false, false, null, log);
        assertEquals("UTC", log.getJSONObject("site_details").get("time_zone").toString());
        // The calculation from Monday to Wednesday touches at least two days, so at least two day
        // entries are logged.
        assertTrue(log.getJSONArray("day_wise_calculations").length() >= 2);
    }

    @Test
    @Order(3)
    void workingTimeBetweenInstants() throws Exception {
        OperationalHourUtil util = OperationalHourUtil.getInstance();
        // 11:00-12:00 is 1h and 13:00-15:00 is 2h; the break in between counts nothing, giving 3h.
        assertEquals(3 * H, util.getWorkingHoursDeltaTime(utc(6, 11), utc(6, 15), SITE, null, false, false, false, null));
        // Friday 16:00-17:00 plus Monday 09:00-10:00 is 2h; the weekend adds nothing.
        assertEquals(2 * H, util.getWorkingHoursDeltaTime(utc(10, 16), utc(13, 10), SITE, null, false, false, false, null));
        // the holiday Tuesday counts nothing unless overridden
        assertEquals(2 * H, util.getWorkingHoursDeltaTime(utc(6, 16), utc(8, 10), SITE, null, false, false, false, null));
        // With the last flag set, the holiday counts: Monday 1h plus Tuesday 7h (8h less the
        // break) plus Wednesday 1h makes 9h.
        assertEquals(9 * H, util.getWorkingHoursDeltaTime(utc(6, 16), utc(8, 10), SITE, null, false, false, true, null));
        // An end before the start gives 0, not a negative time.
        assertEquals(0L, util.getWorkingHoursDeltaTime(utc(6, 15), utc(6, 11), SITE, null, false, false, false, null));
    }

    @Test
    @Order(4)
    void dayWiseOnHoldAndOperationalTime() throws Exception {
        OperationalHourUtil util = OperationalHourUtil.getInstance();
        JSONObject onHold = new JSONObject();
        // Fills onHold with one entry per day; from Wednesday 16:00 to Thursday 10:00 this gives
        // 1h on each day.
        util.constructDayWiseHoldData(utc(8, 16), utc(9, 10), onHold, SITE, null, false, false, false);
        long total = 0;
        for (String day : onHold.keySet()) {
            total += onHold.getLong(day);
        }
        assertEquals(2, onHold.length());
        assertEquals(2 * H, total);
        // Within hours, in the break, at the weekend, on the holiday
        assertTrue(util.checkOperationalTime(utc(6, 10), SITE, null, true));
        // 12:30 falls in the break, so it is not operational time.
        assertFalse(util.checkOperationalTime(utc(6, 12) + H / 2, SITE, null, true));
        assertFalse(util.checkOperationalTime(utc(11, 10), SITE, null, true));
        // The last argument decides whether holidays count: with true the holiday Tuesday is
        // closed, with false 10:00 that day is working time.
        assertFalse(util.checkOperationalTime(utc(7, 10), SITE, null, true));
        assertTrue(util.checkOperationalTime(utc(7, 10), SITE, null, false));
    }

    @Test
    @Order(5)
    void validationAndFormatting() throws Exception {
        OperationalHourUtil util = OperationalHourUtil.getInstance();
        // Week lists, overlapping special schedules, hours of another schedule, foreign breaks
        assertEquals(Arrays.asList(1, 3, 6), OperationalHourUtil.uncompressData("1,3,6", true));
        assertThrows(SDPAPIException.class, () -> OperationalHourUtil.uncompressData("1,8", true));
        assertThrows(SDPAPIException.class, () -> OperationalHourUtil.uncompressData("2,2", true));
        ArrayList<EntityBeanObject> specials = new ArrayList<>();
        specials.add(special("Winter", utc(1, 0), utc(10, 0)));
        specials.add(special("Sale", utc(5, 0), utc(20, 0)));
        // Winter (1 to 10 January) and Sale (5 to 20 January) overlap, so the check throws.
        assertThrows(SDPAPIException.class, () -> util.checkAndThrowErrorOnScheduleConflicts(specials));
        specials.set(1, special("Spring", utc(11, 0), utc(20, 0)));
        // Spring starts on the 11th, after Winter ends on the 10th, so nothing overlaps and no
        // exception is thrown.
        util.checkAndThrowErrorOnScheduleConflicts(specials);
        HashMap<Long, HashSet> hours = new HashMap<>();
        hours.put(9002L, new HashSet<>());
        // Hours listed under schedule 9002 do not belong to 9001 and are refused.
        assertThrows(SDPAPIException.class, () -> util.checkForInvalidHOPData(9001L, hours));
        HashMap<Long, HashSet> breaks = new HashMap<>();
        breaks.put(9001L, new HashSet<>(Arrays.asList(9001L)));
        // Break id 9001 under hours 9001 matches the seeded break and passes; the unknown id 12345
        // below is refused.
        util.checkForInvalidHOPData(9001L, breaks);
        breaks.put(9001L, new HashSet<>(Arrays.asList(12345L)));
        assertThrows(SDPAPIException.class, () -> util.checkForInvalidHOPData(9001L, breaks));
        // Formatting
        assertEquals("27:46:40", util.convertMillisecondsToTime(100_000_000L));
        // Single digits are padded with a zero: 5 gives "05".
        assertEquals("05", OperationalHourUtil.formatTime(5));
        assertEquals("09:30:00", util.getTime(9, 30));
        JSONObject monday = OperationalHourUtil.formatAsJSON(OperationalHourUtil.getAllOperationalHourData(SITE, null)
                .getBaseOperationalHours().getDayData(java.util.Calendar.MONDAY));
        assertTrue(monday.getBoolean("is_working"));
        // Monday of the base schedule is a working day that carries the one lunch break.
        assertEquals(1, monday.getJSONArray("break_hours").length());
    }

    /**
     * A special schedule bean whose start and end are epoch milliseconds written as strings under
     * "value".
     */
    private static EntityBeanObject special(String name, long start, long end) throws Exception {
        EntityBeanObject bean = new EntityBeanObject(null, new JSONObject());
        bean.put("name", name);
        bean.put("start_date", new JSONObject().put("value", String.valueOf(start)));
        bean.put("end_date", new JSONObject().put("value", String.valueOf(end)));
        return bean;
    }

    @Test
    @Order(6)
    void sitesWithoutAListAreRefused() throws Exception {
        // The sites to look up are required
        APIRequest request = new APIRequest() {
        };
        request.inputData = com.calvodex.sdpod.v3api.InputData.getInputDataForCustomOperation(new JSONObject().put("sites", new org.json.JSONArray()), null, null);
        // An empty sites list is reported as FAILED in the result's er, not thrown.
        assertEquals(MessageType.FAILED, OperationalHourUtil.getInstance().getOHDataForSites(request).er.getFinalStatus());
    }

    @Test
    @Order(7)
    void ohForSitesAndSummaryFieldsThroughTheEntity() throws Exception {
        // The entity registry is initialized only once in the JVM, hence the check.
        if (!com.calvodex.sdpod.v3api.entity.Entity.isInitialized()) {
            com.calvodex.sdpod.v3api.entity.Entity.initialize();
        }
        TestServer.technicianKey();
        // Sets helpdesk 1 and user 100 on this thread's context for the entity reads below.
        com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(1L);
        com.calvodex.mdh.MDHThreadLocal.setUserId(100L);
        // Each site's schedule read through the operational_hour entity; the default site (-1) gets the base
        APIRequest request = new APIRequest() {
        };
        request.userId = 100L;
        request.inputData = com.calvodex.sdpod.v3api.InputData.getInputDataForCustomOperation(new JSONObject()
                .put("sites", new org.json.JSONArray().put(9102L).put(-1L)), null, null);
        APIResult result = OperationalHourUtil.getInstance().getOHDataForSites(request);
        JSONObject[] hours = (JSONObject[]) result.er.getData();
        assertEquals(2, hours.length, String.valueOf(result.er.getFinalStatus()));
        // Site 9102 gets its region's schedule 9003 with the name set up by schedule().
        assertEquals(9003L, hours[0].getLong("id"));
        assertEquals("OH 9003", hours[0].getString("name"));
        assertEquals(9102L, hours[0].getJSONObject("site").getLong("id"));
        // The default site -1 gets the base 9001.
        assertEquals(9001L, hours[1].getLong("id"));
        // A special schedule 21001 attached to the base; summary fields for the listed ids (the first is the master)
        try (Connection c = TestServer.connection(); Statement st = c.createStatement()) {
            // A one-off special schedule in June 2024, not recurring.
            st.execute("INSERT INTO operationalhoursdef (operationalhoursdefid, name, isbase, isspecial, isdeleted, scheduledstart, scheduledend, isrecurring)"
                    + " VALUES (21001, 'Stocktake', false, true, false, DATE '2024-06-01', DATE '2024-06-02', false)");
            // Attaches special 21001 to the base 9001.
            st.execute("INSERT INTO specialoperationalhoursmapping (operationalhourmappingid, operationalhourid, specialoperationalhourid) VALUES (21001, 9001, 21001)");
        }
        OperationalHourUtil.getInstance().appendCustomDataOnDemand(new ArrayList<>(Arrays.asList("current_working_hours", "special_operational_hours_count")),
                new ArrayList<>(Arrays.asList(0L, 9001L, 9003L)), request);
        // The results are stored on the request as the transient value summary_details, a map from
        // schedule id to its summary.
        java.util.Map<Long, JSONObject> summary = (java.util.Map<Long, JSONObject>) request.getTransientValue("summary_details");
        assertEquals(1, summary.get(9001L).getInt("special_operational_hours_count"));
        // 9003 has no special schedule attached, so its count is 0.
        assertEquals(0, summary.get(9003L).getInt("special_operational_hours_count"));
        assertTrue(summary.get(9001L).getJSONObject("current_working_hours").has("is_working"));
        OperationalHourUtil.getInstance().appendCustomDataOnDemand(new ArrayList<>(Arrays.asList("operational_hours_count")),
                new ArrayList<>(Arrays.asList(0L, 21001L)), request);
        summary = (java.util.Map<Long, JSONObject>) request.getTransientValue("summary_details");
        // Asked from the special's side, 21001 is attached to one operational hour.
        assertEquals(1, summary.get(21001L).getInt("operational_hours_count"));
    }

    @Test
    @Order(8)
    void holdPastClosingAndAllSummaryCountsTogether() throws Exception {
        OperationalHourUtil util = OperationalHourUtil.getInstance();
        // hours overridden: Wednesday 16:00 to Thursday 10:00 holds 18h, 8h of them on Wednesday after the 17:00 close
        JSONObject onHold = new JSONObject();
        // With the first flag set, hours are ignored: Wednesday 16:00-24:00 is 8h and Thursday
        // 00:00-10:00 is 10h, 18h in total.
        util.constructDayWiseHoldData(utc(8, 16), utc(9, 10), onHold, SITE, null, true, false, false);
        long total = 0;
        for (String day : onHold.keySet()) {
            total += onHold.getLong(day);
        }
        assertEquals(18 * H, total);
        // The day keys are numeric strings, so the smallest parsed value is the earlier day.
        String firstDay = onHold.keySet().stream().min(java.util.Comparator.comparingLong(Long::parseLong)).get();
        assertEquals(8 * H, onHold.getLong(firstDay));
        // the special count filled with the current hours does not hold back the operational hours count
        APIRequest request = new APIRequest() {
        };
        request.userId = 100L;
        util.appendCustomDataOnDemand(new ArrayList<>(Arrays.asList("current_working_hours", "special_operational_hours_count",
                "operational_hours_count")), new ArrayList<>(Arrays.asList(0L, 9001L, 21001L)), request);
        java.util.Map<Long, JSONObject> summary = (java.util.Map<Long, JSONObject>) request.getTransientValue("summary_details");
        assertEquals(1, summary.get(9001L).getInt("special_operational_hours_count"));
        assertEquals(1, summary.get(21001L).getInt("operational_hours_count"));
        // The base is not a special, so no operational hour counts it: 0.
        assertEquals(0, summary.get(9001L).getInt("operational_hours_count"));
    }

    @Test
    @Order(9)
    void versionHistoryAndAssociations() throws Exception {
        OperationalHourUtil util = OperationalHourUtil.getInstance();
        com.calvodex.sdpod.v3api.entity.Entity ohEntity = com.calvodex.sdpod.v3api.entity.Entity.getByName("operational_hour");
        // The entity's handler is used to load the stored schedules as beans.
        com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler handler = (com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler) ohEntity.getHandlerInstance();
        // The special schedule's first version, then the base's: it records the special's current version
        util.insertVersionData(new com.calvodex.sdpod.v3api.listener.EntityEvent(null, null, handler.get(21001L), null,
                com.calvodex.sdpod.v3api.listener.EventType.ADD));
        // Snapshot of the base taken before its ADD; it serves as the before of the UPDATE below.
        EntityBeanObject before = handler.get(9001L);
        util.insertVersionData(new com.calvodex.sdpod.v3api.listener.EntityEvent(null, null, handler.get(9001L), null,
                com.calvodex.sdpod.v3api.listener.EventType.ADD));
        EntityBeanObject after = handler.get(9001L);
        // The rename exists only on the in-memory bean passed as the UPDATE's after.
        after.put("name", "Office hours");
        util.insertVersionData(new com.calvodex.sdpod.v3api.listener.EntityEvent(null, before, after, null,
                com.calvodex.sdpod.v3api.listener.EventType.UPDATE));
        try (Connection c = TestServer.connection(); Statement st = c.createStatement()) {
            // Exactly one current version must exist, carrying the new name and the special's id
            // in soh_version_data.
            ResultSet rs = st.executeQuery("SELECT version_json FROM operationalhourversions WHERE operationalhoursdefid = 9001 AND is_current_version");
            assertTrue(rs.next());
            JSONObject current = new JSONObject(rs.getString(1));
            assertEquals("Office hours", current.getString("name"));
            assertEquals(21001L, current.getJSONArray("soh_version_data").getJSONObject(0).getLong("soh_id"));
            assertFalse(rs.next());
            rs = st.executeQuery("SELECT count(*) FROM operationalhourversions WHERE operationalhoursdefid = 9001 AND NOT is_current_version");
            rs.next();
            // The UPDATE leaves the version written by the ADD as the one earlier, non-current
            // version.
            assertEquals(1, rs.getInt(1));
        }
        // A region listed under an operational hour carries the schedule mapped to it; an unmapped site none
        EntityBeanObject region = new EntityBeanObject(null, new JSONObject());
        // Navigating 9003's associated_regions, region 9301 (mapped to 9003) gets the schedule's
        // id and name.
        util.getOHDataForAssociationBasedOnType(new com.calvodex.sdpod.v3api.handler.NavigationInfo(ohEntity, 9003L,
                ohEntity.getFieldByName("associated_regions"), null), 9301L, region);
        assertEquals(9003L, region.getJSONObject("operational_hour").getLong("id"));
        assertEquals("OH 9003", region.getJSONObject("operational_hour").getString("name"));
        EntityBeanObject site = new EntityBeanObject(null, new JSONObject());
        util.getOHDataForAssociationBasedOnType(new com.calvodex.sdpod.v3api.handler.NavigationInfo(ohEntity, 9003L,
                ohEntity.getFieldByName("associated_sites"), null), 9101L, site);
        // Site 9101 is not mapped to 9003, so nothing is added to its bean.
        assertFalse(site.has("operational_hour"));
    }

    @Test
    @Order(10)
    void markAsDefaultMovesTheBaseAndDropsItsMappings() throws Exception {
        APIRequest request = new APIRequest() {
        };
        // Only the entity id is set; it names the schedule to make the base.
        request.entityId = 9002L;
        APIResult result = OperationalHourUtil.getInstance().markAsDefault(request);
        assertEquals(MessageType.SUCCESS, result.er.getFinalStatus());
        // db() runs the layout set-up and the first data-access call again before opening the
        // connection.
        try (Connection c = db(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT isbase FROM operationalhoursdef WHERE operationalhoursdefid = 9002");
            assertTrue(rs.next() && rs.getBoolean(1));
            rs = st.executeQuery("SELECT count(*) FROM operationalhoursdef WHERE operationalhoursdefid = 9001 AND isbase");
            rs.next();
            // The old base 9001 is no longer marked isbase.
            assertEquals(0, rs.getInt(1));
            rs = st.executeQuery("SELECT count(*) FROM operationalhourgroupmapping WHERE operationalhourid = 9002");
            rs.next();
            // The new base keeps no group mapping, so group 9201 no longer has a schedule of its
            // own.
            assertEquals(0, rs.getInt(1));
        }
        // The util's own lookup of the base id reports the new base 9002.
        assertEquals(9002L, OperationalHourUtil.getInstance().getBaseOperationalHoursID());
    }
}
