/*
 * Exercises CommonUtil on the test install layout: XML lookup and rewrite, HTTP calls, multipart
 * upload, refusal of local addresses, file access bounded by a root folder, number formatting,
 * admin audit rows and sub-entity settings. setUp starts one JDK HttpServer on a loopback port the
 * system picks, with four paths. One echoes the method, two headers and the body; one returns a
 * 404 JSON error; one echoes the Content-Type; one answers 204 with no body. base keeps its URL
 * for all tests, and tearDown stops it. The tests share the CommonUtil singleton and GlobalConfig,
 * so a test that changes a setting restores it in finally.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.testutil.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** CommonUtil, a public utility, called on the program's classes with the test layout and database. */
public class CommonUtilTest {

    /**
     * Install layout root from TestServer; the file tests build their paths under it and expect
     * reads outside it to be refused.
     */
    private static File home;
    /**
     * The local answerer, plus in base its scheme, host and port, which every URL in the HTTP
     * tests starts with.
     */
    private static HttpServer answerer;
    private static String base;

    @BeforeAll
    static void setUp() throws Exception {
        home = TestServer.installLayout();
        // An outside service: a small HTTP answerer on loopback that echoes what it was sent
        answerer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answerer.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String shop = exchange.getRequestHeaders().getFirst("X-Shopify-Access-Token");
            // The answer is METHOD|Authorization|access-token header, a newline, then |body, with
            // a missing header printed as null; the newline lets the HTTP test show that the util
            // drops line breaks when it joins lines.
            byte[] answer = (exchange.getRequestMethod() + "|" + auth + "|" + shop + "\n|" + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        answerer.createContext("/missing", exchange -> {
            byte[] answer = "{\"error\":\"not here\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        answerer.createContext("/upload", exchange -> {
            byte[] answer = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        answerer.createContext("/empty", exchange -> {
            // A length of -1 tells the JDK server that the 204 carries no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        answerer.start();
        base = "http://127.0.0.1:" + answerer.getAddress().getPort();
    }

    @AfterAll
    static void tearDown() {
        answerer.stop(0);
    }

    /**
     * findElement takes tag names split by '>', where tag#attr=value picks the element whose
     * attribute matches, so root>item#id=2>name finds the second item's name. The edited document
     * is written back and parsed again to show the change reached the file, and
     * convertXmlNodeToJsonObject keys the result by the node's tag with child elements as fields.
     */
    @Test
    void patchesAnXmlFile() throws Exception {
        File xml = new File(home, "conf/patch-test.xml");
        Files.writeString(xml.toPath(), "<root><item id=\"1\"><name>one</name></item><item id=\"2\"><name>two</name></item></root>");
        CommonUtil util = CommonUtil.getInstance();
        Document doc = util.getXmlDocument(xml.getPath());
        Node name = util.findElement(doc, "root>item#id=2>name");
        assertEquals("two", name.getTextContent());
        name.setTextContent("zwei");
        util.updateXmlDocument(xml.getPath(), doc);
        Document reread = util.getXmlDocument(xml.getPath());
        assertEquals("zwei", util.findElement(reread, "root>item#id=2>name").getTextContent());
        // no full match: the last matched parent comes back
        assertEquals("item", util.findElement(reread, "root>item#id=1>missing").getNodeName());
        JSONObject json = util.convertXmlNodeToJsonObject(util.findElement(reread, "root>item#id=2"));
        assertEquals("zwei", json.getJSONObject("item").getString("name"));
    }

    /**
     * Three ways to call out: getResponseObjectFromURL with URL, method and body, and
     * getResponseObject or getResponse with a map of url, ishttps, accessToken, serviceName,
     * requestType and content. An accessToken alone goes out as a Bearer Authorization header;
     * once serviceName is set, the token moves to the access-token header instead, as the echoed
     * values show.
     */
    @Test
    void callsAnOutsideHttpService() throws Exception {
        CommonUtil util = CommonUtil.getInstance();
        // lines of the answer are joined without newlines
        assertEquals("POST|null|null|a=1", util.getResponseObjectFromURL(base + "/echo", "POST", "a=1"));
        // The same map is reused and grows step by step, so each later call also carries the keys
        // added before it.
        HashMap<String, Object> request = new HashMap<>();
        request.put("url", base + "/echo");
        request.put("ishttps", false);
        request.put("accessToken", "tok");
        // No requestType is set, so a GET is expected; the echo "GET|Bearer tok|null", a newline,
        // then "|" and the empty body joins into the checked string.
        assertEquals("GET|Bearer tok|null|", util.getResponseObject(request));
        request.put("serviceName", "Shopify");
        request.put("requestType", "PUT");
        request.put("content", "x");
        // the HttpClient path does the same
        assertEquals("PUT|null|tok|x", util.getResponse(request));
        // Switching only requestType shows that getResponseObject sends PATCH with the same token
        // header and content.
        request.put("requestType", "PATCH");
        assertEquals("PATCH|null|tok|x", util.getResponseObject(request));
        // an error status gives the error body, no exception
        assertEquals("{\"error\":\"not here\"}", util.getResponseObjectFromURL(base + "/missing", "GET", null));
        // A map holding only a url also gets the 404 body back from getResponse.
        HashMap<String, Object> missing = new HashMap<>();
        missing.put("url", base + "/missing");
        assertEquals("{\"error\":\"not here\"}", util.getResponse(missing));
    }

    /**
     * A file_attachment entry holding a JSON object with file_path makes getResponse send
     * multipart/form-data; /upload echoes the Content-Type it received, and the check allows any
     * boundary value. A 204 without a body reads back as an empty string, not null.
     */
    @Test
    void uploadsAFileAsMultipartAndReadsAnEmptyAnswer() throws Exception {
        File file = new File(home, "conf/upload.txt");
        Files.writeString(file.toPath(), "hello");
        HashMap<String, Object> upload = new HashMap<>();
        upload.put("url", base + "/upload");
        upload.put("requestType", "POST");
        upload.put("file_attachment", new JSONObject().put("file_path", file.getPath()));
        HashMap<String, Object> empty = new HashMap<>();
        empty.put("url", base + "/empty");
        empty.put("requestType", "DELETE");
        assertEquals("", CommonUtil.getInstance().getResponse(empty));
        assertTrue(String.valueOf(CommonUtil.getInstance().getResponse(upload)).startsWith("multipart/form-data; boundary="));
    }

    /**
     * With LOCAL_IP_DISABLED on under SECURITY_SETTINGS, a call to the loopback answerer throws a
     * RuntimeException with the refusal message, and checkIPBasedURL rejects a loopback URL even
     * with user info before the host. A relative path with no host passes. finally switches the
     * setting off again so later HTTP tests still reach the answerer.
     */
    @Test
    void refusesLocalAddressesWhenLocalIpIsDisabled() throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        config.updateGlobalConfigValue("LOCAL_IP_DISABLED", "SECURITY_SETTINGS", "true");
        try {
            RuntimeException refused = assertThrows(RuntimeException.class,
                    () -> CommonUtil.getInstance().getResponseObjectFromURL(base + "/echo", "GET", null));
            assertEquals("Local IP range are not allowed to access", refused.getMessage());
            assertThrows(RuntimeException.class, () -> CommonUtil.checkIPBasedURL("http://user@127.0.0.1/x"));
            // a bare path passes
            CommonUtil.checkIPBasedURL("/api/v3/requests");
        } finally {
            config.updateGlobalConfigValue("LOCAL_IP_DISABLED", "SECURITY_SETTINGS", "false");
        }
    }

    /**
     * writeFile writes only inside the root folder it is given; readFile, readJSONFile and
     * readJSONArrayFile return null or an empty result for paths outside the install root. By
     * default readFile ends each line with a newline and with false adds none, so the one-line
     * file reads as the JSON plus \n or as the JSON alone.
     */
    @Test
    void readsAndWritesFilesOnlyUnderTheInstallRoot() throws Exception {
        CommonUtil util = CommonUtil.getInstance();
        File inside = new File(home, "conf/file-test.json");
        util.writeFile(inside.getPath(), "{\"a\":1}", new File(home, "conf").getPath());
        assertEquals(1, util.readJSONFile(inside.getPath()).getInt("a"));
        assertEquals("{\"a\":1}\n", util.readFile(inside.getPath()));
        assertEquals("{\"a\":1}", util.readFile(inside.getPath(), false));
        // outside the given root folder nothing is written
        File otherFolder = new File(home, "logs/file-test.json");
        util.writeFile(otherFolder.getPath(), "{}", new File(home, "conf").getPath());
        assertFalse(otherFolder.exists());
        // outside the install root nothing is read
        File outside = File.createTempFile("outside-root", ".json");
        Files.writeString(outside.toPath(), "{\"b\":2}");
        assertNull(util.readFile(outside.getPath()));
        assertTrue(util.readJSONFile(outside.getPath()).isEmpty());
        assertTrue(util.readJSONArrayFile(null).isEmpty());
        // This path starts under home but climbs two levels out with '..', and is refused just
        // like a file outside the root.
        assertNull(util.readFile(home.getPath() + "/conf/../../test-home-other/x.json"));
        outside.delete();
        assertEquals("success", util.deleteFile(inside.getPath()));
        assertFalse(inside.exists());
        // Deleting a file that is already gone still reports success.
        assertEquals("success", util.deleteFile(inside.getPath()));
        // Of the three names only run.txt passes; a space in the name or the .sh ending makes the
        // check fail.
        assertTrue(util.isValidExecutorFile("run.txt"));
        assertFalse(util.isValidExecutorFile("run me.txt"));
        assertFalse(util.isValidExecutorFile("run.sh"));
    }

    @Test
    void formatsNumbers() throws Exception {
        // By default two decimals are kept and null becomes 0.00; with a precision argument
        // 2.12345 rounds to 2.1235 at four places, and the GlobalConfig variant gives two places
        // here, turning 3.14159 into 3.14.
        assertEquals("1.50", CommonUtil.getDoubleAsString(1.5));
        assertEquals("0.00", CommonUtil.getDoubleAsString(null));
        assertEquals("2.1235", CommonUtil.getDoubleAsString(2.12345, 4));
        assertEquals("3.14", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(3.14159));
    }

    /**
     * addDetailsToAdminAuditHistory adds an AdminAuditHistory row to the given DataObject.
     * ENTITYID comes from the named column of the named table's row (ORG_ID 42), the IP address
     * from the request map's IP key, and the operation and module from the arguments.
     * addDiffToAdminAuditHistoryDiff then adds a diff row for NAME whose current value is the site
     * row's NAME.
     */
    @Test
    void addsAdminAuditHistoryRows() throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row site = new Row("SDOrganization");
        site.set("ORG_ID", 42L);
        site.set("NAME", "Berlin");
        dataObject.addRow(site);
        Map<String, Object> request = new HashMap<>();
        request.put("IP", "10.1.2.3");
        request.put("useragent", "Firefox");
        CommonUtil.getInstance().addDetailsToAdminAuditHistory(request, dataObject, "add", "site", "SDOrganization", "ORG_ID", "admin");
        Row history = dataObject.getRow("AdminAuditHistory");
        assertEquals(42L, history.get("ENTITYID"));
        assertEquals("10.1.2.3", history.get("IPADDRESS"));
        assertEquals("add", history.get("OPERATION"));
        assertEquals("admin", history.get("MODULE"));
        CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(dataObject, "add", "SDOrganization", "NAME", false);
        Row diff = dataObject.getRow("AdminAuditHistoryDiff");
        assertEquals("NAME", diff.get("COLUMNNAME"));
        assertEquals("Berlin", diff.get("CURRENT_VALUE"));
    }

    /**
     * For the user entity, updateEntityConfiguration's first flag controls
     * include_nonoperational_hours and its second autofill_startend_time on worklogs, as
     * isConfigSupported reports them; each call replaces the values of the one before, so
     * true,false and then false,true swap which config is on.
     */
    @Test
    void keepsSubEntityConfiguration() throws Exception {
        Entity.initialize();
        CommonUtil util = CommonUtil.getInstance();
        assertFalse(util.isConfigSupported("include_nonoperational_hours", "user", "worklogs"));
        util.updateEntityConfiguration(new String[]{"user"}, true, false);
        assertTrue(util.isConfigSupported("include_nonoperational_hours", "user", "worklogs"));
        assertFalse(util.isConfigSupported("autofill_startend_time", "user", "worklogs"));
        util.updateEntityConfiguration(new String[]{"user"}, false, true);
        assertFalse(util.isConfigSupported("include_nonoperational_hours", "user", "worklogs"));
        assertTrue(util.isConfigSupported("autofill_startend_time", "user", "worklogs"));
    }
}
