/*
 * Checks over HTTP that reading a single user record writes exactly one recent-item row for the
 * technician who read it, and that a list request writes none. Setup inserts user 20001 into both
 * user tables so the record can be read.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.testutil.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Recent items (DefaultEntityHandler.handleRecentItem): a record read over HTTP is remembered for the reader. */
public class DefaultEntityHandlerRecentItemsTest {
    private final V3Client api = new V3Client();

    @BeforeAll
    static void start() throws Exception {
        V3Client.start();
        try (Connection connection = TestServer.connection(); Statement st = connection.createStatement()) {
            st.execute("INSERT INTO aaauser (user_id, first_name) VALUES (20001, 'Recent Reader')");
            st.execute("INSERT INTO sduser (userid, status, typeid) VALUES (20001, 'ACTIVE', 1)");
        }
    }

    @Test
    void readingAUserRecordsOneRecentItemForTheReader() throws Exception {
        // The record is read twice, yet afterwards only one row may exist, so a repeat visit must
        // not add a duplicate. The row must belong to userid 100, the caller behind the client's
        // key, and carry the user's first name as its title.
        api.call("GET", "/users/20001", null);
        assertEquals(200, api.status, api.text);
        api.call("GET", "/users/20001", null);
        try (Connection connection = TestServer.connection(); Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery("SELECT userid, module, title, url FROM recentitems WHERE entityid = 20001")) {
            rs.next();
            assertEquals(100, rs.getLong("userid"));
            assertEquals("AdminUser", rs.getString("module"));
            assertEquals("Recent Reader", rs.getString("title"));
            assertEquals("SetUpWizard.do?forwardTo=requester&isUser=true&viewType=detail&userId=20001", rs.getString("url"));
            assertEquals(false, rs.next());
        }
        // a list is no visit of a record
        api.call("GET", "/users", null);
        assertEquals(1, V3Client.count("SELECT count(*) FROM recentitems WHERE entityid = 20001"));
    }
}
