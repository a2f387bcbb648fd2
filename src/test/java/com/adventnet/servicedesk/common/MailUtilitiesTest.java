package com.adventnet.servicedesk.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mail.sender.SenderConnectionMap;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.testutil.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Folder;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.lang.reflect.Proxy;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mail settings and connections of MailUtilities, against GreenMail on loopback. */
public class MailUtilitiesTest {

    static GreenMail greenMail;
    static long helpdesk;
    static final String MAILBOX = "help@desk.test";

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.installLayout();
        DataAccessUtil.getInstance().get("MailPortDetails", null); // the first use creates the tables
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
        greenMail.start();
        greenMail.setUser(MAILBOX, "help", "secret");
        helpdesk = queryLong("SELECT id FROM helpdeskdetails WHERE name = 'IT Help Desk'");
        // the settings an administrator saves for the help desk: IMAP in, SMTP out, common properties
        String port = "UPDATE mailportdetails SET portid = %d, port = %d WHERE emailtype = '%s' AND authtypeid = 1 AND helpdeskid = " + helpdesk;
        sql(String.format(port, 901, greenMail.getImap().getPort(), "imap"), String.format(port, 902, greenMail.getPop3().getPort(), "pop3"),
            String.format(port, 903, greenMail.getSmtp().getPort(), "smtp"),
            "INSERT INTO incomingmailserver (serverid, hostname, username, userpwd, portid, authtypeid, isenabled, helpdeskid)"
                + " VALUES (901, '127.0.0.1', 'help', 'secret', 901, 1, true, " + helpdesk + ")",
            "INSERT INTO incomingmailaliases (id, serverid, emailid) VALUES (901, 901, 'help@desk.test')",
            "INSERT INTO outgoingmailserver (serverid, hostname, portid, authtypeid, isenabled, helpdeskid)"
                + " VALUES (901, '127.0.0.1', 903, 1, true, " + helpdesk + ")",
            "INSERT INTO outgoingmailaliases (id, serverid, fromemailid, sendername) VALUES (901, 901, 'help@desk.test', 'Help Desk')",
            "INSERT INTO passwordinfo (passwordid, domainpassword) VALUES (901, 'secret')",
            "INSERT INTO smtpauthlogininfo (serverid, loginname, passwordid) VALUES (901, 'help', 901)",
            "DELETE FROM commonmailproperties WHERE helpdeskid = " + helpdesk,
            "INSERT INTO commonmailproperties (propid, mailfetchinterval, mailbox, maildebug, mail_debug_period_days,"
                + " error_folder_enabled, helpdeskid) VALUES (901, 2, 'INBOX', false, 1, false, " + helpdesk + ")");
    }

    @AfterAll
    static void tearDown() {
        greenMail.stop();
    }

    @BeforeEach
    void onHelpdesk() {
        MDHThreadLocal.setHelpdeskId(helpdesk);
        dropCache();
    }

    static void dropCache() {
        CacheManager.getCacheRepository().removeCachedData(Arrays.asList("IncomingMailServer", "IncomingMailAliases",
                "OutgoingMailServer", "OutgoingMailAliases", "MailPortDetails", "CommonMailProperties", "GlobalConfig",
                "SMTPAuthLoginInfo", "PasswordInfo", "GraphMailServer", "IncomingEWSServer", "OutgoingEWSServer"));
    }

    static void sql(String... statements) throws Exception {
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
        dropCache();
    }

    static long queryLong(String query) throws Exception {
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(query)) {
            return rs.next() ? rs.getLong(1) : -1L;
        }
    }

    static String queryString(String query) throws Exception {
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The admin action's request: parameters, attributes and the locale. */
    static HttpServletRequest request(Map<String, String> params) {
        Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(MailUtilitiesTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLocale":
                            return Locale.US;
                        case "getParameter":
                            return params.get((String) args[0]);
                        case "setAttribute":
                            attributes.put((String) args[0], args[1]);
                            return null;
                        case "getAttribute":
                            return attributes.get((String) args[0]);
                        default:
                            return null;
                    }
                });
    }

    @Test
    void incomingSaveAndCheck() throws Exception {
        GreenMailUtil.sendTextEmail(MAILBOX, "user@desk.test", "Printer broken", "It does not print", greenMail.getSmtp().getServerSetup());
        greenMail.waitForIncomingEmail(1);
        HttpServletRequest request = request(Map.of());
        JSONObject result = MailUtilities.getInstance().checkIncomingConnectivity(request, "javamail");
        assertEquals("success", result.getString("type"), result.toString());
        assertEquals("1", request.getAttribute("pendingMailCount"));

        // a wrong password: the authentication text, no pending count
        sql("UPDATE incomingmailserver SET userpwd = 'wrong' WHERE serverid = 901");
        request = request(Map.of());
        result = MailUtilities.getInstance().checkIncomingConnectivity(request, "javamail");
        assertEquals("failure", result.getString("type"));
        assertEquals("Authentication failed. Please check the user name and password.", result.getString("message"));
        assertEquals("-", request.getAttribute("pendingMailCount"));

        // nothing listens on the port: the host is unreachable
        sql("UPDATE incomingmailserver SET userpwd = 'secret', portid = 904 WHERE serverid = 901",
            "INSERT INTO mailportdetails (portid, emailtype, port, tlsenabled, authtypeid, helpdeskid) VALUES (904, 'imap', 1, false, 1, "
                + helpdesk + ")");
        result = MailUtilities.getInstance().checkIncomingConnectivity(request(Map.of()), "javamail");
        assertEquals("The mail server could not be reached. Please check the host name and port.", result.getString("message"));

        // an error folder that exists is found, counted and remembered; a missing one fails the check
        sql("UPDATE incomingmailserver SET portid = 901 WHERE serverid = 901",
            "UPDATE commonmailproperties SET error_folder_enabled = true, error_folder_name = 'Failed' WHERE propid = 901");
        greenMail.getManagers().getImapHostManager().createMailbox(greenMail.getUserManager().getUserByEmail(MAILBOX), "Failed");
        request = request(Map.of());
        result = MailUtilities.getInstance().checkIncomingConnectivity(request, "javamail");
        assertEquals("success", result.getString("type"), result.toString());
        assertEquals("0", request.getAttribute("errorMailsCount"));
        assertNotNull(queryString("SELECT error_folder_identifier FROM commonmailproperties WHERE propid = 901"));
        sql("UPDATE commonmailproperties SET error_folder_name = 'Nowhere', error_folder_identifier = NULL WHERE propid = 901");
        result = MailUtilities.getInstance().checkIncomingConnectivity(request(Map.of()), "javamail");
        assertEquals("failure", result.getString("type"), result.toString());
        assertEquals("The mail server settings are saved and the connection works.\nError folder: The error folder was not found in the mailbox.",
                result.getString("message"));
        sql("UPDATE commonmailproperties SET error_folder_enabled = false, error_folder_name = NULL WHERE propid = 901");
    }

    @Test
    void fetcherConnectionStaysOpen() throws Exception {
        sql("UPDATE incomingmailserver SET portid = 902 WHERE serverid = 901");
        try {
            FetcherConnectionMap map = MailUtilities.getInstance().getIncomingConnectionMap(false, "javamail");
            assertEquals(1L, map.getConnectionResult());
            Folder inbox = (Folder) map.getDefaultFolder();
            assertTrue(inbox.isOpen());
            assertTrue(map.getStoreObject().isConnected());
            MailUtilities.getInstance().closeResources(map);
            assertFalse(map.getStoreObject().isConnected());
            // a type the code does not know
            MailException unknown = assertThrows(MailException.class,
                    () -> MailUtilities.getInstance().getIncomingConnectionMap(false, "fax"));
            assertEquals(405, ((MailException) unknown.getCause()).getErrorCode());
        } finally {
            sql("UPDATE incomingmailserver SET portid = 901 WHERE serverid = 901");
        }
    }

    @Test
    void outgoingSessionSendsWithTheSavedLogin() throws Exception {
        MailUtilities mail = MailUtilities.getInstance();
        mail.setSMTPAuthentication(true);
        try {
            assertTrue(mail.isSMTPAuthRequired(null));
            SenderConnectionMap map = mail.getOutgoingConnectionMap("javamail");
            assertEquals("help@desk.test", map.getFromAddress());
            assertEquals("127.0.0.1", map.getSession().getProperty("mail.smtp.host"));
            assertEquals(String.valueOf(greenMail.getSmtp().getPort()), map.getSession().getProperty("mail.smtp.port"));
            assertEquals("true", map.getSession().getProperty("mail.smtp.auth"));
            MimeMessage message = new MimeMessage(map.getSession());
            message.setFrom(map.getFromAddress());
            message.setRecipients(jakarta.mail.Message.RecipientType.TO, "someone@desk.test");
            message.setSubject("Saved login");
            message.setText("sent with the saved login");
            Transport.send(message);
            assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        } finally {
            mail.setSMTPAuthentication(false);
        }
        assertFalse(mail.isSMTPAuthRequired(null));
        MailException missing = assertThrows(MailException.class, () -> mail.getOutgoingConnectionMap("fax"));
        assertEquals(405, missing.getErrorCode());
    }

    @Test
    void outgoingSaveAndCheckSendsATestMail() throws Exception {
        greenMail.purgeEmailFromAllMailboxes();
        JSONObject result = MailUtilities.getInstance().checkOutgoingConnectivity(request(Map.of()));
        assertEquals("success", result.getString("type"), result.toString());
        assertEquals("The outgoing mail server settings are saved and a test mail has been sent.", result.getString("message"));
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage received = greenMail.getReceivedMessages()[0];
        assertEquals(MAILBOX, received.getAllRecipients()[0].toString());
        assertEquals("t", queryString("SELECT is_valid_configuration FROM outgoingmailserver WHERE serverid = 901"));
        assertTrue(MailUtilities.getInstance().isOutgoingMailConfigured());

        // the server refuses the connection: failure, and the row is marked not valid
        sql("UPDATE outgoingmailserver SET portid = 904 WHERE serverid = 901",
            "INSERT INTO mailportdetails (portid, emailtype, port, tlsenabled, authtypeid, helpdeskid) VALUES (904, 'smtp', 1, false, 1, "
                + helpdesk + ") ON CONFLICT DO NOTHING");
        try {
            result = MailUtilities.getInstance().checkOutgoingConnectivity(request(Map.of()));
            assertEquals("failure", result.getString("type"));
            assertTrue(result.getString("message").startsWith("The mail server settings are saved, but the check failed: "), result.toString());
            assertEquals("f", queryString("SELECT is_valid_configuration FROM outgoingmailserver WHERE serverid = 901"));
        } finally {
            sql("UPDATE outgoingmailserver SET portid = 903, is_valid_configuration = true WHERE serverid = 901");
        }
    }

    static final String EWS_ANSWER = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">"
            + "<s:Header><t:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"2\" MajorBuildNumber=\"1\" MinorBuildNumber=\"0\"/></s:Header>"
            + "<s:Body><m:%1$sResponse><m:ResponseMessages><m:%1$sResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>%2$s"
            + "</m:%1$sResponseMessage></m:ResponseMessages></m:%1$sResponse></s:Body></s:Envelope>";

    @Test
    void exchangeWebServices() throws Exception {
        // a small EWS answerer on loopback: GetFolder finds an Inbox of three mails, CreateItem takes the test mail
        List<String> calls = new CopyOnWriteArrayList<>();
        HttpServer ews = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ews.createContext("/EWS/Exchange.asmx", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            calls.add(body);
            byte[] answer = (body.contains("GetFolder") ? String.format(EWS_ANSWER, "GetFolder", "<m:Folders><t:Folder><t:FolderId Id=\"inbox-1\"/>"
                    + "<t:DisplayName>Inbox</t:DisplayName><t:TotalCount>3</t:TotalCount></t:Folder></m:Folders>")
                    : String.format(EWS_ANSWER, "CreateItem", "<m:Items/>")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        ews.start();
        String url = "http://127.0.0.1:" + ews.getAddress().getPort() + "/EWS/Exchange.asmx";
        sql("INSERT INTO incomingewsserver (id, serverurl, username, userpwd, emailid, authtypeid, isenabled, helpdeskid) VALUES (901, '"
                + url + "', 'help', 'secret', 'help@desk.test', 1, true, " + helpdesk + ")",
            "INSERT INTO outgoingewsserver (id, serverurl, username, userpwd, fromemailid, sendername, authtypeid, isenabled, helpdeskid)"
                + " VALUES (901, '" + url + "', 'help', 'secret', 'help@desk.test', 'Help Desk', 1, true, " + helpdesk + ")",
            "UPDATE outgoingmailserver SET isenabled = false WHERE serverid = 901");
        try {
            HttpServletRequest request = request(Map.of());
            JSONObject result = MailUtilities.getInstance().checkIncomingConnectivity(request, "ews");
            assertEquals("success", result.getString("type"), result.toString());
            assertEquals("3", request.getAttribute("pendingMailCount"));
            assertEquals(3L, MailUtilities.getInstance().getIncomingConnectionMap(false, "ews").getPendingCount());
            assertEquals("ews", MailUtilities.getInstance().getSelectedOutgoingServer());
            result = MailUtilities.getInstance().checkOutgoingConnectivity(request(Map.of()));
            assertEquals("success", result.getString("type"), result.toString());
            String sent = calls.get(calls.size() - 1);
            assertTrue(sent.contains("CreateItem") && sent.contains("help@desk.test") && sent.contains(com.calvodex.servicedesk.mail.sender.MailSender.getInstance().getSampleSubject()), sent);
            assertEquals("t", queryString("SELECT is_valid_configuration FROM outgoingewsserver WHERE id = 901"));
            // the server is gone: the EWS error is mapped, not thrown
            ews.stop(0);
            assertEquals("failure", MailUtilities.getInstance().checkIncomingConnectivity(request(Map.of()), "ews").getString("type"));
        } finally {
            ews.stop(0);
            sql("DELETE FROM incomingewsserver WHERE id = 901", "DELETE FROM outgoingewsserver WHERE id = 901",
                "UPDATE outgoingmailserver SET isenabled = true WHERE serverid = 901");
        }
    }

    @Test
    void mailFormValidation() throws Exception {
        MailUtilities mail = MailUtilities.getInstance();
        EMailDefForm form = new EMailDefForm();
        form.setMailType("incoming");
        form.setIncomingMailOption("javamail");
        form.setIncAuthType("oauth");
        form.setIncJavaOauthGrantType("client_credentials");
        assertEquals(430, assertThrows(MailException.class, () -> mail.validateEmailForm(form)).getErrorCode());
        form.setIncJavaOauthGrantType("authorization_code");
        assertEquals(431, assertThrows(MailException.class, () -> mail.validateEmailForm(form)).getErrorCode());

        EMailDefForm basic = new EMailDefForm();
        basic.setMailType("outgoing");
        basic.setOutgoingMailOption("javamail");
        basic.setOutAuthType("basic");
        basic.setOutgoingHost("smtp.Office365.com");
        assertEquals(417, assertThrows(MailException.class, () -> mail.validateEmailForm(basic)).getErrorCode());

        EMailDefForm imap = new EMailDefForm();
        imap.setMailType("incoming");
        imap.setIncomingMailOption("javamail");
        imap.setIncAuthType("basic");
        imap.setIncomingEmailType("imap");
        imap.setIncomingHost("imap.desk.test");
        imap.setUserName("other");
        imap.setToEmail("other@desk.test");
        assertEquals(423, assertThrows(MailException.class, () -> mail.validateEmailForm(imap)).getErrorCode());
        imap.setErrorFolderName("Failed");
        mail.validateEmailForm(imap);
        imap.setIncomingEmailType("pop3");
        imap.setErrorFolderName(null);
        mail.validateEmailForm(imap);
    }

    @Test
    void commonPropertiesSave() throws Exception {
        EMailDefForm form = new EMailDefForm();
        form.setMailType("incoming");
        form.setIncomingMailOption("javamail");
        form.setIncAuthType("basic");
        form.setIncomingEmailType("imap");
        form.setFetchInterval("5");
        form.setDisableNewRequest("false");
        form.setExceptionList("noreply@desk.test");
        form.setEnableDebug("false");
        form.setErrorFolderName("Failed");
        form.setErrorFolderThreshold("5000");
        form.setErrorNotification("true");
        MailUtilities.getInstance().setCommonMailProperties(form);
        dropCache();
        HashMap<String, Object> props = MailUtilities.getInstance().getCommonMailProperties();
        assertEquals(5L, ((Number) props.get("fetchinterval")).longValue());
        assertEquals("noreply@desk.test", props.get("exceptionlist"));
        assertEquals(Boolean.TRUE, props.get("ERRORFOLDERENABLED"));
        assertEquals(1000L, ((Number) props.get("ERRORMAILSTHRESHOLD")).longValue());

        // POP3 has no folders: the error folder is switched off
        form.setIncomingEmailType("pop3");
        MailUtilities.getInstance().setCommonMailProperties(form);
        dropCache();
        assertEquals(Boolean.FALSE, MailUtilities.getInstance().getCommonMailProperty("ERRORFOLDERENABLED"));
        sql("UPDATE commonmailproperties SET mailfetchinterval = 2, error_folder_enabled = false, error_folder_name = NULL WHERE propid = 901");
    }

    @Test
    void mailFetchingSchedule() throws Exception {
        MailUtilities mail = MailUtilities.getInstance();
        mail.addMailFetchingSchedule(true);
        String name = mail.getMailFetchingScheduleName();
        assertEquals("MailFetchingSchedule_" + helpdesk, name);
        assertEquals(2L, mail.getMailFetchingScheduleInterval());
        assertTrue(mail.isMailFetchingScheduleRunning());
        long scheduleId = queryLong("SELECT scheduleid FROM mailfetchingschedule WHERE helpdeskid = " + helpdesk);
        assertEquals(helpdesk, mail.getHelpdeskIdForScheduleId(scheduleId));
        mail.stopMailFetchingSchedule("admin");
        assertFalse(mail.isMailFetchingScheduleRunning());
        mail.updateAndStartMailFetchingSchedule(mail.getMailFetchingScheduleDO());
        assertTrue(mail.isMailFetchingScheduleRunning());
        mail.stopMailFetchingSchedule("admin");
    }

    @Test
    void selectionAndLookups() throws Exception {
        MailUtilities mail = MailUtilities.getInstance();
        assertEquals("javamail", mail.getSelectedIncomingServer());
        assertEquals("javamail", mail.getSelectedOutgoingServer());
        assertEquals("help@desk.test", mail.getFromAddress());
        JSONObject address = mail.getOutgoingEmailAddress().getJSONObject("outgoing_address");
        assertEquals("Help Desk", address.getString("name"));
        assertEquals("help@desk.test", mail.getIncomingMailAliases());
        assertTrue(mail.checkIfSystemMailId("HELP@desk.test"));
        assertFalse(mail.checkIfSystemMailId("user@desk.test"));
        JSONObject ports = mail.getMailPortDetailsJson(null);
        assertEquals(greenMail.getPop3().getPort(), ports.getJSONObject("basic").getJSONObject("pop3").getInt("port"));
        assertEquals(Long.valueOf(greenMail.getPop3().getPort()), mail.getPort("pop3", com.calvodex.servicedesk.mailutils.MailAuthType.BASIC, "javamail"));
        assertFalse(mail.isSystemErrorNotificationConfigured());
        assertNull(mail.getProxy(true, "javamail", com.calvodex.servicedesk.mailutils.MailAuthType.BASIC));
    }

    @Test
    void proxyCredentialsAnswerOnlyTheProxy() throws Exception {
        sql("INSERT INTO networkproxydetails (proxyid, proxyhost, proxyport, username, password) VALUES (901, '127.0.0.1', 3128, 'proxyuser', 'proxypass')",
            "UPDATE incomingmailserver SET proxyid = 901 WHERE serverid = 901");
        try {
            assertNotNull(MailUtilities.getProxy(true, "javamail", com.calvodex.servicedesk.mailutils.MailAuthType.BASIC));
            URL page = new URL("http://www.desk.test/");
            assertEquals("proxyuser", Authenticator.requestPasswordAuthentication("127.0.0.1", null, 3128, "http", "proxy", "basic", page,
                    Authenticator.RequestorType.PROXY).getUserName());
            assertNull(Authenticator.requestPasswordAuthentication("www.desk.test", null, 80, "http", "site", "basic", page, Authenticator.RequestorType.SERVER));
        } finally {
            Authenticator.setDefault(null);
            sql("UPDATE incomingmailserver SET proxyid = NULL WHERE serverid = 901", "DELETE FROM networkproxydetails WHERE proxyid = 901");
        }
    }

    @Test
    void customTrustStoreForASelfSignedServer() throws Exception {
        GreenMail imaps = new GreenMail(ServerSetupTest.IMAPS.dynamicPort());
        imaps.start();
        imaps.setUser(MAILBOX, "help", "secret");
        sql("INSERT INTO mailportdetails (portid, emailtype, port, tlsenabled, authtypeid, helpdeskid) VALUES (905, 'imaps', "
                + imaps.getImaps().getPort() + ", false, 1, " + helpdesk + ")",
            "UPDATE incomingmailserver SET portid = 905 WHERE serverid = 901");
        try {
            EMailDefForm form = new EMailDefForm();
            form.setMailType("incoming");
            form.setIncomingMailOption("javamail");
            form.setIncAuthType("basic");
            // the server's certificate is not trusted: the admin is told which host failed
            HttpServletRequest request = request(Map.of());
            MailUtilities.getInstance().handleCustomTrustStore(form, request);
            assertEquals(1, ((java.util.Set<?>) request.getAttribute("incFailedURLSet")).size());
            assertEquals("failure", MailUtilities.getInstance().checkIncomingConnectivity(request(Map.of()), "javamail").getString("type"));
            // the admin trusts it: the certificate is kept for the module
            MailUtilities.getInstance().handleCustomTrustStore(form, request(Map.of("incCustomTrustStore", "true")));
            assertTrue(MailUtilities.getInstance().getEnabledCustomTrustStoreModules().contains("INCOMING_JAVAMAIL_BASIC_MAIL_SERVER"));
            // a later check finds that GreenMail's certificate names no host (no SAN)
            assertEquals(428, assertThrows(MailException.class,
                    () -> MailUtilities.getInstance().handleCustomTrustStore(form, request(Map.of()))).getErrorCode());
        } finally {
            sql("UPDATE incomingmailserver SET portid = 901 WHERE serverid = 901");
            imaps.stop();
        }
    }

    @Test
    void mailConfigurationAudit() throws Exception {
        com.adventnet.persistence.DataObject oldDO = DataAccessUtil.getInstance().get("CommonMailProperties", null);
        com.adventnet.persistence.DataObject newDO = (com.adventnet.persistence.DataObject) oldDO.clone();
        com.adventnet.persistence.Row row = newDO.getFirstRow("CommonMailProperties");
        row.set("MAILFETCHINTERVAL", 9L);
        newDO.updateRow(row);
        long before = queryLong("SELECT count(*) FROM adminaudithistory");
        HashMap<String, Object> params = new HashMap<>();
        params.put("module", "common_mail_property");
        params.put("operation", "edit");
        MailUtilities.getInstance().populateMailConfigHistory(oldDO, newDO, params);
        assertEquals(before + 1, queryLong("SELECT count(*) FROM adminaudithistory"));
        // an edit that changes nothing records nothing
        MailUtilities.getInstance().populateMailConfigHistory(oldDO, (com.adventnet.persistence.DataObject) oldDO.clone(), params);
        assertEquals(before + 1, queryLong("SELECT count(*) FROM adminaudithistory"));
    }

    @Test
    void esmDirectoryGetsTheDefaultOutgoingSettings() throws Exception {
        // a second help desk makes the ESM directory: the default help desk's SMTP server, login and port are copied to it
        long other = queryLong("INSERT INTO helpdeskdetails (name, displayname, reordered_index, statusid, typeid) SELECT 'Facilities',"
                + " 'Facilities', 2, s.id, t.id FROM helpdeskstatusdefinition s, helpdesktypedefinition t WHERE s.name = 'Production'"
                + " AND t.internal_name = 'Facilities' RETURNING id");
        java.lang.reflect.Method setup = com.calvodex.mdh.MDHSettings.class.getDeclaredMethod("setMDHSetup", boolean.class);
        setup.setAccessible(true);
        setup.invoke(com.calvodex.mdh.MDHSettings.getInstance(), true);
        sql("UPDATE mailproperties SET propvalue = '30000' WHERE propname = 'mail.smtp.timeout' AND helpdeskid = " + helpdesk);
        try {
            MailUtilities.getInstance().migrateDefaultOutgoingSettings();
            assertEquals("127.0.0.1", queryString("SELECT hostname FROM outgoingmailserver WHERE helpdeskid IS NULL"));
            assertEquals(greenMail.getSmtp().getPort(), queryLong("SELECT p.port FROM outgoingmailserver o JOIN mailportdetails p"
                    + " ON p.portid = o.portid WHERE o.helpdeskid IS NULL AND p.helpdeskid IS NULL AND p.emailtype = 'smtp'"));
            assertEquals("help", queryString("SELECT l.loginname FROM outgoingmailserver o JOIN smtpauthlogininfo l ON l.serverid = o.serverid"
                    + " WHERE o.helpdeskid IS NULL"));
            assertEquals("false", queryString("SELECT paramvalue FROM globalconfig WHERE parameter = 'REQUIRE_AUTHENTICATION' AND helpdeskid IS NULL"));
            assertEquals("30000", queryString("SELECT propvalue FROM mailproperties WHERE propname = 'mail.smtp.timeout' AND helpdeskid IS NULL"));
        } finally {
            setup.invoke(com.calvodex.mdh.MDHSettings.getInstance(), false);
            sql("DELETE FROM smtpauthlogininfo WHERE serverid IN (SELECT serverid FROM outgoingmailserver WHERE helpdeskid IS NULL)",
                "DELETE FROM outgoingmailaliases WHERE serverid IN (SELECT serverid FROM outgoingmailserver WHERE helpdeskid IS NULL)",
                "DELETE FROM outgoingmailserver WHERE helpdeskid IS NULL", "DELETE FROM helpdeskdetails WHERE id = " + other,
                "DELETE FROM globalconfig WHERE parameter = 'REQUIRE_AUTHENTICATION' AND helpdeskid IS NULL",
                "UPDATE mailproperties SET propvalue = '60000' WHERE propname = 'mail.smtp.timeout'");
        }
    }

    @Test
    void alertsAndResponses() throws Exception {
        HttpServletRequest request = request(Map.of());
        MailUtilities.setSuccessAlert(request, "Saved\nfine");
        JSONObject alert = (JSONObject) request.getAttribute("AlertMessage");
        assertEquals("success", alert.getString("type"));
        assertEquals("Saved\\x3Cbr\\x3Efine", alert.getString("message"));
        MailUtilities.setFailureAlert(request, "Failed", true);
        assertTrue(((JSONObject) request.getAttribute("AlertMessage")).getString("message").endsWith("If the problem persists, please contact support."));
        JSONObject response = MailUtilities.constructResponseMessage("failure", "bad", "cause");
        assertEquals("failure", response.getString("status"));
        assertEquals("bad", response.getString("message"));
        assertEquals("cause", response.getString("exception"));
        assertEquals("Authentication with the mail server failed.", MailUtilities.getInstance().getMailErrorMessage(-31));
        assertEquals("Too many requests to Microsoft Graph. Please try again later.", MailUtilities.getInstance().getMailErrorMessage(429));
    }

    @Test
    void senderHelpers() throws Exception {
        MailUtilities mail = MailUtilities.getInstance();
        assertEquals("abc", mail.sanitizeContent("a\u0003bc"));
        assertTrue(mail.compareCommaSeparatedString("a@x.com,b@x.com", "B@x.com,a@x.com"));
        assertFalse(mail.compareCommaSeparatedString("a@x.com", "b@x.com"));
        assertEquals(3L, mail.getInlineImageMaxSizeUploadForMail());
        assertEquals(30000, mail.getTimeOutForHTTP());
        assertFalse(mail.isMailDebugEnabled());
    }

    @Test
    void technicianSpaceAlert() throws Exception {
        // an administrator of the help desk is told; the system user owns the notification
        sql("INSERT INTO aaauser (user_id, first_name) VALUES (101, 'Admin One') ON CONFLICT DO NOTHING",
            "INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (101, 'adminone', '-', 101) ON CONFLICT DO NOTHING",
            "INSERT INTO aaaaccount (account_id, login_id) VALUES (101, 101) ON CONFLICT DO NOTHING",
            "INSERT INTO aaarole (name) SELECT 'SDAdmin' WHERE NOT EXISTS (SELECT 1 FROM aaarole WHERE name = 'SDAdmin')",
            "INSERT INTO aaaauthorizedrole (account_id, role_id) SELECT 101, role_id FROM aaarole WHERE name = 'SDAdmin' ON CONFLICT DO NOTHING",
            "INSERT INTO portaltechnicians (id, userid, helpdeskid) VALUES (101, 101, " + helpdesk + ") ON CONFLICT DO NOTHING");
        MailUtilities.getInstance().notifyTechSpace("mailfetching-stopped");
        long notification = queryLong("SELECT max(dynamicnotificationid) FROM dynamicnotifications WHERE notify_type = 'mailfetching-stopped'");
        assertEquals("MAIL_FETCHING", queryString("SELECT module FROM dynamicnotifications WHERE dynamicnotificationid = " + notification));
        assertEquals(queryLong("SELECT user_id FROM aaauser WHERE first_name = 'System'"),
                queryLong("SELECT ownerid FROM dynamicnotifications WHERE dynamicnotificationid = " + notification));
        assertEquals(101L, queryLong("SELECT userid FROM usernotifications WHERE dynamicnotificationid = " + notification));
    }

    @Test
    void emailCommandSample() {
        String sample = MailUtilities.getInstance().getEmailCommandsSampleContent("@@");
        assertTrue(sample.contains("@@"), sample);
        assertFalse(sample.contains("##"), sample);
    }
}
