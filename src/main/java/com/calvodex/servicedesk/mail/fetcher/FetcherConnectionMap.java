package com.calvodex.servicedesk.mail.fetcher;

import com.calvodex.servicedesk.mailutils.MailAuthType;

import jakarta.mail.Session;
import jakarta.mail.Store;

import java.util.HashMap;

/**
 * What one connection to an incoming mail server produced: the result code of the connection
 * (1 connected, other values are error codes), the open store or service, the mailbox folder and
 * the error folder with their message counts, and the common mail properties in force.
 */
public class FetcherConnectionMap {

    private final String mailServer;
    private long connectionResult;
    private Long errorConnectionResult;
    private HashMap<String, Object> commonMailProperties;
    private MailAuthType authType;
    private String protocol;
    private Store storeObject;
    private Session sessionObject;
    private boolean isImapConnection;
    private Object exchangeServiceObject;
    private Object graphClientObject;
    private Object defaultFolder;
    private Object errorFolder;
    private Long pendingCount;
    private Long errorMailsCount;

    /**
     * @param mailServer the kind of server connected to: "javamail", "ews" or "graph"
     */
    public FetcherConnectionMap(String mailServer) {
        this.mailServer = mailServer;
    }

    public String getMailServer() {
        return mailServer;
    }

    public long getConnectionResult() {
        return connectionResult;
    }

    public void setConnectionResult(long connectionResult) {
        this.connectionResult = connectionResult;
    }

    /**
     * The result of opening the error folder; null when the error folder was not tried.
     */
    public Long getErrorConnectionResult() {
        return errorConnectionResult;
    }

    public void setErrorConnectionResult(Long errorConnectionResult) {
        this.errorConnectionResult = errorConnectionResult;
    }

    public HashMap<String, Object> getCommonMailProperties() {
        return commonMailProperties;
    }

    public void setCommonMailProperties(HashMap<String, Object> commonMailProperties) {
        this.commonMailProperties = commonMailProperties;
    }

    public MailAuthType getAuthType() {
        return authType;
    }

    public void setAuthType(MailAuthType authType) {
        this.authType = authType;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Store getStoreObject() {
        return storeObject;
    }

    public void setStoreObject(Store storeObject) {
        this.storeObject = storeObject;
    }

    public void setSessionObject(Session sessionObject) {
        this.sessionObject = sessionObject;
    }

    public boolean isImapConnection() {
        return isImapConnection;
    }

    public void setIsImapConnection(boolean isImapConnection) {
        this.isImapConnection = isImapConnection;
    }

    public void setExchangeServiceObject(Object exchangeServiceObject) {
        this.exchangeServiceObject = exchangeServiceObject;
    }

    public void setGraphClientObject(Object graphClientObject) {
        this.graphClientObject = graphClientObject;
    }

    /**
     * The mailbox folder: a jakarta.mail Folder, an EWS Folder or a Graph MailFolder.
     */
    public Object getDefaultFolder() {
        return defaultFolder;
    }

    public void setDefaultFolder(Object defaultFolder) {
        this.defaultFolder = defaultFolder;
    }

    public Object getErrorFolder() {
        return errorFolder;
    }

    public void setErrorFolder(Object errorFolder) {
        this.errorFolder = errorFolder;
    }

    public Long getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(Long pendingCount) {
        this.pendingCount = pendingCount;
    }

    public Long getErrorMailsCount() {
        return errorMailsCount;
    }

    public void setErrorMailsCount(Long errorMailsCount) {
        this.errorMailsCount = errorMailsCount;
    }
}
