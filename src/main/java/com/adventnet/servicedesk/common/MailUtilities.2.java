/*
 * Checks that a configured error folder can be reached over a JavaMail Store, an EWS
 * ExchangeService or a Graph client. It records the result code, the folder and its mail count on
 * a FetcherConnectionMap, and saves a folder's identifier, once found by name, back into
 * CommonMailProperties. Other methods read and write the SMTP authentication flag in GlobalConfig,
 * copy extra mail properties into a Properties object, close JavaMail folders and stores, and load
 * incoming, outgoing and port settings. Loaded DataObjects and JSON are kept in a cache keyed by
 * name and registered with the tables they came from. Several lookups narrow rows with a null or
 * not-null criteria chosen by isESMOperation.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequest;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Store;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;
import okhttp3.Request;
import org.json.JSONObject;

public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    /**
     * Lists every table the joined outgoing server query reads, so the cached outgoing DataObject
     * is registered against all four of them.
     */
    private static final List<String> OUTGOINGTABLENAMES = Arrays.asList("OutgoingMailServer", "OutgoingMailAliases", "SMTPAuthLoginInfo", "PasswordInfo");

    /**
     * Works out a result code for the error folder and stores it on connMap with
     * setErrorConnectionResult; nothing is set when either argument is null or the error folder is
     * disabled. The object's runtime type picks the protocol. With no stored identifier the folder
     * is searched by name ignoring case, and exactly one match is needed: none gives 51, several
     * give 52, and a single match's identifier is saved through updateFolderIdentifier.
     */
    private void checkErrorFolderConnectivity(Object object, FetcherConnectionMap connMap) {
        if (object != null && connMap != null) {
            HashMap<String, Object> commonMap;
            try {
                commonMap = connMap.getCommonMailProperties();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Failed to get commonMailProperties and so failed to check error folder connectivity", ex);
                // If the properties cannot be read, the code becomes 54, the same value used for
                // any later failure, and no folder check is done.
                connMap.setErrorConnectionResult(54L);
                return;
            }
            if ((Boolean) commonMap.get("ERRORFOLDERENABLED")) {
                // Zero means no outcome yet; each branch moves it to 1 on success or to one of 50
                // to 54, and the open-and-count steps run only while it is still zero.
                long errRes = 0L;
                try {
                    String folderName = (String) commonMap.get("ERRORFOLDERNAME");
                    String folderId = (String) commonMap.get("ERRORFOLDERIDENTIFIER");
                    if (!isNullOrEmptyString(folderName)) {
                        //If folder name is empty then no need to check for other values.
                        if (object instanceof Store) {
                            Store store = (Store) object;
                            if (isNullOrEmptyString(folderId)) {
                                ArrayList<Folder> errorFolders = new ArrayList<>();
                                // The "*" pattern in JavaMail lists folders at every depth, so
                                // nested folders are compared too, not just top-level ones.
                                for (Folder f : store.getDefaultFolder().list("*")) {
                                    if (folderName.equalsIgnoreCase(f.getName())) {
                                        errorFolders.add(f);
                                    }
                                }
                                if (errorFolders.isEmpty()) {
                                    errRes = 51L;
                                } else {
                                    if (errorFolders.size() > 1) {
                                        errRes = 52L;
                                    } else {
                                        // For JavaMail the full name serves as the identifier that
                                        // getFolder accepts below; errRes stays 0 so the next
                                        // block fetches and counts it.
                                        folderId = errorFolders.get(0).getFullName();
                                        updateFolderIdentifier(folderId);
                                    }
                                }
                            }
                            if (errRes == 0L) {//If errRes is 0 then one error folder present for sure.
                                try {
                                    // Reached both with an identifier stored earlier and with one
                                    // just found; the folder is not opened here, only counted, and
                                    // closeResources later closes it only if it is open.
                                    Folder errorFolder = store.getFolder(folderId);
                                    Long errorMailsCount = (long) errorFolder.getMessageCount();
                                    errRes = 1L;//everything is fine.
                                    connMap.setErrorFolder(errorFolder);
                                    connMap.setErrorMailsCount(errorMailsCount);
                                } catch (MessagingException me) {
                                    logger.log(Level.SEVERE, "Exception when trying to open error folder and get error mail count. Folder ID : {0}", folderId);
                                    logger.log(Level.SEVERE, "Exception trace - ", me);
                                    // A failure to get or count the known folder maps to 53,
                                    // keeping 54 for failures elsewhere in the check.
                                    errRes = 53L;
                                }
                            }
                        } else if (object instanceof ExchangeService) {
                            ExchangeService service = (ExchangeService) object;
                            if (isNullOrEmptyString(folderId)) {
                                ArrayList<microsoft.exchange.webservices.data.core.service.folder.Folder> errorFolders = new ArrayList<>();
                                // The view returns at most ten folders with only id and display
                                // name, searched over the whole tree from Root. The server filter
                                // already matches the name, and the loop rechecks it ignoring
                                // case. With more than ten matches only the first ten come back,
                                // which still counts as several.
                                FolderView fv = new FolderView(10);
                                PropertySet ps = new PropertySet(BasePropertySet.IdOnly);
                                ps.add(FolderSchema.DisplayName);
                                fv.setPropertySet(ps);
                                fv.setTraversal(FolderTraversal.Deep);
                                SearchFilter sf = new SearchFilter.IsEqualTo(FolderSchema.DisplayName, folderName);
                                FindFoldersResults ffr = service.findFolders(WellKnownFolderName.Root, sf, fv);
                                for (microsoft.exchange.webservices.data.core.service.folder.Folder f : ffr.getFolders()) {
                                    if (folderName.equalsIgnoreCase(f.getDisplayName())) {
                                        errorFolders.add(f);
                                    }
                                }
                                if (errorFolders.isEmpty()) {
                                    errRes = 51L;
                                } else {
                                    if (errorFolders.size() > 1) {
                                        errRes = 52L;
                                    } else {
                                        // The EWS unique id becomes the stored identifier and is
                                        // bound to a Folder in the block below.
                                        folderId = errorFolders.get(0).getId().getUniqueId();
                                        updateFolderIdentifier(folderId);
                                    }
                                }
                            }
                            if (errRes == 0L) {
                                try {
                                    //If errRes is 0 then one error folder present for sure.
                                    microsoft.exchange.webservices.data.core.service.folder.Folder errorFolder = microsoft.exchange.webservices.data.core.service.folder.Folder.bind(service, new FolderId(folderId));
                                    Long errorMailsCount = (long) errorFolder.getTotalCount();
                                    errRes = 1L;//everything is fine.
                                    connMap.setErrorFolder(errorFolder);
                                    connMap.setErrorMailsCount(errorMailsCount);
                                } catch (Exception me) {
                                    logger.log(Level.SEVERE, "Exception when trying to open error folder and get error mail count.", me);
                                    errRes = 53L;
                                }
                            }
                        } else if (object instanceof GraphServiceClient) {
                            @SuppressWarnings("unchecked")
                            GraphServiceClient<Request> graphServiceClient = (GraphServiceClient<Request>) object;
                            // errorFolders collects name matches; innerChildFoldersList is a queue
                            // of ids of folders whose own children have not yet been fetched,
                            // filled by searchFolderForName.
                            List<MailFolder> errorFolders = new ArrayList<>();
                            List<String> innerChildFoldersList = new LinkedList<>();
                            if (isNullOrEmptyString(folderId)) {
                                // Top-level folders come 25 to a page with their direct children
                                // expanded, so each page covers two levels without extra calls.
                                MailFolderCollectionPage mailFoldersPage = graphServiceClient.me().mailFolders().buildRequest(new Option[0]).top(25).expand("childFolders").get();
                                if (mailFoldersPage != null) {
                                    List<MailFolder> mailFoldersList = mailFoldersPage.getCurrentPage();
                                    // Pages are walked until getNextPage is null or a page request
                                    // returns null. A null first page leaves errorFolders empty
                                    // and gives 51 once the queue is also empty.
                                    while (mailFoldersList != null) {
                                        for (MailFolder mailFolder : mailFoldersList) {
                                            searchFolderForName(mailFolder, folderName, errorFolders, innerChildFoldersList, false);
                                        }
                                        if (mailFoldersPage.getNextPage() != null) {
                                            MailFolderCollectionRequestBuilder nextPageBuilder = mailFoldersPage.getNextPage();
                                            MailFolderCollectionRequest nextPageRequest = nextPageBuilder.buildRequest(new Option[0]);
                                            mailFoldersPage = nextPageRequest.get();
                                            if (mailFoldersPage != null) {
                                                mailFoldersList = mailFoldersPage.getCurrentPage();
                                            } else {
                                                mailFoldersList = null;
                                            }
                                        } else {
                                            mailFoldersList = null;
                                        }
                                    }
                                }
                                // Breadth-first descent. For Inbox > Projects > Errors, Inbox
                                // arrives on a page with Projects expanded; Projects has children,
                                // so its id is queued. Fetching Projects expands Errors, which
                                // matches. ignoreCurrentFolder is true because the queued folder
                                // was already compared as a child, so it is not counted twice.
                                while (innerChildFoldersList.size() > 0) {
                                    MailFolder mailFolder = graphServiceClient.me().mailFolders(innerChildFoldersList.remove(0)).buildRequest(new Option[0]).expand("childFolders").get();
                                    searchFolderForName(mailFolder, folderName, errorFolders, innerChildFoldersList, true);
                                }
                                if (errorFolders.isEmpty()) {
                                    errRes = 51L;
                                } else if (errorFolders.size() > 1) {
                                    errRes = 52L;
                                } else {
                                    // Unlike the other protocols, the single Graph match already
                                    // carries totalItemCount, so it is used directly and errRes
                                    // becomes 1. That skips the fetch-by-id block below.
                                    MailFolder errorFolder = errorFolders.get(0);
                                    updateFolderIdentifier(errorFolder.id);
                                    errRes = 1L;//everything is fine.
                                    connMap.setErrorFolder(errorFolder);
                                    connMap.setErrorMailsCount(errorFolder.totalItemCount.longValue());
                                }
                            }
                            if (errRes == 0L) {//If errRes is 0 then one error folder present for sure.
                                try {
                                    // Used only when an identifier was already stored: the folder
                                    // is fetched by id and its totalItemCount read.
                                    MailFolder mailFolder = graphServiceClient.me().mailFolders(folderId).buildRequest(new Option[0]).get();
                                    long errorMailsCount = mailFolder.totalItemCount.longValue();
                                    errRes = 1L;//everything is fine.
                                    connMap.setErrorFolder(mailFolder);
                                    connMap.setErrorMailsCount(errorMailsCount);
                                } catch (Exception me) {
                                    logger.log(Level.SEVERE, "Exception when trying to open error folder and get error mail count.", me);
                                    errRes = 53L;
                                }
                            }
                        }
                    } else {
                        // A missing folder name gives 50 without any server call.
                        errRes = 50L;
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Failed to check error folder connectivity.", ex);
                    // Any other failure, including errors while searching for the folder, gives
                    // 54.
                    errRes = 54L;
                }
                // Reached for every outcome once the folder is enabled. This includes 0 when a
                // folder name is set but the object is none of the three client types.
                connMap.setErrorConnectionResult(errRes);
            }
        }
    }

    /**
     * Adds mailFolder, unless ignoreCurrentFolder is set, and each of its expanded children to
     * errorFolders when the display name equals folderName ignoring case. It also queues the ids
     * of children whose childFolderCount is above zero. Only the current page of childFolders is
     * read, and a null folder adds nothing.
     */
    private void searchFolderForName(MailFolder mailFolder, String folderName, List<MailFolder> errorFolders, List<String> innerChildFoldersList, boolean ignoreCurrentFolder) {
        if (mailFolder != null) {
            if (!ignoreCurrentFolder && folderName.equalsIgnoreCase(mailFolder.displayName)) {
                errorFolders.add(mailFolder);
            }
            // childFolders is filled only when the request expanded it; without it there is
            // nothing further to scan.
            List<MailFolder> childFolders = mailFolder.childFolders == null ? null : mailFolder.childFolders.getCurrentPage();
            if (childFolders == null) {
                return;
            }
            for (MailFolder childFolder : childFolders) {
                if (folderName.equalsIgnoreCase(childFolder.displayName)) {
                    errorFolders.add(childFolder);
                }
                // Folders with children of their own are fetched and searched later.
                if (childFolder.childFolderCount.intValue() > 0) {
                    innerChildFoldersList.add(childFolder.id);
                }
            }
        }
    }

    /**
     * Writes the found identifier into the first CommonMailProperties row so later checks can skip
     * the name search. An empty id or an empty table changes nothing. Failures are only logged, so
     * the connectivity result is not affected.
     */
    private void updateFolderIdentifier(String folderId) {
        try {
            if (!isNullOrEmptyString(folderId)) {
                DataObject commonDO = DataAccessUtil.getInstance().get("CommonMailProperties", (Criteria) null);
                if (!commonDO.isEmpty()) {
                    Row r = commonDO.getFirstRow("CommonMailProperties");
                    r.set("ERROR_FOLDER_IDENTIFIER", folderId);
                    commonDO.updateRow(r);
                    ResourcesUtil.getInstance().update(commonDO);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to update error folder identifier.", ex);
        }
    }

    /**
     * Copies each row from getAdditionalMailProperties for the protocol into props, PROPNAME as
     * key and PROPVALUE as value. Rows missing either value are skipped, a later row with the same
     * name overwrites an earlier one, and a null iterator adds nothing.
     */
    public void checkAndAddMailProperties(String protocol, Properties props) throws Exception {
        Iterator iter = getAdditionalMailProperties(protocol);
        if (iter != null) {
            while (iter.hasNext()) {
                Row tempRow = (Row) iter.next();
                String propName = (String) tempRow.get("PROPNAME");
                String propValue = (String) tempRow.get("PROPVALUE");
                if (propName != null && propValue != null) {
                    logger.log(Level.INFO, "Property to be added : {0}, value : {1}", new String[]{propName, propValue});
                    props.setProperty(propName, propValue);
                }
            }
        }
    }

    /**
     * Closes the folder before its store. folder.close(true) expunges messages marked deleted.
     * Null, closed or disconnected arguments are skipped. Errors are logged, not thrown; an error
     * closing the folder also skips closing the store.
     */
    public void closeResources(Folder folder, Store store) {
        try {
            logger.log(Level.INFO, "Before closing folder in closeResources");
            if (folder != null && folder.isOpen()) {
                logger.log(Level.INFO, "folder is open so closing...");
                folder.close(true);
            }
            logger.log(Level.INFO, "before closing store");
            if (store != null && store.isConnected()) {
                logger.log(Level.INFO, "store is connected so closing...");
                store.close();
            }
        } catch (Exception xcep) {
            logger.log(Level.SEVERE, "Exception when closing folder/store", xcep);
        }
    }

    /**
     * Runs only for a javamail connection, where the stored folders are JavaMail Folder objects
     * that the casts accept. The error folder is closed alone first, then the default folder
     * together with the store, so the store is always closed last.
     */
    public void closeResources(FetcherConnectionMap connMap) {
        if (connMap != null && "javamail".equals(connMap.getMailServer())) {
            closeResources((Folder) connMap.getErrorFolder(), null);
            closeResources((Folder) connMap.getDefaultFolder(), connMap.getStoreObject());
        }
    }

    /**
     * Checks the flag with no helpdesk filter.
     */
    public boolean isSMTPAuthRequired(Long accountId) throws Exception {
        return isSMTPAuthRequired(accountId, null);
    }

    /**
     * Reads the REQUIRE_AUTHENTICATION value from the cached global config, narrowed by the
     * isESMOperation criteria. With an MSP license and a nonzero account id the parameter is
     * account-specific: account 5 looks up REQUIRE_AUTHENTICATIONFOR_ACC_5. A given helpdeskID
     * adds a HELPDESKID match. No matching row yields false, as does any value other than "true"
     * ignoring case.
     */
    public boolean isSMTPAuthRequired(Long accountId, Long helpdeskID) throws Exception {
        String data = "false";
        DataObject globalDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        globalDO = globalDO.getDataObject("GlobalConfig", (!isESMOperation()) ? applyNotNullCriteria("GlobalConfig") : applyNullCriteria("GlobalConfig"));
        String gconParameter = "REQUIRE_AUTHENTICATION";
        if (ServiceDeskUtil.isMSPLicense() && accountId != null && !accountId.equals(0L)) {
            gconParameter += "FOR_ACC_" + accountId;
        }
        Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMTPOutgoingMail", 0);
        Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), gconParameter, 0);
        ct1 = ct1.and(ct2);
        if (helpdeskID != null) {
            ct1 = ct1.and(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskID, 0);
        }
        Object obj = globalDO.getValue("GlobalConfig", "PARAMVALUE", ct1);
        if (obj != null) {
            data = obj.toString();
        }
        logger.log(Level.INFO, " Is SMTP Authentication Required : {0}", data);

        return Boolean.parseBoolean(data);
    }

    /**
     * Sets the flag with no account, so the plain REQUIRE_AUTHENTICATION parameter is used.
     */
    public void setSMTPAuthentication(boolean isRequired) throws Exception {
        setSMTPAuthentication(isRequired, null);
    }

    /**
     * Upserts the GlobalConfig row under the same parameter name isSMTPAuthRequired builds. It
     * queries by category, parameter and the isESMOperation criteria, then adds a row when none
     * matches and otherwise updates the first match. A new row gets only CATEGORY, PARAMETER and
     * PARAMVALUE. Failures are logged and rethrown.
     */
    public void setSMTPAuthentication(boolean isRequired, Long accountId) throws Exception {
        try {
            String gconCategory = "SMTPOutgoingMail";
            String gconParameter = "REQUIRE_AUTHENTICATION";
            if (ServiceDeskUtil.isMSPLicense() && accountId != null && !accountId.equals(0L)) {
                gconParameter += "FOR_ACC_" + accountId;
            }
            // Stored as the text true or false, which Boolean.parseBoolean in isSMTPAuthRequired
            // reads back.
            String data = "" + isRequired;
            String table = "GlobalConfig";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
            sq.addSelectColumn(Column.getColumn(table, "*"));
            Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), gconCategory, 0);
            Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), gconParameter, 0);
            ct1 = ct1.and(ct2);
            ct1 = ct1.and(isESMOperation() ? applyNullCriteria("GlobalConfig") : applyNotNullCriteria("GlobalConfig"));
            sq.setCriteria(ct1);
            DataObject dObject = DataAccessUtil.getInstance().get(sq);
            if (dObject.isEmpty()) {
                Row row = new Row(table);
                row.set("CATEGORY", gconCategory);
                row.set("PARAMETER", gconParameter);
                row.set("PARAMVALUE", data);
                dObject.addRow(row);
                ResourcesUtil.getInstance().add(dObject);
            } else {
                Row row = dObject.getFirstRow(table);
                row.set("PARAMVALUE", data);
                dObject.updateRow(row);
                ResourcesUtil.getInstance().update(dObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while setting SMTPAuthentication", e);
            throw e;
        }
    }

    /**
     * Loads all IncomingMailServer rows once and keeps them under INCOMING_MAIL_SERVER through
     * CacheUtil, tied to that table; later calls return the cached object while it is present. No
     * ESM criteria is applied.
     */
    public DataObject getIncomingMailServerDetails() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("IncomingMailServer");
        DataObject mailDO = (DataObject) CacheUtil.getFromCache("INCOMING_MAIL_SERVER");
        if (mailDO == null) {
            mailDO = DataAccessUtil.getInstance().get("IncomingMailServer", (Criteria) null);
            CacheUtil.addToCache("INCOMING_MAIL_SERVER", mailDO, tableNames);
        }
        return mailDO;
    }

    /**
     * Same cache-or-load pattern as the incoming mail server, for the IncomingEWSServer table
     * under INCOMING_EWS_SERVER.
     */
    public DataObject getIncomingEWSServerDetails() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("IncomingEWSServer");
        DataObject mailDO = (DataObject) CacheUtil.getFromCache("INCOMING_EWS_SERVER");
        if (mailDO == null) {
            mailDO = DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria) null);
            CacheUtil.addToCache("INCOMING_EWS_SERVER", mailDO, tableNames);
        }
        return mailDO;
    }

    /**
     * Loads MailPortDetails, keeps only rows matching the isESMOperation criteria, and caches the
     * filtered copy. A cache hit returns it without filtering again.
     */
    public DataObject getMailPortDetails() throws Exception {
        List<String> tableNames = Arrays.asList("MailPortDetails");
        DataObject portDO = (DataObject) getFromCache("MAIL_PORT_DETAILS", tableNames);
        if (portDO == null) {
            portDO = DataAccessUtil.getInstance().get("MailPortDetails", (Criteria) null);
            portDO = portDO.getDataObject("MailPortDetails", !isESMOperation() ? applyNotNullCriteria("MailPortDetails") : applyNullCriteria("MailPortDetails"));
            addToCache("MAIL_PORT_DETAILS", portDO, tableNames);
        }
        return portDO;
    }

    /**
     * Builds {"basic": {type: {port, tls}}, "oauth": {...}} from the port rows, keyed by
     * EMAILTYPE, and caches it. Under an MSP license the rows are filtered by account and the key
     * carries it. Account 0 becomes null, giving the key MAIL_PORT_DETAILS_JSON_null, while a null
     * account keeps the plain key; both filter on a null ACCOUNTID. Without MSP all rows are used
     * under the plain key.
     */
    public JSONObject getMailPortDetailsJson(Long accountId) {
        List<String> tableNames = Arrays.asList("MailPortDetails");
        String cacheKey = "MAIL_PORT_DETAILS_JSON";
        if (ServiceDeskUtil.isMSPLicense() && accountId != null) {
            if (accountId.equals(0L)) {
                accountId = null;
            }
            cacheKey += "_" + accountId;
        }
        JSONObject mailPortDetailsJson = (JSONObject) getFromCache(cacheKey, tableNames);
        if (mailPortDetailsJson == null) {
            mailPortDetailsJson = new JSONObject();
            try {
                DataObject mailPortDetailsDO = getMailPortDetails();
                if (mailPortDetailsDO != null && !mailPortDetailsDO.isEmpty()) {
                    JSONObject basicJson = new JSONObject();
                    JSONObject oauthJson = new JSONObject();
                    Criteria cri = null;
                    if (ServiceDeskUtil.isMSPLicense()) {
                        cri = new Criteria(new Column("MailPortDetails", "ACCOUNTID"), accountId, 0);
                    }
                    Iterator mailPortDetailsRows = mailPortDetailsDO.getRows("MailPortDetails", cri);
                    while (mailPortDetailsRows.hasNext()) {
                        Row mailPortDetailRow = (Row) mailPortDetailsRows.next();
                        JSONObject protocolDetail = new JSONObject();
                        protocolDetail.put("port", mailPortDetailRow.getLong("PORT"));
                        protocolDetail.put("tls", mailPortDetailRow.getBoolean("TLSENABLED"));
                        // Rows whose AUTHTYPEID maps to BASIC go under basic and every other type
                        // under oauth. A repeated EMAILTYPE within one group keeps the last row
                        // read.
                        if (MailAuthType.BASIC == MailAuthType.fromId(mailPortDetailRow.getLong("AUTHTYPEID"))) {
                            basicJson.put(mailPortDetailRow.getString("EMAILTYPE"), protocolDetail);
                        } else {
                            oauthJson.put(mailPortDetailRow.getString("EMAILTYPE"), protocolDetail);
                        }
                    }
                    mailPortDetailsJson.put("basic", basicJson);
                    mailPortDetailsJson.put("oauth", oauthJson);
                }
                // Cached even when there are no rows, so an empty object is returned while the
                // entry lasts; an exception skips caching and returns whatever was built so far.
                addToCache(cacheKey, mailPortDetailsJson, tableNames);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while getting mail port details as JSON.", ex);
            }
        }
        return mailPortDetailsJson;
    }

    /**
     * Returns the outgoing server data from the cache, or runs the joined query once and caches
     * its result against all four tables it reads.
     */
    public DataObject getOutgoingJavaMailServer() throws Exception {
        DataObject mailDO = (DataObject) getFromCache("OUTGOING_MAIL_SERVER", OUTGOINGTABLENAMES);
        if (mailDO == null) {
            mailDO = DataAccessUtil.getInstance().get(getOutgoingJavaMailServerQuery());
            addToCache("OUTGOING_MAIL_SERVER", mailDO, OUTGOINGTABLENAMES);
        }
        return mailDO;
    }

    /**
     * Starts at OutgoingMailServer, joins aliases and SMTP login info on SERVERID, and joins
     * PasswordInfo to the login info on PASSWORDID. It selects all server, login and password
     * columns but only three alias columns. The isESMOperation check picks the criteria on
     * OutgoingMailServer. Being protected, it can be overridden to change the query
     * getOutgoingJavaMailServer runs.
     */
    protected SelectQuery getOutgoingJavaMailServerQuery() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailServer", "*"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "FROMEMAILID"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "SENDERNAME"));
        sq.addSelectColumn(Column.getColumn("SMTPAuthLoginInfo", "*"));
        sq.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
        Join join1 = new Join("OutgoingMailServer", "OutgoingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, 1);
        sq.addJoin(join1);
        Join join2 = new Join("OutgoingMailServer", "SMTPAuthLoginInfo", new String[]{"SERVERID"}, new String[]{"SERVERID"}, 1);
        sq.addJoin(join2);
        Join join3 = new Join("SMTPAuthLoginInfo", "PasswordInfo", new String[]{"PASSWORDID"}, new String[]{"PASSWORDID"}, 1);
        sq.addJoin(join3);
        Criteria portalOrEsmCriteria = !isESMOperation() ? applyNotNullCriteria("OutgoingMailServer") : applyNullCriteria("OutgoingMailServer");
        sq.setCriteria(portalOrEsmCriteria);

        return sq;
    }
}
