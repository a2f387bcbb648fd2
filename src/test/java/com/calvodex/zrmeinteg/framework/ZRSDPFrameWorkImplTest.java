/*
 * Tests ZRSDPFrameWorkImpl through the framework handler's singleton, which the first test
 * confirms is that class. setUp installs the layout, writes the tool settings file that the OAuth
 * test reads back, and obtains the handler once for all tests. The tests share the database and
 * the handler: some leave their seeded rows behind, notifiesAndLogs removes its mail server and
 * most of its seeded rows in a finally block, and tests that set a help desk on the thread rely on
 * clearThread to remove it afterwards.
 */
package com.calvodex.zrmeinteg.framework;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.testutil.TestServer;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The analytics plug-in ZRSDPFrameWorkImpl, obtained and called through its framework's replacement. */
public class ZRSDPFrameWorkImplTest {

    /**
     * Install root returned by installLayout; givesContext compares getRootDir with its absolute
     * path plus a separator.
     */
    private static File home;
    private static ZRMEFrameWorkHandler handler;

    @BeforeAll
    static void setUp() throws Exception {
        home = TestServer.installLayout();
        // the integration's tool settings, as an admin would set them: an own auth path, no token path
        Files.writeString(new File(home, "conf/zreports_tool_params.properties").toPath(), "OAUTH_AUTH_URL=/oauth/own/auth\n");
        handler = ZRMEFrameWorkHandler.getInstance();
    }

    @AfterEach
    void clearThread() {
        // notifiesAndLogs and describesModulesForSync set help desk 1 on this thread; removing it
        // after each test keeps it from reaching the next one.
        MDHThreadLocal.remove();
    }

    /**
     * Runs an INSERT ... RETURNING as a query, since the returning clause produces a one-row
     * result set, and returns its first column, the generated key.
     */
    private static long insert(Statement statement, String sql) throws Exception {
        try (ResultSet keys = statement.executeQuery(sql)) {
            keys.next();
            return keys.getLong(1);
        }
    }

