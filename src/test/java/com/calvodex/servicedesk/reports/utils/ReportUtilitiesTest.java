/*
 * Drives ReportUtilities end to end. A probe servlet registered on the test server sends each POST
 * to export, mail, print preview or graph view by its "job" parameter, and the tests read back the
 * HTTP body, GreenMail's inbox or the database. start seeds one API report over the section
 * entity, with two display columns and two section rows. It routes report mail to a local
 * GreenMail server by disabling every enabled outgoing server and adding one that points at
 * GreenMail's port, and stop removes that server and re-enables the ones recorded in DISABLED.
 * Some tests call ReportUtilities directly after setting the helpdesk and user on MDHThreadLocal,
 * and clear the user in finally so later work on the same thread doesn't inherit it.
 */
package com.calvodex.servicedesk.reports.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtilScenarioTest;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.internet.MimeMessage;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ReportUtilities, called by a probe servlet behind the program's filters as the report actions call it,
 * on a saved API report of the section entity and a saved report of the legacy designer; mails go to GreenMail on
 * loopback.
 */
public class ReportUtilitiesTest {

    /**
     * Shared id of the seeded report, its module and first display column, and the mail port,
     * server and alias rows. Tests pass it as report_id and module_id.
     */
    private static final long REPORT = 22010L;
    private static Map<String, String> headers;
    private static GreenMail greenMail;
    /**
     * Servers that were enabled before start, so stop can turn back on exactly those and no
     * others.
     */
    private static final List<Long> DISABLED = new ArrayList<>();

