package com.calvodex.servicedesk.mailutils;

/**
 * One mail to be sent: addresses, subject (title), body (description) and its content type, the
 * module it belongs to and whether it is a system notification. Built with OutgoingMailBuilder.
 */
public class OutgoingMail {

    public String toAddress;
    public String ccAddress;
    public String title;
    public String description;
    public String contentType;
    public String module;
    public boolean systemNotification;
    public boolean sensitiveEmail;
    public String bccAddress;
    public String attachmentDataSourceType;
    public boolean hasBase64InlineImage;
    public java.util.List<String> reportTitles;
    public java.util.List<java.io.ByteArrayOutputStream> generatedReports;

    OutgoingMail() {
    }
}
