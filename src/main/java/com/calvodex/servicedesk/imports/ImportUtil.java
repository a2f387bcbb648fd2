/*
 * Drives spreadsheet and CSV imports into service desk entities, and resolves per-module import
 * settings from the module's feature configuration or from a JSON file read once at class load.
 * handleImport is the main path: it checks the caller's access to the uploaded attachment and asks
 * the module's ImportAgent which entities and fields may be imported. It then validates the
 * client's field mappings, opens a reader for the file, records an ImportHistory row and hands the
 * rows to ProcessMappedFields. Agents are built by reflection and cached per module in a shared
 * static map. The ImportIDMappings helpers link each record created by an import to its input id
 * and its import history id.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportUtil {
	private static Logger logger = Logger.getLogger(ImportUtil.class.getName());
	/**
	 * Shared instance, created lazily by getInstance.
	 */
	private static ImportUtil importUtil = null;
	/**
	 * Caches one ImportAgent per module name; it is read and filled only inside the synchronized
	 * getModuleInstance.
	 */
	private static final Map<String,ImportAgent> IMPORT_AGENT_MAP = new HashMap<>();
	/**
	 * Parsed import_config.json, keyed by module or category name; each entry's agent and
	 * import_types are filled from getDefaultImportConfig when absent.
	 */
	private static final JSONObject IMPORT_CONFIG;
	/**
	 * Maps a module or entity name to the license names returned by getLicensesToCheck; filled
	 * once by populateModuleLicenseMap during class initialisation.
	 */
	private static final Map<String,String[]> MODULE_LICENSE_MAP = new HashMap<>();
	
	static {
		// Reads the whole config file in 1024-character chunks into strBuilder, and closes the
		// reader in finally whether or not the read succeeded.
		BufferedReader br = null;
		StringBuilder strBuilder = new StringBuilder();
		 try {
			 File file = new File(SDDataManager.getInstance().getConfDir() + "import_config.json");
			 br = new BufferedReader(new FileReader(file));

			 char[] buffer = new char[1024];
			 int len = 0;
			 while ( (len = br.read(buffer, 0, buffer.length) ) != -1 ) {
				 strBuilder.append(buffer, 0, len);
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
		 } finally {
			 if (null != br) {
				 try {
					 br.close();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
			 }
		 }
		 IMPORT_CONFIG = new JSONObject(strBuilder.toString());
		 
		 String[] modules = JSONObject.getNames(IMPORT_CONFIG);
		 JSONObject defaultConfig = getDefaultImportConfig();
		 
		 // Only agent and import_types get defaults here; entities_to_import stays absent, so
		 // getEntitiesToImport falls back to an empty array for such modules.
		 for(String module: modules) {
			 JSONObject moduleObj = IMPORT_CONFIG.getJSONObject(module);
			 if(moduleObj.opt("agent") == null) {
				 moduleObj.put("agent", defaultConfig.get("agent"));
			 }
			 if(moduleObj.optJSONArray("import_types") == null) {
				 moduleObj.put("import_types", defaultConfig.get("import_types"));
			 }
		 }

		 populateModuleLicenseMap();
	}

	/**
	 * Creates the shared instance on the first call; later calls return the same object.
	 */
	public static ImportUtil getInstance() {
		if (importUtil == null) {
			importUtil = new ImportUtil();

		}
		return importUtil;

	}

	/**
	 * Format named by the client's file_format value; handleImport reads XLS and XLSX with
	 * ExcelReader and sends CSV and MPP through the CSV path, while handleMppImport is the
	 * separate entry point for MPP files.
	 */
	public enum FileType {
		CSV,
		XLS,
		XLSX,
		MPP;

	}

	/**
	 * Keys include both capitalised module names and lowercase entity names; each maps to a
	 * one-element license array.
	 */
	private static void populateModuleLicenseMap() {
		MODULE_LICENSE_MAP.put("Projects", new String[]{"Projects"});
		MODULE_LICENSE_MAP.put("Vendors", new String[]{"Assets"});
		MODULE_LICENSE_MAP.put("asset_asset", new String[]{"Assets"});
		MODULE_LICENSE_MAP.put("custom_module", new String[]{"Custom_Modules"});
		MODULE_LICENSE_MAP.put("release", new String[]{"ChangeModule"});
		MODULE_LICENSE_MAP.put("project", new String[]{"Projects"});
		MODULE_LICENSE_MAP.put("space", new String[]{"Space"});
		MODULE_LICENSE_MAP.put("facility_service", new String[]{"Space"});
		MODULE_LICENSE_MAP.put("Solutions", new String[]{"Solutions"});
		MODULE_LICENSE_MAP.put("Requests", new String[]{"Requests"});
	}

	/**
	 * Any exception from the entity lookup yields false.
	 */
	protected static boolean isDynamicEntity(String module){
		try {
			return Entity.getByName(module).isDynamicEntity();
		}
		catch (Exception e){
			return false;
		}
	}

	/**
	 * Loads the bridge implementation by class name, builds a fresh instance on every call and
	 * returns whatever its importProject produces.
	 */
	public JSONObject handleMppImport(JSONObject inputData) throws Exception {
		JSONObject importResult=null;
		AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		importResult=sdpBridge.importProject(inputData);
		return importResult;
	}

	/**
	 * Stores the file name with directory traversal characters removed, plus the current time in
	 * milliseconds. Returns the DataObject after add so the caller can read the history id from
	 * it, as handleImport does.
	 */
	public DataObject createImportHistory(String entity, Long userid, String fileName, JSONObject status, Integer operation) throws Exception {
		Row r = new Row("ImportHistory");
		r.set("ENTITY", entity);
		r.set("IMPORTEDBY", userid);
		r.set("FILENAME", SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName));
		r.set("IMPORTEDTIME", System.currentTimeMillis());
		r.set("IMPORTSTATUS", status);
		r.set("OPERATION", operation);
		DataObject reqHoldDO = DataAccessUtil.getInstance().constructDataObject();
		reqHoldDO.addRow(r);
		return DataAccessUtil.getInstance().add(reqHoldDO);
	}

	/**
	 * Lists top-level entities sorted by entity name, each mapped to its display name. Entities
	 * with an import_with key are left out because getEntitiesToImportWith adds them alongside
	 * their associated entity. If any step throws, the error is logged and null is returned.
	 */
	public Map<String, String> userAllowedEntities(String module) throws Exception {

		Map<String, String> userAllowedEntities = null;

		try {
			JSONArray entities_to_import = getEntitiesToImport(module);
			userAllowedEntities = new TreeMap<>();
			for (int i = 0; i < entities_to_import.length(); i++) {
				JSONObject entity_to_import = entities_to_import.getJSONObject(i);
				String entityName = entity_to_import.getString("entity");
				String displayName = entity_to_import.getString("display_name");
				if(!entity_to_import.has("import_with")){
					userAllowedEntities.put(entityName, displayName);
				}

			}

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Unexpected error has occurred.", ex);

		}
		return userAllowedEntities;
	}

	/**
	 * Builds the entity list for a module, filling each display_name from the Entity definition
	 * or, when that is null, from the i18n key given in the config.
	 */
	private JSONArray getEntitiesToImport(String module) {
		JSONArray entities_to_import = (JSONArray) getConfig(module,"entities_to_import");
		if(entities_to_import != null) {
			// Copies the array through its text form, so writing display_name below does not alter
			// the array held in the configuration.
			entities_to_import = new JSONArray(entities_to_import.toString());
			for(int i=0; i<entities_to_import.length(); i++) {  // below is to get display name of entities
				JSONObject entity_to_import = entities_to_import.getJSONObject(i);
				String entityName = entity_to_import.getString("entity");
				String displayName = Entity.getByName(entityName).getDisplayValue();
				if(displayName == null) {displayName = SDPAPIUtil.getI18NString(entity_to_import.optString("display_name"));}
				entity_to_import.put("display_name", displayName);
				entities_to_import.put(i,entity_to_import);
			}
		} else {
			entities_to_import = new JSONArray();
		}
		JSONArray dynamicEntityData = null;
		try {
			// The module's agent may replace the list; a null result or an exception keeps the
			// list built above.
			dynamicEntityData = getModuleInstance(module).finaliseEntitiesListForUser(entities_to_import);
		} catch (Exception e) {
			logger.log(Level.INFO,e.getMessage());
		}
		if(dynamicEntityData == null) {		
			return entities_to_import;
		} else {
			return dynamicEntityData;
		}
	}

	/**
	 * Maps numeric action codes to i18n label keys: 5 ignore duplicate, 4 delete and add, 3 add or
	 * update, 2 update, 1 add. If import_types is absent, the exception is logged and an empty map
	 * is returned.
	 */
	public Map<String, String> getImportTypes(String module) {
		Map<String, String> importTypes = new HashMap<>();
		try {
			List<Object> importTypeList = ((JSONArray) getConfig(module,"import_types")).toList();	
			if(importTypeList.contains("ignoreDuplicate"))importTypes.put(String.valueOf(5),"sdp.import.action.ignoredupliate");
			if(importTypeList.contains("deleteAndAdd"))importTypes.put(String.valueOf(4),"sdp.import.action.deleteandadd");
			SDModule sdModule = SDModuleUtil.getModuleDetails(module);
			boolean isCustomModule = sdModule != null && sdModule.isCustomModule();
			// For standard modules, add and update combine into one code: import_types [add,
			// update] yields only 3, and [add] alone yields 1. Custom modules list each action
			// separately and use addAndUpdate for code 3, so [add, update] there yields 2 and 1.
			if(!isCustomModule) {
				if(importTypeList.contains("add") && importTypeList.contains("update")) {importTypes.put(String.valueOf(3),"sdp.import.action.addorupdate");}
				else if(importTypeList.contains("add")) {importTypes.put(String.valueOf(1),"ae.cmdb.asset.addrelationship.add");}
				else if(importTypeList.contains("update")) {importTypes.put(String.valueOf(2),"sdp.admin.replytemplate.update");}
			}else {
				if(importTypeList.contains("addAndUpdate")) importTypes.put(String.valueOf(3),"sdp.import.action.addorupdate");
				if(importTypeList.contains("update"))importTypes.put(String.valueOf(2),"sdp.admin.replytemplate.update");
				if(importTypeList.contains("add"))importTypes.put(String.valueOf(1),"ae.cmdb.asset.addrelationship.add");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Unexpected error has occurred.", ex);

		}
		return importTypes;
	}

	/**
	 * Answers whether an ImportIDMappings row ties createdId and entityName to this import history
	 * id. Ids of zero or below return false at once, and any query error also yields false.
	 */
	public boolean isEntityCreatedByCurrentImport(Long createdId, String entityName, Long impHistoryId) {

		if(createdId <= 0L) {
			return false;
		}

		try {

			SelectQuery sq = new SelectQueryImpl(new Table("ImportIDMappings"));
			Criteria c = new Criteria(Column.getColumn("ImportIDMappings", "CREATEDID"), createdId, 0);
			Criteria c1 = new Criteria(Column.getColumn("ImportIDMappings", "MODULE"), entityName, 0);
			Criteria c2 = new Criteria(Column.getColumn("ImportIDMappings", "IMPORTID"), impHistoryId, 0);
			sq.setCriteria(c.and(c1).and(c2));
			sq.addSelectColumn(Column.getColumn("ImportIDMappings", "*"));
			// Only existence matters, so one row is fetched; the table appears in the result only
			// when a row matched.
			sq.setRange(new Range(0, 1));
			sq.addSortColumn(new SortColumn(Column.getColumn("ImportIDMappings", "MAPPINGID"), true));
			DataObject dobj = DataAccessUtil.getInstance().get(sq);
			if(!dobj.containsTable("ImportIDMappings")) {
				return false;
			}

		} catch (Exception ex) {
			logger.log(Level.INFO, "exception while getting reference data :{0}", ex.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Removes mappings for the created id and entity across every import history, because the
	 * criteria leave out IMPORTID. Only DataAccessException is logged; other exceptions propagate.
	 */
	public void deleteReferenceFromDB(Long refId, String entityName) throws Exception {
		try {
			Criteria c1 = new Criteria(Column.getColumn("ImportIDMappings", "CREATEDID"), refId, 0);
			c1 = c1.and(new Criteria(Column.getColumn("ImportIDMappings", "MODULE"), entityName, 0));
            DataAccessUtil.getInstance().delete(c1);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Unable to clear reference", e);
		}
	}

	/**
	 * Returns the cached agent, or builds one from the configured agent class name and falls back
	 * to DefaultImportAgent. The class must live in this package and have a public constructor
	 * taking the module name. Synchronisation keeps two callers from building agents at the same
	 * time; a failed build is logged, rethrown and not cached, so the next call retries.
	 */
	public static synchronized ImportAgent getModuleInstance(String module) throws Exception {
		if(IMPORT_AGENT_MAP.containsKey(module)) {
			return IMPORT_AGENT_MAP.get(module);
		}
		String agentName = (String) getConfig(module,"agent");
		if(agentName==null) {
			agentName = "DefaultImportAgent";
		}
		String className = "com.calvodex.servicedesk.imports."+ agentName;
		try {
			Class handler = Class.forName(className);
			Constructor constructor = handler.getConstructor(new Class[] {String.class});
			ImportAgent agent =  (ImportAgent) constructor.newInstance(new Object[] {module});
			IMPORT_AGENT_MAP.put(module, agent);
			return agent;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Import Agent instantiation failed for the module : {0}",module);
			throw e;
		}
	}

	private static JSONObject getImportConfig() {	
		return IMPORT_CONFIG;
	}

	/**
	 * Supplies defaults for modules in import_config.json: DefaultImportAgent and all four import
	 * types, which getImportTypes turns into codes 5, 4 and 3 for a standard module.
	 */
	private static JSONObject getDefaultImportConfig() {
		JSONObject  defaultConfig = new JSONObject();
		JSONArray importTypes = new JSONArray();
		importTypes.put("add");
		importTypes.put("update");
		importTypes.put("ignoreDuplicate");
		importTypes.put("deleteAndAdd");
		defaultConfig.put("agent", "DefaultImportAgent");
		defaultConfig.put("import_types",(Object) importTypes);
		defaultConfig.put("entities_to_import", new JSONArray());
		return defaultConfig;
	}

	/**
	 * Looks up one setting in three steps: the module's feature configuration for import, then the
	 * import_config.json entry for the module's category, and finally the entry named by the
	 * module itself. Modules unknown to SDModuleUtil go straight to the last step, where
	 * getJSONObject throws if the entry is missing. Returns null when the chosen entry lacks the
	 * setting.
	 */
	public static Object getConfig(String module,String config) {

		JSONObject configJson = null;
		SDModule moduleDetails = SDModuleUtil.getModuleDetails(module);
		if(moduleDetails != null) {
			configJson = SDConfigurationUtil.getFeatureConfigurations(module,"import");
			if(configJson==null || configJson.isEmpty()) {
				configJson = getImportConfig().optJSONObject(moduleDetails. getCategoryName());
			}
		}
		if(configJson==null || configJson.isEmpty()) {configJson = getImportConfig().getJSONObject(module);}
		return configJson.opt(config);
	}

	/**
	 * Matches the exact entity name against the list from getEntitiesToImport, so the agent's
	 * adjusted list is the one searched; returns null when nothing matches.
	 */
	public JSONObject getEntityConfig(String module,String entityName) {
		JSONArray entitiesToImport = getEntitiesToImport(module);
		for(int i=0; i<entitiesToImport.length(); i++) {  
			JSONObject entityToImport = entitiesToImport.getJSONObject(i);
			if(entityToImport.getString("entity").equals(entityName)) {
				return entityToImport;
			}
		}
		return null;		
	}

	/**
	 * entityName must be one of the module's entities, because getEntityConfig returns null
	 * otherwise; a missing is_subentity key reads as false.
	 */
	public Boolean isSubEntity(String module,String entityName) {
		return getEntityConfig(module, entityName).optBoolean("is_subentity");
	}

	/**
	 * Returns true only when every id passes the attachment check for the current user; for
	 * example, three ids with two allowed give false. A non-numeric id or any error from the check
	 * also gives false.
	 */
	public Boolean hasAccessToAttachment(String[] attachmentIds, String baseEntity) {
		try {
			ArrayList<Long> inputAttachmentList = new ArrayList<Long> ();
			for (int i = 0; i < attachmentIds.length; i++) {
				inputAttachmentList.add(new Long(attachmentIds[i]));
			}
			ArrayList<Long> allowedAttachmentList = AttachmentAPIUtil.getInstance().checkAttachmentCriteria(inputAttachmentList, ServiceDeskUtil.getInstance().getUserId(), baseEntity, false);
			if (allowedAttachmentList.size() == inputAttachmentList.size()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Rule for image uploads: gif, png, jpeg or jpg files, at most 3000 KB.
	 */
	public UploadFileRule getUploadFileRuleForImport() throws IOException {
		String fieldName = "input_image";
		String allowedContentTypeName = "image";
		long maxSizeInKB = 3000;
		String[] allowedExtensions = new String[] {".gif",".png",".jpeg", ".jpg"};
		String xssPattern = "";
		String fileNameRegex = "filename";
		return new UploadFileRule(fieldName, allowedContentTypeName, maxSizeInKB, allowedExtensions, xssPattern, fileNameRegex);
	}

	public void addReferenceToDB(Long odId, Object refId,String entityName, Long impHistoryId) {
		try {
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			Row r = new Row("ImportIDMappings");
			r.set("IMPORTID", impHistoryId);
			r.set("CREATEDID",odId);
			r.set("INPUTID",refId);
			r.set("MODULE", entityName);
			dobj.addRow(r);
			DataAccessUtil.getInstance().add(dobj);
		} catch (Exception e) {
			logger.log(Level.INFO, "exception while adding reference to db :{0}", e.getMessage());
		}
	}

	/**
	 * Throws when the file breaks the CSV upload rule; handleImport turns the exception's message
	 * into a file_validation_failure status.
	 */
	protected void validateCSVFile(File file) throws Exception {
		String fieldName = "input_file";
		String allowedContentTypeName = "csv";
		long maxSizeInKB = 101376l; // 99 MB (99*1024)
		String[] allowedExtensions = new String[] {".csv"};
		String xssPattern = "";
		String fileNameRegex = "filename";
		UploadFileRule uploadFileRule =  new UploadFileRule(fieldName, allowedContentTypeName, maxSizeInKB, allowedExtensions, xssPattern, fileNameRegex);
		com.adventnet.iam.security.SecurityUtil.validateFileViaApi(uploadFileRule, file, file.getName(), ApiInterfaceUtil.getApiInterfaceImpl().getSecurityFilterContext());
	}

	/**
	 * Returns a status object. Early returns set status to authentication_failure,
	 * validation_failure, file_validation_failure or fileNotFound, while an unexpected exception
	 * is logged and returns the status built so far, often empty.
	 */
	public JSONObject handleImport(APIRequest apiRequest) {
		JSONObject inputFromClient = apiRequest.inputData.getInputJSON();
		JSONObject importStatus = new JSONObject();
		ImportFileReader reader = null;
		File file = null;
		InputStreamReader inputStreamReader = null;
		InputStream in = null;
		try {
			// A missing or non-numeric attachment_id makes valueOf throw, which lands in the
			// generic catch below.
			Long attachmentID = Long.valueOf(inputFromClient.optString("attachment_id"));
			String module = inputFromClient.optString("import_module");
			String entityFromURL = inputFromClient.optString("import_entity");
			ImportAgent importAgent = getModuleInstance(module);
			String baseEntity = importAgent.getUrlToUploadFile(module,entityFromURL);
			// Access is checked against the agent's upload entity with an _import suffix, before
			// the agent is initialised.
			if (!ImportUtil.getInstance().hasAccessToAttachment(new String[] {attachmentID.toString()}, baseEntity+"_import")) {
				importStatus.put("status", "authentication_failure");
				return importStatus;
			}
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			importAgent.initialise(inputFromClient,userId);
			ArrayList<String> entityList = new ArrayList<>();
			entityList.add(apiRequest.entity.getName());
			// The requested entity comes first, followed by the entities configured to import with
			// it; each one needs its own object under mappings.
			entityList = importAgent.getEntitiesToImportWith(entityList,apiRequest.entity.getName(),module);
			for(int i=0;i<entityList.size();i++) {
				String entityName = entityList.get(i);
				JSONObject mappings = inputFromClient.getJSONObject("mappings").getJSONObject(entityName);
				Entity entity=Entity.getByName(entityName);
				// The predicate returns true for fields that must not be imported, and a single
				// mapped field that tests true rejects the whole request.
				Predicate<Field> fieldPredicate = importAgent.getFieldPredicate(entityName);
				Iterator<String> mappedFields = mappings.keys();
				while(mappedFields.hasNext()) {
					String fieldName = mappedFields.next();
					// User-defined fields are mapped as a nested object, so they are checked
					// against the dynamic fields of every UDF holder instead of by direct field
					// lookup.
					if ("udf_fields".equals(fieldName)) {
						List<String> excludedDynamicFields = new ArrayList<>();
						List<Field> fields = EntityFields.getUDFHolderFields(entity);
						for (Field udfHolder : fields) {
							excludedDynamicFields.addAll(UDFValueHandler.getDynamicFields(udfHolder).values().stream().filter(fieldPredicate).map(Field::getName).collect(Collectors.toList()));
						}
						Set<String> mappedUdf = mappings.getJSONObject(fieldName).keySet();
						for (String excludedUdf: excludedDynamicFields) {
							if (mappedUdf.contains(excludedUdf)) {
								importStatus.put("status", "validation_failure");
								importStatus.put("message", "non importable fields present");
								return importStatus;
							}
						}
						continue;
					}
					Field fieldByName = EntityFields.getFieldByName(entity, fieldName);
					if(fieldPredicate.test(fieldByName)) {
						importStatus.put("status", "validation_failure");
						importStatus.put("message", "non importable fields present");
						return importStatus;
					}
				}
				JSONObject allFields = importAgent.getFields(entityName,inputFromClient.optString("parentEntity"),inputFromClient.optLong("parentEntityId"));
				// Every mandatory field reported by the agent must have a key in the mappings, or
				// the import stops before the file is opened.
				JSONObject mandatoryFields = importAgent.getMandatoryFieldsFromInput(allFields, entityName);
				Iterator<String> mandatoryFieldsItr = mandatoryFields.keys();
				while(mandatoryFieldsItr.hasNext()) {
					String field = mandatoryFieldsItr.next();
					if(!mappings.has(field)) {
						importStatus.put("status", "validation_failure");
						importStatus.put("message", "mandatory fields absent");
						return importStatus;
					}
				}
			}

			try {
				// These steps have their own catch, so read and format problems report
				// file_validation_failure instead of reaching the generic handler.
				file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachmentID,userId);
				FileType fileType =  FileType.valueOf(inputFromClient.optString("file_format"));
				int sheetNo = 0;
				if (inputFromClient.has("sheet_no")) {
					// sheet_no defaults to 0 and is used only by the Excel reader.
					sheetNo = Integer.parseInt(inputFromClient.optString("sheet_no"));
				}
				in = new FileInputStream(file);
				if (fileType == ImportUtil.FileType.XLS || fileType == ImportUtil.FileType.XLSX) {
					reader = new ExcelReader(in, sheetNo);
				} else {
					// The CSV branch validates the file first, then reads it as UTF-8 with comma
					// separators and double-quote quoting.
					ImportUtil.getInstance().validateCSVFile(file);
					inputStreamReader = new InputStreamReader(in, Charset.forName("UTF-8"));
					reader = new ImportCSVReader(inputStreamReader, ',', '"', true, true);
				}
			} catch (ExcelException ex) {
				importStatus.put("status", "file_validation_failure");
				// 5001: the requested sheet number does not exist
				if (ex.getErrorCode() == 5001) {
					importStatus.put("message", "Invalid sheet number");
				} else {
					importStatus.put("message", "File format mismatch error");
				}
				return importStatus;
			} catch (Exception etn) {
				importStatus.put("status", "file_validation_failure");
				if ("UNMATCHED_FILE_CONTENT_TYPE".equals(etn.getMessage())) {
					importStatus.put("message", "File format mismatch error");
				} else {
					importStatus.put("message", "unknown error while reading the file");
				}
				return importStatus;
			}
			String fileName = file.getName();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("message", new JSONObject().put("status", "started"));
			// import_action defaults to 1 when absent; a non-numeric value throws and reaches the
			// generic catch.
			Integer operation = !inputFromClient.optString("import_action").isEmpty() ? Integer.parseInt(inputFromClient.optString("import_action")) : 1;
			// The history row is written with a started status before processing, so its id can be
			// passed to importDataFromFile.
			DataObject reqHoldDO = ImportUtil.getInstance().createImportHistory(inputFromClient.optString("import_entity"), userId, fileName, jsonObject, operation);
			Long impHistoryID = (Long) reqHoldDO.getFirstValue("ImportHistory",1);
			ProcessMappedFields mappedFields = new ProcessMappedFields(inputFromClient,userId,importAgent);
			importStatus = mappedFields.importDataFromFile(impHistoryID, reader, entityList);
			Row r = reqHoldDO.getRow("ImportHistory");
			// The final status and any parent entity details replace the started status on the
			// same row.
			r.set("IMPORTSTATUS", importStatus); 		
			if(!inputFromClient.isNull("parentEntity")) {
				r.set("PARENTENTITY", inputFromClient.getString("parentEntity"));
			}
			if(!inputFromClient.isNull("parentEntityId")) {
				r.set("PARENTENTITYID", inputFromClient.getLong("parentEntityId"));
			}
			reqHoldDO.updateRow(r);
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(reqHoldDO);
		} catch (FileNotFoundException ex) {
			importStatus.put("status", "fileNotFound");
			return importStatus;   
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Unexpected error has occurred.", ex);
			return importStatus;
		} finally {
			// Cleanup runs on every exit, including early returns, and deletes the temporary
			// upload once it has been fetched; errors while closing are ignored.
			try {
				if (reader != null) {
					reader.close();
				}
				if (in != null) {
					in.close();
				}
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
				if (file != null) {
					AttachmentAPIUtil.deleteTmpFile(file);
				}
			} catch (Exception ex) {
			}
		}
		return importStatus; 
	}

	/**
	 * Appends to the given list, in config order, each entity whose import_with equals
	 * associatedEntityName, and returns that same list; module selects which config is read.
	 */
	public ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList,String associatedEntityName, String module){
		getInstance();
		JSONArray entities_to_import = (JSONArray) getConfig(module,"entities_to_import"); 
		if(entities_to_import!=null) {
			for(int i=0; i<entities_to_import.length(); i++) { 
				JSONObject entity_to_import = entities_to_import.getJSONObject(i);
				String entityName = entity_to_import.getString("entity");
				if(entity_to_import.has("import_with") && entity_to_import.optString("import_with").equals(associatedEntityName) ) {
					entityList.add(entityName);
				}
			}
		}
		return entityList;
	}

	/**
	 * Only a Boolean true enables this; a string value of true does not, because equals compares
	 * it against Boolean.TRUE.
	 */
	public static Boolean isReferEntityCreationEnabled(String module) {
		Object config = getConfig(module,"allow_to_create_new_refer_entity");
		if(config!= null && config.equals(true)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for names not in the map, which means the name has no mapped license.
	 */
	public static String[] getLicensesToCheck(String entityName){
		String[] licensesToCheck = null;
		if (MODULE_LICENSE_MAP.containsKey(entityName)) {
			licensesToCheck = (String[])MODULE_LICENSE_MAP.get(entityName);
		}
		return licensesToCheck;
	}
	
	/**
	 * Finds the column by exact header name, and the loop keeps the last match, so headers [A, B,
	 * A] with name A give position 2. Returns null when the header is absent or the row is shorter
	 * than that position.
	 */
	protected String getCellValueFromRow(Vector headers, String importedFieldName, Vector rowData) {

		int pos = -1;
		for (int p = 0; p < headers.size(); p++) {
			String eachHead = (String) headers.elementAt(p);

			if (eachHead.equals(importedFieldName)) {
				pos = p;
			}
		}
		if (pos >= 0 && rowData.size() > pos) {
			String toRet = rowData.elementAt(pos).toString();
			return toRet;
		} else {
			return null;
		}
	}
	
	/**
	 * A true result means restricted: an empty module, a predicate that accepts the field, or any
	 * failure getting the agent all mark the field restricted. Only a predicate that rejects the
	 * field lets it through.
	 */
	public boolean isRestrictedFieldForImport(Field field,String module,String entityName) {
		if(module.isEmpty()) {
			return true;
		}
		else {
			try {
				if(!getModuleInstance(module).getFieldPredicate(entityName).test(field))
				{
				  return false;	
				}
			} catch (Exception e) {
				return true;
			}	
		}
		return true;
	}

}
