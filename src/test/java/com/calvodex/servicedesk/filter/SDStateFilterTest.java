package com.calvodex.servicedesk.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.testutil.TestServer;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The STATE_ID allow-list, as web.xml joins it, over real HTTP. */
public class SDStateFilterTest {

    /** Stands behind the filter: a request that reaches it has passed the filter. */
    static class PassedServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setStatus(200);
            resp.getWriter().write("passed");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // One wildcard mapping catches every STATE_ID path, so the filter alone decides which
        // paths reach the servlet.
        TestServer.start(Map.of("/STATE_ID/*", new PassedServlet()));
    }

    /**
     * Returns the status code only; the body is never read.
     */
    private static int status(String path) throws IOException {
        return TestServer.request("GET", path, Collections.emptyMap()).getResponseCode();
    }

    @Test
    void allowedViewsPassTheFilter() throws IOException {
        assertEquals(200, status("/STATE_ID/7/HolidayListView.cc"));
        // Allowed view names may carry an _HD_ suffix with a number, and some also have a numbered
        // segment before it.
        assertEquals(200, status("/STATE_ID/12/ContractListView_HD_3.cc"));
        assertEquals(200, status("/STATE_ID/5/RelView_2_HD_1.cc"));
        // Allowed names are not limited to .cc; this .do action passes too.
        assertEquals(200, status("/STATE_ID/5/AESettings.do"));
        assertEquals(200, status("/STATE_ID/5/Department_People_3.cc"));
        assertEquals(200, status("/STATE_ID/5/Department_People_1_HD_2.cc"));
    }

    @Test
    void otherPathsGetTheFiltersNotFound() throws IOException {
        // A view name that is not on the list is answered 404 by the filter.
        assertEquals(404, status("/STATE_ID/7/Unknown.cc"));
        // The state id must be numeric: an allowed view name under "x" is still refused.
        assertEquals(404, status("/STATE_ID/x/HolidayListView.cc"));
        // An extra path segment between the id and the file is refused.
        assertEquals(404, status("/STATE_ID/7/a/b.cc"));
        // Adding a known suffix does not make an unknown base name allowed.
        assertEquals(404, status("/STATE_ID/7/Unknown_HD_3.cc"));
    }
}
