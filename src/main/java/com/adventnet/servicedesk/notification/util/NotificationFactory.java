/*
 * Reads notification settings by type and sends notification mails over SMTP. Both
 * sendMailNotification overloads build an OutgoingMail and hand it to sendMail. sendMail looks up
 * the enabled outgoing server with its port and sender alias, turns them into session properties,
 * and builds a multipart message: the text body first, then one part per generated report. The
 * only shared state is the lazily created instance returned by getInstance.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * The notification settings (NotificationContent) and the sending of notification mails over SMTP through the
 * enabled outgoing mail server (OutgoingMailServer with its port in MailPortDetails and its sender address in
 * OutgoingMailAliases).
 */
public class NotificationFactory {

    private static final Logger LOGGER = Logger.getLogger(NotificationFactory.class.getName());

    private static NotificationFactory instance = null;

    /**
     * synchronized so that concurrent first calls create a single instance; later calls return the
     * same object.
     */
    public static synchronized NotificationFactory getInstance() {
        if (instance == null) {
            instance = new NotificationFactory();
        }
        return instance;
    }

    /**
     * The NotificationContent row of the notification type (for example "Report_EditDelete_Notification").
     */
    public DataObject getNotificationDetails(String notificationType) throws Exception {
        return DataAccessUtil.getInstance().get("NotificationContent",
                new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL));
    }

    /**
     * Sends a mail without attachments to the addresses (comma separated), with the optional cc address.
     */
    public String sendMailNotification(String toAddress, String subject, String message, String ccAddress, String contentType,
            Object attachments, Object attachmentNames, Object module, Object extra) throws Exception {
        return sendMail(new OutgoingMailBuilder().setToAddress(toAddress).setCcAddress(ccAddress).setTitle(subject)
                .setDescription(message).setContentType(contentType).build());
    }

    /**
     * Sends a plain mail to the addresses (comma separated).
     */
    public String sendMailNotification(String toAddress, String subject, String message) throws Exception {
        return sendMailNotification(toAddress, subject, message, null, null, null, null, null, null);
    }

    /**
     * Sends the mail with its attached reports; "success" when the server took it, otherwise it throws.
     */
    public String sendMail(OutgoingMail mail) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
        query.addSelectColumn(Column.getColumn("OutgoingMailServer", "*"));
        query.addSelectColumn(Column.getColumn("MailPortDetails", "*"));
        query.addSelectColumn(Column.getColumn("OutgoingMailAliases", "*"));
        // Left joins keep a server that has no port row or no alias row; those rows then come back
        // null and the defaults below apply.
        query.addJoin(new Join("OutgoingMailServer", "MailPortDetails", new String[]{"PORTID"}, new String[]{"PORTID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("OutgoingMailServer", "OutgoingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
        DataObject servers = DataAccessUtil.getInstance().get(query);
        // When several servers are enabled, only the row getRow returns is used. When none is
        // enabled, the method throws before any SMTP setup.
        Row server = servers.getRow("OutgoingMailServer");
        if (server == null) {
            throw new Exception("No outgoing mail server is configured");
        }
        Row port = servers.getRow("MailPortDetails");
        Row alias = servers.getRow("OutgoingMailAliases");
        Properties properties = new Properties();
        properties.put("mail.smtp.host", server.getString("HOSTNAME"));
        // Falls back to port 25 when there is no port row or its PORT is null; a row with PORT 587
        // gives "587". The value is stored as a String because Properties.getProperty, which the
        // mail session reads, ignores values that are not Strings.
        properties.put("mail.smtp.port", String.valueOf(port == null || port.get("PORT") == null ? 25L : port.getLong("PORT")));
        // STARTTLS is requested only when TLSENABLED is exactly Boolean.TRUE; null or false keep a
        // plain connection.
        if (port != null && Boolean.TRUE.equals(port.get("TLSENABLED"))) {
            properties.put("mail.smtp.starttls.enable", "true");
        }
        Session session = Session.getInstance(properties);
        MimeMessage message = new MimeMessage(session);
        // Without an alias that has a FROMEMAILID, no From is set here and the sender is left to
        // the session's defaults.
        if (alias != null && alias.get("FROMEMAILID") != null) {
            message.setFrom(new InternetAddress(alias.getString("FROMEMAILID"), alias.getString("SENDERNAME")));
        }
        // InternetAddress.parse splits the comma-separated list and throws AddressException on a
        // malformed address, so nothing is sent.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.toAddress));
        if (mail.ccAddress != null && !mail.ccAddress.isEmpty()) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(mail.ccAddress));
        }
        if (mail.bccAddress != null && !mail.bccAddress.isEmpty()) {
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(mail.bccAddress));
        }
        message.setSubject(mail.title, "UTF-8");
        // A null content type gives "text/plain; charset=UTF-8"; "text/html" gives "text/html;
        // charset=UTF-8".
        String contentType = (mail.contentType == null ? "text/plain" : mail.contentType) + "; charset=UTF-8";
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        // A null description is sent as an empty body, so the multipart always has a first part.
        body.setContent(mail.description == null ? "" : mail.description, contentType);
        multipart.addBodyPart(body);
        if (mail.generatedReports != null) {
            for (int index = 0; index < mail.generatedReports.size(); index++) {
                MimeBodyPart attachment = new MimeBodyPart();
                // the report callers give the file type ("csv", "zip"): its content type, and the name gets it as extension
                String type = mail.attachmentDataSourceType == null ? "application/octet-stream" : mail.attachmentDataSourceType;
                String extension = "";
                // A value with a slash is taken as a full MIME type and used as is, with no
                // extension: "application/pdf" stays that type. "CSV" becomes extension ".csv",
                // with its type from ReportUtil.
                if (!type.contains("/")) {
                    extension = "." + type.toLowerCase();
                    type = ReportUtil.getInstance().getAttachmentType(type);
                }
                attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(mail.generatedReports.get(index).toByteArray(), type)));
                // Titles pair with reports by index. A missing title falls back to "report" plus
                // the index, so the second report of type "csv" with no titles is named
                // "report1.csv".
                attachment.setFileName((mail.reportTitles != null && index < mail.reportTitles.size() ? mail.reportTitles.get(index) : "report" + index) + extension);
                multipart.addBodyPart(attachment);
            }
        }
        message.setContent(multipart);
        // Transport.send opens the connection, sends and closes, and throws MessagingException
        // when the server refuses. So "success" is returned only after the server accepted the
        // mail.
        Transport.send(message);
        LOGGER.fine("Mail sent to " + mail.toAddress);
        return "success";
    }
}