    @Test
    void schedulesTasks() throws Exception {
        assertTrue(handler instanceof ZRSDPFrameWorkImpl);
        // A schedule name with no rows gives 0 for the last execution and null for the next
        // schedule time.
        assertEquals(0L, handler.getLastExecutionTimeOfTask("ZR_Sync_Missing"));
        assertNull(handler.getNextScheduleTime("ZR_Sync_Missing"));
        Timestamp started = Timestamp.valueOf("2026-03-04 05:06:07");
        long instance;
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            // Seeds a schedule, one task instance started at the timestamp above, and a
            // zrscheduleinfo row tying that instance to help desk 1.
            long schedule = insert(statement, "INSERT INTO schedule (schedule_name) VALUES ('ZR_Sync_Test') RETURNING schedule_id");
            instance = insert(statement, "INSERT INTO task_input (schedule_id, execution_start_time, schedule_time) VALUES ("
                    + schedule + ", '" + started + "', '" + started + "') RETURNING instance_id");
            statement.execute("INSERT INTO zrscheduleinfo (instanceid, helpdeskid) VALUES (" + instance + ", 1)");
        }
        // The last execution time is the instance's start time in milliseconds.
        assertEquals(started.getTime(), handler.getLastExecutionTimeOfTask("ZR_Sync_Test"));
        // A Task_Input row carrying only the instance id is enough to look the help desk up
        // through zrscheduleinfo; a data object without such a row throws.
        DataObject task = handler.constructDataObject();
        Row taskRow = new Row("Task_Input");
        taskRow.set("INSTANCE_ID", instance);
        task.addRow(taskRow);
        assertEquals(1L, handler.getHelpDeskIDForTask(task));
        Exception noTask = assertThrows(Exception.class, () -> handler.getHelpDeskIDForTask(handler.constructDataObject()));
        assertTrue(noTask.getMessage().startsWith("Unable to find Helpdesk id From ZRScheduleInfo table"));
    }

    @Test
    void accessesData() throws Exception {
        DataObject add = handler.constructDataObject();
        // Adds an alias row through the handler, then resolves the alias back to its column within
        // that table.
        Row alias = new Row("ColumnAliases");
        alias.set("TABLENAME", "ZRTestTable");
        alias.set("ALIASNAME", "Subject Alias");
        alias.set("COLUMNNAME", "SUBJECT");
        add.addRow(alias);
        handler.addDataObject(add);
        assertEquals("SUBJECT", handler.getColumnName("Subject Alias", "ZRTestTable"));
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        // Selects only this test's aliases; the same criteria deletes them below, after which the
        // query returns an empty data object.
        Criteria byTable = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ZRTestTable", 0);
        query.setCriteria(byTable);
        DataObject read = handler.getDataObject(query);
        // The row's generated id is read back so getColumnDetails can be called by id.
        Long id = (Long) read.getFirstValue("ColumnAliases", "COLUMNALIASESID");
        assertEquals("Subject Alias", handler.getColumnDetails(id).getString("columnAlias"));
        // getSelectQuery renders the query as SQL text, checked here only for naming the table.
        assertTrue(handler.getSelectQuery(query).toLowerCase().contains("columnaliases"));
        handler.deleteData(byTable);
        assertTrue(handler.getDataObject(query).isEmpty());
        assertEquals("postgres", handler.getActiveDatabase());
        // The connection comes back open, and the try block closes it.
        try (Connection connection = handler.getDBConnection()) {
            assertFalse(connection.isClosed());
        }
        assertTrue(handler.getIgnoreTableList().contains("globalconfig"));
    }

    @Test
    void notifiesAndLogs() throws Exception {
        // no outgoing mail server (an earlier test's may be left): nothing is raised or sent
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM outgoingmailserver");
        }
        // The null answer means no mail went out; the audit-log call that follows writes an
        // errorlog row, which is found again by its message.
        assertNull(handler.sendMailNotification("admin@example.com", "Sync failed", "details", true, true));
        handler.populateAuditLog("Advanced Analytics", "zr-audit-test", "cause", 1, 1);
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT errormodule, probablecause FROM errorlog WHERE message = 'zr-audit-test'")) {
            assertTrue(rows.next());
            assertEquals("Advanced Analytics", rows.getString(1));
        }
        // an outgoing mail server, an administrator of help desk 1 with an address, system errors mailed: the
        // system notification goes to the administrator and the mail to its address
        GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[]{ServerSetupTest.SMTP}));
        greenMail.start();
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            // Port 951 uses GreenMail's port with TLS off; server 951 on loopback and its alias
            // send for help desk 1.
            statement.execute("INSERT INTO mailportdetails (portid, emailtype, port, tlsenabled, authtypeid, helpdeskid) VALUES (951, 'smtp', "
                    + greenMail.getSmtp().getPort() + ", false, 1, 1)");
            statement.execute("INSERT INTO outgoingmailserver (serverid, hostname, portid, authtypeid, isenabled, helpdeskid)"
                    + " VALUES (951, '127.0.0.1', 951, 1, true, 1)");
            statement.execute("INSERT INTO outgoingmailaliases (id, serverid, fromemailid, sendername) VALUES (951, 951, 'help@desk.test', 'Help Desk')");
            statement.execute("INSERT INTO aaauser (user_id, first_name) VALUES (951, 'ZR Admin')");
            statement.execute("INSERT INTO sduser (userid, status, typeid) VALUES (951, 'ACTIVE', 2)");
            statement.execute("INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (951, 'zradmin', '-', 951)");
            statement.execute("INSERT INTO aaaaccount (account_id, login_id) VALUES (951, 951)");
            // The role is inserted only when no SDAdmin exists yet, and the grant then takes every
            // role of that name, so the pair works whether or not the database already holds one.
            statement.execute("INSERT INTO aaarole (name) SELECT 'SDAdmin' WHERE NOT EXISTS (SELECT 1 FROM aaarole WHERE name = 'SDAdmin')");
            statement.execute("INSERT INTO aaaauthorizedrole (account_id, role_id) SELECT 951, role_id FROM aaarole WHERE name = 'SDAdmin'");
            statement.execute("INSERT INTO portaltechnicians (id, userid, helpdeskid) VALUES (951, 951, 1)");
            statement.execute("INSERT INTO aaacontactinfo (contactinfo_id, emailid) VALUES (951, 'zr-admin@desk.test')");
            statement.execute("INSERT INTO aaausercontactinfo (user_id, contactinfo_id) VALUES (951, 951)");
        }
        // System error mails are switched on, and help desk 1 is set on the thread, before
        // sending.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("EmailSystemError", "SystemErrorNotification", "on");
        MDHThreadLocal.setHelpdeskId(1L);
        try {
            // The success answer and two received messages, one per address, show that both the
            // administrator and the given recipient were mailed.
            assertEquals("success", handler.sendMailNotification("owner@desk.test", "Sync failed", "details", true, true));
            assertTrue(greenMail.waitForIncomingEmail(5000, 2));
            MimeMessage[] adminMails = greenMail.getReceivedMessagesForDomain("zr-admin@desk.test");
            assertEquals(1, adminMails.length);
            assertEquals("Sync failed", adminMails[0].getSubject());
            assertEquals(1, greenMail.getReceivedMessagesForDomain("owner@desk.test").length);
        } finally {
            // Switching notification off, stopping GreenMail and deleting the server, port, user,
            // contact and technician rows undo this test's setup, so later tests again find no
            // outgoing server.
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("EmailSystemError", "SystemErrorNotification", "off");
            greenMail.stop();
            try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
                statement.execute("DELETE FROM outgoingmailserver WHERE serverid = 951");
                statement.execute("DELETE FROM mailportdetails WHERE portid = 951");
                statement.execute("DELETE FROM aaauser WHERE user_id = 951");
                statement.execute("DELETE FROM aaacontactinfo WHERE contactinfo_id = 951");
                statement.execute("DELETE FROM portaltechnicians WHERE id = 951");
            }
        }
    }

    @Test
    void describesModulesForSync() throws Exception {
        // the licence stays in force: no API-based module is offered and none exists for the sync
        assertTrue(handler.getApiBasedModulesList().isEmpty());
        // An unknown module does not exist, while an unknown module name still reads as enabled.
        assertFalse(handler.isModuleExist("no_such_module"));
        assertTrue(handler.isModuleEnabled("Some Other Module"));
        // Backslash, slash, percent, plus and semicolon each become a hyphen, and a double quote
        // becomes a single quote.
        assertEquals("a-b-c-d-e-f'g", handler.removeUnsupportedChars("a\\b/c%d+e;f\"g"));
        // the seeded custom module's meta info, as the sync reads it
        if (!Entity.isInitialized()) {
            Entity.initialize();
        }
        MDHThreadLocal.setHelpdeskId(1L);
        // The singular api name cm_visitor yields meta info whose plural_name is cm_visitors.
        assertEquals("cm_visitors", ((ZRSDPFrameWorkImpl) handler).getMetaInfo("cm_visitor").getString("plural_name"));
    }

    @Test
    void buildsExportQuery() throws Exception {
        // The v3 list query of modules re-selected for export under display names, the category (a cached
        // entity) read by its name through its own join; the query runs
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            // A new category, and a customizable module loaded from the database that references
            // it, so the export query must join the category to name it.
            long category = insert(statement, "INSERT INTO entitycategories (name) VALUES ('ZR Export Category') RETURNING category_id");
            statement.execute("INSERT INTO entitydefinition (api_name, category_id, is_customizable, load_from_db)"
                    + " VALUES ('zr_export_module', " + category + ", true, true)");
        }
        if (!Entity.isInitialized()) {
            Entity.initialize(); // as the program's start does
        }
        // Only name and category are requested for the module list.
        JSONObject listInfo = new JSONObject().put("list_info", new JSONObject().put("fields_required", new JSONArray().put("name").put("category")));
        SelectQuery query = handler.getSelectQueryforApiBased("module", listInfo, "module");
        // The category column is selected as NAME of the join alias category_EntityCategories,
        // under the display name category.
        assertTrue(query.getSelectColumns().contains(Column.getColumn("category_EntityCategories", "NAME", "category")));
        try (Connection connection = handler.getDBConnection(); Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery(handler.getSelectQuery(query))) {
            String exported = null;
            while (rows.next()) {
                // Scans every module row and keeps the category of the one named zr_export_module;
                // the query running without error is itself part of the check.
                exported = "zr_export_module".equals(rows.getString("name")) ? rows.getString("category") : exported;
            }
            assertEquals("ZR Export Category", exported);
        }
    }

    @Test
    void buildsOauthJsonAndKeepsCredentials() throws Exception {
        // Client id, secret, accounts URL and reports URL are the inputs generateOAUTHJson reads.
        ZRConfigurationDefForm form = new ZRConfigurationDefForm();
        form.setClientID("client-1");
        form.setClientSecret("secret-1");
        form.setAccountsURL("https://accounts.example.com");
        form.setURL("https://reports.example.com");
        JSONObject oauth = handler.generateOAUTHJson(form);
        assertEquals("https://accounts.example.com/oauth/own/auth", oauth.getString("authurl"));
        assertEquals("https://accounts.example.com/oauth/v2/token", oauth.getString("tokenurl"));
        // A generic reports URL gives the MEAplus scope, the analytics API host gives its own
        // scope, and the ZROP flag replaces both with five ZROP scopes.
        assertEquals("MEAplus.fullaccess.all", oauth.getString("scope"));
        form.setURL("https://analyticsapi.zoho.com");
        assertEquals("ZohoAnalytics.fullaccess.all", handler.generateOAUTHJson(form).getString("scope"));
        form.setURL("https://reports.example.com");
        form.setZROP(true);
        assertEquals("ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all",
                handler.generateOAUTHJson(form).getString("scope"));

        // Tokens expiring at 0 are stored, and the returned handle is what the later reads and the
        // delete take.
        OauthTokens tokens = new OauthTokens(new OauthTokens.Token("access-1", 0L), new OauthTokens.Token("refresh-1", 0L));
        Object credential = handler.updateZROauthCredentials(form, tokens, null, false);
        assertNotNull(credential);
        // Passing true includes the refresh token and false leaves it out; a null handle gives
        // null, and after the delete, reading the handle throws.
        JSONObject stored = handler.getZROauthCredentials(credential, true);
        assertEquals("client-1", stored.getString("client_id"));
        assertEquals("refresh-1", stored.getString("refreshtoken"));
        assertFalse(handler.getZROauthCredentials(credential, false).has("refreshtoken"));
        assertNull(handler.getZROauthCredentials(null, true));
        handler.deleteOauthCredentials(credential);
        assertThrows(Exception.class, () -> handler.getZROauthCredentials(credential, false));
    }

    @Test
    void givesContext() throws Exception {
        // Loading help desk 1 makes it the handler's current help desk.
        handler.loadMDHDetails(1L);
        assertEquals(1L, handler.getCurrentHelpdeskID());
        // The ESM directory is the base, a separator, the help desk id and the suffix: /data,
        // separator, 1, /x.
        assertEquals("/data" + File.separator + "1/x", handler.getESMDir("/data", "/x"));
        assertNotNull(handler.getHelpDeskName(1L));
        // Slash, question mark, hash and ampersand are dropped while the colon stays, so
        // host/a?b#c&d:8080 becomes hostabcd:8080.
        assertEquals("hostabcd:8080", handler.removeURLCharacters("host/a?b#c&d:8080"));
        assertEquals(new File(home.getPath()).getAbsolutePath() + File.separator, handler.getRootDir());
        assertTrue(handler.isRequestMigrationCompleted());
        // With the migration flag set to no, the check turns false; the finally block restores
        // true so later tests see the migration as completed.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "no");
        try {
            assertFalse(handler.isRequestMigrationCompleted());
        } finally {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "true");
        }
        assertTrue(handler.getIgnoreTableList().size() > 0);
    }
}
