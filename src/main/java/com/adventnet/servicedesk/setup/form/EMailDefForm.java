/*
 * Carries the values submitted on the mail-server settings page, one private String field per
 * input with bean-style getters and, for most, setters. Nothing here parses, checks or defaults a
 * value, so each field is null until set, and numeric inputs such as the fetch interval or the
 * error threshold stay text. Fields form groups by prefix: incoming or inc for the receiving
 * server, outgoing or out for the sending one, with Java, Ews and Graph naming the connection kind
 * and Oauth the token login. The mail type, option and auth-type fields tell which group describes
 * a submission.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The admin mail-server settings form: the incoming and outgoing server fields (JavaMail, EWS
 * and Graph, basic or OAuth login) and the common incoming-mail properties. Every value is the
 * submitted text.
 */
public class EMailDefForm extends ActionForm {

    /**
     * With incomingMailOption, outgoingMailOption, incAuthType and outAuthType, this decides which
     * of the server field groups below describe the submission; the form itself stores all of them
     * regardless.
     */
    private String mailType;
    private String incomingMailOption;
    private String outgoingMailOption;
    private String incAuthType;
    private String outAuthType;
    private String incomingHost;
    private String incomingEmailType;
    private String userName;
    private String toEmail;
    /**
     * EWS server fields for incoming and outgoing mail; the form holds them only as text, so the
     * URL is not checked for shape here.
     */
    private String incomingEwsUrl;
    private String incomingEwsUsername;
    private String incomingEwsEmailAddress;
    private String outgoingHost;
    private String outgoingEwsUrl;
    /**
     * OAuth login fields grouped by incoming server kind (JavaMail as incJava, EWS as incEws,
     * Graph as incGraph), then outgoing Graph. Each group has its own grant type and mailbox
     * address fields, so changing one kind leaves the others untouched.
     */
    private String incJavaOauthGrantType;
    private String incJavaOauthPrimaryEmail;
    private String incJavaOauthUsername;
    private String incJavaOauthHost;
    private String incJavaOauthEmail;
    private String incJavaOauthProto;
    private String incEwsOauthGrantType;
    private String incEwsOauthPrimaryEmail;
    private String incEwsOauthUsername;
    private String incEwsOauthConnectUrl;
    private String incEwsOauthEmail;
    private String incGraphOauthGrantType;
    private String incGraphPrimaryEmail;
    private String incGraphEmail;
    private String incGraphOauthClientId;
    private String outGraphEmail;
    private String outGraphOauthClientId;
    /**
     * Minutes between fetches, kept as text; the caller must parse it, and empty or non-numeric
     * input is not rejected here.
     */
    private String fetchInterval;
    private String disableNewRequest;
    private String exceptionList;
    /**
     * A debug switch and, in mailDebugPeriodDays, a day count, both kept as the submitted text.
     */
    private String enableDebug;
    private String mailDebugPeriodDays;
    /**
     * Error folder name, threshold and errorNotification are kept as the submitted text; the
     * threshold becomes a number only once a caller parses it.
     */
    private String errorFolderName;
    private String errorFolderThreshold;
    private String errorNotification;

    /**
     * Which settings the form carries: "incoming" or "outgoing".
     */
    public String getMailType() {
        return mailType;
    }

    /**
     * Stores the value as given: nothing checks it against "incoming" or "outgoing", so null or
     * other text is kept.
     */
    public void setMailType(String mailType) {
        this.mailType = mailType;
    }

    /**
     * Incoming server kind: "javamail", "ews" or "graph".
     */
    public String getIncomingMailOption() {
        return incomingMailOption;
    }

    /**
     * No check against the three server kinds listed above; the same holds for every other setter
     * in this form.
     */
    public void setIncomingMailOption(String incomingMailOption) {
        this.incomingMailOption = incomingMailOption;
    }

    /**
     * Outgoing server kind: "javamail", "ews" or "graph".
     */
    public String getOutgoingMailOption() {
        return outgoingMailOption;
    }

    public void setOutgoingMailOption(String outgoingMailOption) {
        this.outgoingMailOption = outgoingMailOption;
    }

    /**
     * Incoming auth type: "basic" or "oauth".
     */
    public String getIncAuthType() {
        return incAuthType;
    }

    public void setIncAuthType(String incAuthType) {
        this.incAuthType = incAuthType;
    }

    /**
     * Outgoing auth type: "basic" or "oauth".
     */
    public String getOutAuthType() {
        return outAuthType;
    }

    public void setOutAuthType(String outAuthType) {
        this.outAuthType = outAuthType;
    }

    public String getIncomingHost() {
        return incomingHost;
    }

