package com.calvodex.mdh;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds the multi-helpdesk flags and lookups. The Boolean fields use null to mean "not loaded
 * yet". Some flags are also written to an external or common cache so that other nodes can read
 * them.
 */
public class MDHSettings {

	private static Logger out = Logger.getLogger(MDHSettings.class.getName());
	
	private Boolean isMDHSetup = null;
	private Boolean mdhSetupTransitionState = null;
	
	private ArrayList<String> cudRoles = null;
	private Map<Long,String> threadErrorMessages;
	
	private boolean isAnyHelpdeskCreationInProcess = false;

	/**
	 * The table list under which the IS_MDH_SETUP_CACHE entry is stored.
	 */
	private static final List<String> MDH_TABLES_LIST = new ArrayList<String>(Arrays.asList(new String[]{"HelpDeskDetails"}));
	
    /**
     * Returns true if the helpdesk's type has SHORT_NAME "it". A null ID throws. The matching IDs
     * are cached under IT_HELPDESKS against HelpDeskDetails.
     */
    public boolean isITHelpdesk(Long helpdeskID) throws Exception
    {
        if (helpdeskID == null)
        {
            throw new Exception("Servicedesk instance ID cannot be NULL.");
        }
        
        SDPCacheRepositoryImpl cacheRepositoryObj = null;
        Object objRepo = CacheManager.getCacheRepository();
        if (objRepo instanceof SDPCacheRepositoryImpl)
        {
        	cacheRepositoryObj = (SDPCacheRepositoryImpl)objRepo;
        }
        
        List tables = new ArrayList();
        tables.add("HelpDeskDetails");

        ArrayList<Long> itHelpdeskIDs = null;
        // The cache is used only when the repository is the SDP implementation. Otherwise the list
        // is rebuilt on every call.
        if (cacheRepositoryObj != null)
        {
	        itHelpdeskIDs = (ArrayList<Long>) cacheRepositoryObj.getFromCache("IT_HELPDESKS", tables, true);
        }
        if (itHelpdeskIDs == null)
        {
        	Criteria cri = null;
        	Iterator it = null;
	        
	        Long typeId = null;
	        Row rowObj = null;
	       
	        DataObject dObject = getHelpDeskDetailsDOCache();
	        if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskTypeDefinition"))
	        {
	        	// If the "it" type row is missing, the list stays empty and every ID answers
	        	// false.
	        	itHelpdeskIDs = new ArrayList<Long>();
	
		        cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"), "it", 0);
		        rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
		        if (rowObj != null)
		        {
		            typeId = (Long)rowObj.get("ID");
		            cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeId, 0);
		            for (it = dObject.getRows("HelpDeskDetails", cri); it.hasNext();)
		            {
		                rowObj = (Row)it.next();
		                itHelpdeskIDs.add((Long)rowObj.get("ID"));
		            }
		        }
	        }
	        if (cacheRepositoryObj != null)
	        {
	        	// An empty list is cached too.
	        	cacheRepositoryObj.addToCache("IT_HELPDESKS", itHelpdeskIDs, tables);
	        }
        }
         
