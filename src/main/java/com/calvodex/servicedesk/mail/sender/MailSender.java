/*
 * Sends one test mail through whichever outgoing server MailUtilities reports as selected and
 * reports the outcome as JSON instead of throwing. sendSampleMail runs the pre-send hook,
 * sanitizes the body, asks MailUtilities for a SenderConnectionMap and then hands it to one of
 * three senders: SMTP via JavaMail, EWS or Graph. Each sender reads only its own client from the
 * map (session, Exchange service or Graph client) and builds the message from the OutgoingMail's
 * title, description, contentType, toAddress and ccAddress. Success and failure are both counted
 * in SenderStatistics, and failures are also logged through MailUtilities.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.UserSendMailParameterSet;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import org.json.JSONObject;

/**
 * Sends mail through the selected outgoing server of the current helpdesk: SMTP (JavaMail),
 * Exchange EWS or Microsoft Graph, as MailUtilities configures it.
 */
public class MailSender {

    private static final Logger LOGGER = Logger.getLogger(MailSender.class.getName());
    private static final MailSender INSTANCE = new MailSender();

    private MailSender() {
    }

    public static MailSender getInstance() {
        return INSTANCE;
    }

    public String getSampleSubject() {
        return "Test mail from the help desk";
    }

    public String getSampleMailContent() {
        return "<html><body><p>This is a test mail sent while checking the outgoing mail server settings.</p>"
                + "<p>The settings work: the server accepted this mail.</p></body></html>";
    }

    /**
     * Sends the mail and tells how it went: {"response_status":{"status":"success"}} or
     * {"response_status":{"status":"failure","exception":<text>}}. Never throws.
     */
    public JSONObject sendSampleMail(OutgoingMail mail) {
        JSONObject responseStatus = new JSONObject();
        // Computed before the try so the success and failure branches record against the same
        // helpdesk; under an ESM operation it is null.
        Long portalId = MailUtilities.isESMOperation() ? null : MDHThreadLocal.getHelpdesk();
        try {
            MailUtilities mailUtilities = MailUtilities.getInstance();
            String mailServer = mailUtilities.getSelectedOutgoingServer();
            // Thrown inside the try so that a missing server becomes a "failure" response with
            // this text, not an exception to the caller.
            if (mailServer == null) {
                throw new Exception("No outgoing mail server is enabled");
            }
            // The hook and the sanitizing run before the connection map is fetched, so every send
            // path below reads the sanitized description.
            mailUtilities.preHookForSendMail(mail);
            mail.description = mailUtilities.sanitizeContent(mail.description);
            SenderConnectionMap connectionMap = mailUtilities.getOutgoingConnectionMap(mailServer);
            // Only "javamail" and "ews" are matched by name; any other value, including "graph",
            // goes to the Graph sender.
            if ("javamail".equals(mailServer)) {
                sendJavaMail(connectionMap, mail);
            } else if ("ews".equals(mailServer)) {
                sendEWSMail(connectionMap, mail);
            } else {
                sendGraphMail(connectionMap, mail);
            }
            SenderStatistics.record(portalId, true);
            responseStatus.put("status", "success");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Sending the sample mail failed", ex);
            SenderStatistics.record(portalId, false);
            MailUtilities.getInstance().logSendingError(mail, ex);
            responseStatus.put("status", "failure");
            // Prefers the wrapped cause's message, as send errors often wrap the real one;
            // String.valueOf turns a null message into the text "null".
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            responseStatus.put("exception", String.valueOf(cause.getMessage()));
        }
        return new JSONObject().put("response_status", responseStatus);
    }

    private static String getContentType(OutgoingMail mail) {
        // A null type defaults to HTML. EWS and Graph only test whether the type contains "html",
        // so "text/plain" gives a plain-text body and "text/html" gives HTML.
        return mail.contentType == null ? "text/html" : mail.contentType;
    }

    private void sendJavaMail(SenderConnectionMap connectionMap, OutgoingMail mail) throws Exception {
        MimeMessage message = new MimeMessage(connectionMap.getSession());
        // The third argument encodes the display name in UTF-8, so non-ASCII sender names survive
        // in the header.
        message.setFrom(new InternetAddress(connectionMap.getFromAddress(), connectionMap.getFromName(), "UTF-8"));
        // InternetAddress.parse reads a comma-separated list, whereas EWS and Graph use split,
        // which also accepts semicolons; CC is left unset when null or empty.
        message.setRecipients(RecipientType.TO, InternetAddress.parse(mail.toAddress));
        if (mail.ccAddress != null && !mail.ccAddress.isEmpty()) {
            message.setRecipients(RecipientType.CC, InternetAddress.parse(mail.ccAddress));
        }
        message.setSubject(mail.title, "UTF-8");
        // The charset is appended to the content type so the body is sent as UTF-8.
        message.setContent(mail.description, getContentType(mail) + "; charset=UTF-8");
        message.setSentDate(new Date());
        Transport.send(message);
    }

    private void sendEWSMail(SenderConnectionMap connectionMap, OutgoingMail mail) throws Exception {
        EmailMessage message = new EmailMessage(connectionMap.getExchangeService());
        message.setSubject(mail.title);
        MessageBody body = new MessageBody(mail.description);
        body.setBodyType(getContentType(mail).contains("html") ? BodyType.HTML : BodyType.Text);
        message.setBody(body);
        for (String address : split(mail.toAddress)) {
            message.getToRecipients().add(address);
        }
        for (String address : split(mail.ccAddress)) {
            message.getCcRecipients().add(address);
        }
        message.send();
    }

    private void sendGraphMail(SenderConnectionMap connectionMap, OutgoingMail mail) throws Exception {
        Message message = new Message();
        message.subject = mail.title;
        message.body = new ItemBody();
        message.body.contentType = getContentType(mail).contains("html") ? com.microsoft.graph.models.BodyType.HTML : com.microsoft.graph.models.BodyType.TEXT;
        message.body.content = mail.description;
        message.toRecipients = toRecipients(mail.toAddress);
        message.ccRecipients = toRecipients(mail.ccAddress);
        // Sending waits for a Graph request slot; if none is granted the mail fails here, and the
        // finally below releases only a slot that was actually taken.
        if (!GraphUtil.acquireLock()) {
            throw new Exception("Timed out waiting for a Graph request slot");
        }
        try {
            // saveToSentItems is false, so the test mail is not kept in the sender's Sent Items
            // folder.
            connectionMap.getGraphServiceClient().me()
                    .sendMail(UserSendMailParameterSet.newBuilder().withMessage(message).withSaveToSentItems(Boolean.FALSE).build())
                    .buildRequest().post();
        } finally {
            GraphUtil.releaseLock();
        }
    }

    private static List<String> split(String addresses) {
        List<String> list = new ArrayList<>();
        if (addresses != null) {
            for (String address : addresses.split("[,;]")) {
                if (!address.trim().isEmpty()) {
                    list.add(address.trim());
                }
            }
        }
        return list;
    }

    private static List<Recipient> toRecipients(String addresses) {
        // Each address becomes a Graph Recipient with just an address and no display name; an
        // empty list means no recipients of that kind.
        List<Recipient> recipients = new ArrayList<>();
        for (String address : split(addresses)) {
            Recipient recipient = new Recipient();
            recipient.emailAddress = new EmailAddress();
            recipient.emailAddress.address = address;
            recipients.add(recipient);
        }
        return recipients;
    }
}
