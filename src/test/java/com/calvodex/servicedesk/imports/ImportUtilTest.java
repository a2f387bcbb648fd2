/*
 * Runs the import engine and its user plug-in against a real database, the way the v3 import
 * operation calls them, acting as user 7100 in help desk 1. Setup creates the tables through a
 * first data access and adds an importer plus an existing user with an e-mail address. It also
 * initialises the entity registry once and puts help desk and user into thread-local state that
 * later calls read. runImport wraps input JSON in an API request for the user entity and passes it
 * to handleImport; other tests call the engine, the agent or the Excel reader directly. Uploads
 * are temp files listed in tempattachments with the entity they were made for and owner 7100.
 */
package com.calvodex.servicedesk.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.testutil.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The import wizard's engine (ImportUtil) and its user plug-in (UserImportAgent), called as the v3
 * framework's "import" operation calls them, by technician 100 of help desk 1.
 */
public class ImportUtilTest {

    /**
     * Every caller goes through this helper, so the layout and tables exist whichever test runs
     * first.
     */
    static Connection db() throws Exception {
        TestServer.installLayout();
        // the program's first database use creates its tables
        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ImportHistory", (com.adventnet.ds.query.Criteria) null);
        return TestServer.connection();
    }

    @BeforeAll
    static void setUp() throws Exception {
        try (Connection c = db(); Statement st = c.createStatement()) {
            // ON CONFLICT DO NOTHING lets setup run again on a database that keeps these rows.
            // User 7101 gets an SDUser row and a linked contact address, so lookups by name or
            // e-mail can find it as a manager or as an existing user.
            st.execute("INSERT INTO aaauser (user_id, first_name) VALUES (7100, 'Importer') ON CONFLICT DO NOTHING");
            st.execute("INSERT INTO aaauser (user_id, first_name) VALUES (7101, 'Mary Manager') ON CONFLICT DO NOTHING");
            st.execute("INSERT INTO sduser (userid, status) VALUES (7101, 'ACTIVE') ON CONFLICT DO NOTHING");
            st.execute("INSERT INTO aaacontactinfo (contactinfo_id, emailid) VALUES (7101, 'mary@example.com') ON CONFLICT DO NOTHING");
            st.execute("INSERT INTO aaausercontactinfo (user_id, contactinfo_id) VALUES (7101, 7101) ON CONFLICT DO NOTHING");
        }
        // The guard skips initialisation when an earlier class in the same run has already done
        // it.
        if (!Entity.isInitialized()) {
            Entity.initialize();
        }
        // Help desk and user are kept in thread-local state, so they must be set on the thread
        // that runs the tests before any import call.
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(7100L);
    }

    private static JSONObject runImport(JSONObject input) throws Exception {
        // An anonymous subclass with no overrides gives a request object whose entity, user and
        // input are set by hand.
        APIRequest request = new APIRequest() {
        };
        request.entity = Entity.getByName("user");
        request.userId = 7100L;
        // The raw JSON becomes the user entity's custom-operation input, from which handleImport
        // reads the attachment, format, mappings and action.
        request.inputData = InputData.getInputDataForCustomOperation(input, request.entity, null);
        return ImportUtil.getInstance().handleImport(request);
    }

