/*
 * Reads solutions over HTTP to check three extras of a record read. A summary object is added only
 * when include lists it; the attachments array depends on the has_attachments flag; and a
 * description is kept as a file. Setup inserts two fixed solutions: only the first has a summary
 * row, and only the second is flagged as having attachments. The last test adds and edits its own
 * solution instead.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.TestServer;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Record read extras of DefaultEntityHandler over HTTP on `solution`: include=summary, has_attachments, and the
 * description saved as a file (history diff files, the warning when the file is gone).
 */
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
        // The include list is passed as the call's input, and summary then sits beside solution at
        // the top level of the response, not inside it.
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
        // has_attachments false yields an empty attachments array. The flagged record, which has
        // no attachment rows inserted here, omits the key entirely.
        JSONObject none = api.call("GET", "/solutions/20200", null).getJSONObject("solution");
        assertEquals(0, none.getJSONArray("attachments").length());
        JSONObject some = api.call("GET", "/solutions/20201", null).getJSONObject("solution");
        assertFalse(some.has("attachments"));
    }

    @Test
    void descriptionSavedAsFileKeepsHistoryFilesAndWarnsWhenGone() throws Exception {
        long id = api.call("POST", "/solutions", "{\"solution\":{\"title\":\"Printer queue\",\"description\":\"<p>Old</p>\"}}")
                .getJSONObject("solution").getLong("id");
        api.call("PUT", "/solutions/" + id, "{\"solution\":{\"description\":\"<p>New</p>\"}}");
        // The edit is the only edit row for this new solution, so its historyid can be read as a
        // single value.
        long historyId = V3Client.count("SELECT historyid FROM solutionhistory WHERE solutionid = " + id + " AND operation = 'edit'");
        JSONObject files = api.call("GET", "/solutions/" + id + "/get_history_attachments", "{\"id\":" + historyId + "}");
        assertEquals(200, api.status, api.text);
        // The old and new descriptions come back as file contents; strip() tolerates whitespace
        // around them.
        assertEquals("<p>Old</p>", files.getJSONObject("history_attachmnet").getString("old_val").strip());
        assertEquals("<p>New</p>", files.getJSONObject("history_attachmnet").getString("new_val").strip());

        // Deleting the temp attachment row that desc_attachmentid points at leaves the description
        // file unreachable. The read must still answer 200, and the body must name code 2100 and
        // the description field.
        V3Client.sql("DELETE FROM tempattachments WHERE attachmentid = (SELECT desc_attachmentid FROM solution WHERE solutionid = " + id + ")");
        api.call("GET", "/solutions/" + id, null);
        assertEquals(200, api.status);
        assertTrue(api.text.contains("2100") && api.text.contains("description"), api.text);
    }
}