    /** The missing report action: runs the job named by the "job" parameter for the signed-in user. */
    static class ReportProbe extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // The user is read from the thread-local context, not from a request parameter.
            ReportUtilities utilities = ReportUtilities.getInstance();
            Long userId = MDHThreadLocal.getUserId();
            try {
                // A request without "job" makes this switch throw NullPointerException, which the
                // catch below turns into the error page.
                switch (req.getParameter("job")) {
                    case "export":
                        // Boolean.parseBoolean gives false when isAPISupported is absent, and the
                        // legacy-report requests rely on that.
                        utilities.exportReport(userId, req, res, Boolean.parseBoolean(req.getParameter("isAPISupported")));
                        break;
                    case "mail":
                        utilities.mailReport(userId, req, res, Boolean.parseBoolean(req.getParameter("isAPISupported")));
                        break;
                    case "preview":
                        utilities.showPrintPreviewPage(userId, req);
                        // The preview is left in the "report" request attribute and echoed as
                        // text. String.valueOf writes "null" if nothing was set.
                        res.getWriter().write(String.valueOf(req.getAttribute("report")));
                        break;
                    default:
                        // Any other job value, such as "graph", lands here. The view name and the
                        // graph_data attribute are written with a space between them, so tests can
                        // check the prefix and the data separately; a null view leaves the body
                        // empty.
                        String view = utilities.showGraphView(userId, req, res, Locale.ENGLISH);
                        if (view != null) {
                            res.getWriter().write(view + " " + req.getAttribute("graph_data"));
                        }
                }
            } catch (Exception e) {
                try {
                    // aFailedJobIsShownAsAnErrorPage expects this path to answer with status 201
                    // and the error text.
                    ReportUtil.getInstance().showErrorMessage(res, e, true);
                } catch (Exception shown) {
                    // If rendering the error page fails as well, the cause is rethrown as the
                    // IOException doPost is allowed to throw.
                    throw new IOException(shown);
                }
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Map.of("/api/v3/report_probe", new ReportProbe()));
        // Every probe request carries the v3 Accept type and the technician key; the key is what
        // signs the call in as a user.
        headers = Map.of("Accept", "application/vnd.calvodex.sdp.v3+json", "TECHNICIAN_KEY", TestServer.technicianKey());
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO sectionconfig (section_id, name, description) VALUES (22011, 'Util Alpha', 'one'), (22012, 'Util Beta', 'two')");
            s.execute("INSERT INTO report_modules (module_id, module_name, entity_name, is_api, helpdeskid) VALUES (22010, 'Sections', 'section', true, 1)");
            s.execute("INSERT INTO customreport_details (reportid, report_name, report_title, module_id, reporttype_id, ownerid, is_public, helpdeskid)"
                    + " VALUES (22010, 'Sections', 'Sections', 22010, 1, 100, true, 1)");
            s.execute("INSERT INTO customreport_displaycols (display_colid, reportid, column_name) VALUES (22010, 22010, 'name'), (22011, 22010, 'description')");
            // the report mails go through the one enabled outgoing server: ours, for this class only
            try (ResultSet rs = s.executeQuery("SELECT serverid FROM outgoingmailserver WHERE isenabled")) {
                while (rs.next()) {
                    DISABLED.add(rs.getLong(1));
                }
            }
            s.execute("UPDATE outgoingmailserver SET isenabled = false");
            s.execute("INSERT INTO mailportdetails (portid, port, helpdeskid) VALUES (22010, " + greenMail.getSmtp().getPort() + ", 1)");
            s.execute("INSERT INTO outgoingmailserver (serverid, hostname, isenabled, portid, helpdeskid) VALUES (22010, '127.0.0.1', true, 22010, 1)");
            s.execute("INSERT INTO outgoingmailaliases (id, fromemailid, sendername, serverid) VALUES (22010, 'desk@example.com', 'Desk', 22010)");
            // ON CONFLICT DO NOTHING keeps the seed from failing when these contact rows already
            // exist. The pair gives user 100, the report owner, a mail id.
            s.execute("INSERT INTO aaacontactinfo (contactinfo_id, emailid) VALUES (22010, 'tech.one@example.com') ON CONFLICT DO NOTHING");
            s.execute("INSERT INTO aaausercontactinfo (user_id, contactinfo_id) VALUES (100, 22010) ON CONFLICT DO NOTHING");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            // Only the added server is deleted. The sections, report, port and alias rows seeded
            // in start remain.
            s.execute("DELETE FROM outgoingmailserver WHERE serverid = 22010");
            for (Long serverId : DISABLED) {
                s.execute("UPDATE outgoingmailserver SET isenabled = true WHERE serverid = " + serverId);
            }
        }
        greenMail.stop();
    }

    /**
     * Parameters alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
     * Only values are URL-encoded, so post("job", "mail", "to", " ") sends job=mail&to=+.
     */
    private static HttpURLConnection post(String... params) throws IOException {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = TestServer.request("POST", "/api/v3/report_probe", headers);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The form body is written here, and the request completes when the caller first reads the
        // response code or body.
        connection.getOutputStream().write(query.toString().getBytes(StandardCharsets.UTF_8));
        return connection;
    }

    /**
     * Builds the previousConfig JSON that preview, graph and list view read in place of a saved
     * report: entity, module id, title, both columns and the given chart properties.
     */
    private static String previousConfig(JSONObject chart) {
        return new JSONObject().put("entity", "section").put("module_id", REPORT).put("title", "Sections")
                .put("display_columns", new JSONArray().put("name").put("description")).put("chart_properties", chart).toString();
    }

    @Test
    void downloadStreamsTheReportAsAnAttachment() throws Exception {
        HttpURLConnection download = post("job", "export", "file_type", "CSV", "report_id", String.valueOf(REPORT), "module", "export",
                "isAPISupported", "true");
        String body = TestServer.body(download);
        assertEquals(200, download.getResponseCode(), body);
        // The charset suffix, if any, is dropped before the media type is compared.
        assertEquals("text/csv", download.getContentType().split(";")[0]);
        assertTrue(download.getHeaderField("Content-disposition").contains(".csv"), download.getHeaderField("Content-disposition"));
        assertTrue(body.contains("Util Alpha") && body.contains("two"), body);
    }

    @Test
    void mailCarriesTheReportAndRefusesAnEmptyAddress() throws Exception {
        HttpURLConnection mail = post("job", "mail", "file_type", "CSV", "report_id", String.valueOf(REPORT), "module", "export",
                "isAPISupported", "true", "to", "boss@example.com", "emailsubject", "Weekly sections", "Message", "See attached",
                "reportTitle", "Sections");
        assertEquals("success", TestServer.body(mail));
        String received = "";
        // Only the mail with this subject is taken among any others to the same domain; if several
        // match, the last one wins.
        for (MimeMessage message : greenMail.getReceivedMessagesForDomain("boss@example.com")) {
            if ("Weekly sections".equals(message.getSubject())) {
                received = GreenMailUtil.getWholeMessage(message);
            }
        }
        assertTrue(received.contains("Util Alpha") && received.contains("Sections.csv"), received);

        // A blank "to" value must be refused with a plain-text message and no mail sent.
        HttpURLConnection refused = post("job", "mail", "file_type", "CSV", "report_id", String.valueOf(REPORT), "module", "export",
                "isAPISupported", "true", "to", " ", "reportTitle", "Sections");
        assertEquals("Invalid mail id", TestServer.body(refused));
    }

    @Test
    void scheduledExportReadsTheSavedReportAndCountsRows() throws Exception {
        Properties prop = new Properties();
        prop.setProperty("report_type", "CSV");
        prop.setProperty("module", "schedule_export");
        prop.setProperty("reportId", String.valueOf(REPORT));
        MDHThreadLocal.setHelpdeskId(1L);
        // Called without a request: prop carries the inputs and, afterwards, the TOTAL_ROW_COUNT
        // and forExport outputs checked below.
        String csv = ReportUtilities.getInstance().exportAPIReport(100L, null, prop).toString(StandardCharsets.UTF_8);
        assertTrue(csv.contains("Util Beta") && csv.contains("one"), csv);
        // The check is at least 2 rather than exactly 2 because the section table can hold rows
        // beyond the two seeded here.
        assertTrue((Integer) prop.get("TOTAL_ROW_COUNT") >= 2);
        assertEquals("true", prop.getProperty("forExport"));
    }

    @Test
    void downloadLinkMailGrantsTheFileToSenderAndRecipientsOnly() throws Exception {
        MDHThreadLocal.setHelpdeskId(1L);
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        report.write("name\nUtil Alpha\n".getBytes(StandardCharsets.UTF_8));
        ReportUtilities.getInstance().sendDownloadableLinkMail("CSV", 100L, true, "tech.one@example.com", null, null, "Here", "Link mail",
                NotificationFactory.getInstance(), new ArrayList<>(List.of("My/Report")), new ArrayList<>(List.of(report)));
        // Waits up to 5000 ms for at least one message in total, counting mail received earlier in
        // the run.
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        String mail = "";
        for (MimeMessage message : greenMail.getReceivedMessages()) {
            if ("Link mail".equals(message.getSubject())) {
                mail = GreenMailUtil.getWholeMessage(message);
            }
        }
        assertTrue(mail.contains("/servlet/ReportLinkServlet?fileID="), mail);
        long fileId;
        try (Connection c = TestServer.connection(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT fileid, name FROM miscellaneousfile ORDER BY fileid DESC LIMIT 1")) {
            rs.next();
            fileId = rs.getLong(1);
            // The slash in "My/Report" becomes an underscore, and the extension comes from the
            // "CSV" file type.
            assertEquals("My_Report.csv", rs.getString(2));
        }
        MDHThreadLocal.setUserId(100L);
        try {
            // The sender, user 100, may download; user 101 may not, and a null file id is refused.
            assertTrue(ReportUtilities.getInstance().isAllowedForMiscFileDownload(fileId));
            MDHThreadLocal.setUserId(101L);
            assertFalse(ReportUtilities.getInstance().isAllowedForMiscFileDownload(fileId));
            assertFalse(ReportUtilities.getInstance().isAllowedForMiscFileDownload(null));
        } finally {
            MDHThreadLocal.setUserId(null);
        }
    }

    @Test
    void printPreviewAndGraphViewOfADesignedReport() throws Exception {
        String config = previousConfig(new JSONObject().put("chartType", "1").put("group_column", "name"));
        // No report_id is sent, so the preview is built only from previousConfig.
        String preview = TestServer.body(post("job", "preview", "file_type", "HTML", "module", "print_preview", "previousConfig", config));
        assertTrue(preview.contains("Util Alpha"), preview);

        String graph = TestServer.body(post("job", "graph", "previousConfig", config));
        // The body starts with the view name from showGraphView, followed by graph_data.
        assertTrue(graph.startsWith("graph_view"), graph);
        assertTrue(graph.contains("Util Beta"), graph);
    }

    @Test
    void aFailedJobIsShownAsAnErrorPage() throws Exception {
        // No report 424242 is seeded, so the export fails inside the probe and the catch renders
        // the error.
        HttpURLConnection failed = post("job", "export", "report_id", "424242", "file_type", "pdf", "module", "export", "isAPISupported", "true");
        String body = TestServer.body(failed);
        assertEquals(201, failed.getResponseCode(), body);
        assertTrue(body.contains("Please refer to the server logs") && body.contains("An error occurred"), body);
    }

    @Test
    void legacyReportIsDownloadedMailedPreviewedAndCharted() throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            // The helper inserts legacy report 22050 for helpdesk 1. The checks below expect its
            // Disk and Mail rows and never its Old row.
            ReportUtilScenarioTest.addLegacyReport(s, 22050L, 1);
        }
        String csv = TestServer.body(post("job", "export", "file_type", "CSV", "report_id", "22050", "module", "export"));
        // These legacy requests send no isAPISupported, so the probe passes false.
        assertTrue(csv.contains("U22050 Disk,22050") && csv.contains("U22050 Mail") && !csv.contains("U22050 Old"), csv);
        HttpURLConnection xls = post("job", "export", "file_type", "XLS", "report_id", "22050", "module", "export");
        try (HSSFWorkbook book = new HSSFWorkbook(xls.getInputStream())) {
            String sheet = new ExcelExtractor(book).getText();
            assertTrue(sheet.contains("U22050 Disk") && sheet.contains("U22050 Mail") && !sheet.contains("U22050 Old"), sheet);
        }
        // the report just run, downloaded as PDF
        HttpURLConnection pdf = post("job", "export", "file_type", "PDF", "report_id", "22050");
        assertEquals("application/pdf", pdf.getContentType().split(";")[0]);
        String text = new PdfTextExtractor(new PdfReader(pdf.getInputStream().readAllBytes())).getTextFromPage(1);
        assertTrue(text.contains("Legacy 22050") && text.contains("U22050 Mail"), text);

        assertEquals("success", TestServer.body(post("job", "mail", "file_type", "CSV", "report_id", "22050", "to", "legacy@example.com",
                "emailsubject", "Legacy report", "Message", "Attached", "reportTitle", "Legacy")));
        // Takes the first message received for that domain.
        MimeMessage mail = greenMail.getReceivedMessagesForDomain("legacy@example.com")[0];
        assertTrue(GreenMailUtil.getWholeMessage(mail).contains("U22050 Disk"), GreenMailUtil.getWholeMessage(mail));

        // Stores the "100_reportType" user property before the legacy preview and graph requests.
        ReportUtil.getInstance().setUserReportProperties("100_reportType", "Tabular Reports");
        String preview = TestServer.body(post("job", "preview", "file_type", "HTML", "report_id", "22050"));
        assertTrue(preview.contains("U22050 Disk"), preview);
        String graph = TestServer.body(post("job", "graph", "report_id", "22050"));
        // The graph data is matched as serialised JSON text, pair brackets and quotes included.
        assertTrue(graph.startsWith("graph_view") && graph.contains("[\"22050\",2]"), graph);
    }

    @Test
    void chartClickBecomesAListViewFilter() throws Exception {
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(100L);
        try {
            Map<String, String> clicked = new HashMap<>(Map.of("name", "Util Alpha"));
            // The clicked map pairs a column with the chart value clicked. The list view comes
            // back with a search criterion on that field and value.
            JSONObject listView = ReportUtilities.getInstance().getAPIListViewJSON(REPORT, clicked,
                    new JSONObject(previousConfig(new JSONObject().put("chartType", "1").put("group_column", "name"))));
            assertEquals("sections", listView.getString("module"));
            assertEquals("Sections", listView.getString("title"));
            JSONObject criteria = listView.getJSONObject("customReportFilters").getJSONObject("list_info").getJSONObject("search_criteria");
            assertTrue(criteria.toString().contains("\"field\":\"name\"") && criteria.toString().contains("Util Alpha"), criteria.toString());
        } finally {
            MDHThreadLocal.setUserId(null);
        }
    }
}
