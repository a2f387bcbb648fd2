/*
 * Reads and updates the per-module ID delimiters kept in the ModuleDelimiter table, and caches
 * them both as module-name to delimiter and as delimiter-id to delimiter maps. A formatted ID is
 * built by wrapping a module delimiter and an id between two copies of the base delimiter. On a
 * delimiter change, callForDelimiterUpdate writes the new rows and records a history entry, then
 * rewrites each module's notification subjects by replacing the old wrapped token with the new
 * one. The class also lists enabled modules from build and module flags, and derives an unused
 * two-letter delimiter from a display name.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;

public class DelimiterUtil {
	/**
	 * Shared instance, created on the first call to getInstance and reused after that.
	 */
	private static DelimiterUtil dUtil = null;

	private static Logger logger = Logger.getLogger(DelimiterUtil.class.getName());
	
	public static final String REQUEST_MODULE = "Request";
	public static final String CHANGE_MODULE = "Change";
	public static final String RELEASE_MODULE = "Release";
	public static final String PROBLEM_MODULE = "Problem";
	public static final String PROJECT_MODULE = "Project";
	public static final String SOLUTION_MODULE = "Solution";
	public static final String TASK_MODULE = "Task";
	public static final String BROADCAST_MODULE = "Broadcast";
	public static final String PR_MODULE = "PurchaseRequest";
	public static final String PO_MODULE = "PurchaseOrder";
	public static final String CONTRACT_MODULE = "Contract";
	public static final String BASE_DELIMITER = "BaseDelimiter";	

	public static final String LOAN= "Loan";
	public static final String BOOKING= "Booking";

	/**
	 * Matches any character that is not an ASCII letter; generateUniqueDelimiter uses it to strip
	 * digits, spaces and symbols from a display name.
	 */
	public static final Pattern ALPHA_PATTERN = Pattern.compile("[^a-zA-Z]");
	
	/**
	 * Matches exactly two uppercase ASCII letters, the same shape that generateUniqueDelimiter
	 * produces.
	 */
	public static final Pattern CM_DELIMITER_PATTERN = Pattern.compile("^[A-Z]{2}$");
	/**
	 * Matches one to ten characters, each taken from the set !@#$%^&.
	 */
	public static final Pattern BASE_DELIMITER_PATTERN = Pattern.compile("^[!@#$%^&]{1,10}$");


	
	public static DelimiterUtil getInstance() throws Exception{
		logger.entering("DelimiterUtil", "getInstance()");
		if(dUtil == null){
			dUtil = new DelimiterUtil();
		}
		logger.exiting("DelimiterUtil", "getInstance()");
		return dUtil;
	}
	
	public String getModifiedModuleID(String module) throws Exception {
		return this.getModifiedModuleID(module, null);
	}
	
	/**
	 * Falls back to the bare base delimiter when the module has no row. For example, with base
	 * "##", module delimiter "RE" and id 42 the result is "##RE-42##", and with a null id it is
	 * "##RE##".
	 */
	public String getModifiedModuleID(String module, Long moduleId) throws Exception {
		String baseDelimiter = getModuleBasedDelimiter(DelimiterUtil.BASE_DELIMITER);
		String moduleDelimiter = getModuleBasedDelimiter(module);
		String modifiedModuleID = baseDelimiter;
		if(moduleDelimiter != null) {
			if (moduleId!=null) {
				modifiedModuleID=baseDelimiter+moduleDelimiter+"-"+moduleId+baseDelimiter;
			}
			else{
				modifiedModuleID=baseDelimiter+moduleDelimiter+baseDelimiter;
			}
		}
		return modifiedModuleID;
	}


	public HashMap<String,String> getDelimiterMap() throws Exception{
		ArrayList tableNames = new ArrayList();
		tableNames.add("ModuleDelimiter");
		// Looks up the map under the key MODULEDELIMITER_MAP, registered against the
		// ModuleDelimiter table. On a miss it loads every row and caches the result, so later
		// calls skip the database.
		HashMap<String,String> moduleMap = (HashMap<String,String>)CacheManager.getCacheRepository().getFromCache("MODULEDELIMITER_MAP",tableNames,true);
		if(moduleMap == null){
			moduleMap = new HashMap<String,String>();
			DataObject delimiterDO = DataAccessUtil.getInstance().get("ModuleDelimiter", (Criteria) null);
			Iterator itr = delimiterDO.getRows("ModuleDelimiter");
			while(itr.hasNext()){
				Row delimiterRow = (Row) itr.next();
				String mod = (String)delimiterRow.get("MODULE");
				String delimiter = (String)delimiterRow.get("DELIMITER");
				// If two rows share a MODULE value, the row read later overwrites the earlier one.
				moduleMap.put(mod,delimiter);
			}
			CacheManager.getCacheRepository().addToCache("MODULEDELIMITER_MAP",moduleMap,tableNames);
		}
		return moduleMap;

	}
	 public HashMap<Long, String> getIdVsDelimiterMap() throws Exception {
		    // Uses a cache entry separate from getDelimiterMap, keyed by DELIMITERID rather than
		    // by module name, and also tied to the ModuleDelimiter table.
		    HashMap<Long, String> delimiterMap = (HashMap<Long, String>)CacheUtil.getFromCache("DELIMITER_DO");
		    if (delimiterMap == null) {
		     delimiterMap = new HashMap<Long, String>();
		      DataObject delimiterDO = DataAccessUtil.getInstance().get("ModuleDelimiter", (Criteria) null);
		      Iterator delimiterRows = delimiterDO.getRows("ModuleDelimiter");
		      while (delimiterRows.hasNext()) {
			        Row delimiterRow = (Row) delimiterRows.next();
			        delimiterMap.put(delimiterRow.getLong("DELIMITERID"), delimiterRow.getString("DELIMITER"));
		      }
		      CacheUtil.addToCache("DELIMITER_DO", delimiterMap, Arrays.asList(new String[] {"ModuleDelimiter"}));
		    } 
		    return delimiterMap;
	}
	

	/**
	 * Returns null when the module has no delimiter row.
	 */
	public String getModuleBasedDelimiter(String module) throws Exception{
		HashMap<String,String> delimiterMap = getDelimiterMap();
		String delimiter = delimiterMap.get(module);
		return delimiter;
	}

	public void callForDelimiterUpdate(HashMap delimiterMap) throws Exception {
		logger.log(Level.INFO, "delimitermap:::{0}", delimiterMap);
		// Must be read before updateDelimiters runs, because the old base delimiter is what still
		// appears in existing notification subjects and has to be searched for later.
		String oldBaseDelimiter = getModuleBasedDelimiter(DelimiterUtil.BASE_DELIMITER);
		logger.log(Level.INFO, "old delimiter value:::{0}", oldBaseDelimiter);
		updateDelimiters(delimiterMap);
		// The history entry records only the base delimiter change, even when module delimiters in
		// the map change too.
		FieldDiff fieldDiff=new FieldDiff("delimiter", oldBaseDelimiter, delimiterMap.get("BaseDelimiter"));
		HashMap<String, Object> paramMap=new HashMap<>();
		paramMap.put("operation","edit");
		paramMap.put("module","delimiter");
		MailUtilities.getInstance().populateMailConfigHistory(null, null, paramMap, Collections.singletonList(fieldDiff));
		// Runs after the update, so the delimiter map it reads holds the new base delimiter to put
		// in place of the old one.
		invokeDelimiterBasedOperations(oldBaseDelimiter);
	}



	/**
	 * Only rows whose MODULE is a key in the map are changed. Keys with no matching row are
	 * ignored, and no new rows are inserted.
	 */
	public void updateDelimiters(HashMap delimiterMap) throws Exception {
		Set set = delimiterMap.keySet();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ModuleDelimiter"));
		sql.addSelectColumn(Column.getColumn("ModuleDelimiter","*"));
		sql.setCriteria(new Criteria(Column.getColumn("ModuleDelimiter","MODULE"),set.toArray(),QueryConstants.IN));
		DataObject delimiterDO = DataAccessUtil.getInstance().get(sql);
		Iterator delimiterItr = delimiterDO.getRows("ModuleDelimiter");
		while(delimiterItr.hasNext()){
			Row delimiterRow = (Row) delimiterItr.next();
			String moduleName = (String)delimiterRow.get("MODULE");
			String newDelimiter = (String)delimiterMap.get(moduleName);
			delimiterRow.set("DELIMITER",newDelimiter);
			delimiterDO.updateRow(delimiterRow);
		}
		logger.log(Level.FINE, "updated delimiter do:::{0}", delimiterDO);
		// All changed rows are saved in a single update of the data object.
		ResourcesUtil.getInstance().update(delimiterDO);
	}

	/**
	 * Holds the placeholder token that each module's notification subject carries after its
	 * delimiter. Modules missing here, such as Broadcast, get no token.
	 */
	public HashMap getEntityIDMap() throws Exception{
		HashMap map = new HashMap();
		map.put("Request","${id}");
		map.put("Change","$ChangeID");
		map.put("Release","${id}");
		map.put("Problem","$ProblemID");
		map.put("Project","$ProjectID");
		map.put("Solution","$SolutionId");
		map.put("Task","$TaskId");
		map.put("Contract","$ContractID");
		map.put("PurchaseOrder","$PO");
		map.put("PurchaseRequest","$PR");

		return map;
	}

	/**
	 * Returns a two-element list of the placeholder and the wrapped form. For example, Change with
	 * base "##" and delimiter "CH" gives ["$ChangeID", "##CH-$ChangeID##"].
	 */
	public ArrayList getModifiedEntity(String module) throws Exception{
		HashMap entityIdMap = getEntityIDMap();

		HashMap<String,String> delimiterMap = getDelimiterMap();
		String baseDelimiter = (String)delimiterMap.get(DelimiterUtil.BASE_DELIMITER);
		String modDelimiter = (String)delimiterMap.get(module);

		String entityId = (String) entityIdMap.get(module);

		String modifiedDelimiter = baseDelimiter+modDelimiter+"-"+entityId+baseDelimiter;
		ArrayList entityList = new ArrayList();
		entityList.add(entityId);
		entityList.add(modifiedDelimiter);
		return entityList;
	}

	public void invokeDelimiterBasedOperations(String oldBaseDelimiter) throws Exception{
		HashMap entityIdMap = getEntityIDMap();
		HashMap<String,String> delimiterMap = getDelimiterMap();
		String baseDelimiter = (String)delimiterMap.get(DelimiterUtil.BASE_DELIMITER);

		Set delimiterSet = delimiterMap.keySet();
		Iterator delimiterItr = delimiterSet.iterator();
		while(delimiterItr.hasNext()){
			String module = (String)delimiterItr.next();
			logger.log(Level.INFO, "module to be updated::{0}", module);
			// Skips the base delimiter itself and custom modules (keys starting with cm_); custom
			// modules are handled by one shared template after the loop.
			if(!module.equals(DelimiterUtil.BASE_DELIMITER) && !module.startsWith("cm_")){
				String modDelimiter = (String)delimiterMap.get(module);

				String entityId = (String) entityIdMap.get(module);
				// Both tokens use the current module delimiter, so the only difference between
				// them is the base delimiter wrapped around it.
				String oldDelimiter = oldBaseDelimiter+modDelimiter+"-"+entityId+oldBaseDelimiter;
				String modifiedDelimiter = baseDelimiter+modDelimiter+"-"+entityId+baseDelimiter;
			
				// Notification content is stored under different module names: both purchase
				// modules share "Purchase", and Project maps to "MileStone".
				if(PR_MODULE.equals(module) || PO_MODULE.equals(module)){
					module = "Purchase";
				}
				if(PROJECT_MODULE.equals(module)){
					module = "MileStone";
				}

				updateNotificationContentValues(module,oldDelimiter,modifiedDelimiter);
			}
		}

		//for custom modules - cm_base
		String module = "cm_base";
		// Custom-module subjects all use the literal ${delimiter}-${id} template, stored under the
		// notification module cm_base.
		String oldDelimiter = oldBaseDelimiter+"${delimiter}-${id}"+oldBaseDelimiter;
		String modifiedDelimiter = baseDelimiter+"${delimiter}-${id}"+baseDelimiter;
		updateNotificationContentValues(module,oldDelimiter,modifiedDelimiter);
	}

	/**
	 * Issues one UPDATE that sets SUBJECT to REPLACE(SUBJECT, old, new) for every row of the given
	 * notification module. Any failure is logged and swallowed, so one module's error does not
	 * stop the rest.
	 */
	public void updateNotificationContentValues(String module, String oldDelimiter, String modifiedDelimiter){
		try{
			logger.log(Level.FINE, "module::{0}::olddelimiter::{1}::modifieddelimiter::{2}", new Object[]{module, oldDelimiter, modifiedDelimiter});
			UpdateQuery updateQuery = new UpdateQueryImpl("NotificationContent");

			Column modTitle=Column.createFunction("REPLACE", new Object[]{Column.getColumn("NotificationContent", "SUBJECT"),oldDelimiter,modifiedDelimiter });

			Criteria notificationCrit = new Criteria(Column.getColumn("NotificationContent", "MODULE"),module,QueryConstants.EQUAL );

			modTitle.setType(2000);

			updateQuery.setCriteria(notificationCrit);

			updateQuery.setUpdateColumn("SUBJECT",modTitle);

			logger.log(Level.INFO, "modified title value::{0}", modTitle);
			ResourcesUtil.getInstance().update(updateQuery);
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception while updating notificationcontent for module::{0}::from::{1}::to::{2}", new Object[]{module, oldDelimiter, modifiedDelimiter});
			logger.log(Level.INFO, "Exception Trace - ", e);
		}
	}


	/**
	 * Maps two-letter module codes to resource keys, in insertion order. Request, Task and
	 * Solution are left out on asset builds, and Release is controlled by the ChangeModule flag,
	 * just like Change.
	 */
	public LinkedHashMap getEnabledModules() throws Exception{
		
		LinkedHashMap moduleMap = new LinkedHashMap();

		if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
		moduleMap.put("RE","sdp.request.requesttab");
		moduleMap.put("TA","sdp.calendar.task");
		moduleMap.put("SO","sdp.problem.solutiontab");
		}

		if(ServiceDeskUtil.getInstance().isPOModuleEnabled()){
			moduleMap.put("PO","sdp.header.newpo");
		}
		
		if(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()){
			moduleMap.put("PR","sdp.purchase.request");
		}
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")){
			moduleMap.put("CO","common.newcontract");
		}
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			moduleMap.put("CH","common.change");
		}	
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			moduleMap.put("RL","common.release");
		}
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
			moduleMap.put("PB","sdp.problem.problemtab");
		}
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Projects")){
			moduleMap.put("PJ","sdp.project.heading.project");
		}

		return moduleMap;
	}
	/**
	 * Lists module names that can take a delimiter, with BaseDelimiter always first. If a flag
	 * check throws, the stack trace is printed and whatever was collected so far is returned.
	 */
	public List<String> getEnabledModulesList() {
		ArrayList<String> enabledModules = new ArrayList<String>();
		try{
			enabledModules.add(DelimiterUtil.BASE_DELIMITER);

			if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
		    enabledModules.add(DelimiterUtil.REQUEST_MODULE);
			enabledModules.add(DelimiterUtil.TASK_MODULE);
			enabledModules.add(DelimiterUtil.SOLUTION_MODULE);
			}

			if(ServiceDeskUtil.getInstance().isPOModuleEnabled()){
				enabledModules.add(DelimiterUtil.PO_MODULE);
			}
			if(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()){
				enabledModules.add(DelimiterUtil.PR_MODULE);
			}
			if(ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")){
				enabledModules.add(DelimiterUtil.CONTRACT_MODULE);
			}
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
				enabledModules.add(DelimiterUtil.CHANGE_MODULE);
			}
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
				enabledModules.add(DelimiterUtil.RELEASE_MODULE);
			}
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
				enabledModules.add(DelimiterUtil.PROBLEM_MODULE);
			}
			if(ServiceDeskUtil.getInstance().isModuleEnabled("Projects")){
				enabledModules.add(DelimiterUtil.PROJECT_MODULE);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return enabledModules;
	}
	/**
	 * Returns the existing delimiter when entityName already has one. Otherwise it reduces the
	 * display name to uppercase letters and tries ordered letter pairs (i before j) until it finds
	 * one not used by any module. For example, "Assets" becomes "ASSETS", and the pairs tried are
	 * AS, AS, AE, AT, AS, SS and so on.
	 */
	public String generateUniqueDelimiter(String entityName, String moduleDisplayName, HashMap<String, String> moduleVsDelimiterMap) {
		String newDelimiter = "";
		boolean uniqueDelimiter = false;
		try {
			if (null == moduleVsDelimiterMap) {
				moduleVsDelimiterMap = getDelimiterMap();
			}
			if (moduleVsDelimiterMap.containsKey(entityName)) {
				return moduleVsDelimiterMap.get(entityName);
			} else {
				// remove numeric and special characters from the string
				moduleDisplayName = RegExUtils.replaceAll(moduleDisplayName, ALPHA_PATTERN, "").toUpperCase();
				// Short names are padded so there are enough pairs to try. For example, "IT"
				// becomes "ITABCDEFGH", and a name with no letters becomes "ABCDEFGH".
				moduleDisplayName = moduleDisplayName.length() < 4 ? moduleDisplayName + "ABCDEFGH" : moduleDisplayName;
				int nameLength = moduleDisplayName.length();
				char[] delimiterArray = new char[2];
				outer_loop:
				for (int i = 0; i < nameLength; i++) {
					delimiterArray[0] = moduleDisplayName.charAt(i);
					for (int j = i + 1; j < nameLength; j++) {
						delimiterArray[1] = moduleDisplayName.charAt(j);
						newDelimiter = new String(delimiterArray);
						// Checks against every value in the map, including the base delimiter, so
						// the chosen pair is not in use anywhere.
						uniqueDelimiter = !moduleVsDelimiterMap.containsValue(newDelimiter);
						if (uniqueDelimiter) {
							break outer_loop;
						}
					}
				}
				if (!uniqueDelimiter) {
					// Retries with eight more letters appended, which offers new pairs. The name
					// is already letters only, so the strip step leaves it unchanged on the
					// recursive call.
					newDelimiter = generateUniqueDelimiter(entityName, moduleDisplayName + "ABCDEFGH", moduleVsDelimiterMap);
					uniqueDelimiter = !newDelimiter.isEmpty();
				}
			}	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// An empty string means no free pair was found or an exception occurred.
		return uniqueDelimiter ? newDelimiter : "";
	}
}
