package com.adventnet.servicedesk.reports.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R-U9 notifications, R-U12 drill-down ticket reports (ReportUtil), on the program's classes and test database. */
public class ReportUtilJobsTest {

    private static GreenMail greenMail;
    private static final List<Long> DISABLED = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        TestServer.technicianKey();
        MDHThreadLocal.setHelpdeskId(1L);
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            // the report mails go through the one enabled outgoing server: ours, for this class only
            try (ResultSet rs = s.executeQuery("SELECT serverid FROM outgoingmailserver WHERE isenabled")) {
                while (rs.next()) {
                    DISABLED.add(rs.getLong(1));
                }
            }
            s.execute("UPDATE outgoingmailserver SET isenabled = false");
            s.execute("INSERT INTO mailportdetails (portid, port, helpdeskid) VALUES (22200, " + greenMail.getSmtp().getPort() + ", 1)");
            s.execute("INSERT INTO outgoingmailserver (serverid, hostname, isenabled, portid, helpdeskid) VALUES (22200, '127.0.0.1', true, 22200, 1)");
            s.execute("INSERT INTO aaacontactinfo (contactinfo_id, emailid) VALUES (22200, 'owner.u9@example.com')");
            s.execute("INSERT INTO aaauser (user_id, first_name) VALUES (22200, 'Owner Nine')");
            s.execute("INSERT INTO aaausercontactinfo (user_id, contactinfo_id) VALUES (22200, 22200)");
            s.execute("INSERT INTO sduser (userid, status, typeid) VALUES (22200, 'ACTIVE', 2)");
            s.execute("UPDATE notificationcontent SET isenabled = true WHERE notificationtype = 'Report_EditDelete_Notification'");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            s.execute("DELETE FROM outgoingmailserver WHERE serverid = 22200");
            s.execute("UPDATE notificationcontent SET isenabled = false WHERE notificationtype = 'Report_EditDelete_Notification'");
            for (Long serverId : DISABLED) {
                s.execute("UPDATE outgoingmailserver SET isenabled = true WHERE serverid = " + serverId);
            }
        }
        greenMail.stop();
    }

    @Test
    void ownerIsToldWhenSomeoneElseDeletesHisReport() throws Exception {
        HashMap<String, Object> report = new HashMap<>(Map.of("OWNERID", 22200L, "REPORT_NAME", "Open tickets", "IS_PUBLIC", true));
        ReportUtil.getInstance().sendMailNotification(report, false, 100L);
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage mail = greenMail.getReceivedMessagesForDomain("owner.u9@example.com")[0];
        assertTrue(mail.getSubject().contains("Tech One"), mail.getSubject());
        assertTrue(GreenMailUtil.getBody(mail).contains("Open tickets"), GreenMailUtil.getBody(mail));

        // the owner's own change is not mailed to him
        ReportUtil.getInstance().sendMailNotification(report, true, 22200L);
        Thread.sleep(500);
        assertEquals(1, greenMail.getReceivedMessagesForDomain("owner.u9@example.com").length);

        // switching the notification needs the admin role
        MDHThreadLocal.setUserId(100L);
        try {
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> null);
            assertThrows(Exception.class, () -> ReportUtil.getInstance().updateNotificationTemplatesStatus(request));
        } finally {
            MDHThreadLocal.setUserId(null);
        }
    }

    @Test
    void drillDownCountsOpenTicketsByPriorityAndListsThem() throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO prioritydefinition (priorityid, priorityname) VALUES (22201, 'T2 High'), (22202, 'T2 Low')");
            s.execute("INSERT INTO workorder (workorderid, title, isparent, createdtime) VALUES (22201, 'Disk full', true, 1), (22202, 'Printer', true, 1),"
                    + " (22203, 'Child task', false, 1)");
            s.execute("INSERT INTO workorderstates (workorderid, priorityid) VALUES (22201, 22201), (22202, 22201), (22203, 22201)");
        }
        MDHThreadLocal.setUserId(100L);
        try {
            listTicketsOfPriority();
        } finally {
            MDHThreadLocal.setUserId(null);
        }
    }

    private void listTicketsOfPriority() throws Exception {
        LinkedHashMap counts = ReportUtil.getInstance().getData4DrillDownRpt("Priority", "PRIO=22201");
        assertEquals(2, ((Number) counts.get("T2 High;22201")).intValue(), counts.toString());
        assertEquals(1, counts.size(), counts.toString());

        LinkedHashMap filter = new LinkedHashMap();
        filter.put("PRIO", "22201");
        ArrayList tickets = ReportUtil.getInstance().getTicketDetails(filter);
        assertEquals(2, tickets.size(), tickets.toString());
        assertTrue(tickets.toString().contains("Disk full") && !tickets.toString().contains("Child task"), tickets.toString());
    }
}
