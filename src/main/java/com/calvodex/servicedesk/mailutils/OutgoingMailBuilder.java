package com.calvodex.servicedesk.mailutils;

/**
 * Builds an OutgoingMail step by step; build() hands the mail over.
 */
public class OutgoingMailBuilder {

    private final OutgoingMail mail = new OutgoingMail();

    public OutgoingMailBuilder setToAddress(String toAddress) {
        mail.toAddress = toAddress;
        return this;
    }

    public OutgoingMailBuilder setContentType(String contentType) {
        mail.contentType = contentType;
        return this;
    }

    public OutgoingMailBuilder setDescription(String description) {
        mail.description = description;
        return this;
    }

    public OutgoingMailBuilder setTitle(String title) {
        mail.title = title;
        return this;
    }

    /**
     * Marks the mail as sensitive (for example one carrying a verification code): its body must not be kept or
     * logged once sent.
     */
    public OutgoingMailBuilder setSensitiveEmail(boolean sensitiveEmail) {
        mail.sensitiveEmail = sensitiveEmail;
        return this;
    }

    public OutgoingMailBuilder setSystemNotification(boolean systemNotification) {
        mail.systemNotification = systemNotification;
        return this;
    }

    public OutgoingMailBuilder setCcAddress(String ccAddress) {
        mail.ccAddress = ccAddress;
        return this;
    }

    public OutgoingMailBuilder setBccAddress(String bccAddress) {
        mail.bccAddress = bccAddress;
        return this;
    }

    /**
     * The content type of the attached reports (for example "application/pdf").
     */
    public OutgoingMailBuilder setAttachmentDataSourceType(String attachmentDataSourceType) {
        mail.attachmentDataSourceType = attachmentDataSourceType;
        return this;
    }

    /**
     * The file names of the attached reports, in the order of setGeneratedReports.
     */
    public OutgoingMailBuilder setReportTitles(java.util.List<String> reportTitles) {
        mail.reportTitles = reportTitles;
        return this;
    }

    public OutgoingMailBuilder setGeneratedReports(java.util.List<java.io.ByteArrayOutputStream> generatedReports) {
        mail.generatedReports = generatedReports;
        return this;
    }

    /**
     * The HTML body carries images inline as base64 data URIs.
     */
    public OutgoingMailBuilder setHasBase64InlineImage(boolean hasBase64InlineImage) {
        mail.hasBase64InlineImage = hasBase64InlineImage;
        return this;
    }

    public OutgoingMail build() {
        return mail;
    }
}
