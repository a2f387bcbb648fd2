/*
 * Checks that scheduled reports are scoped to their owner: one row owned by 100 and one owned by 7
 * are inserted, and the default technician must see, read and delete only the first. Both rows go
 * straight into the table, so the test depends on no other report of owner 100 existing.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Scheduled reports over HTTP: a technician without an admin role sees only the reports he owns. */
public class ScheduledReportAPIHandlerTest {
    private final V3Client api = new V3Client();

    @BeforeAll
    static void start() throws Exception {
        V3Client.start();
    }

    @Test
    void onlyTheOwnersReportsAreServed() throws Exception {
        // The doubled quote in 'Someone else''s' is the SQL escape for a single apostrophe.
        V3Client.sql("INSERT INTO reportscheduletask (subject, ownerid) VALUES ('Own weekly', 100), ('Someone else''s', 7)");
        long other = V3Client.count("SELECT taskid FROM reportscheduletask WHERE ownerid = 7");
        JSONArray reports = api.call("GET", "/scheduled_reports", null).getJSONArray("scheduled_reports");
        assertEquals(1, reports.length());
        assertEquals("Own weekly", reports.getJSONObject(0).getString("subject"));
        // Reading another owner's report by id answers 404, so the report is reported as absent
        // rather than forbidden.
        api.call("GET", "/scheduled_reports/" + other, null);
        assertEquals(404, api.status);
        api.call("DELETE", "/scheduled_reports/" + other, null);
        // The delete's status is not checked; the row count of 1 shows the other owner's report is
        // still stored afterwards.
        assertEquals(1, V3Client.count("SELECT count(*) FROM reportscheduletask WHERE taskid = " + other));
    }
}
