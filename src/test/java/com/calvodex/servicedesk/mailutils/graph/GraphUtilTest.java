/*
 * Checks GraphUtil against a local HttpServer that answers the OAuth token request and every /v1.0
 * Graph call with fixed JSON. setUp stores an OAuth credential and a Graph mail server for portal
 * 1 that point at that server, then drops the cached tables so the new rows are read. The inbox
 * test checks the Graph path and bearer token through what the handler records in SEEN. The other
 * tests cover the job semaphore, message-to-JSON conversion and the endpoint host table.
 */
package com.calvodex.servicedesk.mailutils.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.testutil.TestServer;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Graph clients and helpers (GraphUtil). A small answerer on loopback stands in for the OAuth token
 * endpoint and the Graph mail folders.
 */
public class GraphUtilTest {

    /**
     * Bound to port 0 so the system picks a free port, and stopped in tearDown.
     */
    static HttpServer graph;
    /**
     * Appended to from the server's handler threads, hence a thread-safe list. Each entry is "path
     * Authorization-header".
     */
    static final List<String> SEEN = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.installLayout();
        // Read once through the program so the mail tables exist before the raw inserts below.
        DataAccessUtil.getInstance().get("GraphMailServer", null);
        graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The token reply grants tok-1 for 3600 seconds, and the client is expected to send it as
        // "Bearer tok-1".
        graph.createContext("/token", exchange -> answer(exchange, "{\"access_token\":\"tok-1\",\"expires_in\":3600}"));
        graph.createContext("/v1.0", exchange -> {
            SEEN.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // Every Graph call gets the same folder reply with totalItemCount 3, which the inbox
            // test reads back as the pending count.
            answer(exchange, "{\"id\":\"inbox-1\",\"displayName\":\"Inbox\",\"totalItemCount\":3}");
        });
        graph.start();
        String base = "http://127.0.0.1:" + graph.getAddress().getPort();
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO oauthcredential (credentialid, clientid, clientsecret, tokenurl, scope, oauthgranttype)"
                    + " VALUES (951, 'client-1', 'secret', '" + base + "/token', 'https://graph.microsoft.com/.default', 'client_credentials')");
            s.execute("INSERT INTO graphmailserver (id, graphendpoint, emailid, primaryemail, oauthcredentialid, isincoming, isenabled, helpdeskid)"
                    + " VALUES (951, '" + base + "/v1.0', 'help@desk.test', 'help@desk.test', 951, true, false, 1)");
            // The row is inserted only when portal 1 has no mail properties yet, so a rerun does
            // not add a second row.
            s.execute("INSERT INTO commonmailproperties (mailfetchinterval, mailbox, maildebug, mail_debug_period_days, error_folder_enabled,"
                    + " helpdeskid) SELECT 2, 'INBOX', false, 1, false, 1 WHERE NOT EXISTS (SELECT 1 FROM commonmailproperties WHERE helpdeskid = 1)");
        }
        MDHThreadLocal.setHelpdeskId(1L);
        // Cached copies of these tables are dropped so that the rows just inserted are the ones
        // read.
        CacheManager.getCacheRepository().removeCachedData(Arrays.asList("GraphMailServer", "CommonMailProperties", "OauthCredential"));
    }

    /**
     * Replies with status 200 and a UTF-8 JSON body. The length given to sendResponseHeaders is
     * the byte count, and close ends the exchange.
     */
    static void answer(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @AfterAll
    static void tearDown() {
        graph.stop(0);
    }

    @Test
    void clientReadsTheInboxOfTheConfiguredMailbox() throws Exception {
        MDHThreadLocal.setHelpdeskId(1L);
        // Graph clients built earlier are cleared so the client is made from the configuration
        // inserted in setUp.
        GraphUtil.getInstance().clearGraphObjects("test");
        FetcherConnectionMap map = MailUtilities.getInstance().getIncomingConnectionMap(true, "graph");
        assertEquals(1L, map.getConnectionResult());
        assertEquals(3L, map.getPendingCount());
        // application access: /me becomes the mailbox, with the token from the token endpoint
        assertTrue(SEEN.contains("/v1.0/users/help@desk.test/mailFolders/Inbox Bearer tok-1"), SEEN.toString());
        // Two calls return the identical object, so the client is reused between calls.
        assertTrue(GraphUtil.getInstance().getGraphServiceClient(true) == GraphUtil.getInstance().getGraphServiceClient(true));
    }

    @Test
    void requestSlotsPerHelpdesk() throws Exception {
        MDHThreadLocal.setHelpdeskId(1L);
        // Two permits are expected free for portal 1. acquireLock takes one and releaseLock gives
        // it back.
        Semaphore jobs = GraphUtil.getJobSemaphore();
        int free = jobs.availablePermits();
        assertEquals(2, free);
        assertTrue(GraphUtil.acquireLock());
        assertEquals(free - 1, GraphUtil.getJobSemaphore().availablePermits());
        GraphUtil.releaseLock();
        assertEquals(free, GraphUtil.getJobSemaphore().availablePermits());
    }

    @Test
    void messageToJson() {
        Message message = new Message();
        message.id = "m-1";
        message.subject = "Printer broken";
        message.body = new ItemBody();
        message.body.content = "It does not print";
        // Addresses are comma-separated with or without a space after the comma, and both forms
        // give two recipients.
        message.toRecipients = GraphUtil.getRecipientList("help@desk.test, it@desk.test");
        message.from = new Recipient();
        message.from.emailAddress = new EmailAddress();
        message.from.emailAddress.address = "user@desk.test";
        message.sender = message.from;
        message.sentDateTime = java.time.OffsetDateTime.parse("2026-01-05T10:00:00Z");
        message.receivedDateTime = message.sentDateTime;
        JSONObject json = GraphUtil.getJson(message).getJSONObject("message");
        assertEquals("Printer broken", json.getString("subject"));
        assertEquals(2, GraphUtil.getRecipientList("help@desk.test,it@desk.test").size());
        assertTrue(json.toString().contains("user@desk.test"), json.toString());
        assertTrue(json.toString().contains("it@desk.test"), json.toString());
        // Zero seconds are dropped from the text, as OffsetDateTime.toString does.
        assertEquals("2026-01-05T10:00Z", json.getString("sentDateTime"));
    }

    @Test
    void endpointMetadata() {
        // Six known hosts. The public Graph endpoint maps to its Outlook host despite the leading
        // space and trailing slash, and the loopback endpoint maps to none.
        assertEquals(6, GraphUtil.getValidHostNames().size());
        assertEquals("outlook.office365.com", GraphUtil.getOutlookHostForGraphEndpoint(" https://graph.microsoft.com/v1.0/"));
        assertEquals("partner.outlook.cn", GraphUtil.getOutlookHostForGraphEndpoint("https://microsoftgraph.chinacloudapi.cn/v1.0"));
        assertNull(GraphUtil.getOutlookHostForGraphEndpoint("http://127.0.0.1/v1.0"));
    }
}
