package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MDHSettings {

    private Boolean isAssetBuild = null;
    private List<String> referredMDHTables = null;

    private List<String> referredNullableMDHTables = null;
    private List<String> flexiPersonalizationInvolvedTables = new ArrayList<>();
    private boolean isMultiPortalTablesLoaded = false;
    private Boolean isMigrationProgress = null;

    /**
     * Returns the first row in the START_SEQUENCE sort order set below; throws when no
     * ESMSequenceConfig row matches the helpdesk ID.
     */
    private Row getStartSequenceFirstRowFromDB(Long helpdeskId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ESMSequenceConfig"));
        sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"), false));
        sql.setCriteria(new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskId, 0));
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
        if (dObj.containsTable("ESMSequenceConfig")) {
            return dObj.getFirstRow("ESMSequenceConfig");
        } else {
            throw new Exception("Start sequence doesn't exists. Invalid Helpdesk ID provided.");
        }
    }
    
    /**
     * An exception from any reload stops the sequence, leaving the caches after it unreloaded.
     */
    protected void reloadHelpdeskTableRelatedCache() throws Exception {
		reloadHelpDeskDetailsDOCache();
		reloadHelpdeskDetailsCache();
		reloadHelpdeskOwnersCache();
		reloadHelpdeskStatusNameDetailsCache();
		reloadAllocatedSequenceDetails();
		loadDynamicTables();
		reloadCustomHelpDeskDetailsDOCache();
		reloadCustomHelpdeskDetailsCache();  
	} 
    
    //Workaround-pure rest api call detector
    public Boolean isPureRestAPICall(HttpServletRequest httprequest){
        // True only when a thread-local user is set, the app runs at the root context and the
        // session holds no LoggedUserId. getSession() creates a session when none exists.
        if(MDHThreadLocal.getUserId()!=null && httprequest.getContextPath().equals("")){
            if(httprequest.getSession().getAttribute("LoggedUserId")==null){
                return true;
            }
        }
        return false;
    }
	
    public boolean isMigrationOperationInvoked(){
        try {
            // The status is cached only once a ServerStatus row has been read; an empty table or
            // an exception returns false uncached, so the next call queries again.
            if(isMigrationProgress == null){
                DataObject dObj = DataAccess.get("ServerStatus", (Criteria) null);
                if (!dObj.isEmpty() && dObj.containsTable("ServerStatus")) {
                    // STATUS is unboxed through the cast; any other stored type throws, which the
                    // catch turns into false.
                    int statusID = (int) dObj.getFirstRow("ServerStatus").get("STATUS");
                    // status 6 marks a migration in progress
                    if(statusID == 6) {
                        isMigrationProgress = true;
                    } else {
                        isMigrationProgress = false;   
                    }
                    return isMigrationProgress;
                }
                return false;
            }
            else{
                return isMigrationProgress;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds the table and, recursively, every table referring to it that is not a direct MDH table
     * with a mandatory HELPDESKID column.
     */
    private void loadReferredNullableMDHTables(String tableName) throws Exception {
        if(!getReferredNullableMDHTables().contains(tableName)){
            getReferredNullableMDHTables().add(tableName);
        }
        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
        if(referringTables != null && referringTables.size() > 0){
            for(ForeignKeyDefinition referTable : referringTables){
                String slaveTableName = referTable.getSlaveTableName();
                // The condition groups as (direct MDH table with mandatory HELPDESKID) or (already
                // listed); a skipped table's own referrers are not walked from here.
                if(isDirectMDHTable(slaveTableName) && !MetaDataUtil.getTableDefinitionByName(slaveTableName)
                        .getColumnDefinitionByName("HELPDESKID").isNullable()
                        || getReferredNullableMDHTables().contains(slaveTableName)){
                    continue;
                }
                getReferredNullableMDHTables().add(slaveTableName);
                // Recursion stops because every table is added before it is walked and listed
                // tables are skipped, which also ends reference cycles.
                loadReferredNullableMDHTables(slaveTableName);
            }
        }
    }

    private List<String> getReferredNullableMDHTables() throws Exception {
        // In a load-balanced setup the shared cache entry decides freshness; a local flag alone
        // could keep tables another node has already invalidated.
        if(AELoadbalancerUtil.getInstance().isLBSetup() && isMultiPortalTablesLoaded){
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
                // shared cache was cleared by another node, so the table lists are rebuilt
                if(cacheRepository != null
                        && cacheRepository.getFromCommonCache("MULTI_PORTAL_TABLES_CACHE", null, true) == null){
                    isMultiPortalTablesLoaded = false;
                    this.referredMDHTables = null;
                    getReferredMDHTables();
                }
            }
        }
        if(!hasDynamicTableCache()){
            loadDynamicTables();
        }
        return referredNullableMDHTables;
    }

    /**
     * isReferredNullableMDHTable returns false on error, so a failed lookup still attempts the
     * add.
     */
    protected void addReferredNullableMDHTableToCache(String tableName) throws Exception {
        if(!isReferredNullableMDHTable(tableName)){
            getReferredNullableMDHTables().add(tableName);
        }
    }

    protected void removeReferredNullableMDHTableFromCache(String tableName) throws Exception {
        getReferredNullableMDHTables().remove(tableName);
    }

    /**
     * Any exception while loading the lists is printed and reported as false.
     */
    protected boolean isReferredNullableMDHTable(String tableName) {
        try {
            return getReferredNullableMDHTables().contains(tableName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected boolean isFlexiPersonalizationInvolvedTable(String tableName) {
        return flexiPersonalizationInvolvedTables.contains(tableName);
    }

    /**
     * View IDs of flexi list views that belong to no helpdesk.
     */
    private List<Long> getCommonFlexiListviewIDs() {
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
            cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
        }
        List<String> tables = new ArrayList<>();
        tables.add("FlexiViews");
        List<Long> commonFlexiViewIDs = (List<Long>) cacheRepository.getFromCommonCache("COMMON_FLEXI_LISTVIEW", tables, false);
        // Nothing is cached when FlexiViews has no common rows or the query fails, so such cases
        // hit the database on every call.
        if(commonFlexiViewIDs == null){
            commonFlexiViewIDs = new ArrayList<>();
            try {
                DataObject dObject = PersistenceUtil.getPurePersistenceLite()
                        .get("FlexiViews", new Criteria(Column.getColumn("FlexiViews", "HELPDESKID"), null, 0));
                if(dObject.containsTable("FlexiViews")){
                    Row rowObj = null;
                    Iterator it = dObject.getRows("FlexiViews");
                    while(it.hasNext()){
                        rowObj = (Row) it.next();
                        commonFlexiViewIDs.add((Long) rowObj.get("VIEWID"));
                    }
                    cacheRepository.addToCache("COMMON_FLEXI_LISTVIEW", commonFlexiViewIDs, tables);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return commonFlexiViewIDs;
    }

    protected boolean isCommonFlexiListview(Long viewID) {
        return getCommonFlexiListviewIDs().contains(viewID);
    }

    private boolean isDirectHelpdeskTable(String tableName) throws Exception {
        List foreignKeys = MetaDataUtil.getForeignKeys(tableName, "HelpDeskDetails");
        if(foreignKeys != null && foreignKeys.size() > 0){
            ForeignKeyDefinition fkDefObj = null;
            for(int i = 0; i < foreignKeys.size(); i++){
                fkDefObj = (ForeignKeyDefinition) foreignKeys.get(i);
                // Only foreign keys to HelpDeskDetails whose referenced columns include "ID" make
                // a table direct.
                if(fkDefObj.getFkRefColumns().contains("ID")){
                    return true;
                }
            }
        }
        return false;
    }

    public void updateAllHelpdeskData(DataObject doObject) throws DataAccessException {
        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(doObject);
    }

    private String getCookieValue(HttpServletRequest request, String cookieName) {
        if(request != null && cookieName != null){
            Cookie[] cookies = request.getCookies();
            if(cookies != null){
                for(Cookie obj : cookies){
                    // The first cookie with the given name wins; a null request, name or cookie
                    // array gives null.
                    if(cookieName.equals(obj.getName())){
                        return obj.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Ranges are inclusive at both ends: with {1000=1999}, 1999 is allowed and 2000 is not. An
     * empty map always gives false; value must not be null.
     */
    public boolean isInAllowedRange(Long value) throws Exception {
        boolean isValid = false;
        Map<Long, Long> startSeqValues = getInstance().getAllowedRange();
        if(startSeqValues.size() > 0){
            for(Long startRange : startSeqValues.keySet()){
                if(value >= startRange && value <= startSeqValues.get(startRange).longValue()){
                    isValid = true;
                    return isValid;
                }
                isValid = false;
            }
            return isValid;
        }
        isValid = false;
        return isValid;
    }

    /**
     * Null when no current user is known.
     */
    public Long getUserDefaultHelpdesk() throws Exception {
        Long userId = MDHUsers.getInstance().getUserId();
        if(userId != null){
            return getUserDefaultHelpdesk(userId);
        }
        return null;
    }

    /**
     * SDP Specific. Get organization default portal ID
     * @return the default portal ID, or null if none is set
     */
    public Long getOrganizationDefaultPortalID(){
        try {
            Object cacheRepositoryObj = (Object) CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }
            List<String> tables = new ArrayList<>();
            tables.add("OrganizationDefaultPortal");
            Long orgDefaultPortalID = (Long) cacheRepository.getFromCommonCache("ORGANIZATION_DEFAULT_PORTAL",tables,false);
            if(orgDefaultPortalID == null){
                DataObject dObject = getAllHelpdeskData("OrganizationDefaultPortal",(Criteria) null);
                if(dObject.containsTable("OrganizationDefaultPortal")){
                    orgDefaultPortalID = dObject.getFirstRow("OrganizationDefaultPortal").getLong("HELPDESKID");
                }else{
                    // -1 is cached to mean "no default portal" so a missing row is not queried on
                    // every call; callers receive null instead.
                    orgDefaultPortalID = -1l;
                }
                cacheRepository.addToCommonCache("ORGANIZATION_DEFAULT_PORTAL",orgDefaultPortalID,tables);
            }
            // Unboxing is safe here because orgDefaultPortalID is either taken from the cache or
            // set in the block above.
            if(orgDefaultPortalID != -1l){
                return orgDefaultPortalID;
            }else{
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isAllowedPreferredPortalForUsers() throws Exception{
        boolean is_allowed = false;
        try{
        // The per-user preferred portal setting is consulted only when no organization default
        // portal exists; otherwise this returns false.
        if(getOrganizationDefaultPortalID() == null){
            Object cacheRepositoryObj = (Object) CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }
            List<String> tables = new ArrayList<>();
            tables.add("GlobalConfig");
            Boolean isAllowedObj = (Boolean) cacheRepository.getFromCommonCache("IS_ALLOWED_PREFERRED_PORTAL_FOR_USERS",tables,false);
            if(isAllowedObj == null){
                Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ESMPortalLanding", 0);
                cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"), "Is_Allowed_Preferred_Portal_For_Users", 0);
                DataObject dObject = getAllHelpdeskData("GlobalConfig",cri);
                if(dObject.containsTable("GlobalConfig")){
                    // Boolean.valueOf gives true only for "true" in any case; a missing
                    // GlobalConfig row gives false and is not cached.
                    is_allowed = Boolean.valueOf(dObject.getFirstRow("GlobalConfig").getString("PARAMVALUE"));
                    cacheRepository.addToCommonCache("IS_ALLOWED_PREFERRED_PORTAL_FOR_USERS",is_allowed,tables);
                }
            }else{
                is_allowed = isAllowedObj;
            }
        }
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return is_allowed;
    }
    
    public boolean isRedirectToESMPortalPageForSDP(HttpServletRequest request) throws Exception{ //No I18N
        // Only non-asset builds with more than one accessible portal can redirect; the integration
        // URIs, an explicit PORTALID or externalframe=true never do.
        if(!isAssetBuild() && (getAccessiblePortals().size() > 1)){
        String uri = request.getRequestURI();
        boolean externalFrame  = false;
        externalFrame = "true".equals(request.getParameter("externalframe"));
        if("/ExternalIntegration.do".equals(uri) || "/externalCommFrame.do".equals(uri) || "/servlet/ApprovalAuthServlet".equals(uri) || request.getParameter("PORTALID") != null || externalFrame){ //No I18N
                return false;
        }
        Long orgDefaultPortalID = getOrganizationDefaultPortalID();
        // Without an organization default, users redirect unless preferred portals are allowed and
        // they have a default; with one, they redirect only if they can't access it and have no
        // default.
        if(orgDefaultPortalID == null){
            if(!isAllowedPreferredPortalForUsers()){
                return true;
            }else if(getUserDefaultHelpdesk() == null){
                return true;
            }
        }else if(!hasUserAccessToThisPortal(orgDefaultPortalID) && getUserDefaultHelpdesk()==null){
                return true;
        }
    }
    return false;
    }
    
    public String getPortalLogoPath(String imageResolution, Long helpdeskId) throws Exception{
        String logo_path = "";
        DataObject dObj = getHelpDeskDetailsDOCache();
        Row row = null;
        if(isCustomHelpdesk(helpdeskId)){
            dObj = getCustomHelpDeskDetailsDOCache();
            row = dObj.getRow("HelpDeskLogo",new Criteria(Column.getColumn("HelpDeskLogo", "HELPDESKID"), helpdeskId, 0));
        }else{
            row = dObj.getRow("HelpDeskLogo",new Criteria(Column.getColumn("HelpDeskLogo", "HELPDESKID"), helpdeskId, 0));
        }
        // Without a HelpDeskLogo row for the helpdesk the result is an empty string.
        if(row != null){
            Long userID = MDHUsers.getInstance().getUserId();
            if(userID != null){
                logo_path = "/api/v3/portals/"+helpdeskId+"/images/"+row.get("MEDIAID");
            }else{
                logo_path = "/api/v3/portals/"+helpdeskId+"/images/"+row.get("MEDIAID")+"?key="+InlineImageUtil.getInstance().getImageToken("portal", helpdeskId, userID); //No I18N
            }
            // "thumb" maps to 50x50, "original" is kept, and any other value becomes 120x120.
            if(imageResolution != null){
                if("thumb".equals(imageResolution)){
                    imageResolution = "50x50"; //No I18N
                }else if(!"original".equals(imageResolution)){ //No I18N
                    imageResolution = "120x120"; //No I18N
                }
                // Logged-in paths have no query string yet, so "res" starts with "?"; other paths
                // already carry "?key=", so it uses "&".
                if(userID != null){
                    logo_path = logo_path + "?res="+imageResolution; //No I18N
                }else{
                    logo_path = logo_path + "&res="+imageResolution; //No I18N
                }
            }
        }
        return logo_path;
    }
    

	public void validateInstanceAliasURL(String aliasURL) throws Exception {
		String filePath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "web.xml"; //No I18N	
		File fileObj = new File(filePath);	
		if (!fileObj.exists()) {
			throw new Exception("File not exists");
		}
		List<String> urls = new ArrayList<>();
		DocumentBuilder db = SecurityUtil.createDocumentBuilder(false, false, null);
		Document doc = db.parse(fileObj);
		doc.getDocumentElement().normalize();
		NodeList nodeList = doc.getElementsByTagName("servlet-mapping");
		for (int itr = 0; itr < nodeList.getLength(); itr++) {
			Node node = nodeList.item(itr);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) node;
				if (eElement != null) {
					// Each servlet-mapping is expected to contain a url-pattern; only its first
					// one is checked.
					urls.add(eElement.getElementsByTagName("url-pattern").item(0).getTextContent());
				}
			}
		}
		// Only an exact match of "/" plus the alias against a servlet url-pattern conflicts; a
		// null alias always passes.
		if (aliasURL != null && urls.contains("/"+aliasURL)) {
			throw new SDPAPIException("mdh.instance.aliasurl.duplicate.key", aliasURL, 4004, "alias_url");
		}
	}
	public void saveInstanceAliasURL(EntityOperation operation, JSONObject inputJSON) throws Exception {
		try {
			// Validation runs before urlrewrite.xml is read, so a duplicate alias aborts the save
			// with the file untouched; removal requests skip it.
			if (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE) {
				validateInstanceAliasURL(inputJSON.get("alias_url") != JSONObject.NULL ? inputJSON.get("alias_url").toString() : null);
			}
			// Matching rules are only collected here and removed after the loop, because the
			// NodeList from getElementsByTagName is live and removing during the loop would shift
			// the indexes and skip the next rule.
			Set<Element> nodesToBeDeleted = new HashSet<Element>();
			String filePath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "urlrewrite.xml"; //No I18N	
			File fileObj = new File(filePath);	
			if (!fileObj.exists()) {
				throw new Exception("File not exists");
			}
			DocumentBuilder db = SecurityUtil.createDocumentBuilder(false, false, null);
			Document doc = db.parse(fileObj);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("rule");
			boolean flag = false;
			for (int itr = 0; itr < nodeList.getLength(); itr++) {
				Node node = nodeList.item(itr);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) node;
					String instanceAliasUrl = eElement.getElementsByTagName("to").item(0).getTextContent();
					// For a "to" of "/ui/home?isFirstLogin=true&PORTALID=12", splitting on "&"
					// gives "PORTALID=12", whose value "12" is compared with the input id as a
					// string.
					String[] instanceAliasUrlParamters = instanceAliasUrl.split("&");
					for (String parameter : instanceAliasUrlParamters) {
						if (parameter.contains("PORTALID")) {
							String[] paramterNameValue = parameter.split("=");
							if (paramterNameValue.length == 2 && paramterNameValue[1].equals(inputJSON.get("id").toString())) {
								flag = true;
								if (inputJSON.get("alias_url") != JSONObject.NULL && !inputJSON.get("alias_url").toString().trim().isEmpty()) {
									eElement.getElementsByTagName("from").item(0).setTextContent("^/portal/" + inputJSON.get("alias_url").toString() + "$");
								} else {
									nodesToBeDeleted.add(eElement);
								}
								// This leaves only the parameter loop, so every rule pointing at
								// the same portal is still updated or removed.
								break;
							}
						}
					}
				}
			}
			// A new rule is added only when no rule for this portal exists and the alias is
			// non-blank; a blank alias with no rule changes nothing but the rewrite of the file.
			if (!flag && inputJSON.get("alias_url") != JSONObject.NULL && !inputJSON.get("alias_url").toString().trim().isEmpty()) {
				Element newElement = doc.createElement("rule");
				Element fromElement = doc.createElement("from");
				fromElement.setTextContent("^/portal/" + inputJSON.get("alias_url").toString() + "$");
				Element toElement = doc.createElement("to");
				toElement.setAttribute("type", "redirect");
				toElement.setTextContent("/ui/home?isFirstLogin=true&PORTALID=" + inputJSON.get("id").toString());
				newElement.appendChild(fromElement);
				newElement.appendChild(toElement);
				NodeList nlist = doc.getElementsByTagName("urlrewrite");
				nlist.item(0).appendChild(newElement);
			}
			// Removal assumes each rule is a direct child of the first urlrewrite element.
			for (Element element : nodesToBeDeleted) {
				doc.getElementsByTagName("urlrewrite").item(0).removeChild(element);
			}
			writeToFile(doc, fileObj);
		} catch (Exception e) {
			throw e;
		}
	}

	private void writeToFile(Document document, File writeFile) throws Exception {
		// Opening the FileWriter truncates the target before the transform runs.
		FileWriter writer = new FileWriter(writeFile);
		try {
			TransformerFactory fac = TransformerFactory.newInstance();
			// Empty strings for these JAXP properties deny every protocol for external DTDs and
			// stylesheets during the transform.
			fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource domSource = new DOMSource(document.getDocumentElement());
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