    @Test
    void importFromUploadedCsv() throws Exception {
        // The temp file's path is stored in tempattachments, so the import reads, and later
        // removes, this very file.
        File csv = File.createTempFile("users", ".csv");
        Files.write(csv.toPath(), "Name,Status,Mail\nJohn Import,ACTIVE,john.import@example.com\n".getBytes(StandardCharsets.UTF_8));
        try (Connection c = db(); Statement st = c.createStatement()) {
            // Upload 7202 points at the same file but is registered for request_import, so it
            // exercises the check that an upload belongs to this import's entity.
            st.execute("INSERT INTO tempattachments (attachmentid, filename, filepath, entity, ownerid) VALUES (7201, 'users.csv', '"
                    + csv.getPath() + "', 'user_import', 7100), (7202, 'other.csv', '" + csv.getPath() + "', 'request_import', 7100)");
        }
        // Mappings go from user field names to the CSV header names.
        JSONObject mappings = new JSONObject().put("user", new JSONObject().put("name", "Name").put("status", "Status").put("email_id", "Mail"));
        // an upload made for another entity's import is refused
        assertEquals("authentication_failure", runImport(new JSONObject().put("attachment_id", "7202").put("import_module", "user")
                .put("import_entity", "user").put("file_format", "CSV").put("mappings", mappings)).getString("status"));
        // an unknown file format is a read error
        assertEquals("unknown error while reading the file", runImport(new JSONObject().put("attachment_id", "7201")
                .put("import_module", "user").put("import_entity", "user").put("file_format", "PDF").put("mappings", mappings))
                .getString("message"));
        // the failed read removed the upload too; the user uploads it again
        Files.write(csv.toPath(), "Name,Status,Mail\nJohn Import,ACTIVE,john.import@example.com\n".getBytes(StandardCharsets.UTF_8));
        // This third call uses the matching upload and a known format; the history row then
        // records entity, importer and a status JSON.
        JSONObject result = runImport(new JSONObject().put("attachment_id", "7201").put("import_module", "user")
                .put("import_entity", "user").put("file_format", "CSV").put("mappings", mappings).put("addReferEntityIfNotExists", false));
        // A successful import deletes the uploaded file from disk.
        assertFalse(csv.exists(), "the uploaded file is removed after the import");
        try (Connection c = db(); Statement st = c.createStatement()) {
            // History is keyed by the temp file's own name, not by the display name users.csv.
            ResultSet rs = st.executeQuery("SELECT importstatus, entity, importedby FROM importhistory WHERE filename = '" + csv.getName() + "'");
            assertTrue(rs.next(), result.toString());
            assertEquals("user", rs.getString(2));
            assertEquals(7100L, rs.getLong(3));
            assertEquals("completed", new JSONObject(rs.getString(1)).getJSONObject("message").getString("status"));
        }
        // One data row gives one record read and one record added.
        assertEquals(1, result.getJSONObject("message").getInt("total_records"), result.toString());
        assertEquals(1, result.getJSONObject("message").getInt("added_count"), result.toString());
        // the row became a user: its AaaUser row, the SDUser row keyed by it, and its e-mail address
        try (Connection c = db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT s.status, ci.emailid FROM aaauser a"
                + " JOIN sduser s ON s.userid = a.user_id JOIN aaausercontactinfo uc ON uc.user_id = a.user_id"
                + " JOIN aaacontactinfo ci ON ci.contactinfo_id = uc.contactinfo_id WHERE a.first_name = 'John Import'")) {
            assertTrue(rs.next(), result.toString());
            assertEquals("ACTIVE", rs.getString(1));
            assertEquals("john.import@example.com", rs.getString(2));
        }
    }

    @Test
    void addOrUpdateImportFillsTheUsersFields() throws Exception {
        // Import action 3 (add or update); Mary (login "mary") exists and is updated, Tom is added, each into a
        // department and site made for them
        try (Connection c = db(); Statement st = c.createStatement()) {
            // Giving user 7101 the login mary lets the add-or-update action match that row as an
            // update instead of an add.
            st.execute("INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (7101, 'mary', '-', 7101) ON CONFLICT DO NOTHING");
        }
        File csv = File.createTempFile("users", ".csv");
        // The other-mails cell is quoted so its comma stays inside one cell; it then splits into
        // two secondary addresses. The second row's manager cell names user 7101 by full name.
        Files.write(csv.toPath(), ("Name,Login,Mail,Other mails,View,Manager,Department,Site\n"
                + "Mary Manager,mary,mary@example.com,,All requests,,Finance,Berlin HQ\n"
                + "Tom Row,tom,tom@example.com,\"t1@example.com, t2@example.com\",All their Site requests,Mary Manager,Finance,Berlin HQ\n")
                .getBytes(StandardCharsets.UTF_8));
        try (Connection c = db(); Statement st = c.createStatement()) {
            st.execute("INSERT INTO tempattachments (attachmentid, filename, filepath, entity, ownerid) VALUES (7203, 'users.csv', '"
                    + csv.getPath() + "', 'user_import', 7100)");
        }
        JSONObject mappings = new JSONObject().put("user", new JSONObject().put("name", "Name").put("login_name", "Login").put("email_id", "Mail")
                .put("secondary_emailids", "Other mails").put("requester_allowed_to_view", "View").put("reporting_to", "Manager")
                .put("department", "Department").put("site", "Site"));
        // Import action 3 is add-or-update, and addReferEntityIfNotExists true lets the rows'
        // department and site be created when missing.
        JSONObject result = runImport(new JSONObject().put("attachment_id", "7203").put("import_module", "user").put("import_entity", "user")
                .put("file_format", "CSV").put("mappings", mappings).put("import_action", "3").put("addReferEntityIfNotExists", true));
        JSONObject message = result.getJSONObject("message");
        assertEquals(1, message.getInt("updated_count"), result.toString());
        assertEquals(1, message.getInt("added_count"), result.toString());
        try (Connection c = db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT a.first_name, s.requesterallowedtoview,"
                + " s.reportingto, d.deptname, o.name, s.siteid = o.org_id"
                + " FROM aaauser a JOIN aaalogin l ON l.user_id = a.user_id JOIN sduser s ON s.userid = a.user_id"
                + " JOIN userdepartment ud ON ud.userid = a.user_id JOIN departmentdefinition d ON d.deptid = ud.deptid"
                + " JOIN sdorganization o ON o.org_id = d.siteid WHERE l.name IN ('mary', 'tom') ORDER BY l.name")) {
            assertTrue(rs.next(), result.toString());
            // The view labels are stored as numbers: "All requests" gives 4 and "All their Site
            // requests" gives 2. Reporting-to is 0 for an empty cell and 7101 for the named
            // manager. The last column checks that the user's site is the department's site.
            assertEquals("Mary Manager|4|0|Finance|Berlin HQ|true", rs.getString(1) + "|" + rs.getLong(2) + "|" + rs.getLong(3) + "|"
                    + rs.getString(4) + "|" + rs.getString(5) + "|" + rs.getBoolean(6));
            assertTrue(rs.next());
            assertEquals("Tom Row|2|7101|Finance|Berlin HQ|true", rs.getString(1) + "|" + rs.getLong(2) + "|"
                    + rs.getLong(3) + "|" + rs.getString(4) + "|" + rs.getString(5) + "|" + rs.getBoolean(6));
        }
        // string_agg ordered by address gives a fixed order, so the two secondary addresses can be
        // compared as one string.
        try (Connection c = db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT string_agg(r.emailid, ',' ORDER BY r.emailid)"
                + " FROM requesteremailids r JOIN aaalogin l ON l.user_id = r.userid WHERE l.name = 'tom'")) {
            assertTrue(rs.next());
            assertEquals("t1@example.com,t2@example.com", rs.getString(1));
        }
    }

    @Test
    void projectPlanIsReadFromTheUpload() throws Exception {
        // An uploaded plan (here in the plan's XML form; .mpp files go the same way) is read into its tasks
        File plan = File.createTempFile("plan", ".xml");
        Files.writeString(plan.toPath(), "<?xml version=\"1.0\"?><Project xmlns=\"http://schemas.microsoft.com/project\"><Name>Office move</Name>"
                + "<Tasks><Task><UID>0</UID><ID>0</ID><Name>Office move</Name><OutlineNumber>0</OutlineNumber><OutlineLevel>0</OutlineLevel></Task>"
                + "<Task><UID>1</UID><ID>1</ID><Name>Pack</Name><OutlineNumber>1</OutlineNumber><OutlineLevel>1</OutlineLevel>"
                + "<Start>2026-03-02T08:00:00</Start><Finish>2026-03-03T17:00:00</Finish></Task>"
                + "<Task><UID>2</UID><ID>2</ID><Name>Label boxes</Name><OutlineNumber>1.1</OutlineNumber><OutlineLevel>2</OutlineLevel>"
                + "<Start>2026-03-02T08:00:00</Start><Finish>2026-03-02T17:00:00</Finish><PercentComplete>50</PercentComplete></Task></Tasks></Project>");
        try (Connection c = db(); Statement st = c.createStatement()) {
            st.execute("INSERT INTO tempattachments (attachmentid, filename, filepath, entity, ownerid) VALUES (7204, 'plan.xml', '"
                    + plan.getPath() + "', 'project_import', 7100)");
        }
        // Only the attachment id is passed; the result holds the plan's name and its tasks.
        JSONObject project = ImportUtil.getInstance().handleMppImport(new JSONObject().put("attachment_id", "7204")).getJSONObject("project");
        assertEquals("Office move", project.getString("name"));
        org.json.JSONArray tasks = project.getJSONArray("tasks");
        // The level-0 root task carries the plan's name and is left out of the list, so three
        // tasks give two.
        assertEquals(2, tasks.length(), project.toString());
        assertEquals("Label boxes", tasks.getJSONObject(1).getString("name"));
        // parent_id refers to the task whose UID and ID are 1.
        assertEquals(1, tasks.getJSONObject(1).getInt("parent_id"));
        assertEquals(50.0, tasks.getJSONObject(1).getDouble("percent_complete"));
        // Start times become epoch milliseconds of the local time read in the system's default
        // zone, so the expected value is computed the same way.
        assertEquals(java.time.LocalDateTime.parse("2026-03-02T08:00:00").atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(),
                tasks.getJSONObject(0).getLong("start_time"));
    }

    @Test
    void importUpdateGivesAUserWithoutMailOne() throws Exception {
        // the row processor's update of an existing user (import actions 2 and 3) with a mapped e-mail address
        try (Connection c = db(); Statement st = c.createStatement()) {
            // The user starts with no contact row, so the update must create the address instead
            // of changing one.
            st.execute("INSERT INTO aaauser (user_id, first_name) VALUES (21301, 'No Mail')");
            st.execute("INSERT INTO sduser (userid, status) VALUES (21301, 'ACTIVE')");
        }
        APIRequest update = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeUpdateAPI("user", 21301L, null,
                new JSONObject().put("email_id", "no.mail@example.com"), 7100L, false, false, false, true, null, false, true);
        // On failure, the update's result JSON is shown as the assertion message.
        assertTrue(com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.isAPICallSuccessfull(update),
                String.valueOf(update.er.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.UPDATE)));
        try (Connection c = db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT ci.emailid FROM aaausercontactinfo uc"
                + " JOIN aaacontactinfo ci ON ci.contactinfo_id = uc.contactinfo_id WHERE uc.user_id = 21301")) {
            assertTrue(rs.next());
            assertEquals("no.mail@example.com", rs.getString(1));
        }
        // The stored address is matched case-insensitively. The login nomail belongs to no user,
        // so the e-mail decides the match.
        assertEquals(21301L, ((UserImportAgent) ImportUtil.getModuleInstance("user")).getEntityId(Entity.getByName("user"),
                new JSONObject().put("login_name", "nomail").put("email_id", "NO.MAIL@example.com"), null));
    }

    @Test
    void wizardConfigurationBookkeepingAndUploadRules() throws Exception {
        ImportUtil util = ImportUtil.getInstance();
        // The entities, import types, licences and plug-in of an import
        assertEquals(java.util.Collections.singleton("user"), util.userAllowedEntities("user").keySet());
        assertEquals(java.util.Map.of("3", "sdp.import.action.addorupdate"), util.getImportTypes("user"));
        assertTrue(ImportUtil.isReferEntityCreationEnabled("user"));
        // Importing the asset entity checks the Assets licence.
        assertEquals(Arrays.asList("Assets"), Arrays.asList(ImportUtil.getLicensesToCheck("asset_asset")));
        assertTrue(ImportUtil.getModuleInstance("user") instanceof UserImportAgent);
        // Import history and the records an import created
        Long importId = (Long) util.createImportHistory("user", 7100L, "../../etc/users.csv", new JSONObject().put("message", "started"), 1)
                .getFirstValue("ImportHistory", 1);
        assertNotNull(importId);
        // A reference ties record 5001 to this import. The check is per import id, so the next id
        // does not match, and deleting by record and entity removes the reference.
        util.addReferenceToDB(5001L, "row-1", "user", importId);
        assertTrue(util.isEntityCreatedByCurrentImport(5001L, "user", importId));
        assertFalse(util.isEntityCreatedByCurrentImport(5001L, "user", importId + 1));
        util.deleteReferenceFromDB(5001L, "user");
        assertFalse(util.isEntityCreatedByCurrentImport(5001L, "user", importId));
        try (Connection c = db(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT filename FROM importhistory WHERE importid = " + importId)) {
            assertTrue(rs.next());
            // The stored file name has no ".." left in it.
            assertFalse(rs.getString(1).contains(".."), rs.getString(1));
        }
        // The upload rule of import files
        assertEquals(3000L, util.getUploadFileRuleForImport().getMaxSizeInKB());
    }

    @Test
    void userAgentRowsLookupsAndWizardRules() throws Exception {
        UserImportAgent agent = (UserImportAgent) ImportUtil.getModuleInstance("user");
        Entity user = Entity.getByName("user");
        // Headers and row values line up by position; mappings go from field name to header name.
        Vector<String> headers = new Vector<>(Arrays.asList("Name", "Mail", "View", "Manager"));
        Properties mappings = new Properties();
        mappings.setProperty("name", "Name");
        mappings.setProperty("email_id", "Mail");
        mappings.setProperty("requester_allowed_to_view", "View");
        mappings.setProperty("reporting_to_email", "Manager");
        // With creation of referenced records turned off, the manager must be found among existing
        // users.
        agent.initialise(new JSONObject().put("addReferEntityIfNotExists", false), 7100L);
        // A row becomes the user's input
        JSONObject input = agent.getInputData(null, null, user, mappings, headers,
                new Vector<>(Arrays.asList("Ann Row", "ann@example.com", "All their Site requests", "MARY@example.com")), "users");
        // The view label becomes 2, and the manager address, given in another case, becomes a
        // reporting_to object with id 7101.
        assertEquals(2L, input.getLong("requester_allowed_to_view"));
        assertEquals(7101L, input.getJSONObject("reporting_to").getLong("id"));
        // The address bad@nodot is rejected, and so is the unknown view label "Everything"; each
        // throws SDPAPIException.
        assertThrows(SDPAPIException.class, () -> agent.getInputData(null, null, user, mappings, headers,
                new Vector<>(Arrays.asList("Bad", "bad@nodot", "All requests", "")), "users"));
        assertThrows(SDPAPIException.class, () -> agent.getInputData(null, null, user, mappings, headers,
                new Vector<>(Arrays.asList("Bad", "b@x.com", "Everything", "")), "users"));
        // An existing user is found by e-mail, case-insensitively
        assertEquals(7101L, agent.getEntityId(user, new JSONObject().put("login_name", "nobody").put("email_id", "Mary@Example.com"), null));
        assertEquals(null, agent.getEntityId(user, new JSONObject().put("login_name", "nobody").put("email_id", "x@example.com"), null));
        // Wizard rules of a single-portal install; the importer holds no admin role
        assertFalse(agent.isAllowedToViewImportWizard("user", null, null));
        // The upload convenience operation is routed to the users upload path marked for import.
        assertEquals("users/upload?for=import", agent.getReqPathForConvenienceOperation("user", null, null, "upload"));
        assertEquals("/import/UserMapFields.jsp", agent.getMappingUrl());
        assertTrue(agent.isRetrospectiveImport());
    }

    @Test
    void userImportFindsTheManagerByNameOrMail() throws Exception {
        UserImportAgent agent = (UserImportAgent) ImportUtil.getModuleInstance("user");
        Entity user = Entity.getByName("user");
        agent.initialise(new JSONObject().put("addReferEntityIfNotExists", false), 7100L);
        Vector<String> headers = new Vector<>(Arrays.asList("Name", "Manager", "Manager mail"));
        Properties mappings = new Properties();
        mappings.setProperty("name", "Name");
        // The manager can be given by name or by e-mail, so both columns are mapped and each row
        // fills one of them.
        mappings.setProperty("reporting_to", "Manager");
        mappings.setProperty("reporting_to_email", "Manager mail");
        JSONObject input = agent.getInputData(null, null, user, mappings, headers,
                new Vector<>(Arrays.asList("Ann Row", "", "mary@example.com")), "users");
        // With the name cell empty, the e-mail cell finds the manager.
        assertEquals(7101L, input.getJSONObject("reporting_to").getLong("id"), input.toString());
        input = agent.getInputData(null, null, user, mappings, headers,
                new Vector<>(Arrays.asList("Ann Row", "Mary Manager", "")), "users");
        // With the e-mail cell empty, the full name finds the same manager.
        assertEquals(7101L, input.getJSONObject("reporting_to").getLong("id"), input.toString());
        // A lookup with no login_name key still finds the user by e-mail.
        assertEquals(7101L, agent.getEntityId(user, new JSONObject().put("email_id", "mary@example.com"), null));
    }

    @Test
    void excelPhoneticHintIsNotCellText() throws Exception {
        // Builds a minimal xlsx in memory: a workbook listing one sheet, a shared-string table,
        // and a sheet whose two cells point at shared strings 0 and 1.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        String ns = " xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            // The second shared string has a main text run and an rPh phonetic run with its own t
            // element, so a reader that collected every t would join the two.
            String[][] parts = {{"xl/workbook.xml", "<workbook" + ns + "><sheets><sheet name=\"Users\" sheetId=\"1\"/></sheets></workbook>"},
                {"xl/sharedStrings.xml", "<sst" + ns + "><si><t>City</t></si><si><t>\u6771\u4eac</t><rPh sb=\"0\" eb=\"2\"><t>\u30c8\u30a6\u30ad\u30e7\u30a6</t></rPh></si></sst>"},
                {"xl/worksheets/sheet1.xml", "<worksheet" + ns + "><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c></row>"
                    + "<row r=\"2\"><c r=\"A2\" t=\"s\"><v>1</v></c></row></sheetData></worksheet>"}};
            for (String[] part : parts) {
                zip.putNextEntry(new java.util.zip.ZipEntry(part[0]));
                zip.write(part[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // Each readRow call returns the next row's cell texts in order.
        ExcelReader reader = new ExcelReader(new java.io.ByteArrayInputStream(bytes.toByteArray()), 0);
        assertEquals(Arrays.asList("City"), reader.readRow());
        // Only the main text comes back; the phonetic run is dropped.
        assertEquals(Arrays.asList("\u6771\u4eac"), reader.readRow());
    }
}
