package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailUtilities {
    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    /**
     * Returns the HELPDESKID of the first clash, or -1. A JavaMail server clashes when its host
     * equals the EWS URL's host and its login matches, or when any of its aliases is one of the
     * candidate addresses. An EWS server clashes on an exact URL plus login match, or on a shared
     * address. Graph servers are checked last, by address only.
     */
    private Long checkDuplicationForIncomingEWSMailServer(String ewsURL, String username, String emaildID) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("IncomingMailServer"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HOSTNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HELPDESKID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "EMAILID"));
        // The join brings in alias rows so that each server's addresses can be read later from the
        // same DataObject without a second query.
        Join join = new Join("IncomingMailServer", "IncomingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, 2);
        sq.addJoin(join);
        // Per the log lines, comparator 1 on HELPDESKID against the current helpdesk limits the
        // rows to other portals, and comparator 0 keeps only ISENABLED rows.
        Criteria criteria = new Criteria(Column.getColumn("IncomingMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        // This must come after setCriteria, because addRetiredPortalCriteria ANDs its condition
        // onto the criteria already set.
        addRetiredPortalCriteria(sq, "IncomingMailServer");
        DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);
        // The login is split once here and reused for every row compared below.
        HashMap<String, String> userDomainMap = getUserAndDomain(username);
        ArrayList<String> currentEwsMailIds = new ArrayList<String>(Arrays.asList(getAliasesAsString(emaildID).split(",")));
        // The login name itself joins the candidate addresses, so a stored alias equal to the EWS
        // username also counts as a clash.
        currentEwsMailIds.add(username);
        //When the two config is of different type, then duplication has to be checked based on hostname and username.
        logger.log(Level.INFO,"Checking Duplication for Incoming EwsMailServer with Incoming JavaMailServer of other portals");
        if (!dobj.isEmpty()) {
            String hostname = "";
            try {
                // If the URL cannot be parsed, hostname stays empty. The host test then matches
                // only rows whose HOSTNAME is also empty, and checking goes on with aliases.
                hostname = new URI(ewsURL).getHost();
            } catch (URISyntaxException e) {
                logger.log(Level.INFO, "Exception while handling the EWS URL", e);
            }
            Iterator itr = dobj.getRows("IncomingMailServer");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String jUsername = (String) row.get("USERNAME");
                String jHostname = (String) row.get("HOSTNAME");
                // Both conditions are needed. The same login on a different host, or a different
                // login on the same host, is not a clash here.
                if (hostname.equalsIgnoreCase(jHostname) && checkForDuplicateUsername(userDomainMap,jUsername)) {
                    logger.log(Level.INFO,"DUPLICATE_ERROR : Hostname and username is already configured in another portal for Incoming JavaMailServer");
                    return (Long)row.getLong("HELPDESKID");
                }
                // Picks out of the joined result only the alias rows of this server, matched by
                // SERVERID.
                DataObject aliasesDO = dobj.getDataObject("IncomingMailAliases",new Criteria(new Column("IncomingMailAliases", "SERVERID"), (Object)row.getLong("SERVERID"), 0));
                for (Iterator<Row> aliasesIterator = aliasesDO.getRows("IncomingMailAliases"); aliasesIterator.hasNext(); ) {
                    Row aliasesRow = aliasesIterator.next();
                    // Stored aliases are lowercased and trimmed before lookup. The candidate list
                    // is compared as it was built, so matching depends on its case.
                    if (currentEwsMailIds.contains(aliasesRow.getString("EMAILID").toLowerCase().trim())) {
                        logger.log(Level.INFO,"DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming JavaMailServer");
                        return (Long)row.getLong("HELPDESKID");
                    }
                }
            }
        }
        // The second query reuses the criteria pattern, with helpdesk and ISENABLED, on the EWS
        // table, which has no alias table joined.
        sq = new SelectQueryImpl(Table.getTable("IncomingEWSServer"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "SERVERURL"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "HELPDESKID"));
        criteria = new Criteria(Column.getColumn("IncomingEWSServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingEWSServer");
        dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if (!dobj.isEmpty()) {
            for (Iterator itr = dobj.getRows("IncomingEWSServer"); itr.hasNext(); ) {
                Row row = (Row) itr.next();
                String serverurl = row.getString("SERVERURL");
                String loginname = row.getString("USERNAME");
                String ewsMailId = row.getString("EMAILID").toLowerCase().trim();
                // Unlike the JavaMail branch, the full URL is compared case-sensitively, not just
                // its host.
                if (ewsURL.equals(serverurl) && checkForDuplicateUsername(userDomainMap,loginname)) {
                    logger.log(Level.INFO,"DUPLICATE_ERROR : Server URL and username is already configured in another portal for Incoming EWSMailServer");
                    return (Long)row.getLong("HELPDESKID");
                }
                List<String> ewsMailIds = Arrays.asList(ewsMailId.split(","));
                boolean containsDuplicate = currentEwsMailIds.stream().anyMatch(ewsMailIds::contains);
                if (containsDuplicate) {
                    logger.log(Level.INFO,"DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming EWSMailServer");
                    return (Long)row.getLong("HELPDESKID");
                }
            }
        }
        // The Graph check uses the same -1 convention, so its result can be returned as it is.
        Long responsecode = checkEmailIdsInOtherGraph(currentEwsMailIds);
        if(responsecode!=-1L)
        {
            logger.log(Level.INFO,"Duplicate mail address found in other portal Graph table. So returning false");
        }
        else
        {
            logger.log(Level.INFO,"No Duplicated configurations for Incoming EwsMailServer with other portals");
        }

        return responsecode;
    }

    /**
     * Address-only variant of the EWS check. Logins and hosts are ignored, and the candidate
     * addresses come from getAliasesAsString(currentGraphMail) split on commas. Returns the first
     * clashing HELPDESKID or -1.
     */
    private Long checkDuplicationForIncomingGraph(String currentGraphMail) throws DataAccessException
    {
        ArrayList<String> currentGraphMails = new ArrayList<>(Arrays.asList(getAliasesAsString(currentGraphMail).split(",")));
        SelectQuery sq = new SelectQueryImpl(Table.getTable("IncomingMailServer"));
        // IncomingMailsServer
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HELPDESKID"));

        // IncomingMailAliases
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "EMAILID"));
        Join join = new Join("IncomingMailServer", "IncomingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, 2);
        sq.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("IncomingMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingMailServer");
        DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if(!dataObject.isEmpty()){
            // Walks alias rows, not server rows, because the clash is found on an alias and the
            // owning server is looked up afterwards.
            Iterator aliasesRows = dataObject.getRows("IncomingMailAliases");
            while(aliasesRows.hasNext())
            {
                // The list holds one lowercased, trimmed alias per loop pass.
                List<String> aliasesMailIds = new ArrayList<>();
                Row aliasRow = (Row) aliasesRows.next();
                aliasesMailIds.add(aliasRow.getString("EMAILID").toLowerCase().trim());
                boolean containsDuplicate = aliasesMailIds.stream().anyMatch(currentGraphMails::contains);
                if (containsDuplicate) {
                    // Maps the matching alias back to its server row by SERVERID, so the owning
                    // portal's HELPDESKID can be read with getFirstValue.
                    criteria = new Criteria(Column.getColumn("IncomingMailServer", "SERVERID"), (Object)aliasRow.getLong("SERVERID"), 0);
                    DataObject duplicateMailserver =  dataObject.getDataObject("IncomingMailServer", criteria);
                    Long portalID = (Long) duplicateMailserver.getFirstValue("IncomingMailServer", "HELPDESKID");
                    logger.log(Level.INFO,"DUPLICATE_ERROR : Email-ID ({0}) is already configured in another portal for JavaMailServer with portal ID : {1}",new Object[]{aliasRow.getString("EMAILID"), portalID});
                    return portalID;
                }
            }
        }
        logger.log(Level.INFO,"No duplicate configurations in other portals' javamail");
        // IncomingEWSServer
        sq = new SelectQueryImpl(Table.getTable("IncomingEWSServer"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "HELPDESKID"));
        // Only the EMAILID list is needed here, so URL and login columns are not selected.
        criteria = new Criteria(Column.getColumn("IncomingEWSServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingEWSServer");
        dataObject = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if(!dataObject.isEmpty())
        {
            Iterator aliasesRows = dataObject.getRows("IncomingEWSServer");
            while(aliasesRows.hasNext())
            {
                Row aliasRow = (Row) aliasesRows.next();
                // Unlike the JavaMail aliases, the whole EMAILID string is lowercased and trimmed
                // before it is split on commas.
                List<String> ewsMailIds = Arrays.asList(aliasRow.getString("EMAILID").toLowerCase().trim().split(","));
                boolean containsDuplicate = ewsMailIds.stream().anyMatch(currentGraphMails::contains);
                if (containsDuplicate) {
                    logger.log(Level.INFO,"Duplicate configuration found in other portals ewsmail configuration");
                    return (Long)aliasRow.getLong("HELPDESKID");
                }
            }
        }
        logger.log(Level.INFO,"No duplicate configurations in other portals' ews");
        //GraphMailServer
        Long responseCode = checkEmailIdsInOtherGraph(currentGraphMails);
        if(responseCode!=-1L) {
            logger.log(Level.INFO,"Duplicate mail address found in other portal Graph table");
            return responseCode;
        }
        logger.log(Level.INFO,"No Duplicated configurations for Incoming GraphMailServer with other portals");
        return -1L;

    }

    /**
     * Adds to sq the joins tableName.HELPDESKID to HelpDeskDetails.ID and HelpDeskDetails.STATUSID
     * to HelpDeskStatusDefinition.ID. It then ANDs a condition on INTERNAL_NAME against
     * {"Retired"} using comparator 9.
     */
    private void addRetiredPortalCriteria(SelectQuery sq, String tableName) {
        sq.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        sq.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
        sq.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
        sq.addJoin(new Join(tableName, "HelpDeskDetails", new String[]{"HELPDESKID"}, new String[]{"ID"}, 2));
        sq.addJoin(new Join("HelpDeskDetails", "HelpDeskStatusDefinition", new String[]{"STATUSID"}, new String[]{"ID"}, 2));
        // Precondition: sq already has criteria. Every caller here calls setCriteria first, and
        // calling and on a null criteria would fail.
        Criteria criteria = sq.getCriteria();
        criteria = criteria.and(new Criteria(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"), new String[]{"Retired"}, 9));
        sq.setCriteria(criteria);
    }

    /**
     * Scans enabled GraphMailServer rows of other helpdesks with ISINCOMING true and returns the
     * first HELPDESKID whose comma-separated EMAILID shares an entry with emailIds, or -1.
     */
    private Long checkEmailIdsInOtherGraph(List<String> emailIds) throws DataAccessException{
        SelectQuery sq =new SelectQueryImpl(Table.getTable("GraphMailServer"));
        sq.addSelectColumn(Column.getColumn("GraphMailServer", "ID"));
        sq.addSelectColumn(Column.getColumn("GraphMailServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("GraphMailServer", "HELPDESKID"));
        Criteria incomingCriteria = new Criteria(Column.getColumn("GraphMailServer","ISINCOMING"), (Object)true, 0);
        incomingCriteria =incomingCriteria.and(new Criteria(Column.getColumn("GraphMailServer","HELPDESKID"), (Object)MDHThreadLocal.getHelpdesk(), 1));
        incomingCriteria =incomingCriteria.and(new Criteria(Column.getColumn("GraphMailServer","ISENABLED"), (Object)true, 0));
        sq.setCriteria(incomingCriteria);
        addRetiredPortalCriteria(sq, "GraphMailServer");
        DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if(!dataObject.isEmpty())
        {
            Iterator graphRows = dataObject.getRows("GraphMailServer");
            while(graphRows.hasNext())
            {
                Row graphRow = (Row) graphRows.next();
                // These entries are split as stored, without lowercasing or trimming, so they must
                // equal the caller's strings exactly.
                List<String> otherGraphMailIds = Arrays.asList(graphRow.getString("EMAILID").split(","));
                boolean containsDuplicate = otherGraphMailIds.stream().anyMatch(emailIds::contains);
                if (containsDuplicate) {
                    logger.log(Level.INFO,"DUPLICATE_ERROR : Email-ID is already configured in another portal for GraphMailServer");
                    return (Long)graphRow.getLong("HELPDESKID");
                }
            }
        }
        return -1L;

    }
    private HashMap<String, String> getUserAndDomain(String username){
        HashMap<String, String> userNameAndDomain = new HashMap<>();
        try
        {
            int startIndex = 0;
            int endIndex = username.length();
            // Both separators are located up front. A backslash moves the start past the domain
            // prefix, and an @ cuts the end before the suffix.
            int backslash = username.indexOf("\\");
            int atrate = username.indexOf('@');
            if(backslash != -1){
                startIndex = backslash+1;
            }
            if(atrate!=-1){
                endIndex = atrate;
            }
            if(backslash != -1){
                userNameAndDomain.put("domain", username.substring(0,backslash));
            }
            else if(atrate != -1){
                userNameAndDomain.put("domain", username.substring(atrate+1));
            }
            // If the @ comes before the backslash, the start index passes the end index and
            // substring throws. In "a@b\c" the domain is already stored, so the map returns with a
            // domain but no username.
            userNameAndDomain.put("username", username.substring(startIndex,endIndex));
        }
        catch(Exception ex){
            // A failure is only logged. The map can come back empty, as with a null login that
            // fails on length, or partly filled.
            logger.log(Level.SEVERE,"Exception while splitting username and domain",ex);
        }
        return userNameAndDomain;
    }
    /**
     * Decides whether two logins name the same account, ignoring case. An empty or username-less
     * current map never matches.
     */
    private boolean checkForDuplicateUsername(HashMap<String, String> userAndDomain, String otherUserName){
        if(!userAndDomain.isEmpty()){
            String currentDomain = userAndDomain.get("domain");
            String currentTrimmedUserName = userAndDomain.get("username");
            // The other login is split the same way, so a null or malformed value gives null
            // parts. Since equalsIgnoreCase(null) is false, those never match.
            HashMap<String, String> split = getUserAndDomain(otherUserName);
            String otherDomain = split.get("domain");
            String otherTrimName = split.get("username");
            if(currentTrimmedUserName != null) {
                // If either side has no domain, only the user parts are compared. "jdoe" matches
                // "CORP\JDoe".
                if (currentDomain == null || otherDomain == null) {
                    return currentTrimmedUserName.equalsIgnoreCase(otherTrimName);
                } else {
                    return (currentDomain.equalsIgnoreCase(otherDomain)) && (currentTrimmedUserName.equalsIgnoreCase(otherTrimName));
                }
            }
        }
        return false;
    }
}
