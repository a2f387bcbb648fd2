/*
 * Exercises the default entity handler over HTTP, mostly on sections and solutions. It covers
 * audit history rows and their diffs, history listing and search, collection fields kept in a
 * mapping table, and export, total count, metainfo and allowed values. It also covers the read and
 * write audit logs, multipart uploads, saved filters, search value checks and date functions in
 * criteria. Each test instance uses its own V3Client, and many assertions query the database
 * directly through V3Client.count. The database is shared, so most tests add their own records and
 * assert only on rows tied to those ids or names, or compare counts taken before and after.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DefaultEntityHandler's operations over HTTP on the `section` entity (history in AdminAuditHistory). */
public class DefaultEntityHandlerTest {
    private final V3Client api = new V3Client();

    @BeforeAll
    static void start() throws Exception {
        V3Client.start();
    }

    /**
     * Builds the JSON by string concatenation, so name and description must not contain quotes or
     * backslashes; returns the id of the created section.
     */
    private long addSection(String name, String description) throws Exception {
        return api.call("POST", "/sections", "{\"section\":{\"name\":\"" + name + "\",\"description\":\"" + description + "\"}}")
                .getJSONObject("section").getLong("id");
    }

    /**
     * The test adds a section, renames it to Drives, sends the same rename again, then deletes it.
     * The repeated rename changes nothing and must not add a second edit row, so each operation
     * has exactly one history row. The single diff records name going from Disks to Drives, and
     * description, which was never sent, gets no diff row.
     */
    @Test
    void historyIsWrittenOnAddDeleteAndChangingUpdatesOnly() throws Exception {
        long id = addSection("Disks", "Old");
        api.call("PUT", "/sections/" + id, "{\"section\":{\"name\":\"Drives\"}}");
        api.call("PUT", "/sections/" + id, "{\"section\":{\"name\":\"Drives\"}}");
        api.call("DELETE", "/sections/" + id, null);
        assertEquals(1, V3Client.count("SELECT count(*) FROM adminaudithistory WHERE entityid = " + id + " AND operation = 'delete'"));
        assertEquals(1, V3Client.count("SELECT count(*) FROM adminaudithistory WHERE entityid = " + id + " AND operation = 'add'"));
        assertEquals(1, V3Client.count("SELECT count(*) FROM adminaudithistory WHERE entityid = " + id + " AND operation = 'edit'"));
        assertEquals(1, V3Client.count("SELECT count(*) FROM adminaudithistorydiff d JOIN adminaudithistory h ON h.historyid = d.historyid"
                + " WHERE h.entityid = " + id + " AND d.columnname = 'name' AND d.prev_value = 'Disks' AND d.current_value = 'Drives'"));
        assertEquals(0, V3Client.count("SELECT count(*) FROM adminaudithistorydiff d JOIN adminaudithistory h ON h.historyid = d.historyid"
                + " WHERE h.entityid = " + id + " AND d.columnname = 'description'"));
    }

