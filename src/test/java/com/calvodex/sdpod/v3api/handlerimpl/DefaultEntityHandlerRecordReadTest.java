package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.servicedesk.testutil.TestServer;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Record read extras of DefaultEntityHandler over HTTP on `solution`: include=summary and has_attachments. */
public class DefaultEntityHandlerRecordReadTest {
    private final V3Client api = new V3Client();

    @BeforeAll
    static void start() throws Exception {
        V3Client.start();
        try (Connection connection = TestServer.connection(); Statement st = connection.createStatement()) {
            st.execute("INSERT INTO solution (solutionid, title, description, has_attachments) VALUES (20200, 'Reset a password', '<p>Steps</p>', false)");
            st.execute("INSERT INTO solution (solutionid, title, description, has_attachments) VALUES (20201, 'Map a drive', '<p>Steps</p>', true)");
            st.execute("INSERT INTO solutionsummary (solutionid, summary) VALUES (20200, 'Use the self-service page')");
        }
    }

    @Test
    void summaryIsAddedOnlyWhenIncluded() throws Exception {
        JSONObject json = api.call("GET", "/solutions/20200", "{\"include\":[\"summary\"]}");
        assertEquals(200, api.status, api.text);
        assertEquals("Use the self-service page", json.getJSONObject("summary").getString("summary"));
        assertEquals("Reset a password", json.getJSONObject("solution").getString("title"));
        assertFalse(api.call("GET", "/solutions/20200", null).has("summary"));
        // a record without a summary is still read
        json = api.call("GET", "/solutions/20201", "{\"include\":[\"summary\"]}");
        assertEquals(200, api.status, api.text);
        assertFalse(json.has("summary"));
    }

    @Test
    void attachmentsAreEmptyWhenTheRecordHasNone() throws Exception {
        JSONObject none = api.call("GET", "/solutions/20200", null).getJSONObject("solution");
        assertEquals(0, none.getJSONArray("attachments").length());
        JSONObject some = api.call("GET", "/solutions/20201", null).getJSONObject("solution");
        assertFalse(some.has("attachments"));
    }
}