        return itHelpdeskIDs.contains(helpdeskID);
    }
    public Map<Long,String> getITPortals() throws Exception
    {
        return getPortalsForShortName("it");
    }
    
    /**
     * Finds the type ID for the SHORT_NAME, then maps each helpdesk of that type from ID to
     * DISPLAYNAME. Returns an empty map if either table is absent or no type matches.
     */
    private Map<Long,String> getPortalsForShortName(String name) throws Exception
    {
        Map<Long,String> portals = new HashMap<Long,String>();
                
        Criteria cri = null;
        Iterator it = null;
        
        Long typeId = null;
        Row rowObj = null;
       
        DataObject dObject = getHelpDeskDetailsDOCache();
        if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskTypeDefinition"))
        {
	        cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"), name, 0);
	        rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
	        if (rowObj != null)
	        {
	            typeId = (Long)rowObj.get("ID");
	            cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeId, 0);
	            for (it = dObject.getRows("HelpDeskDetails", cri); it.hasNext();)
	            {
	                rowObj = (Row)it.next();
	                portals.put((Long)rowObj.get("ID"), (String)rowObj.get("DISPLAYNAME"));
	            }
	        }
        }        
        return portals;
    }
    
    /**
     * Uses the helpdesk from the thread-local. Throws if none is set.
     */
    public boolean isRequestersConfigured() throws Exception
    {
        return isRequestersConfigured(MDHThreadLocal.getHelpdesk());
    }
    
    /**
     * Returns true whenever IS_ALLUSER_AS_REQUESTER holds any non-null value. The value itself is
     * not examined.
     */
    public boolean isRequestersConfigured(Long helpdeskID) throws Exception
    {
	    if (helpdeskID == null)
	    {
	        throw new Exception("Servicedesk instance ID cannot be NULL.");
	    }
        Row rowObj = null;
       
        DataObject dObject = getHelpDeskDetailsDOCache();
        if (dObject.containsTable("HelpDeskAdditionalInfo"))
        {
        	rowObj = dObject.getRow("HelpDeskAdditionalInfo", new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "HELPDESKID"), helpdeskID, 0));
        	if (rowObj != null && rowObj.get("IS_ALLUSER_AS_REQUESTER") != null)
        	{
        		return true;
        	}
        }     
        return false;
    }
    
    /**
     * Replaces cudRoles with a new list before querying. If the query fails, the list is left
     * empty or partly filled and the error is only printed.
     */
    private void loadCUDRoles()
    {
    	try
    	{
    		cudRoles = new ArrayList<>();
    		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CUDRoles"));
    		sqImpl.addSelectColumn(Column.getColumn("CUDRoles", "*"));
    		sqImpl.addJoin(new Join("CUDRoles", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 1));
    		sqImpl.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
    		sqImpl.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
    		DataObject cudRolesDO = getAllHelpdeskData(sqImpl);
    		
    		Row aaroleRow = null;
    		Iterator it = cudRolesDO.getRows("CUDRoles");
    		while(it.hasNext())
    		{
    			Row row = (Row) it.next();
    			aaroleRow = cudRolesDO.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), row.get("ROLE_ID"), 0, true));
    			cudRoles.add((String)aaroleRow.get("NAME"));
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    public ArrayList<String> getCUDRoles()
    {
    	// An empty list counts as not loaded. With no CUD roles configured, every call queries
    	// again.
    	if (cudRoles == null || cudRoles.size() == 0)
    	{
    		loadCUDRoles();
    	}
    	return cudRoles;
    }
    
    /**
     * Scans the status names and returns the first ID whose name matches exactly. Returns null for
     * a null name or no match.
     */
    public Long getPortalStatusId(String portalStatusName)
    {
    	Map<Long, String> portalStatusDetails = getPortalStatusDetails();
    	if (portalStatusName != null)
    	{
    		for (Long portalStatusId : portalStatusDetails.keySet())
    		{
    			if (portalStatusDetails.get(portalStatusId).equals(portalStatusName))
    			{
    				return portalStatusId;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Messages are keyed by thread ID and kept until removeMDHErrorMessage is called for that
     * thread.
     */
    public void setMDHErrorMessage(Long threadId, String message) 
	{
		if (threadErrorMessages == null)
		{
			threadErrorMessages = new HashMap<>();
		}
		threadErrorMessages.put(threadId, message);
	}

	public String getMDHErrorMessage(Long threadId) 
	{
		if (threadErrorMessages == null)
		{
			return null;
		}
		return threadErrorMessages.get(threadId);
	}

	public void removeMDHErrorMessage(Long threadId) 
	{
		if (threadErrorMessages != null)
		{
			threadErrorMessages.remove(threadId);
		}
	}
	
	/**
	 * Takes the user from MDHUsers, or from the thread-local when that is null. Any exception
	 * gives false.
	 */
	public boolean isOrganizationAdmin()
	{
		try
		{
			Long userId = MDHUsers.getInstance().getUserId();
			if(userId == null)
			{
				userId = MDHThreadLocal.getUserId();
			}
			return isOrganizationAdmin(userId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * When userId is the current user, an SDOrgAdmin role on that user answers at once. Otherwise
	 * the cached admin list decides. A null userId gives false.
	 */
	public boolean isOrganizationAdmin(Long userId)
	{
		try
		{	
			if (userId == null)
			{
				return false;
			}
			Long currentUserId = MDHUsers.getInstance().getUserId();
			if (currentUserId != null && currentUserId.equals(userId))
			{
				if (MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin"))
				{
					return true;
				}
			}
			return getAllOrganizationAdmins().contains(userId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the USER_IDs of ACTIVE users who hold the SDOrgAdmin role. The list is cached under
	 * ORGANIZATION_ADMIN against AaaAuthorizedRole.
	 */
	public ArrayList getAllOrganizationAdmins()
	{
		Object objRepo = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if (objRepo instanceof SDPCacheRepositoryImpl)
		{
			cacheRepository = (SDPCacheRepositoryImpl) objRepo;
		}
		ArrayList tableNames = new ArrayList();
		tableNames.add("AaaAuthorizedRole");
		ArrayList orgAdminUsers = (ArrayList)cacheRepository.getFromCache("ORGANIZATION_ADMIN", tableNames, false);
		try 
		{
			if (orgAdminUsers == null)
			{				
				// The list is created before the query, so a failure returns whatever rows were
				// collected so far.
				orgAdminUsers = new ArrayList();
				SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
				sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
				sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
				sql.addSelectColumn(Column.getColumn("SDUser","USERID"));
				sql.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
				sql.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));
				sql.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
				sql.addSelectColumn(Column.getColumn("AaaAccount","LOGIN_ID"));
				sql.addSelectColumn(Column.getColumn("AaaAuthorizedRole","*"));
				sql.addSelectColumn(Column.getColumn("AaaRole","ROLE_ID"));
				sql.addSelectColumn(Column.getColumn("AaaRole","NAME"));
				
				Join sduserJoin = new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, 2);
				sql.addJoin(sduserJoin);
				Join aaaLogin = new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2);
				sql.addJoin(aaaLogin);			
				Join aaaAccount = new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2);
				sql.addJoin(aaaAccount);
				Join aaaAuthorizedRole = new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2);
				sql.addJoin(aaaAuthorizedRole);
				Join aaaRole = new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 1);		
				sql.addJoin(aaaRole);
				
				Criteria orgAdminCriteria = new Criteria(Column.getColumn("AaaRole","NAME"), "SDOrgAdmin", 0, false);
				orgAdminCriteria = orgAdminCriteria.and(new Criteria(Column.getColumn("SDUser","STATUS"), "ACTIVE", 0, false));
				sql.setCriteria(orgAdminCriteria);
				DataObject rolesDObj = getAllHelpdeskData(sql);
				if(rolesDObj.containsTable("AaaUser"))
				{
					Iterator iter = rolesDObj.getRows("AaaUser");
					while(iter.hasNext())
					{
						Row row = (Row) iter.next();
						orgAdminUsers.add((Long) row.get("USER_ID"));
					}
				}			
				// An empty result is not cached, so the query runs again on each call until an
				// admin exists.
				if(orgAdminUsers.size() > 0)
				{
					cacheRepository.addToCache("ORGANIZATION_ADMIN", orgAdminUsers, tableNames);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return orgAdminUsers;
	}
	
	/**
	 * Returns an empty map if no status is named "Production". Errors are printed and the rows
	 * collected so far are returned.
	 */
	public Map<Long,String> getProductionPortals()
	{
	    Map<Long,String> activePortals = new HashMap<Long,String>();
	    try
	    {
	        Long statusID = getPortalStatusId("Production");
	        if (statusID != null)
	        {
		        Criteria cri = null;
		        Iterator it = null;
		        
		        Row rowObj = null;
		        Long portalID = null;
		        String portalName = null;
		       
		        DataObject helpdeskDO = getHelpDeskDetailsDOCache();
			    if (helpdeskDO.containsTable("HelpDeskDetails"))
			    {
		            cri = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), statusID, 0);
		            for (it = helpdeskDO.getRows("HelpDeskDetails", cri); it.hasNext();)
		            {
		                rowObj = (Row)it.next();
		                portalID = (Long)rowObj.get("ID");
		                portalName = (String)rowObj.get("DISPLAYNAME");
		                activePortals.put(portalID, portalName);
		            }
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	    return activePortals;
	}
	
   /**
    * Writes both the local field and the external cache, so other nodes see the same state.
    */
   protected void setMDHSetupTransitionInProgress(Boolean inProgress)
	{
	    mdhSetupTransitionState = inProgress;
	    ExternalCacheRepositoryImpl.getInstance().addToCache("MDHSETTINGS_mdhSetupTransitionState", inProgress);
  	}
  	/**
  	 * A value in the external cache overrides the local field. If neither holds a value, the
  	 * result is false.
  	 */
  	public boolean isMDHSetupTransitionInProgress()
  	{
  		Boolean isTransitionState = (Boolean) ExternalCacheRepositoryImpl.getInstance().getFromCache("MDHSETTINGS_mdhSetupTransitionState");
  		
	    if(isTransitionState != null)
	    {
	    	mdhSetupTransitionState = isTransitionState;
	    }
  
  		return mdhSetupTransitionState == null ? false:mdhSetupTransitionState;
  	}
  	
  	/**
  	 * The common cache is written only under a load-balanced setup. The reload in
  	 * isMDHSetup(boolean) writes it unconditionally.
  	 */
  	protected void setMDHSetup(boolean obj)
	{
	    isMDHSetup = obj;
	    if (AELoadbalancerUtil.getInstance().isLBSetup()) {
	        CacheUtil.addToCommonCache("IS_MDH_SETUP_CACHE", obj, MDH_TABLES_LIST);
	    }
	}   
  	public boolean isMDHSetup()
	{
  		if (isMDHSetup == null)
  		{
  			// Queries only because the field is still null.
  			isMDHSetup(false);
  		}
		// Under a load balancer, a missing shared entry forces a recompute from the database,
		// which also writes the entry back.
		if (AELoadbalancerUtil.getInstance().isLBSetup() && CacheUtil.getFromCommonCache("IS_MDH_SETUP_CACHE", MDH_TABLES_LIST, false) == null) {
			isMDHSetup(true);
		}
  		return isMDHSetup;
	}
  	// More than one non-custom helpdesk means the setup is multi-helpdesk
  	private boolean isMDHSetup(boolean reload)
	{
		if (isMDHSetup == null || reload)
		{
			try 
			{
				SelectQuery sql = new SelectQueryImpl(new Table("HelpDeskDetails"));
				sql.addSelectColumn(new Column("HelpDeskDetails", "ID"));
				sql.addSelectColumn(new Column("HelpDeskDetails", "TYPEID"));
				sql.addSelectColumn(new Column("HelpDeskTypeDefinition", "ID"));
				sql.addSelectColumn(new Column("HelpDeskTypeDefinition", "INTERNAL_NAME"));
				sql.addJoin(new Join("HelpDeskDetails", "HelpDeskTypeDefinition", new String[] { "TYPEID" }, new String[] { "ID" }, 1));
				Criteria cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "INTERNAL_NAME"), "Custom", 1);
				sql.setCriteria(cri);
				DataObject dObj = getAllHelpdeskData(sql);
				// Exactly one non-custom helpdesk means a single-helpdesk setup. For example, one
				// IT helpdesk plus two custom ones gives false. Zero rows or a missing table gives
				// true.
				if(dObj.containsTable("HelpDeskDetails") && dObj.size("HelpDeskDetails") == 1)
				{
					isMDHSetup = false;
				}
				else
				{
					isMDHSetup = true;
				}
				CacheUtil.addToCommonCache("IS_MDH_SETUP_CACHE", isMDHSetup, MDH_TABLES_LIST);
			} 
			catch (Exception e) 
			{
				// The field is left unchanged, so a later call tries again.
				e.printStackTrace();
				return false;
			}
		}	
		return isMDHSetup;
	}
	  	
	/**
	 * Returns false once the row count reaches the maximum. For example, with a maximum of 5 and 5
	 * rows, no new instance is allowed. A missing table or any exception also gives false.
	 */
	public boolean canCreateNewInstance()
	{
		try 
		{
			Long maxHelpdeskCount = getMaxHelpDeskCount();
			DataObject dObject = getHelpDeskDetailsDOCache();
			if (!dObject.containsTable("HelpDeskDetails") || dObject.size("HelpDeskDetails") >= maxHelpdeskCount)
			{
				return false;
			}
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
        }
		return false;
	}
	
	public boolean isUserHaveAnyDefaultHelpdesk(Long userID) throws Exception
	{
		// Checks only for the key in the LRU common cache. The database is not read.
		return CacheUtil.checkLRUCommonCacheContainsKey("USER_DEFAULT_HELPDESK_CACHE", userID);
	}
	
	public boolean isHelpdeskNameAlreadyExists(String helpdeskName) throws Exception
    {
		if (helpdeskName != null)
		{
			DataObject dObject = getHelpDeskDetailsDOCache();
	    	if (dObject.containsTable("HelpDeskDetails"))
	    	{
	    		Row rowObj = null;
	    		String name = null;
		    	for (Iterator it = dObject.getRows("HelpDeskDetails"); it.hasNext();)
		        {
		            rowObj = (Row)it.next();
		            name = (String)rowObj.get("DISPLAYNAME");
		            // The input is trimmed and lowercased, but stored names are only lowercased.
		            // So "Sales" does not match a stored "Sales ".
		            if (helpdeskName.trim().toLowerCase().equals(name.toLowerCase()))
		            {
		                return true;
		            }
		        }
	    	}
		}
		return false;
    }
	
	public boolean isHelpdeskShortNameAlreadyExists(String shortName) throws Exception
    {
		if (shortName != null)
		{
			DataObject dObject = getHelpDeskDetailsDOCache();
	    	if (dObject.containsTable("HelpDeskAdditionalInfo"))
	    	{
	    		Row rowObj = null;
	    		String name = null;
		    	for (Iterator it = dObject.getRows("HelpDeskAdditionalInfo"); it.hasNext();)
		        {
		            rowObj = (Row)it.next();
		            name = (String)rowObj.get("SHORT_NAME");
		            // A case-insensitive comparison with no trimming.
		            if (shortName.toUpperCase().equals(name.toUpperCase()))
		            {
		                return true;
		            }
		        }
	    	}
		}
		return false;
    }
	
	/**
	 * Writes one Info row to ErrorLog. Failures are logged and printed, never thrown.
	 */
	public void populateCommonMessageInSystemLog(String errorModule, String subErrorModule, String message, String cause, String action, Long userId) {
        DataObject dObject = null;
        String logtype = "Info";
        try {
	    	dObject = PersistenceUtil.getPersistence().constructDataObject();
        	Row rowObj = new Row("ErrorLog");
        	rowObj.set("OCCURREDTIME", new Long(System.currentTimeMillis()));
            // Message and cause are cut to 3500 characters. For example, a 5000-character message
            // keeps its first 3500.
            if (message != null && message.length() > 3500) {
        		message = message.substring(0, 3500);
        	}
            
            if (cause != null && cause.length() > 3500) {
        		cause = cause.substring(0, 3500);
        	}

            // A null userId is stored as owner 1.
            if (userId == null) {
            	userId = Long.valueOf(1);
            }
        	rowObj.set("MESSAGE", message);
        	rowObj.set("ERRORMODULE", errorModule);
        	rowObj.set("PROBABLECAUSE", cause);
        	rowObj.set("OWNERID", userId);
        	rowObj.set("TYPE", logtype);
        	rowObj.set("SUBERRORMODULE", subErrorModule);
        	rowObj.set("ACTION", action);
        	HttpServletRequest httpServletRequest = SecurityUtil.getCurrentRequest();
			// The IP address is recorded only when a current request exists.
			if(httpServletRequest != null) {
				rowObj.set("IPADDRESS",httpServletRequest.getRemoteAddr());
			}
			dObject.addRow(rowObj);
			addAllHelpdeskData(dObject);
        } catch (DataAccessException dae) {
            out.log(Level.SEVERE, "DataAccessException while trying to log "+logtype+" message in table ErrorLog. Details of error log : "+dObject);
            dae.printStackTrace();
        } catch (Exception dae) {
            out.log(Level.SEVERE, "Exception while trying to log "+logtype+" message in table ErrorLog. Details of error log : "+dObject);
            dae.printStackTrace();
        }
    }

    public boolean isAnyHelpdeskCreationInProcess(){
		// A value in the external cache overrides the local field.
		Boolean cachedData = (Boolean) ExternalCacheRepositoryImpl.getInstance().getFromCache("MDHSETTINGS_ISANYHELPDESKCREATIONINPROCESS");
		if(cachedData != null) {
			isAnyHelpdeskCreationInProcess = cachedData;
		}
		return isAnyHelpdeskCreationInProcess;
	}

	public void setHelpdeskCreationInProcess(boolean isStarted){
		isAnyHelpdeskCreationInProcess = isStarted;
		ExternalCacheRepositoryImpl.getInstance().addToCache("MDHSETTINGS_ISANYHELPDESKCREATIONINPROCESS", isStarted);
	}
	
	public Map getAllHelpdeskNames()
	{
		Map allHelpdeskNames = new HashMap();
		try {
			allHelpdeskNames.putAll(getHelpdeskDetails());
			// Restricted entries are added second, so on a duplicate ID their name wins. An
			// exception leaves a partial map.
			allHelpdeskNames.putAll(getRestrictedHelpdeskDetails());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return allHelpdeskNames;
	}

	// ORs together one inclusive [start, end] criteria per allowed range
	protected Criteria getRangeCriteria(String tableName, String columnName) throws Exception 
	{
		Criteria returnCriteria = null;
		Map<Long, Long> startSeqValues = getAllowedRange();
		// Each key is a range start and its value the range end. For example, {100→199, 500→599}
		// gives (100 to 199) OR (500 to 599). An empty map returns null, which callers must
		// handle.
		if (startSeqValues.size() > 0) 
		{
			Criteria cri = null;
			for (Long startRange : startSeqValues.keySet()) 
			{
				if (returnCriteria == null) {
					returnCriteria = new Criteria(Column.getColumn(tableName, columnName), startRange,
							4);
					returnCriteria = returnCriteria.and(Column.getColumn(tableName, columnName),
							startSeqValues.get(startRange), 6);
				} 
				else 
				{
					cri = new Criteria(Column.getColumn(tableName, columnName), startRange,
							4);
					cri = cri.and(Column.getColumn(tableName, columnName), startSeqValues.get(startRange),
							6);
					returnCriteria = returnCriteria.or(cri);
				}
			}
		}
		return returnCriteria;
	}

}