    @Test
    void historyListsLatestFirstAndSearches() throws Exception {
        long id = addSection("Printers", "Laser");
        api.call("PUT", "/sections/" + id, "{\"section\":{\"description\":\"Inkjet\"}}");
        // another entity's row with the same id in the shared history table is not the section's
        V3Client.sql("INSERT INTO adminaudithistory (entity, entityid, operation, operationtime) VALUES ('udf_field', " + id + ", 'edit', 0)");

        // Only the add and the description edit belong to the section, and the edit comes first
        // because the list is newest first. The by object must identify the calling technician, id
        // 100.
        JSONArray history = api.call("GET", "/sections/" + id + "/history", null).getJSONArray("history");
        assertEquals(2, history.length());
        JSONObject edit = history.getJSONObject(0);
        assertEquals("edit", edit.getString("operation"));
        assertEquals(100, edit.getJSONObject("by").getLong("id"));
        assertEquals("Tech One", edit.getJSONObject("by").getString("name"));
        JSONObject diff = edit.getJSONArray("diff").getJSONObject(0);
        assertEquals("description", diff.getJSONObject("field").getString("name"));
        assertEquals("Laser", diff.getString("previous_value"));
        assertEquals("Inkjet", diff.getString("current_value"));

        // A search on the operation column leaves only the add row.
        history = api.call("GET", "/sections/" + id + "/history",
                "{\"list_info\":{\"search_criteria\":{\"field\":\"operation\",\"condition\":\"is\",\"value\":\"add\"}}}").getJSONArray("history");
        assertEquals(1, history.length());
        assertEquals("add", history.getJSONObject(0).getString("operation"));

        // An unknown field name in the criteria is refused with 400 and code 4001, and the message
        // points at list_info.search_criteria.
        JSONObject refused = api.call("GET", "/sections/" + id + "/history",
                "{\"list_info\":{\"search_criteria\":{\"field\":\"colour\",\"condition\":\"is\",\"value\":\"x\"}}}");
        assertEquals(400, api.status);
        assertEquals("4001", V3Client.failure(refused));
        assertEquals("list_info.search_criteria", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
    }

    @Test
    void collectionFieldsAreWrittenToTheirMappingTable() throws Exception {
        // a user's secondary e-mails (RequesterEMailIDs) are stored on add, replaced on update and read back
        long id = api.call("POST", "/users", "{\"user\":{\"name\":\"Two Mails\",\"secondary_emailids\":[\"a@example.com\",\"b@example.com\"]}}")
                .getJSONObject("user").getLong("id");
        assertEquals(2, V3Client.count("SELECT count(*) FROM requesteremailids WHERE userid = " + id));
        api.call("PUT", "/users/" + id, "{\"user\":{\"secondary_emailids\":[\"c@example.com\"]}}");
        JSONArray mails = api.call("GET", "/users/" + id, null).getJSONObject("user").getJSONArray("secondary_emailids");
        assertEquals("[\"c@example.com\"]", mails.toString());
    }

    @Test
    void convenienceOperationsExportCountAndDescribe() throws Exception {
        addSection("Exported", "Row");
        // A section was just added so the export has known content; the response must be served as
        // CSV.
        api.call("GET", "/sections/export", null);
        assertEquals(200, api.status);
        assertTrue(api.contentType.startsWith("text/csv"), api.contentType);
        // Splitting on an optional carriage return accepts either line ending. The first line must
        // be a header that names both columns.
        String[] lines = api.text.split("\r?\n");
        assertTrue(lines[0].contains("name") && lines[0].contains("description"), lines[0]);
        assertTrue(api.text.contains("Exported"), api.text);

        // total_count must equal the row count taken straight from sectionconfig.
        long total = V3Client.count("SELECT count(*) FROM sectionconfig");
        assertEquals(total, api.call("GET", "/sections/total_count", null).getJSONObject("section").getLong("total_count"));

        // metainfo describes each field: name must be mandatory, and module must refer to the
        // module entity.
        JSONObject fields = api.call("GET", "/sections/metainfo", null).getJSONObject("metainfo").getJSONObject("fields");
        assertTrue(fields.getJSONObject("name").getBoolean("mandatory"));
        assertEquals("module", fields.getJSONObject("module").getString("ref_entity"));
    }

    @Test
    void allowedValuesOfAReferenceField() throws Exception {
        // allowed_values for the module reference field must include the text "user" somewhere in
        // the response.
        JSONObject values = api.call("GET", "/sections/allowed_values/module", null);
        assertEquals(200, api.status, api.text);
        assertTrue(values.toString().contains("\"user\""), api.text);
    }

    @Test
    void readsAreRecordedInTheUserAudit() throws Exception {
        long id = addSection("Audited", "Read");
        api.call("GET", "/sections/" + id, null);
        assertEquals(200, api.status);
        // The audit table name follows the current month: userauditlog_ plus the English month
        // abbreviation and four-digit year, lowercased. The query therefore reads the table
        // written during this run.
        String table = "userauditlog_" + new java.text.SimpleDateFormat("MMM_yyyy", java.util.Locale.ENGLISH).format(new java.util.Date()).toLowerCase();
        assertTrue(V3Client.count("SELECT count(*) FROM " + table + " WHERE userid = 100") > 0);
    }

    private JSONObject upload(String method, String path, String fileName, String content) throws Exception {
        // Builds a one-part multipart body by hand with the boundary XyZ: a part named input_file
        // with the given file name and text, closed by --XyZ--. The content must not itself
        // contain the boundary line. The status goes into api.status so tests read it as they do
        // for other calls, and the parsed body is returned.
        java.net.HttpURLConnection connection = com.calvodex.servicedesk.testutil.TestServer.request(method, "/api/v3" + path,
                java.util.Map.of("Accept", "application/vnd.calvodex.sdp.v3+json", "TECHNICIAN_KEY", "test-technician-key",
                        "Content-Type", "multipart/form-data; boundary=XyZ"));
        connection.setDoOutput(true);
        try (java.io.OutputStream out = connection.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"input_file\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--XyZ--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        api.status = connection.getResponseCode();
        return new JSONObject(com.calvodex.servicedesk.testutil.TestServer.body(connection));
    }

    @Test
    void uploadStoresFilesForARecordOrForTheRecordBeingAdded() throws Exception {
        long id = api.call("POST", "/solutions", "{\"solution\":{\"title\":\"Printer jams\"}}").getJSONObject("solution").getLong("id");
        // A PUT on a record's _upload attaches the file to that solution and sets its
        // has_attachments flag.
        JSONObject file = upload("PUT", "/solutions/" + id + "/_upload", "steps.txt", "Open tray 2").getJSONArray("files").getJSONObject(0);
        assertEquals(200, api.status);
        assertEquals("steps.txt", file.getString("name"));
        assertEquals(1, V3Client.count("SELECT count(*) FROM attachment WHERE entity = 'solution' AND entityid = " + id + " AND filename = 'steps.txt'"));
        assertEquals(1, V3Client.count("SELECT count(*) FROM solution WHERE has_attachments AND solutionid = " + id));

        // A POST on the collection's _upload has no record yet, so the file is kept as a temporary
        // attachment owned by user 100, for the record being added.
        long pending = upload("POST", "/solutions/_upload", "draft.txt", "Draft").getJSONArray("files").getJSONObject(0).getLong("id");
        assertEquals(1, V3Client.count("SELECT count(*) FROM tempattachments WHERE ownerid = 100 AND attachmentid = " + pending));
    }

    /** A saved filter (filter_by) narrows the list, an unknown one and a non-numeric id search answer 4001. */
    @Test
    void savedFiltersNarrowListsAndSearchValuesAreChecked() throws Exception {
        api.call("POST", "/solutions", "{\"solution\":{\"title\":\"Filtered in\"}}");
        api.call("POST", "/solutions", "{\"solution\":{\"title\":\"Filtered out\"}}");
        // The saved filter's criteria match only the title Filtered in, so listing by its id must
        // return just one of the two solutions added above.
        V3Client.sql("INSERT INTO listviewfilter (name, module, created_by, criteria) VALUES ('only_in', 'solution', 100,"
                + " '[{\"field\":\"title\",\"condition\":\"is\",\"value\":\"Filtered in\"}]')");
        long filter = V3Client.count("SELECT filter_id FROM listviewfilter WHERE name = 'only_in'");
        JSONArray solutions = api.call("GET", "/solutions", "{\"list_info\":{\"filter_by\":{\"id\":" + filter + "}}}").getJSONArray("solutions");
        assertEquals(1, solutions.length(), api.text);
        assertEquals("Filtered in", solutions.getJSONObject(0).getString("title"));

        // An unknown filter name is refused with 4001, and so is a non-numeric value searched
        // against the numeric id field.
        JSONObject unknown = api.call("GET", "/solutions", "{\"list_info\":{\"filter_by\":{\"name\":\"no_such_filter\"}}}");
        assertEquals("4001", V3Client.failure(unknown), api.text);
        JSONObject notANumber = api.call("GET", "/solutions", "{\"list_info\":{\"search_criteria\":{\"field\":\"id\",\"condition\":\"is\",\"value\":\"abc\"}}}");
        assertEquals("4001", V3Client.failure(notANumber), api.text);
    }

    /** An add writes a system-log and an audit row; a refused add writes an audit row with its status code. */
    @Test
    void writesAndRefusalsAreAudited() throws Exception {
        long id = addSection("Logged", "Row");
        String table = "userauditlog_" + new java.text.SimpleDateFormat("MMM_yyyy", java.util.Locale.ENGLISH).format(new java.util.Date()).toLowerCase();
        // The add must leave one errorlog row for the section, with the id stored as text in
        // probablecause, and one add row in this month's audit table.
        assertEquals(1, V3Client.count("SELECT count(*) FROM errorlog WHERE suberrormodule = 'section' AND probablecause = '" + id + "'"));
        assertEquals(1, V3Client.count("SELECT count(*) FROM " + table + " WHERE module = 'section' AND module_id = " + id + " AND action = 'add'"));
        String refusals = "SELECT count(*) FROM " + table + " WHERE module = 'section' AND action = 'add' AND status_code = 4012";
        // Refusals are counted before and after the add, because earlier refused adds may already
        // sit in the shared monthly table. A section without a name fails with 4012 and must add
        // exactly one audit row.
        long before = V3Client.count(refusals);
        assertEquals("4012", V3Client.failure(api.call("POST", "/sections", "{\"section\":{\"description\":\"No name\"}}")));
        assertEquals(before + 1, V3Client.count(refusals));
    }
    /** A criterion on a date function of a field ("added_on:year"), as the list query's callers build it. */
    @Test
    void criteriaOnADateFunctionOfAField() throws Exception {
        // Two media rows are tagged fn_test with different addedon times, and the year criterion
        // must select exactly one of them.
        V3Client.sql("INSERT INTO mediadetails (addedon, module) VALUES (1940000000000, 'fn_test'), (1990000000000, 'fn_test')");
        // The ListInfo is built directly instead of from a request. The handler registered for the
        // media entity builds its list query with getSelectQueryForList, DataAccess runs it, and
        // the result must hold exactly one MediaDetails row. The module criterion keeps all other
        // media rows out of the count.
        com.calvodex.sdpod.v3api.ListInfo info = new com.calvodex.sdpod.v3api.ListInfo(null, new JSONObject().put("search_criteria", new JSONArray()
                .put(new JSONObject().put("field", "added_on:year").put("condition", "is").put("value", 2031))
                .put(new JSONObject().put("field", "module").put("condition", "is").put("value", "fn_test"))));
        DefaultEntityHandler media = (DefaultEntityHandler) com.calvodex.sdpod.v3api.entity.Entity.getByName("media").getHandlerInstance();
        assertEquals(1, com.adventnet.persistence.DataAccess.get(media.getSelectQueryForList(info, null, null)).size("MediaDetails"));
    }

    @Test
    void anIdBeyondTheLongRangeIsAnInvalidUrlOrValue() throws Exception {
        // 9999999999999999999 exceeds Long.MAX_VALUE, so it cannot be parsed as an id. In the path
        // the record counts as not found (404, 4007); in the ids parameter it is a bad value (400,
        // 4001) reported on the field ids.
        JSONObject json = api.call("GET", "/sections/9999999999999999999", null);
        assertEquals(404, api.status, api.text);
        assertEquals("4007", V3Client.failure(json));
        json = api.call("DELETE", "/sections?ids=9999999999999999999", null);
        assertEquals(400, api.status, api.text);
        assertEquals("4001", V3Client.failure(json));
        assertEquals("ids", json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
    }

    @Test
    void aDateFunctionOnAReferredFieldSearches() throws Exception {
        // INSERT with RETURNING yields the new solution's id as the single value read.
        long solution = V3Client.count("INSERT INTO solution (title) VALUES ('Jam 2019') RETURNING solutionid");
        V3Client.sql("INSERT INTO mediadetails (mediaid, addedon) VALUES (880001, 1560340800000);" // 2019-06-12
                + "INSERT INTO solutionimages (solutionid, mediaid) VALUES (" + solution + ", 880001)");
        // images.added_on:year applies the year function to added_on of the referred media rows;
        // only the solution linked to media 880001 may come back.
        JSONArray solutions = api.call("GET", "/solutions",
                "{\"list_info\":{\"search_criteria\":{\"field\":\"images.added_on:year\",\"condition\":\"is\",\"value\":2019}}}").getJSONArray("solutions");
        assertEquals(200, api.status, api.text);
        assertEquals(1, solutions.length(), api.text);
        assertEquals(solution, solutions.getJSONObject(0).getLong("id"));
    }
}
