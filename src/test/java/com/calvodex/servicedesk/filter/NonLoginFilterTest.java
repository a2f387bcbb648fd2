/*
 * Tests the non-login page gate over real HTTP. A test server puts one servlet at two UI paths.
 * The single test switches the global setting that lets solutions be viewed without login, then
 * reads the answer after each switch. Responses are read without following redirects, so a
 * refusal's 302 and its Location stay visible. The setting is shared global state, so the
 * off-then-on order inside the test matters.
 */
package com.calvodex.servicedesk.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The non-login page gate (NonLoginFilter), as web.xml joins it, over real HTTP. */
public class NonLoginFilterTest {

    /**
     * Answers with the body "page", so a 200 with that body proves the request got past the gate.
     */
    static class PageServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().write("page");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Both paths get a servlet, so any refusal comes from the filter and not from a missing
        // mapping.
        TestServer.start(Map.of("/ui/solutions/list", new PageServlet(), "/ui/modules/cm_no_such/list", new PageServlet()));
    }

    /**
     * Sends a GET with no headers and turns off redirect following before the response is read.
     */
    private static HttpURLConnection get(String path) throws IOException {
        HttpURLConnection connection = TestServer.request("GET", path, Collections.emptyMap());
        // If the client followed the redirect, it would fetch the error page, and the 302 with its
        // Location would be lost.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    @Test
    void pagesPassOnlyWhenNonLoginIsOn() throws Exception {
        // The gate answers a refusal with a redirect whose Location ends with the no-privilege
        // error page.
        String refused = "/jsp/AuthError.jsp?ErrorMsg=sdp.common.noprivilege";
        // With the flag false, the solutions page is redirected and its servlet is never reached.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", "false");
        HttpURLConnection off = get("/ui/solutions/list");
        assertEquals(302, off.getResponseCode());
        assertTrue(off.getHeaderField("Location").endsWith(refused));

        // Turning the same key to true lets the next request reach the servlet.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", "true");
        HttpURLConnection on = get("/ui/solutions/list");
        assertEquals(200, on.getResponseCode());
        assertEquals("page", TestServer.body(on));

        // Even with the solutions flag on, a module path naming no known module is refused the
        // same way, so the flag does not open every page.
        HttpURLConnection unknownModule = get("/ui/modules/cm_no_such/list");
        assertEquals(302, unknownModule.getResponseCode());
        assertTrue(unknownModule.getHeaderField("Location").endsWith(refused));
    }
}