    public void setIncomingHost(String incomingHost) {
        this.incomingHost = incomingHost;
    }

    /**
     * Incoming protocol: pop3, pop3s, imap or imaps.
     */
    public String getIncomingEmailType() {
        return incomingEmailType;
    }

    public void setIncomingEmailType(String incomingEmailType) {
        this.incomingEmailType = incomingEmailType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToEmail() {
        return toEmail;
    }

    public void setToEmail(String toEmail) {
        this.toEmail = toEmail;
    }

    /**
     * From here on several fields have only a getter declared in this class, so this class's own
     * code never assigns them.
     */
    public String getIncomingEwsUrl() {
        return incomingEwsUrl;
    }

    public String getIncomingEwsUsername() {
        return incomingEwsUsername;
    }

    public String getIncomingEwsEmailAddress() {
        return incomingEwsEmailAddress;
    }

    public String getOutgoingHost() {
        return outgoingHost;
    }

    public void setOutgoingHost(String outgoingHost) {
        this.outgoingHost = outgoingHost;
    }

    public String getOutgoingEwsUrl() {
        return outgoingEwsUrl;
    }

    public String getIncJavaOauthGrantType() {
        return incJavaOauthGrantType;
    }

    public void setIncJavaOauthGrantType(String incJavaOauthGrantType) {
        this.incJavaOauthGrantType = incJavaOauthGrantType;
    }

    public String getIncJavaOauthPrimaryEmail() {
        return incJavaOauthPrimaryEmail;
    }

    public String getIncJavaOauthUsername() {
        return incJavaOauthUsername;
    }

    public String getIncJavaOauthHost() {
        return incJavaOauthHost;
    }

    public String getIncJavaOauthEmail() {
        return incJavaOauthEmail;
    }

    public String getIncJavaOauthProto() {
        return incJavaOauthProto;
    }

    public String getIncEwsOauthGrantType() {
        return incEwsOauthGrantType;
    }

    public String getIncEwsOauthPrimaryEmail() {
        return incEwsOauthPrimaryEmail;
    }

    public String getIncEwsOauthUsername() {
        return incEwsOauthUsername;
    }

    public String getIncEwsOauthConnectUrl() {
        return incEwsOauthConnectUrl;
    }

    public String getIncEwsOauthEmail() {
        return incEwsOauthEmail;
    }

    public String getIncGraphOauthGrantType() {
        return incGraphOauthGrantType;
    }

    public String getIncGraphPrimaryEmail() {
        return incGraphPrimaryEmail;
    }

    public String getIncGraphEmail() {
        return incGraphEmail;
    }

    public String getIncGraphOauthClientId() {
        return incGraphOauthClientId;
    }

    public String getOutGraphEmail() {
        return outGraphEmail;
    }

    public String getOutGraphOauthClientId() {
        return outGraphOauthClientId;
    }

    /**
     * Minutes between two mail fetches.
     */
    public String getFetchInterval() {
        return fetchInterval;
    }

    /**
     * Accepts any text; the value is parsed, if at all, by whoever reads the form.
     */
    public void setFetchInterval(String fetchInterval) {
        this.fetchInterval = fetchInterval;
    }

    public String getDisableNewRequest() {
        return disableNewRequest;
    }

    /**
     * Text flag stored as submitted; the form does not turn it into a boolean.
     */
    public void setDisableNewRequest(String disableNewRequest) {
        this.disableNewRequest = disableNewRequest;
    }

    public String getExceptionList() {
        return exceptionList;
    }

    /**
     * The whole list as one string; splitting it into entries is left to the reader.
     */
    public void setExceptionList(String exceptionList) {
        this.exceptionList = exceptionList;
    }

    public String getEnableDebug() {
        return enableDebug;
    }

    public void setEnableDebug(String enableDebug) {
        this.enableDebug = enableDebug;
    }

    public String getMailDebugPeriodDays() {
        return mailDebugPeriodDays;
    }

    public void setMailDebugPeriodDays(String mailDebugPeriodDays) {
        this.mailDebugPeriodDays = mailDebugPeriodDays;
    }

    public String getErrorFolderName() {
        return errorFolderName;
    }

    public void setErrorFolderName(String errorFolderName) {
        this.errorFolderName = errorFolderName;
    }

    public String getErrorFolderThreshold() {
        return errorFolderThreshold;
    }

    public void setErrorFolderThreshold(String errorFolderThreshold) {
        this.errorFolderThreshold = errorFolderThreshold;
    }

    public String getErrorNotification() {
        return errorNotification;
    }

    public void setErrorNotification(String errorNotification) {
        this.errorNotification = errorNotification;
    }
}
