package com.calvodex.servicedesk.notification.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.testutil.TestServer;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** N1: a technician opens a bell notification; it is marked read and the browser is sent to its page. */
public class DynamicNotificationActionTest {

    static long moduleId;

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.installLayout();
        DataAccessUtil.getInstance().get("DynamicNotifications", null);
        TestServer.technicianKey(); // technician 100 of help desk 1
        MDHThreadLocal.setHelpdeskId(1L);
        moduleId = MDHSettings.getInstance().getAllowedRange().keySet().iterator().next();
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO dynamicnotifications (dynamicnotificationid, module, moduleid, notify_type, notify_time, ownerid)"
                    + " VALUES (7001, 'MAIL_FETCHING', " + moduleId + ", 'mailfetching-stopped', 0, 100)");
            s.execute("INSERT INTO usernotifications (dynamicnotificationid, userid, isread) VALUES (7001, 100, false)");
        }
    }

    static <T> T proxy(Class<T> type, Map<String, String> params) {
        return type.cast(Proxy.newProxyInstance(DynamicNotificationActionTest.class.getClassLoader(), new Class<?>[]{type},
                (p, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter":
                            return params.get((String) args[0]);
                        case "getLocale":
                            return Locale.US;
                        default:
                            return null;
                    }
                }));
    }

    static ActionForward open(Map<String, String> params) throws Exception {
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(100L);
        return new DynamicNotificationAction().redirectModuleUrl(new ActionMapping("/DynamicNotification.do"), null,
                proxy(HttpServletRequest.class, params), proxy(HttpServletResponse.class, Map.of()));
    }

    @Test
    void n1OpenMarksReadAndRedirects() throws Exception {
        Map<String, String> params = new HashMap<>(Map.of("notifyType", "mailfetching-stopped", "moduleId", String.valueOf(moduleId),
                "dynamicNotifId", "7001"));
        ActionForward forward = open(params);
        assertEquals("/app#/admin/mail-server-settings?moduleId=" + moduleId, forward.getPath());
        assertTrue(forward.getRedirect());
        try (Connection c = TestServer.connection(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT isread FROM usernotifications WHERE dynamicnotificationid = 7001 AND userid = 100")) {
            assertTrue(rs.next() && rs.getBoolean(1));
        }
        // the id of the notification and of its record are required
        params.remove("moduleId");
        assertThrows(NumberFormatException.class, () -> open(params));
        // a type the program does not know leads nowhere
        assertEquals(null, open(Map.of("notifyType", "no-such-type", "moduleId", "1", "dynamicNotifId", "7001")));
    }
}
