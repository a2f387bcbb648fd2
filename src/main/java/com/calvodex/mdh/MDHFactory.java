/*
 * Provisions, updates and removes portals (helpdesks) that share one schema. addNewHelpDesk
 * inserts the portal row and creates per-portal copies of the tables in the portal type's data
 * dictionary. Then, in one transaction, it copies list views and module configuration XML rows for
 * the new portal ID and writes portal-specific XML copies under dynamic_config_files.
 * deleteHelpdesk deletes the portal's rows, configuration files, views and roles in a transaction,
 * and drops its tables and custom columns only after commit. The instance fields dynamicTableList
 * and configurationXMLs are filled by early steps and read by later ones, so loadConfigurationXMLs
 * and createDynamicTables must run before the view and configuration copying steps. The shared
 * MDHListener is called before, after and on failure of each create, update and delete.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.common.dto.DTObject;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MDHFactory {
	
	private static Logger out = Logger.getLogger(MDHFactory.class.getName());

	/**
	 * Static, so every new MDHFactory replaces the listener that all instances call; the pre,
	 * post, after and failure hooks of create, update and delete all go through it.
	 */
	private static MDHListener listener = null;
	
	private String separator = File.separator;
	private String serverHome = System.getProperty("server.dir");
	/**
	 * Root of the module configuration folders: each module's XMLs live in conf/<module>, and
	 * portal copies in conf/<module>/dynamic_config_files/<helpdesk ID>. If the server.dir
	 * property is unset, string concatenation makes this path start with "null".
	 */
	private String confFilePath = serverHome+separator+"conf";
	
	/**
	 * Per-portal table names mapped to their module, e.g. "Foo_42" for helpdesk 42. It stays null
	 * until createDynamicTables or loadAllDynamicTables runs. Insertion order is creation order,
	 * which createDynamicTables relies on when it renames foreign-key master tables. XML tag
	 * renaming, view feature values, DynamicTables rows, index cleanup and table drops all read
	 * it.
	 */
	private LinkedHashMap<String,String> dynamicTableList = null;
	/**
	 * Module folder names whose configuration files are copied for a new portal;
	 * createHelpDeskConfigurations processes them in this order. MSPDesk is added only when
	 * MDHLicense.isMSPOrSCP() is true at construction time.
	 */
	private ArrayList<String> modules = new ArrayList<String>();
	/**
	 * Query-definition tables that parseHelpdeskData treats as portal data even though they have
	 * no HELPDESKID; their rows are copied unchanged unless they refer to common data.
	 */
	private List<String> mickeyTables = new ArrayList<String>();
	/**
	 * Maps a module name to a JSONArray of the XML file names to copy for the portal being
	 * handled. Each loadConfigurationXMLs or loadConfigurationXMLsForESMDynamicFolderCreation call
	 * replaces it. It is read by createMickeyClientListviews, createHelpDeskConfigurations and
	 * createMissingDynamicConfigFolder.
	 */
	private JSONObject configurationXMLs = null;
	
	
	/**
	 * Table and column names used when copying ServiceDesk_Client list views and their column,
	 * renderer, feature and template configuration for a portal.
	 */
	private static final String VIEWCONFIGURATION = "ViewConfiguration";
	private static final String VIEWNAME_NO = "VIEWNAME_NO";
	private static final String ACCOLUMNCONFIGURATION = "ACColumnConfiguration";
	private static final String HELPDESKID = "HELPDESKID";
	private static final String CONFIGNAME = "CONFIGNAME";
	private static final String ACCOLUMNCONFIGURATIONLIST = "ACColumnConfigurationList";
	private static final String NAME_NO = "NAME_NO";
	private static final String NAME = "NAME";
	private static final String WEBVIEWCONFIG = "WebViewConfig";
	private static final String FEATUREPARAMS = "FeatureParams";
	private static final String TEMPLATEVIEWPARAMS = "TemplateViewParams";
	private static final String SERVICEDESKTABLEVIEW = "ServiceDeskTableView";
	private static final String ACTABLEVIEWCONFIG = "ACTableViewConfig";
	private static final String VIEWNAME = "VIEWNAME";
	private static final String ACRENDERERCONFIGURATION = "ACRendererConfiguration";
	private static final String PARAMNAME = "PARAMNAME";
	private static final String FEATURENAME = "FEATURENAME";
	private static final String COLUMNALIAS = "COLUMNALIAS";
	private static final String COLUMNCONFIGLIST = "COLUMNCONFIGLIST";
	private static final String FEATUREVALUE = "FEATUREVALUE";
	private static final String TABLENAME = "TABLENAME";
	
	/**
	 * Folder inside each module's conf folder that holds one subfolder per helpdesk ID with that
	 * portal's generated XML copies.
	 */
	public static final String DYNAMIC_CONFIG_FILES = "dynamic_config_files";
	
	/**
	 * Table that holds, for each sequence name "<table>.<column>" and helpdesk, the
	 * CURRENTBATCHEND reached within that portal's ID range.
	 */
	public static final String SDSEQGENSTATE = "SDSeqGenState";
	public static final String SEQNAME = "SEQNAME";
	public static final String CURRENTBATCHEND = "CURRENTBATCHEND";
	
	/**
	 * Runs the license check only once: a factory built while isMSPOrSCP() is false never copies
	 * MSPDesk files. It also replaces the shared static listener.
	 */
	public MDHFactory() throws Exception {

		listener = new MDHListener();
		
		modules.add("Asset");
		modules.add("CMDB");
		modules.add("Helpdesk");
		modules.add("ServiceDesk_Client");
		if(MDHLicense.isMSPOrSCP()) {
			modules.add("MSPDesk");
		}
		mickeyTables.add("SelectQuery");
		mickeyTables.add("SelectTable");
		mickeyTables.add("JoinTable");
		mickeyTables.add("Criteria");
		mickeyTables.add("SelectColumn");
		mickeyTables.add("JoinColumns");
		mickeyTables.add("RelationalCriteria");
	}
	
	/**
	 * Creates a full portal from portalDetailsObj, which must carry name, description, short_name,
	 * type.id and owners[0].id; alias_url and license_details are optional. The new ID is written
	 * back into it as "id". On success the status is 200 with "sdp.common.success". An
	 * MDHException yields its own code and message, and any other exception yields 11001. If
	 * addHelpdeskDetailsEntries leaves no new ID in the cache, no transaction starts and the
	 * status keeps DTObject's default.
	 */
	public DTObject addNewHelpDesk(JSONObject portalDetailsObj) {
		
		DTObject dto = new DTObject();
		TransactionManager txnMgr = null;
		Long helpdeskID = null;
		// Saved because addHelpdeskDetailsEntries switches the thread-local portal to the new ID;
		// the finally block restores it before afterInstanceCreate runs.
		Long backgroundPortalId = MDHThreadLocal.getHelpdesk();
		// Tells whether portal mode was already on. When this call is the one turning it on, the
		// flag is set before any insert and the failure path turns it back off; the transition
		// flag covers the whole call.
		Boolean isOldSetupMDH = MDHSettings.getInstance().isMDHSetup();
		try {

			if (!isOldSetupMDH) {
				MDHSettings.getInstance().setMDHSetup(true);
				MDHSettings.getInstance().setMDHSetupTransitionInProgress(true);
			}
			// Runs before the transaction begins, so the HelpDeskDetails rows, created tables and
			// sequence state it writes sit outside that transaction. For this reason
			// handleExceptionForInstanceCreate deletes them explicitly.
			addHelpdeskDetailsEntries(portalDetailsObj);
			helpdeskID = MDHSettings.getInstance().getNewlyCreatedHelpdeskId();
			if (helpdeskID != null) {
				// Only the first owner is read; that user gets the Project Admin role and
				// membership in every support group.
				Long ownedBy = portalDetailsObj.getJSONArray("owners").getJSONObject(0).getLong("id");
				Long typeID = portalDetailsObj.getJSONObject("type").getLong("id");
				String shortName = MDHSettings.getInstance().getPortalShortName(typeID);
				
				txnMgr = DataAccess.getTransactionManager();
				// The timeout is raised to 900 seconds for this transaction and set back to 300
				// seconds in the finally block.
				txnMgr.setTransactionTimeout(900);
				txnMgr.begin();
				
				// The order matters here. List-view copying and the DynamicTables entries read the
				// dynamicTableList filled in addHelpdeskDetailsEntries, and configuration copying
				// reads the configurationXMLs loaded there. All these steps run with the
				// thread-local portal already set to the new ID.
				preInvokeForInstanceCreate(helpdeskID);
				updateLuceneIndexTableList(helpdeskID);
				createMickeyClientListviews(helpdeskID);
				addDynamicTableEntries();
				associatePortalOwner(portalDetailsObj, helpdeskID);
				createHelpDeskConfigurations(helpdeskID, shortName);
				associateProjectRoleForUser(ownedBy);
				associateSiteConfigurationsToHelpdesk(helpdeskID);
				addSupportGroupsEntries(ownedBy);
				MDHSettings.getInstance().addInstanceLogoConfigEntry(shortName); 
				postInvokeForInstanceCreate(portalDetailsObj, helpdeskID);
				
				txnMgr.commit();
				
				dto.statusCode = 200;
				dto.i18nKey = "sdp.common.success";
			}
		}
		catch (MDHException ve) {
			// The MDHException's code and key go to the caller. Rollback and cleanup follow, and a
			// failure during them is only logged, so the reported error stays the original one.
			ve.printStackTrace();
			dto.statusCode = ve.getErrorCode();
			dto.i18nKey = ve.getMessage();
			try {
				if (txnMgr != null) {
					txnMgr.rollback();
				}
				handleExceptionForInstanceCreate(portalDetailsObj, isOldSetupMDH, helpdeskID);
			} catch (Exception ex) {
				out.log(Level.INFO, "Error while creating new servicedesk instance : " + ex.getMessage());
			}
		}
		catch (Exception e) {
			// Any other exception is reported as 11001 with a generic key; rollback and cleanup
			// are the same as above.
			e.printStackTrace();
			dto.statusCode = 11001;
			dto.i18nKey = "mdh.instance.create.operation.error";
			try {
				if (txnMgr != null) {
					txnMgr.rollback();
				}
				handleExceptionForInstanceCreate(portalDetailsObj, isOldSetupMDH, helpdeskID);
			} catch (Exception ex) {
				ex.printStackTrace();
				out.log(Level.INFO, "Error while creating new servicedesk instance.");
			}
		} finally {
			// Creation caches and flags are cleared whether or not creation succeeded.
			// afterInstanceCreate runs only for status 200, after commit and after the
			// thread-local portal has been restored.
			try {
				MDHSettings.getInstance().removeNewlyCreatedHelpdeskIdFromCache();
				MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
				MDHSettings.getInstance().removeHelpDeskCreationMode();
				if (!isOldSetupMDH) {
					MDHSettings.getInstance().setMDHSetupTransitionInProgress(false);
				}
				MDHThreadLocal.setHelpdeskId(backgroundPortalId);
				if (dto.statusCode == 200) {
					out.log(Level.INFO, "Helpdesk created successfully");
					afterInstanceCreate(helpdeskID, isOldSetupMDH);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Kept in its own try so that the timeout is reset even when the cache cleanup above
			// throws.
			try {
				if (txnMgr != null) {
					txnMgr.setTransactionTimeout(300);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dto;
	}
	
	/**
	 * Inserts the HelpDeskDetails and HelpDeskAdditionalInfo rows, marks the portal as being
	 * created, creates its per-portal tables and seeds its sequence state. A missing name,
	 * description, short_name or type key makes org.json throw JSONException, which reaches the
	 * caller as a generic failure.
	 */
	private void addHelpdeskDetailsEntries(JSONObject portalDetailsObj) throws Exception {

		String portalName = portalDetailsObj.getString("name");
		String	description = portalDetailsObj.getString("description");
		String instancePrefix = portalDetailsObj.getString("short_name");
		String alias_url = null;
		if(portalDetailsObj.has("alias_url")){
			// alias_url may be absent or JSON null; both cases store a null ALIAS_URL.
			alias_url = portalDetailsObj.get("alias_url") != JSONObject.NULL ? portalDetailsObj.get("alias_url").toString()  : null;
		}
		JSONObject license_details = portalDetailsObj.optJSONObject("license_details");
		Long statusId = MDHSettings.getInstance().getPortalStatusId("New");
		
		JSONObject portal_type = portalDetailsObj.getJSONObject("type");
		Long typeId = portal_type.getLong("id");
		String shortName = MDHSettings.getInstance().getPortalShortName(typeId);
		
		//it instance not allowed to create via. APIs.
		if("it".equals(shortName)) {
			// Refused with code 11000 before any row is written or any file is read.
			throw new MDHException("mdh.it.instance.create", 11000);
		}
		// Loaded before the new portal's own rows exist. The file list therefore holds
		// configuration files not yet tied to any helpdesk, plus this portal type's own files on
		// disk.
		loadConfigurationXMLs(shortName);
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		Row rowObj = new Row("HelpDeskDetails");
		rowObj.set("NAME", portalName);
		rowObj.set("DISPLAYNAME", portalName);
		rowObj.set("STATUSID", statusId);
		rowObj.set("TYPEID", typeId);
		// A blank description is stored as null
		rowObj.set("DESCRIPTION", (description != null && description.trim().isEmpty()) ? null : description);
		// Appends the portal at the end of the ordering: with 3 portals already indexed,
		// REORDERED_INDEX becomes 4.
		rowObj.set("REORDERED_INDEX", MDHSettings.getInstance().getHelpdeskIDsByIndex().size() + 1);
		dObject.addRow(rowObj);
		
		// The generated ID is filled in before the insert, so it can already be stored in global
		// config, the caches and the additional-info row.
		dObject = DataAccess.fillGeneratedValues(dObject);
		Long helpdeskID = (Long) dObject.getFirstRow("HelpDeskDetails").get("ID");

		// CREATION_HELPDESKID records the portal under creation. afterInstanceCreate deletes it
		// once creation succeeds, and afterInstanceDelete deletes it when the removed portal is
		// the partially created one.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CREATION_HELPDESKID", "ESM", helpdeskID + "");
		MDHSettings.getInstance().enableHelpDeskCreationMode(helpdeskID);
		MDHSettings.getInstance().addNewlyCreatedHelpdeskIdIntoCache(helpdeskID);
		
		// Without license_details the component name is a placeholder, e.g.
		// "NO_LICENSE_ALLOCATED_42" for ID 42.
		String licenseName = license_details == null ? "NO_LICENSE_ALLOCATED_" + helpdeskID :  license_details.getString("name");
		rowObj = new Row("HelpDeskAdditionalInfo");
		rowObj.set("HELPDESKID", helpdeskID);
		rowObj.set("LICENSE_COMPONENT_NAME", licenseName);
		rowObj.set("IS_ALLUSER_AS_REQUESTER", null);
		rowObj.set("ALIAS_URL", alias_url);
		rowObj.set("SHORT_NAME", instancePrefix);
		dObject.addRow(rowObj);
		
		MDHSettings.getInstance().enableHelpDeskCreationMode(helpdeskID);
		MDHSettings.getInstance().addNewlyCreatedHelpdeskIdIntoCache(helpdeskID);
		// Both rows are inserted by one add call on the same DataObject.
		dObject = ResourcesUtil.getInstance().add(dObject);
		portalDetailsObj.put("id", helpdeskID);
		// From here on the thread-local portal is the new one; addNewHelpDesk restores the
		// previous value in its finally block.
		MDHThreadLocal.setHelpdeskId(helpdeskID);
		// Tables specific to the type come first, then the "common" dictionary. Both calls add to
		// dynamicTableList, so a common table whose foreign key points at a type-specific table
		// gets the per-portal master name.
		createDynamicTables(helpdeskID, shortName);
		createDynamicTables(helpdeskID, "common");
		// The portal's starting sequence value from MDHSettings becomes the lower bound used when
		// seeding SDSeqGenState.
		Long startSequenceNumber = MDHSettings.getInstance().getNewStartSequence(helpdeskID, null, null);
		updateSDSeqGenState(helpdeskID, startSequenceNumber);
		
		//Delete dynamic_config_files folder if exists
		for(String module : modules) {
			deleteDirectory(confFilePath+separator+module+separator+DYNAMIC_CONFIG_FILES+separator+helpdeskID);
		}
	}
	
	private void preInvokeForInstanceCreate(Long helpdeskID) throws Exception {
		listener.preInvokeForInstanceCreate(helpdeskID);
	}
	
	private void postInvokeForInstanceCreate(JSONObject portalDetailsObj, Long helpdeskID) throws Exception {
		// Only the first owner's ID is passed to the listener, together with the new portal ID.
		Long ownedBy = portalDetailsObj.getJSONArray("owners").getJSONObject(0).getLong("id");
		Long typeID = portalDetailsObj.getJSONObject("type").getLong("id");
		MDHSettings.getInstance().getPortalShortName(typeID);

		listener.postInvokeForInstanceCreate(helpdeskID, ownedBy);
	}
	
	private void afterInstanceCreate(Long helpdeskID, boolean isOldSetupMDH) throws Exception {

		// Runs after commit. When this creation turned portal mode on, every SDOrgAdmin user's
		// cached roles for the current thread-local portal (its absolute value) are dropped. Their
		// next lookup therefore reloads them.
		if (!isOldSetupMDH && MDHSettings.getInstance().isMDHSetup()) {
			Long backgroundPortalId = MDHThreadLocal.getHelpdesk();
			// Removing the userroles from LRU cache for all SDOrgadmins
			Map<Long, Long> orgAdmins = MDHUtil.getInstance().getSDAdminList();
			for (Long userId : orgAdmins.values()) {
				MDHUsers.getInstance().removeUserRolesFromLRU(userId, Math.abs(backgroundPortalId));
			}
		}
		
		GlobalConfigUtil.getInstance().deleteGlobalconfigRow("CREATION_HELPDESKID", "ESM");
		// The listener receives the per-portal tables created during this call.
		listener.afterInstanceCreate(helpdeskID, isOldSetupMDH, dynamicTableList);
	}
	
	
	private void handleExceptionForInstanceCreate(JSONObject portalDetailsObj, boolean isOldSetupMDH, Long helpdeskID) throws Exception {
		
		// Undoes a failed creation, first resetting portal mode if this call had set it.
		if (!isOldSetupMDH) {
			MDHSettings.getInstance().setMDHSetup(false);
		}
		
		// helpdeskID is still null when the failure happened before addNewHelpDesk read it, so the
		// cached ID is used instead. If that is null too, no rows are deleted.
		if (helpdeskID == null) {
			helpdeskID = MDHSettings.getInstance().getNewlyCreatedHelpdeskId();
		}
		MDHSettings.getInstance().enableHelpDeskCreationMode(helpdeskID);
		if (helpdeskID != null) {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskDetails", "ID"),
					helpdeskID, 0));
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(SDSEQGENSTATE, HELPDESKID),
					helpdeskID, 0));
		}
		
		MDHSettings.getInstance().removeHelpDeskCreationMode();
		// Drops the tables recorded so far, which also covers a failure partway through
		// createDynamicTables.
		removeDynamicTables();
		// When portal mode was off before this call, each module's whole dynamic_config_files
		// folder is deleted as well as the portal's own subfolder.
		deleteDynamicConfigFiles(helpdeskID, !isOldSetupMDH);
		
		listener.handleExceptionForInstanceCreate(helpdeskID);
	}
	
	private void associatePortalOwner(JSONObject portalDetailsObj, Long helpdeskID) throws Exception {
		// Calls the orguser UPDATE API with the operation "associate_owners" and the body
		// {associate_owners: {helpdeskid, owners, is_new_helpdesk: true, status: "New"}}. A FAILED
		// final status logs the first message's details and aborts creation with code 11020.
		JSONObject jObj = new JSONObject();
		jObj.put("helpdeskid", helpdeskID);
		jObj.put("owners", portalDetailsObj.getJSONArray("owners"));
		jObj.put("is_new_helpdesk", true);
		jObj.put("status", "New");
		APIRequest apiReq = CommonAPIUtil.invokeAPICall("orguser", null, EntityOperation.UPDATE, new JSONObject("{associate_owners:" + jObj + "}"), null, "associate_owners", null,false, true, false, MDHThreadLocal.getUserId(), true, null, false);
		if (apiReq.er.getFinalStatus().equals(MessageType.FAILED)) {
			out.log(Level.INFO, "Error while associating helpdesk owner : "+((EntityMessages) apiReq.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
			throw new MDHException("sdp.api.user.associate.helpdesk.owner", 11020);
		}
	}
	
	private void loadConfigurationXMLs(String shortName) throws Exception {
		
		// Builds configurationXMLs for a new portal of type shortName. Registered files of the
		// listed modules are read in MODULEORDER then FILEID order, skipping files already linked
		// to a helpdesk. Then each module's conf folder is scanned for the type's own
		// "mdh-<shortName>" files.
		configurationXMLs = new JSONObject();
		Map<String, List<String>> ignoredXML = getIgnoredConfigurationXMLs();
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("Module"));
		query.addSelectColumn(Column.getColumn("Module", "MODULE_ID"));
		query.addSelectColumn(Column.getColumn("Module", "MODULENAME"));
		query.addSelectColumn(Column.getColumn("Module", "MODULEORDER"));
		query.addSelectColumn(Column.getColumn("ConfFileToModule", "MODULE_ID"));
		query.addSelectColumn(Column.getColumn("ConfFileToModule", "FILEID"));
		query.addSelectColumn(Column.getColumn("ConfFile", "FILEID"));
		query.addSelectColumn(Column.getColumn("ConfFile", "URL"));
		
		Join joinObj = new Join("Module", "ConfFileToModule", new String[] {"MODULE_ID"},
				new String[] {"MODULE_ID"}, 1);
		query.addJoin(joinObj);
		
		joinObj = new Join("ConfFileToModule", "ConfFile", new String[] {"FILEID"},
				new String[] {"FILEID"}, 1);
		query.addJoin(joinObj);
		
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ConfFileToHelpdesk"));
		subQuery.addSelectColumn(Column.getColumn("ConfFileToHelpdesk", "CONFFILEID"));
		DerivedColumn derivedColumn = new DerivedColumn("CONFFILEID", subQuery);
		// MODULENAME is compared against the modules list, so only the configured module folders
		// are read.
		Criteria cri = new Criteria(Column.getColumn("Module", "MODULENAME"), modules.toArray(), 8);
		// Skip the files which are already associated with a helpdesk
		cri = cri.and(Column.getColumn("ConfFile", "FILEID"), derivedColumn, 9);
		
		query.setCriteria(cri);
		query.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("ConfFile", "FILEID"), true));

		DataObject confDO = DataAccessUtil.getInstance().get(query);
		// If any of the three tables is missing from the result, configurationXMLs stays an empty
		// object.
		if(confDO.containsTable("Module") && confDO.containsTable("ConfFileToModule") && confDO.containsTable("ConfFile")) {
			
			Row rowObj = null;
			Long moduleID = null;
			String moduleName = null;
			Long fileID = null;
			String url = null;
			File file = null;
			String fileName = null;
			JSONArray xmlArray = null;
			ArrayList fileList = null;
			
			Iterator it = confDO.getRows("Module");
			while(it.hasNext()) {
				
				xmlArray = new JSONArray();
				// When isMSPOrSCP() is true, a per-module name list keeps each file name only once
				// across both passes.
				if(MDHLicense.isMSPOrSCP()) {
					fileList = new ArrayList();
				}
				
				rowObj = (Row) it.next();
				moduleID = (Long) rowObj.get("MODULE_ID");
				moduleName = (String) rowObj.get("MODULENAME");

				cri = new Criteria(Column.getColumn("ConfFileToModule", "MODULE_ID"), moduleID, 0);
				Iterator it1 = confDO.getRows("ConfFileToModule", cri);
				while(it1.hasNext()) {
						
					rowObj = (Row) it1.next();
					fileID = (Long) rowObj.get("FILEID");
					
					cri = new Criteria(Column.getColumn("ConfFile", "FILEID"), fileID, 0);
					Iterator it2 = confDO.getRows("ConfFile", cri);
					while(it2.hasNext()) {
						
						rowObj = (Row) it2.next();
						url = (String) rowObj.get("URL");
						file = new File(url);
						fileName = file.getName();
						
						// Do not include mdh-it (default instance) xml files to XML Array
						if(!fileName.startsWith("mdh-it")) {
							
							// Files in the module's ignore list are skipped. When isMSPOrSCP() is
							// true, "non-mdh" files are skipped as well, but only for modules that
							// have an ignore list.
							if(ignoredXML.containsKey(moduleName) && (ignoredXML.get(moduleName).contains(fileName) || (MDHLicense.isMSPOrSCP() && fileName.startsWith("non-mdh")))) {
								// Do nothing
							} else {
								// The registered URL is used only for its file name. The file is
								// looked up in conf/<module>, and names with no file there are
								// left out.
								file = new File(confFilePath + separator + moduleName + separator + fileName);
								if(file.exists()) {
									
									if(!MDHLicense.isMSPOrSCP()) {
										xmlArray.put(fileName);
									} else {
										if (!fileList.contains(fileName)) {
											xmlArray.put(fileName);
											fileList.add(fileName);
										}				
									}
								}
							}
						}
					}
				}
					
				// Second pass over the files on disk: for shortName "hr", "mdh-hr-entries.xml" is
				// taken and "mdh-hr-data-dictionary.xml" is not.
				File dir = new File(confFilePath + separator + moduleName);
				if(dir.exists() && dir.isDirectory()) {
					File[] listFiles = dir.listFiles();
					for(File f : listFiles) {
						
						fileName = f.getName();
						// Do not include the portal's data dictionary file
						if(!fileName.equals("mdh-"+shortName+"-data-dictionary.xml") && fileName.startsWith("mdh-"+shortName)) {
							
							// Same ignore-list check as in the first pass, without the "non-mdh"
							// rule.
							if(ignoredXML.containsKey(moduleName) && (ignoredXML.containsKey(moduleName) && ignoredXML.get(moduleName).contains(fileName))) {
								// Do nothing 
							} else {
								if(!MDHLicense.isMSPOrSCP()) {
									xmlArray.put(fileName);
								} else if (!fileList.contains(fileName)) {
									xmlArray.put(fileName);
									fileList.add(fileName);
								}	
							}
						}
					}
				}
				
				// A module with no matching files still gets an empty array.
				configurationXMLs.put(moduleName, xmlArray);
			}
		}
	}
	
	private void createHelpDeskConfigurations(Long helpdeskID, String shortName) throws Exception {
		
		if(configurationXMLs != null) {
			// Get the starting sequence number for that helpdesk
			Long startSequenceNumber = MDHSettings.getInstance().getStartSeqenceValue(helpdeskID);
			JSONArray xmlArray = null;
			String fileName = null;
			File newFile = null;
			
			for(String moduleName : modules) {
				xmlArray = configurationXMLs.getJSONArray(moduleName);
				for(int i=0; i<xmlArray.length(); i++) {
					fileName = xmlArray.getString(i);
					newFile = getDynamicConfigFile(helpdeskID, new File(confFilePath+separator+moduleName+separator+fileName));
					parseHelpdeskConfigurations(helpdeskID, moduleName, fileName, newFile, startSequenceNumber, false);
				}
			}
		}
	}
	
	// Used for PPM activity
	public void parseHelpdeskConfigurations(Long newHelpdeskId, String module, String fileName, File newFile, Long startSequenceNumber) throws Exception {
		// Re-parses one file for an existing portal without inserting rows. Values generated
		// earlier for the portal's copy are reused through its stored patterns. Only the XML copy
		// is written, plus a conf-files.xml entry when the file is new to the portal.
		parseHelpdeskConfigurations(newHelpdeskId, module, fileName, newFile, startSequenceNumber, true);
	}
	
	private void parseHelpdeskConfigurations(Long newHelpdeskId, String module, String fileName, File newFile, Long startSequenceNumber, boolean isCalledFromPPM) throws Exception {
		
		// Reads one module XML and keeps the rows that belong to the new portal through
		// parseHelpdeskData. It links them to a ConfFile row for the portal copy, stores them
		// unless called from PPM, and writes the portal copy XML.
		File file = new File(confFilePath + separator + module + separator + fileName);
		URL url = file.toURI().toURL();
		DataObject dObject = null;
		Long confFileID = null;
		boolean isAddNewFileOperationFromPPM = false;
		// When the file has tags named after a dynamic table's base name, the XML is parsed with
		// those tags renamed to the per-portal names, so its rows land in the portal's tables.
		if(!isCalledFromPPM) { 
			if(isDynamicTableExists(file, newHelpdeskId)) {
				dObject = Xml2DoConverter.transform(getModifiedInputSource(file, newHelpdeskId), url, true, null);
			} else {
				dObject = Xml2DoConverter.transform(url, true);
			}
		} else {
			
			String criteriaString = "*/"+module+"/"+DYNAMIC_CONFIG_FILES+"/"+newHelpdeskId+"/"+fileName;
			DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), criteriaString, 2));
			if(dObj.containsTable("ConfFile")) {
				confFileID = (Long) dObj.getFirstRow("ConfFile").get("FILEID");
				// Passing the stored patterns makes the transform reuse the values generated when
				// the copy was first made.
				Map patterns = Xml2DoConverter.getPatternVsValue(confFileID);
				if(isDynamicTableExists(file, newHelpdeskId)) {
					dObject = Xml2DoConverter.transform(getModifiedInputSource(file, newHelpdeskId), url, true, patterns);
				} else {
					dObject = Xml2DoConverter.transform(url, true, patterns);
				}
			} else {
				// No registered copy exists yet, so the file is new for this portal and is parsed
				// fresh; it later gets a conf-files.xml entry.
				isAddNewFileOperationFromPPM = true;
				if(isDynamicTableExists(file, newHelpdeskId)) {
					dObject = Xml2DoConverter.transform(getModifiedInputSource(file, newHelpdeskId), url, true, null);
				} else {
					dObject = Xml2DoConverter.transform(url, true);
				}
			}
		}
		
		boolean isHelpdeskSpecificConfigFile = Boolean.FALSE;
		// Files named "mdh-..." are portal specific. parseHelpdeskData binds all their rows of
		// nullable-HELPDESKID tables to the portal, and the copy is written without HELPDESKID
		// columns.
		if (fileName.startsWith("mdh-")) {
			isHelpdeskSpecificConfigFile = true;
		}
		
		DataObject helpdeskDO = parseHelpdeskData(dObject, newHelpdeskId, module, fileName, startSequenceNumber, isHelpdeskSpecificConfigFile);
		
		// When no row belongs to the portal, nothing is stored and no copy or conf-files.xml entry
		// is written.
		if (!helpdeskDO.isEmpty()) {
			Row confFileRow = null;
			// The source file's own ConfFile row, if it has one, is pointed at the copy's relative
			// path; otherwise a new row is made.
			if (helpdeskDO.containsTable("ConfFile")) {	//Assumption. Each file will have only one row.
				confFileRow = helpdeskDO.getFirstRow("ConfFile");
				confFileRow.set("URL", ConfUrlInfo.getRelativePath(newFile.getCanonicalPath()));
				helpdeskDO.updateRow(confFileRow);
			} else {
				confFileRow = new Row("ConfFile");
				confFileRow.set("URL", ConfUrlInfo.getRelativePath(newFile.getCanonicalPath()));
				helpdeskDO.addRow(confFileRow);
			}
			
			// This FILEID may be a generated value that is not stored yet; the link rows below
			// reference it and are saved in the same add call.
			Object tempConfFileID = confFileRow.get("FILEID"); 
			Row confFileToHelpdeskRow = new Row("ConfFileToHelpdesk");
			confFileToHelpdeskRow.set("CONFFILEID", tempConfFileID);
			confFileToHelpdeskRow.set(HELPDESKID, newHelpdeskId);
			helpdeskDO.addRow(confFileToHelpdeskRow);
			
			// A source UVHValues row is kept only when its generated value still appears, under
			// the upper-cased column name, in the kept rows of its table. For example, a row for
			// SDRoles.ID 1001 survives only if an SDRoles row with ID 1001 was kept.
			if (dObject.containsTable("UVHValues")) {
				Row uvhRow = null;
				String uvhTableName = null;
				String uvhColumnName = null;
				Iterator it = dObject.getRows("UVHValues");
				while(it.hasNext()) {
					
					uvhRow = (Row) it.next();
					uvhTableName = (String) uvhRow.get("TABLE_NAME");
					uvhColumnName = (String) uvhRow.get("COLUMN_NAME");
					
					if(helpdeskDO.containsTable(uvhTableName) && helpdeskDO.getRow(uvhTableName, new Criteria(Column.getColumn(uvhTableName,uvhColumnName.toUpperCase()), uvhRow.get("GENVALUES"), 0)) != null) {
						uvhRow.set("FILEID", tempConfFileID);
						helpdeskDO.addRow(uvhRow);
					}
				}
			}
			
			// When the source file carries no module link, one is added, provided the module name
			// is registered.
			if (!dObject.containsTable("ConfFileToModule")) {
				Long moduleId = PersistenceInitializer.getModuleId(module);
				if(moduleId != null) {
					Row rowObj = new Row("ConfFileToModule");
					rowObj.set("FILEID", tempConfFileID);
					rowObj.set("MODULE_ID", moduleId);
					helpdeskDO.addRow(rowObj);
				}
			}
			
			// Only regular creation inserts rows. The PPM path keeps the confFileID found earlier,
			// which is null for a file new to the portal.
			if(!isCalledFromPPM) {
				helpdeskDO = ResourcesUtil.getInstance().add(helpdeskDO);
				confFileID = (Long) helpdeskDO.getFirstRow("ConfFile").get("FILEID");
			}
			
			// Pattern map for writing: the stored map of the ConfFile (when its ID is known),
			// overlaid with "TABLE:COLUMN:GENVALUE" → PATTERN entries from the kept UVHValues
			// rows, e.g. "SDRoles:ID:1001".
			Map<String, String> uvhMap = new HashMap<String, String>();
			if(confFileID != null) {
				uvhMap = Do2XmlConverter.getUVHMap(confFileID);
			}
			DataObject dummyDO = ResourcesUtil.getInstance().constructDataObject();
			Row rowObj = null;
			String seqName = null;
			Iterator it = helpdeskDO.getRows("UVHValues");
			while(it.hasNext()){
				rowObj = (Row) it.next();
				seqName = rowObj.get("TABLE_NAME")+":"+rowObj.get("COLUMN_NAME")+":"+rowObj.get("GENVALUES");
				uvhMap.put(seqName, rowObj.getString("PATTERN"));
			}
			
			List tables = helpdeskDO.getTableNames();
			Row tempRow = null;
			TableDefinition tableDef = null;
			List<String> columnList = null;
			for(Object obj : tables) {
				
				String tableName = (String) obj;
				// Bookkeeping tables are left out of the written copy.
				if(!"UVHValues".equals(tableName) && !"ConfFile".equals(tableName) && !"ConfFileToModule".equals(tableName) && !"ConfFileToHelpdesk".equals(tableName)) {

					// MAP2SUBMODULE is rewritten to a pattern before the rows are copied into the
					// output.
					if("ReportColumnDetails".equalsIgnoreCase(tableName)) {
						handleNonFKColumnForReportColumnDetails(confFileID, isCalledFromPPM, helpdeskDO);
					}
					it = helpdeskDO.getRows(tableName);
					
					while(it.hasNext()) {
						rowObj = (Row) it.next();
						// For portal-specific files, rows of tables with HELPDESKID are copied
						// without that column, and rows of tables without it are kept only if the
						// table is a referred MDH table. Other files are written with every kept
						// row unchanged.
						if(isHelpdeskSpecificConfigFile) {
							tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
							if(tableDef.hasColumn(HELPDESKID)){
								columnList = tableDef.getColumnNames();
								tempRow = new Row(tableName);
								for(String columnName : columnList) {
									if(!HELPDESKID.equals(columnName)) {
										tempRow.set(columnName, rowObj.get(columnName));
									}
								}
								dummyDO.addRow(tempRow);
							} else {
								if(MDHSettings.getInstance().getReferredMDHTables().contains(tableName)) {
									dummyDO.addRow(rowObj);
								}
							}
						} else {
							dummyDO.addRow(rowObj);
						}
					}
				}
			}
			
			// Writes the copy to newFile, with uvhMap passed to the converter.
			Do2XmlConverter.transform(dummyDO, newFile.getAbsolutePath(), false, uvhMap, false);
			// conf-files.xml receives the copy's name for regular creation and for files new to
			// the portal in PPM runs; a PPM run on an already registered copy leaves it unchanged.
			if (!isCalledFromPPM || isAddNewFileOperationFromPPM) {
				addToConfFileXmlEntry(newFile);
			}
		}
	}
	
	private void handleNonFKColumnForReportColumnDetails(Long confFileID, boolean isCalledFromPPM, DataObject helpdeskDO) throws Exception {
		// MAP2SUBMODULE holds a ReportSubModules.SUBMODULE_ID value with no foreign key, so this
		// method swaps positive numeric values for the matching UVH pattern. The pattern comes
		// from the UVHValues rows kept for this file. In PPM runs it also searches the file's
		// stored patterns for a key starting "ReportSubModules:SUBMODULE_ID" whose value equals
		// the ID. Non-numeric and non-positive values are left as they are.
		Map existingPatternVsGenValues = null;
		if(isCalledFromPPM) {
			existingPatternVsGenValues = Xml2DoConverter.getPatternVsValue(confFileID);
		}
		Iterator it = helpdeskDO.getRows("ReportColumnDetails");
		while(it.hasNext()) {
			Row rowObj = (Row) it.next();
			Object map2SubModuleID = rowObj.get("MAP2SUBMODULE");
			if(map2SubModuleID instanceof Number) {
				if(Long.parseLong(map2SubModuleID.toString()) > 0) {
					// Find out whether its already inserted or not
					Criteria uvhCritiera = new Criteria(Column.getColumn("UVHValues", "GENVALUES"), map2SubModuleID, 0);
					uvhCritiera = uvhCritiera.and(new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), "ReportSubModules", 0));
					uvhCritiera = uvhCritiera.and(new Criteria(Column.getColumn("UVHValues", "COLUMN_NAME"), "SUBMODULE_ID", 0));
					Row uvhRow = helpdeskDO.getRow("UVHValues", uvhCritiera);
					if(uvhRow != null) {
						rowObj.set("MAP2SUBMODULE", uvhRow.get("PATTERN"));
					} else if(isCalledFromPPM) {
						// With no stored patterns the whole loop ends here, so rows after this one
						// keep their numbers.
						if(existingPatternVsGenValues == null) {	// No UVH rows are present for the file
							break;
						}
						// Check for the map submoduleid in the existing patterns
						Iterator iterator = existingPatternVsGenValues.entrySet().iterator();
						while(iterator.hasNext()) {
							Map.Entry entryObj = (Map.Entry) iterator.next();
							String uvhPattern = entryObj.getKey().toString();
							if(entryObj.getValue().toString().equalsIgnoreCase(map2SubModuleID.toString()) && 
									uvhPattern.split(":")[0].equalsIgnoreCase("ReportSubModules") && uvhPattern.split(":")[1].equalsIgnoreCase("SUBMODULE_ID")) {
								rowObj.set("MAP2SUBMODULE", uvhPattern);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	private DataObject parseHelpdeskData(DataObject dObject, Long newHelpdeskId, String module, String fileName, Long startSequenceNumber, boolean isHelpdeskSpecificConfigFile) throws Exception {
		
		// Picks from one parsed XML the rows that belong to the new portal and adapts them.
		// Generated values are filled in first, so rows can be matched by real IDs. Direct MDH
		// tables get HELPDESKID set and module-specific table names rewritten. Query tables,
		// dynamic tables and other MDH tables are copied, except rows that refer to common data in
		// shared files. Of the non-MDH tables only Helpdesk ACColumnConfiguration rows and AI
		// agent role rows are taken; all others are dropped.
		out.log(Level.INFO, "Inside of parseHelpdeskData --> newHelpdeskId : "+newHelpdeskId+"; module : "+module+"; fileName : "+fileName+"; startSequenceNumber : "+startSequenceNumber+"; isHelpdeskSpecificConfigFile : "+isHelpdeskSpecificConfigFile);
		
		DataObject helpdeskDO = ResourcesUtil.getInstance().constructDataObject();
		if(dObject != null) {
			dObject = DataAccess.fillGeneratedValues(dObject);
			Row rowObj = null;
			Iterator it;
			String tableName = null;
			Map<String, String> autoPopulateDateColumnDetails = MDHSettings.getInstance().getAutoPopulateDateColumnDetails();
			String temp_table_name = null;
			boolean isNullable = Boolean.FALSE;
			
			for(Object tempTableObj : dObject.getTableNames()) 
			{	
				tableName = tempTableObj.toString();
				if(MDHSettings.getInstance().isMDHTable(tableName) || isMickeyTable(tableName))
				{
					if(MDHSettings.getInstance().isDirectMDHTable(tableName))
					{
						// With a nullable HELPDESKID, rows that have no value are shared by all
						// portals and are taken only from portal-specific files. With a
						// non-nullable column, every row is taken.
						isNullable = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName("HELPDESKID").isNullable();
						it = dObject.getRows(tableName);
						while(it.hasNext()) 
						{
							rowObj = (Row) it.next();
							if(isNullable) {
								if(rowObj.get("HELPDESKID") != null || isHelpdeskSpecificConfigFile) {
									rowObj.set("HELPDESKID", newHelpdeskId);
									helpdeskDO.addRow(rowObj);
								}
							} else 
							{
								rowObj.set("HELPDESKID", newHelpdeskId);
								helpdeskDO.addRow(rowObj);
							}
							
							if("Asset".equals(module)) 
							{
								if("PurchaseConfigValue".equals(tableName)) 
								{
									// CUSTOMPOID starts at the portal's sequence start value.
									rowObj.set("CUSTOMPOID", startSequenceNumber);
								} 
								else if("ReportSubModules".equals(tableName)) 
								{
									// The table name is suffixed only when the suffixed name was
									// created for this portal, e.g. "X" becomes "X_42" if "X_42"
									// is in dynamicTableList.
									temp_table_name = rowObj.get("TABLE_NAME")+"_"+newHelpdeskId;
									if(dynamicTableList.containsKey(temp_table_name)) 
									{
										rowObj.set("TABLE_NAME", temp_table_name);
									}
								} 
								else if("EntityCategoryConfig".equals(tableName)) 
								{
									temp_table_name = rowObj.get("CURRENT_TABLE")+"_"+newHelpdeskId;
									if(dynamicTableList.containsKey(temp_table_name)) 
									{
										rowObj.set("CURRENT_TABLE", temp_table_name);
									}
									
									temp_table_name = rowObj.get("CURRENT_MULTISELECT_TABLE")+"_"+newHelpdeskId;
									if(dynamicTableList.containsKey(temp_table_name)) 
									{
										rowObj.set("CURRENT_MULTISELECT_TABLE", temp_table_name);
									}
								} 
								else if("EntityCategoryConfig".equals(tableName)) 
								{
									temp_table_name = rowObj.get("CURRENT_TABLE")+"_"+newHelpdeskId;
									if(dynamicTableList.containsKey(temp_table_name)) 
									{
										rowObj.set("CURRENT_TABLE", temp_table_name);
									}
									
									temp_table_name = rowObj.get("CURRENT_MULTISELECT_TABLE")+"_"+newHelpdeskId;
									if(dynamicTableList.containsKey(temp_table_name)) 
									{
										rowObj.set("CURRENT_MULTISELECT_TABLE", temp_table_name);
									}
								} 
								
							} 
							else if("Helpdesk".equals(module)) 
							{
							
								if("ColumnAliases".equals(tableName) || "DynamicTables".equals(tableName))
								{	
									// Here the suffix is applied when the metadata already knows
									// the suffixed table, not by checking dynamicTableList.
									temp_table_name = rowObj.getString(TABLENAME)+"_"+newHelpdeskId;
									if(MetaDataUtil.getTableDefinitionByName(temp_table_name) != null) {
										rowObj.set(TABLENAME, temp_table_name);
									} 
									
									if("ColumnAliases".equals(tableName)) {
										String apiName = (String) rowObj.get("API_NAME");
										Long categoryId = (Long) rowObj.get("CATEGORY_ID");
										Long requestCatId = CustomModuleUtil.getCategoryId("request");
										
										// Request-category custom fields with no API name get
										// "<field type API name>_<COLUMNALIASESID>", e.g.
										// "<api>_301" for ID 301.
										if(apiName == null && categoryId != null && requestCatId != null && requestCatId.equals(categoryId)) {
											String fieldStr = rowObj.getString("FIELD_TYPE");
											CustomFieldType fieldType = CustomFieldType.getFieldType(fieldStr);
											rowObj.set("API_NAME", fieldType.getApiName()+"_"+rowObj.getLong("COLUMNALIASESID"));
										}
									}
								} 
								else if("ReportSubModules".equals(tableName)) 
								{
									temp_table_name = rowObj.get("TABLE_NAME")+"_"+newHelpdeskId;
									if(dynamicTableList.containsKey(temp_table_name)) 
									{
										rowObj.set("TABLE_NAME", temp_table_name);
									}
								} 
								else if("EntityCategoryConfig".equals(tableName)) 
								{
									temp_table_name = rowObj.get("CURRENT_TABLE")+"_"+newHelpdeskId;
									if(dynamicTableList.containsKey(temp_table_name)) 
									{
										rowObj.set("CURRENT_TABLE", temp_table_name);
									}
									
									temp_table_name = rowObj.get("CURRENT_MULTISELECT_TABLE")+"_"+newHelpdeskId;
									if(dynamicTableList.containsKey(temp_table_name)) 
									{
										rowObj.set("CURRENT_MULTISELECT_TABLE", temp_table_name);
									}
								} 
								else if("NotificationContent".equals(tableName) && dObject.containsTable("RuleDefinition")) 
								{
									// Append the rule id to the business rule notification type of SMS or Email
									String notificationtype = (String) rowObj.get("NOTIFICATIONTYPE");
									// e.g. "BusinessRule_EMail_3" finds the RuleDefinition row
									// with ORDERID 3 in the same file and becomes
									// "BusinessRule_EMail_<its RULEID>"; a matching RuleDefinition
									// row must exist.
									if(notificationtype.startsWith("BusinessRule_EMail_") || notificationtype.startsWith("BusinessRule_SMS_")) 
									{
										String orderID = notificationtype.substring(notificationtype.lastIndexOf("_")+1, notificationtype.length());
										Criteria cri = new Criteria(Column.getColumn("RuleDefinition", "ORDERID"), orderID, 0);
										Long ruleId = (Long) dObject.getRow("RuleDefinition",cri).get("RULEID");
										rowObj.set("NOTIFICATIONTYPE", (notificationtype.substring(0, notificationtype.lastIndexOf("_")+1)+ruleId));
									}
								}else if("EntityCategoryConfig".equals(tableName)) 
								{
									temp_table_name = rowObj.get("CURRENT_TABLE")+"_"+newHelpdeskId;
									if(dynamicTableList.containsKey(temp_table_name)) 
									{
										rowObj.set("CURRENT_TABLE", temp_table_name);
									}
									
									temp_table_name = rowObj.get("CURRENT_MULTISELECT_TABLE")+"_"+newHelpdeskId;
									if(dynamicTableList.containsKey(temp_table_name)) 
									{
										rowObj.set("CURRENT_MULTISELECT_TABLE", temp_table_name);
									}
								} 
								else if(autoPopulateDateColumnDetails.containsKey(tableName)) 
								{
									// Tables listed in autoPopulateDateColumnDetails get their
									// date column set to the current time in milliseconds.
									rowObj.set(autoPopulateDateColumnDetails.get(tableName), System.currentTimeMillis());
								}
								else if("Form_Customizer".equals(tableName)){
									// Rewrites the udf_ field names across the whole source
									// DataObject, not only in this row.
									replaceUdfValuesForForm(dObject);
								}
							} 
							else if("MSPDesk".equals(module)) 
							{
								if("ReportSubModules".equals(tableName)) 
								{
									// MSPDesk report submodules always get the suffix, without
									// checking that the suffixed table exists.
									rowObj.set("TABLE_NAME", rowObj.get("TABLE_NAME") + "_" + newHelpdeskId);
								} 
							}
						}
					} 
					else if(isMickeyTable(tableName)) 
					{
						// Query tables from these two files are not copied.
						if(("ServiceDesk_Client".equals(module) && "CommonViews.xml".equals(fileName)) || (("Helpdesk".equals(module) && "sample-entries.xml".equals(fileName)))) 
						{
							// Do-Nothing
						} 
						else 
						{
							it = dObject.getRows(tableName);
							while(it.hasNext()) 
							{	
								rowObj = (Row) it.next();
								// In shared files, rows whose foreign keys lead to common rows are
								// skipped.
								if(!isHelpdeskSpecificConfigFile && isColumnHasCommonData(rowObj, dObject)) {
									continue;
								} else {
									helpdeskDO.addRow(rowObj);
								}
							}
						}
					} 
					else if(dynamicTableList.containsKey(tableName)) 
					{
						// Dynamic-table rows were already read under their per-portal tags, so
						// they are copied as they are.
						it = dObject.getRows(tableName);
						while(it.hasNext()) 
						{	
							rowObj = (Row) it.next();
							helpdeskDO.addRow(rowObj);
						}
					} 
					else 
					{
						it = dObject.getRows(tableName);
						while(it.hasNext()) 
						{
							rowObj = (Row) it.next();
							if(!isHelpdeskSpecificConfigFile && isColumnHasCommonData(rowObj, dObject)) {
								continue;
							} else {
								helpdeskDO.addRow(rowObj);
							}
						}
					}
				}
				else
				{
					if("Helpdesk".equals(module) && ACCOLUMNCONFIGURATION.equals(tableName))
					{
						it = dObject.getRows(tableName);
						while(it.hasNext())
						{
							rowObj = (Row) it.next();
							if(ACCOLUMNCONFIGURATION.equals(tableName)) {
								// Point the column configuration to the portal specific configuration list
								String viewName = rowObj.get(CONFIGNAME) + "_" + newHelpdeskId;
								// CONFIGNAME is replaced with the NAME_NO of the list whose name
								// matches "<CONFIGNAME>_<id>"; getIDFromParentTable returns 0 when
								// no list matches.
								rowObj.set(CONFIGNAME, getIDFromParentTable(ACCOLUMNCONFIGURATIONLIST, NAME, NAME_NO, viewName));
								helpdeskDO.addRow(rowObj);
							}
						}
					}
					else if("ai-agent-tech-entries.xml".equals(fileName) && "Helpdesk".equals(module)
							&& ("AaaImpliedRole".equals(tableName) || "AaaRole".equals(tableName)))
					{
						// AI agent default roles are renamed per portal. "L1SupportAgent" becomes
						// "L1SupportAgent <portal name>", or "L1SupportAgent <id>" when the longer
						// name exceeds 250 characters, and is then made unique against the role
						// names of all portals.
						String helpdeskName = "";
						DataObject roleDo = null;
						if("AaaRole".equals(tableName)) {
							helpdeskName = (String) DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), newHelpdeskId, 0)).getFirstValue("HelpDeskDetails", NAME);
							SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));
							sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
							sql.addSelectColumn(Column.getColumn("AaaRole", NAME));
							// Role names of every portal, which getUniqueRoleName checks against.
							roleDo = MDHSettings.getInstance().getAllHelpdeskData(sql);
						}
						it = dObject.getRows(tableName);
						while(it.hasNext())
						{
							rowObj = (Row) it.next();
							if("AaaRole".equals(tableName)) {
								Set<String> aiAgentDefaultRoles = Set.of("RequestResolutionAgent", "L1SupportAgent", "IncidentReviewSummariser");
								String role = rowObj.getString(NAME);
								if(aiAgentDefaultRoles.contains(role)) {
									String roleName = role + " " + helpdeskName;
									// Use the portal id instead of a too long portal name
									if(roleName.length() > 250) {
										roleName = role + " " + newHelpdeskId;
									}
									rowObj.set(NAME, getUniqueRoleName(new StringBuffer(roleName), roleDo));
								}
							}
							helpdeskDO.addRow(rowObj);
						}
					}
				}
			}
		}
		return helpdeskDO;
	}
	
	private boolean isDynamicTableExists(File file, Long helpdeskID) throws Exception {
		
		// True when the XML has at least one element whose tag is the base name of a dynamic
		// table, e.g. "Foo" for "Foo_42" with helpdesk ID 42. It returns false when no dynamic
		// tables are known, and the file is parsed again on every call.
		if(dynamicTableList != null && dynamicTableList.size()>0) {
			Document doc = getDocument(file);
			NodeList nodes = null;
			String originalTableName = null;
			
			for(String tableName : dynamicTableList.keySet()) {
				originalTableName = tableName.split("_"+helpdeskID)[0];
				nodes = doc.getElementsByTagName(originalTableName);
				if(nodes.getLength() > 0) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	private Document getDocument(File file) throws Exception {
		
		// Returns the parsed DOM of the file; getModifiedInputSource changes it in memory only,
		// never on disk.
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docFactory.setXIncludeAware(false);
		DocumentBuilder builder = docFactory.newDocumentBuilder();
		return builder.parse(file);
	}
	
	private InputSource getModifiedInputSource(File file, Long helpdeskID) throws Exception {
		
		// Renames every element whose tag is a dynamic table's base name to the per-portal name
		// (<Foo> becomes <Foo_42>) and returns the serialized result as an InputSource. The source
		// file is left unchanged. dynamicTableList must be non-null; callers reach this method
		// only after isDynamicTableExists returned true.
		Document doc = getDocument(file);
		NodeList nodes = null;
		Element element = null;
		String originalTableName = null;
		
		for(String tableName : dynamicTableList.keySet()) {
			originalTableName = tableName.split("_"+helpdeskID)[0];
			nodes = doc.getElementsByTagName(originalTableName);
			if(nodes.getLength() > 0) {
				for(int i=0; i<nodes.getLength(); i++) {
					element = (Element)nodes.item(i);
					doc.renameNode(element, element.getNamespaceURI(), tableName);
				}
			}
		}
		
		DOMSource dom = new DOMSource(doc);
		StringWriter stringWriter = new StringWriter();
		StreamResult result = new StreamResult(stringWriter);
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		transformer.transform(dom, result);
		return new InputSource(new StringReader(stringWriter.toString()));
	}
	
	private boolean isMickeyTable(String tableName) {
		// Checks exact-name membership in mickeyTables; a null name also counts as a match.
		if(tableName != null) {
			if(mickeyTables.contains(tableName)) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	private void createMickeyClientListviews(Long helpdeskId) throws Exception {
		// For each ServiceDesk_Client file with ViewConfiguration rows, copies every view for the
		// portal under the name "<view>_HD_<id>" with a new VIEWNAME_NO. It then copies the view's
		// rows in the related tables with their view reference pointed at the new ID. All copies
		// from one file are written in a single update call, and deleteHelpdesk later removes them
		// by the "_HD_<id>" name.
		if(configurationXMLs != null && configurationXMLs.has("ServiceDesk_Client")) {
			
			Long oldViewId;
			String oldViewName;
			String viewName;
			Long newViewId;
			JSONArray xmlArray = configurationXMLs.getJSONArray("ServiceDesk_Client");
			String file = null;
			for(int j=0; j<xmlArray.length(); j++) {
				file = xmlArray.getString(j);
				DataObject mickeyClientConfigDO = Xml2DoConverter.transform(confFilePath+separator+"ServiceDesk_Client"+separator+file);
				
				if(mickeyClientConfigDO.containsTable(VIEWCONFIGURATION)) {
					
					mickeyClientConfigDO = DataAccess.fillGeneratedValues(mickeyClientConfigDO);
					
					// The order matters: ACColumnConfigurationList rows are copied before
					// ACTableViewConfig and ACColumnConfiguration, which look up the new list in
					// helpdeskDO by name.
					String[] mickeyTables = {WEBVIEWCONFIG, FEATUREPARAMS, TEMPLATEVIEWPARAMS, SERVICEDESKTABLEVIEW, ACCOLUMNCONFIGURATIONLIST, ACTABLEVIEWCONFIG, ACCOLUMNCONFIGURATION};
					DataObject helpdeskDO = ResourcesUtil.getInstance().constructDataObject();
					TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(VIEWCONFIGURATION);
					List<String> columnNames = tableObj.getColumnNames();
					List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
					
					Iterator it = mickeyClientConfigDO.getRows(VIEWCONFIGURATION);
					while(it.hasNext()) {
						
						Row rowObj = new Row(VIEWCONFIGURATION);
						Row scannedRow = (Row) it.next();
						viewName = null;
						oldViewId = null;
						oldViewName = null;
						
						// The first primary-key column is left unset so that a new ID is
						// generated; the old value is kept for finding related rows.
						for(String columnName : columnNames) {
							if(columnName.equals(pkColumns.get(0))) {
								oldViewId = (Long) scannedRow.get(columnName);
							} else if(VIEWNAME.equals(columnName)) {
								viewName = (String) scannedRow.get(columnName);
								oldViewName = (String) scannedRow.get(columnName);
								viewName = viewName+"_HD_"+helpdeskId;
								rowObj.set(columnName, viewName);
							} else {
								rowObj.set(columnName, scannedRow.get(columnName));
							}
						}
						
						helpdeskDO.addRow(rowObj);
						// Generating values now gives the new view its VIEWNAME_NO, which is found
						// again by the new name.
						helpdeskDO = DataAccess.fillGeneratedValues(helpdeskDO);
						newViewId = (Long) helpdeskDO.getRow(VIEWCONFIGURATION, new Criteria(Column.getColumn(VIEWCONFIGURATION, "VIEWNAME"), viewName, 0)).get(VIEWNAME_NO);
						// Check for the occurance of mickeyTables for the old viewId
						for(String mickeyTable : mickeyTables) {
							if(mickeyClientConfigDO.containsTable(mickeyTable)) {
								
								// For column configuration, the IDs used below switch from view
								// IDs to the old and new list IDs, and renderer rows of the old
								// list are moved to the new list.
								if(ACCOLUMNCONFIGURATION.equals(mickeyTable)) {
									// Skip when the old view has no column configuration list
									if(mickeyClientConfigDO.getRow(ACCOLUMNCONFIGURATIONLIST, new Criteria(Column.getColumn(ACCOLUMNCONFIGURATIONLIST, NAME), oldViewName, 0)) == null) {
										continue;
									} else {
										helpdeskDO = DataAccess.fillGeneratedValues(helpdeskDO);
										oldViewId = (Long) mickeyClientConfigDO.getRow(ACCOLUMNCONFIGURATIONLIST, new Criteria(Column.getColumn(ACCOLUMNCONFIGURATIONLIST, NAME), oldViewName, 0)).get(NAME_NO);
										newViewId = (Long) helpdeskDO.getRow(ACCOLUMNCONFIGURATIONLIST, new Criteria(Column.getColumn(ACCOLUMNCONFIGURATIONLIST, NAME), viewName, 0)).get(NAME_NO);
										Iterator itr = mickeyClientConfigDO.getRows(ACRENDERERCONFIGURATION, new Criteria(Column.getColumn(ACRENDERERCONFIGURATION, CONFIGNAME), oldViewId, 0));
										while(itr.hasNext()) {
											Row rendererConfigurationRow = (Row) itr.next();
											rendererConfigurationRow.set(CONFIGNAME, newViewId);
											helpdeskDO.addRow(rendererConfigurationRow);
										}
									}
								}
								
								String columnName = null;
								Criteria cri = null;
								Object acColumnViewId = null;
								// columnName is the column that holds the view reference; every
								// copied row has it set to the new ID.
								if(WEBVIEWCONFIG.equals(mickeyTable) || FEATUREPARAMS.equals(mickeyTable) || TEMPLATEVIEWPARAMS.equals(mickeyTable)) {
									columnName = VIEWNAME;
								} else if(ACTABLEVIEWCONFIG.equals(mickeyTable)) {
									 // Get the Columnconfigurationlist
									columnName = NAME;
									// NAME holds the view ID here. COLUMNCONFIGLIST is pointed at
									// the copied list "<list name>_HD_<id>", and keeps its old
									// value when no copy exists.
									Row acTableRowObj = mickeyClientConfigDO.getRow(ACTABLEVIEWCONFIG, new Criteria(Column.getColumn(ACTABLEVIEWCONFIG, NAME), oldViewId, 0));
									if(acTableRowObj != null) {
										Long oldColumnConfigId = (Long) mickeyClientConfigDO.getRow(ACTABLEVIEWCONFIG, new Criteria(Column.getColumn(ACTABLEVIEWCONFIG, NAME), oldViewId, 0)).get(COLUMNCONFIGLIST);
										String columnConfigName = (String) mickeyClientConfigDO.getRow(ACCOLUMNCONFIGURATIONLIST, new Criteria(Column.getColumn(ACCOLUMNCONFIGURATIONLIST, NAME_NO), oldColumnConfigId, 0)).get(NAME);
										Row columnconfigurationRowObj = helpdeskDO.getRow(ACCOLUMNCONFIGURATIONLIST, new Criteria(Column.getColumn(ACCOLUMNCONFIGURATIONLIST, NAME), (columnConfigName+"_HD_"+helpdeskId), 0));
										acColumnViewId = columnconfigurationRowObj != null ? columnconfigurationRowObj.get(NAME_NO) : null;
									}
								} else if(ACCOLUMNCONFIGURATION.equals(mickeyTable)) {
									columnName = CONFIGNAME;
								} else if(ACCOLUMNCONFIGURATIONLIST.equals(mickeyTable)) {
									columnName = NAME;
									// The list is matched by its name string rather than by an ID.
									cri = new Criteria(Column.getColumn(mickeyTable, columnName), oldViewName, 0);
								} else if(SERVICEDESKTABLEVIEW.equals(mickeyTable)) {
									columnName = VIEWNAME_NO;
								}
								
								if(cri == null) {
									cri = new Criteria(Column.getColumn(mickeyTable, columnName), oldViewId, 0);
								}
								Iterator iter = mickeyClientConfigDO.getRows(mickeyTable, cri);
								while(iter.hasNext()) {
									Row scannedRowObj = (Row) iter.next();
									Row rowObject = new Row(mickeyTable);
									
									List<?> pkColumnList = scannedRowObj.getPKColumns();
									List<?> columns = scannedRowObj.getColumns();
									// Primary-key columns are not copied, except these, which are
									// taken from the source row.
									List<String> ignorePKColumns = Arrays.asList(new String[] {PARAMNAME, FEATURENAME, COLUMNALIAS, VIEWNAME_NO});
									String name = null;
									for(int i=0; i< columns.size(); i++) {
										name = columns.get(i).toString();
										if(!pkColumnList.contains(name) || ignorePKColumns.contains(name)) {
											// For the list table, every copied column is set to
											// the new view name.
											if(ACCOLUMNCONFIGURATIONLIST.equals(mickeyTable)) {
												rowObject.set(name, viewName);
											} else {
												if(ACTABLEVIEWCONFIG.equals(mickeyTable) && COLUMNCONFIGLIST.equals(name) && acColumnViewId != null) {
													rowObject.set(COLUMNCONFIGLIST, acColumnViewId);
												} else {
													rowObject.set(name, scannedRowObj.get(name));
												}
												rowObject.set(columnName, newViewId);
											}
										}
									}
									
									// A feature value that names a per-portal table's base name is
									// switched to that portal's table.
									if(FEATUREPARAMS.equals(rowObject.getOriginalTableName())) {
										String featureValue = (String)rowObject.get(FEATUREVALUE);
										if(dynamicTableList.containsKey(featureValue+"_"+helpdeskId)) {
											rowObject.set(FEATUREVALUE, featureValue+"_"+helpdeskId);
										}
									}
									
									helpdeskDO.addRow(rowObject);
								}
							}
						}
					}
					try {
						helpdeskDO = ResourcesUtil.getInstance().update(helpdeskDO);
					} catch (Exception e) {
						throw e;
					}
				}
			}
		}
	}
	
	private void associateSiteConfigurationsToHelpdesk(Long helpdeskId) throws Exception {
		// Gives the new portal one SiteConfigSettings row for each row of the default portal, with
		// REFER_TO_SITE_ID cleared. Rows whose CONFIGID equals deptConfigID get "custom" and all
		// others get "refer". Errors are printed and ignored, so creation continues.
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
			query.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
			Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", HELPDESKID), MDHSettings.getInstance().getDefaultHelpdeskId(), 0);
			query.setCriteria(cri);
			DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
			int deptConfigID = 3;
			Row row = null;
			DataObject dObjectNew = ResourcesUtil.getInstance().constructDataObject();
			Iterator it = dObject.getRows("SiteConfigSettings");
			while(it.hasNext()) {
				row = (Row) it.next();
				Row rowObj = new Row("SiteConfigSettings");
				rowObj.set("SITEID", (Long)row.get("SITEID"));
				rowObj.set("CONFIGID", row.get("CONFIGID"));
				rowObj.set("REFER_TO_SITE_ID", (Long)null);
				if(row.get("CONFIGID").equals(deptConfigID)) {
					rowObj.set("SETTINGDETAIL", "custom");
				} else {
					rowObj.set("SETTINGDETAIL", "refer");
				}
				dObjectNew.addRow(rowObj);
			}
			
			ResourcesUtil.getInstance().add(dObjectNew);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void createDynamicTables(Long helpdeskID, String shortName) throws Exception {
		
		if(dynamicTableList == null) {
			dynamicTableList = new LinkedHashMap<String, String>();
		}
		
		String fileName = "mdh-"+shortName+"-data-dictionary.xml";
		File file = null;
		URL fileURL = null;
		DataDictionary dd = null;
		TableDefinition tableDefObj = null;
		ColumnDefinition columnDefObj = null;
		PrimaryKeyDefinition pkDefObj = null;
		ForeignKeyDefinition fkDefObj = null;
		UniqueValueGeneration uniqueValGenObj = null;
		List<?> columnDefObjList = null;
		List<UniqueKeyDefinition> ukDefObjList = null;
		List<?> fkDefObjList = null;
		String tableName = null;
		String description = null;
		for(String module : modules) {
			file = new File(confFilePath+separator+"ServiceDeskPlus"+separator+module+separator+fileName);
			if(file.exists()) {
				fileURL = file.toURI().toURL();
				dd = PersistenceUtil.getDataDictionary(fileURL);
				for(Object obj : dd.getTableDefinitions()) {
					tableDefObj = (TableDefinition) obj;
					tableName = tableDefObj.getTableName()+"_"+helpdeskID;
					tableDefObj.setTableName(tableName);
					pkDefObj = tableDefObj.getPrimaryKey();
					pkDefObj.setName(tableName+"_PK");
					pkDefObj.setTableName(tableName);
					columnDefObjList = tableDefObj.getColumnList();
					for(int i=0; i<columnDefObjList.size(); i++) {
						columnDefObj = (ColumnDefinition) columnDefObjList.get(i);
						columnDefObj.setTableName(tableName);
						if(columnDefObj.isKey()) {
							uniqueValGenObj = columnDefObj.getUniqueValueGeneration();
							if(uniqueValGenObj != null) {
								uniqueValGenObj.setGeneratorName(tableName+"."+columnDefObj.getColumnName());
							}
						}
					}
					ukDefObjList = tableDefObj.getUniqueKeys();
					if(ukDefObjList != null && ukDefObjList.size()>0) {
						for(int j=0; j<ukDefObjList.size(); j++) {
							ukDefObjList.get(j).setName(tableName+"_UK"+(j+1));
						}
					}
					
					fkDefObjList = tableDefObj.getForeignKeyList();
					if(fkDefObjList != null && fkDefObjList.size() > 0) {
						for(int k=0; k<fkDefObjList.size(); k++) {
							fkDefObj = (ForeignKeyDefinition) fkDefObjList.get(k);
							fkDefObj.setSlaveTableName(tableName);
							fkDefObj.setName(tableName+"_FK"+(k+1));
							// A foreign-key master is renamed only if its per-portal copy was
							// created earlier, so master tables must come first in the dictionary
							// or in an earlier call.
							if(dynamicTableList.containsKey(fkDefObj.getMasterTableName()+"_"+helpdeskID)) {
								fkDefObj.setMasterTableName(fkDefObj.getMasterTableName()+"_"+helpdeskID);
							}
						}
					}
					
					dynamicTableList.put(tableName, "ServiceDeskPlus");
					DataAccessUtil.getInstance().createTable("ServiceDeskPlus", tableDefObj);
				}
			}
		}
	}
	
	private void removeDynamicTables() throws Exception {
		// Drops every recorded per-portal table that still has a definition, walking the
		// PersistenceUtil.sortTables order from its end. The list itself is not cleared, and
		// exceptions are printed and rethrown.
		try {
			if(dynamicTableList != null) {
				// Sort the dynamic tables
				List<String> sortedDynamicTableList = PersistenceUtil.sortTables(new ArrayList<String>(dynamicTableList.keySet()));
				String dynamicTableName = null;
				for(int i=sortedDynamicTableList.size()-1; i>=0; i--) {
					dynamicTableName = sortedDynamicTableList.get(i);
					if(MetaDataUtil.getTableDefinitionByName(dynamicTableName) != null) {
						ResourcesUtil.getInstance().dropTable(dynamicTableName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	private void updateLuceneIndexTableList(Long helpdeskID) throws Exception {
		// Adds index configuration for the new portal. Each IndexTable row named "Project_Fields"
		// is copied as "Project_Fields_<id>", with an IndexColumn row named "*" that points at the
		// copy. Failures are logged and ignored.
		try {
			
			String additionalFieldTables[] = {"Project_Fields"};
			Criteria cri = new Criteria(new Column("IndexTable", NAME), additionalFieldTables, 8);
			DataObject dObject = DataAccessUtil.getInstance().get("IndexTable", cri);
			Row rowObj = null;
			String columnName = null;
			List<?> columnNames = null;
			
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			Iterator it = dObject.getRows("IndexTable");
			while(it.hasNext()) {
				
				rowObj = (Row) it.next();
				columnNames = rowObj.getColumns();
				Map<String, Object> values = new HashMap<String, Object>();
				
				for(int i=0; i<columnNames.size(); i++) {
					// isPKColumn is given position i+1 for the i-th name. Key columns are left out
					// so the copy gets new values.
					if(rowObj.isPKColumn(i+1)) {
						continue;
					}
					columnName = columnNames.get(i).toString();
					if("NAME".equals(columnName)) {
						values.put(columnName, (rowObj.get(columnName)+"_"+helpdeskID));
					} else {
						values.put(columnName, rowObj.get(columnName));
					}
				}
				
				Row indexTableRowObj = new Row(rowObj.getTableName());
				indexTableRowObj.setAll(values);
				dObj.addRow(indexTableRowObj);
				Row indexColumnRowObj = new Row("IndexColumn");
				indexColumnRowObj.set("INDEXTABLEID", indexTableRowObj.get("INDEXTABLEID"));
				indexColumnRowObj.set("NAME", "*");
				dObj.addRow(indexColumnRowObj);
			}
			ResourcesUtil.getInstance().add(dObj);
			
		} catch (Exception e) {
			out.log(Level.SEVERE, "Error while updating the lucene configuration table list (Error Ignored)");
			e.printStackTrace();
		}
	}
	
	private boolean isColumnHasCommonData(Row rowObj, DataObject dObj) throws Exception {
		// Tells whether a row depends on data shared by all portals. Each foreign key to another
		// table's primary-key column is checked through its first referencing column. If the
		// parent is an indirect MDH table and its row is in dObj, the parent's answer is returned.
		// If the parent is a direct MDH table with a nullable HELPDESKID, the row is common when
		// that parent row has no HELPDESKID or the key value is null. Otherwise the result is
		// false.
		String tableName = rowObj.getTableName();
		if(MDHSettings.getInstance().isMDHTable(tableName)) {
			TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
			TableDefinition parenttableObj=null;
			List tables = tableObj.getForeignKeyList();
			if(tables!=null) {
				Row row = null;
				Criteria cri = null;
				ForeignKeyDefinition fkd = null;
				String parentTableName = null;
				
				for(Object obj : tables) {
					fkd = (ForeignKeyDefinition) obj;
					parentTableName = fkd.parentTableName();
					
					// Self-references are skipped.
					if(parentTableName.equals(tableName)) {
						continue;
					}
					parenttableObj=MetaDataUtil.getTableDefinitionByName(parentTableName);
					List pkColumns = parenttableObj.getPrimaryKey().getColumnList();
					Map<?, ?> relationshipColumns = MDHSettings.getInstance().getRelationshipColumns(parentTableName,tableName,true);
					String referredColumnName = (String) relationshipColumns.get(parentTableName);
					ArrayList<?> referencedColumnNames = (ArrayList) relationshipColumns.get(tableName);
					
					if(pkColumns.contains(referredColumnName)) {
						
						Object value = rowObj.get(referencedColumnNames.get(0).toString());
						
						if(!MDHSettings.getInstance().isDirectMDHTable(parentTableName) && MDHSettings.getInstance().isMDHTable(parentTableName)){
							
							cri = new Criteria(Column.getColumn(parentTableName, (String) relationshipColumns.get(parentTableName)), value, 0);
							row = dObj.getRow(parentTableName, cri);
							if(row != null) {
								// The parent's answer is returned at once, and later foreign keys
								// are not checked.
								return isColumnHasCommonData(row, dObj);
							}
						}
						// Rows referring common rows of a direct table with nullable HELPDESKID are treated as common data
						if(MDHSettings.getInstance().isDirectMDHTable(parentTableName) && parenttableObj.getColumnDefinitionByName(HELPDESKID).isNullable()){
							cri = new Criteria(Column.getColumn(parentTableName, (String) relationshipColumns.get(parentTableName)), value, 0);
							row = dObj.getRow(parentTableName, cri);
							if((row!=null && row.get(HELPDESKID) == null) || value == null) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	public DTObject deleteHelpdesk(Long helpdeskID) {
		
		// Deletes a portal. It refuses with 11009 while a deletion of the same portal is running,
		// and with 11001 for the default portal. An ID unknown to the caches succeeds only when it
		// is the partially created portal. Otherwise rows are deleted in one transaction, and
		// afterInstanceDelete drops tables and columns when the status is 200. The finally block
		// restores the thread-local portal, reloads caches and clears the deletion mark.
		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
		DTObject dto = new DTObject();
		if(MDHSettings.getInstance().isPortalDeletionInProgress(helpdeskID)) {
			dto.statusCode = 11009;
			dto.i18nKey = "mdh.portal.deletion.alreadyInProgress";
			return dto;
		}
		
		TransactionManager txnMgr = null;
		Map<String, List<String>> deleteColumnDetails = null;
		HashMap<?, ?> zrConfig = new HashMap<>();
		int index = 0;
		try {
			if(MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID)) {
				dto.statusCode = 11001;
				dto.i18nKey = "mdh.it.instance.delete";
				return dto;
			}
			
			// Marks the deletion as running; the finally block removes the mark on every path.
			MDHSettings.getInstance().setPortalDeletionOperation(helpdeskID);
			MDHUtil.getInstance().validateESMSequenceConfigExists(helpdeskID);
			
			if(MDHSettings.getInstance().getHelpdeskDetails().get(helpdeskID) == null && MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskID) == null) {
				Long id = MDHSettings.getInstance().getPartiallyCreatedHelpDeskID();
				if (id!= null && id.equals(helpdeskID)) {
					// A partial creation left no full portal; returning 200 still lets
					// afterInstanceDelete clean up after it.
					dto.statusCode = 200;
					dto.i18nKey = "sdp.common.success";
				} else {
					
					dto.statusCode = 11001;
					dto.i18nKey = "mdh.invalid.instance.id.provided";
				}
			} else {
			
				// 1-based position of the portal in the ordering, e.g. 3 for the third;
				// afterInstanceDelete passes it to updateHelpdeskIndex.
				index = MDHSettings.getInstance().getHelpdeskIDsByIndex().indexOf(helpdeskID) + 1;
				MDHSettings.getInstance().enableHelpDeskDeletionMode(helpdeskID);
				MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
				
				txnMgr = ResourcesUtil.getInstance().getUserTransaction();
				txnMgr.setTransactionTimeout(900);
				txnMgr.begin();
				
				preInvokeForInstanceDelete(helpdeskID);
				zrConfig = ConfigurationInterface.getInstance().getConfiguredValues();
				Long loggedInUserID = MDHThreadLocal.getUserId();
				ArrayList<Long> sessionTobeInvalidatedForUsers =  null;
				// UserDefaultHelpDesk rows for this portal, with a USERID criteria relative to the
				// logged-in user; these users' sessions are ended after the deletion.
				Criteria cri = new Criteria(Column.getColumn("UserDefaultHelpDesk", HELPDESKID), helpdeskID, 0);
				cri = cri.and(Column.getColumn("UserDefaultHelpDesk", "USERID"), loggedInUserID, 1);
				DataObject dObject = DataAccessUtil.getInstance().get("UserDefaultHelpDesk", cri);
				
				if(dObject.containsTable("UserDefaultHelpDesk")) {
					sessionTobeInvalidatedForUsers = new ArrayList<Long>();
					Row rowObj = null;
					Iterator it = dObject.getRows("UserDefaultHelpDesk");
					while(it.hasNext()) {
						rowObj = (Row) it.next();
						sessionTobeInvalidatedForUsers.add((Long) rowObj.get("USERID"));
					}
				}
				
				// A factory that did not create the portal loads the table list from the
				// DynamicTables rows that have a HELPDESKID.
				if(dynamicTableList == null) {
					loadAllDynamicTables();
				}
				
				// Custom column names are read before any rows are deleted; the columns themselves
				// are dropped only after commit.
				deleteColumnDetails = getDeleteAttributeColumnDetails(helpdeskID);
				
				markPortalLogoAsInActive(helpdeskID);	
				// Rows of these tables are not deleted along with the portal's other rows.
				List<String> mdhTables = new ArrayList<String>(MDHSettings.getInstance().getReferredMDHTables());
				mdhTables.remove("ESMSequenceConfig");
				mdhTables.remove("HelpDeskLogo");
				mdhTables.remove("OAuthProviderImages");
				List<String> excludeCommonTablesFromDelete = new ArrayList<String>();
				excludeCommonTablesFromDelete.add("UserDeptHistory");
				
				// Child tables of the excluded common tables are cleaned up along with their parent table
				for(String excludeCommonTable : excludeCommonTablesFromDelete) {
					// Child tables of UserDeptHistory leave the list; deleteTableData removes
					// their rows through the parent instead.
					mdhTables.removeAll(getDirectChildTables(excludeCommonTable));
				}
				
				// Query IDs referenced by the portal's rows are collected before those rows are
				// deleted.
				ArrayList<Long> queryIDs = getSelectQueryIDs(mdhTables, helpdeskID);

				ArrayList<Long> fileIDs = new ArrayList<Long>();
				cri = new Criteria(Column.getColumn("ConfFileToHelpdesk", HELPDESKID), helpdeskID, 0);
				dObject = DataAccessUtil.getInstance().get("ConfFileToHelpdesk", cri);
				if(dObject.containsTable("ConfFileToHelpdesk")) {
					Row rowObj = null;
					Iterator it = dObject.getRows("ConfFileToHelpdesk");
					while(it.hasNext()) {
						rowObj = (Row) it.next();
						fileIDs.add((Long) rowObj.get("CONFFILEID"));
					}
				}
				
				// Tables with non-bidirectional ON-DELETE-RESTRICT keys are cleared in a first
				// pass, the rest in a second pass.
				List<String> onDeleteRestrictTables = getOnDeleteRestrictTables(mdhTables) ;
				List<String> mdhTablesToBeDeleted = new ArrayList<String>();
				TableDefinition tableObj = null;
				for(String table_name : mdhTables) {
					// Per-portal tables are skipped here and dropped after commit; a missing
					// definition aborts the whole deletion.
					if(!MDHSettings.getInstance().isDynamicTable(table_name)) {
						
						tableObj = MetaDataUtil.getTableDefinitionByName(table_name);
						if(tableObj != null) {
							mdhTablesToBeDeleted.add(table_name);
						} else {
							out.log(Level.INFO, "TABLENAME : "+table_name+"; tableObj : "+tableObj);
							throw new Exception("Table definition object is NULL for "+table_name+" table.");
						}
					}
				}
				// Custom roles are computed before role rows are deleted. toArray returns a new
				// array when there is more than one role, and with no roles the array holds a
				// single null.
				Long[] customRoles = new Long[1];
				customRoles = getCustomRoles().toArray(customRoles);
				
				deleteTableData(onDeleteRestrictTables, excludeCommonTablesFromDelete, helpdeskID);
				deleteTableData(mdhTablesToBeDeleted, excludeCommonTablesFromDelete, helpdeskID);
				
				// Delete the DynamicNotifications entries in the MODULEID range criteria
				cri = MDHSettings.getInstance().getRangeCriteria("DynamicNotifications", "MODULEID");
				ResourcesUtil.getInstance().delete(cri);
				
				if(dynamicTableList != null && dynamicTableList.size()>0) {
					// Index entries of the per-portal tables are removed.
					String[] dynamicTables = dynamicTableList.keySet().toArray(size -> new String[size]);
					MDHUtil.getInstance().deleteLuceneDynamicRows(dynamicTables); 
				}
				
				if(queryIDs.size()>0) {
					cri = new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryIDs.toArray(), 8);
					ResourcesUtil.getInstance().delete(cri);
				}
				
				if(fileIDs.size()>0) {
					cri = new Criteria(Column.getColumn("ConfFile", "FILEID"), fileIDs.toArray(), 8);
					ResourcesUtil.getInstance().delete(cri);
				}
				// Views and column lists copied by createMickeyClientListviews are found by their
				// "_HD_<id>" names.
				cri = new Criteria(Column.getColumn(VIEWCONFIGURATION,VIEWNAME),"_HD_"+helpdeskID,11);
				ResourcesUtil.getInstance().delete(cri);
				cri = new Criteria(Column.getColumn(ACCOLUMNCONFIGURATIONLIST,NAME),"_HD_"+helpdeskID,11);
				ResourcesUtil.getInstance().delete(cri);
				cri = new Criteria(Column.getColumn("HelpDeskDetails","ID"), helpdeskID, 0);
				ResourcesUtil.getInstance().delete(cri);
				cri = new Criteria(Column.getColumn(SDSEQGENSTATE,HELPDESKID), helpdeskID, 0);
				ResourcesUtil.getInstance().delete(cri);
				// Only roles that no other portal uses are deleted.
				cri = new Criteria(Column.getColumn("AaaRole","ROLE_ID"), customRoles, 8);
				ResourcesUtil.getInstance().delete(cri);
				
				// Assign Portal if deleted portal assigned is logged in User Login Portal
				if(helpdeskID.equals(MDHSettings.getInstance().getUserDefaultHelpdesk(loggedInUserID))) {
					// The deleting user is moved to the first accessible portal. If there is none,
					// that user's sessions are ended too, but only when other users were already
					// collected.
					Map<Long, String> accessiablePortals = MDHSettings.getInstance().getAccessiblePortals();
							
					if(accessiablePortals.size()>0) 
					{
						oldHelpdeskID = accessiablePortals.keySet().iterator().next();
						MDHSettings.getInstance().updateUserDefaultHelpdesk(null, loggedInUserID, oldHelpdeskID);
						MDHSettings.getInstance().updateUserDefaultCache(loggedInUserID, oldHelpdeskID);
					} else if(sessionTobeInvalidatedForUsers != null)	{
						sessionTobeInvalidatedForUsers.add(loggedInUserID);
					}
				}
				
				if(sessionTobeInvalidatedForUsers !=null) {
					// Remember-me rows of all collected users are deleted. Live sessions are ended
					// and cached defaults cleared for each of them except the current user.
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails","USERID"), sessionTobeInvalidatedForUsers.toArray(),8));
					for(Long userId : sessionTobeInvalidatedForUsers )	{
						if(!userId.equals(MDHUsers.getInstance().getUserId())) {
							MDHUsers.getInstance().removeAllActiveSessions(userId);
							MDHSettings.getInstance().removeUserDefaultPortalFromCache(userId, helpdeskID);
						}
					}
				}
				postInvokeForInstanceDelete(helpdeskID);
				txnMgr.commit();
				
				dto.statusCode = 200;
				dto.i18nKey = "sdp.common.success";
			}
		} catch (MDHException ve) {
			ve.printStackTrace();
			dto.statusCode = ve.getErrorCode();
			dto.i18nKey = ve.getMessage();
			try {
				if (txnMgr != null) {
					txnMgr.rollback();
				}
				handleExceptionForInstanceDelete(helpdeskID);
			} catch (Exception ex) {
				out.log(Level.INFO, "Error while deleting the servicedesk instance : " + ex.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			dto.statusCode = 11001;
			dto.i18nKey = "mdh.instance.delete.operation.error";
			try {
				if (txnMgr != null) {
					txnMgr.rollback();
				}
				handleExceptionForInstanceDelete(helpdeskID);
			} catch (Exception ex) {
				out.log(Level.INFO, "Error while deleting the servicedesk instance.");
			}
		} finally {
			// afterInstanceDelete runs only on success, including the partial-creation case.
			// oldHelpdeskID may have been replaced above by the user's new default portal.
			try {
				if (dto.statusCode == 200) {
					afterInstanceDelete(helpdeskID, deleteColumnDetails, zrConfig, index);
				}
				MDHSettings.getInstance().removeHelpDeskDeletionMode();
				MDHThreadLocal.removeHelpdesk();
				MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
				if (txnMgr != null) {
					txnMgr.setTransactionTimeout(300);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			MDHSettings.getInstance().removePortalDeletionOperation(helpdeskID);
		}
		return dto;
	}
	
	private void preInvokeForInstanceDelete(Long helpdeskID) throws Exception {
		listener.preInvokeForInstanceDelete(helpdeskID);
	}
	
	private void postInvokeForInstanceDelete(Long helpdeskID) throws Exception {
		listener.postInvokeForInstanceDelete(helpdeskID);
	}
	
	private void afterInstanceDelete(Long helpdeskID, Map<String, List<String>> deleteColumnDetails, HashMap<?, ?> zrConfig, int index) throws Exception {
		// Post-commit cleanup: drops the per-portal tables, then the foreign keys and custom
		// columns collected before deletion.
		removeDynamicTables();
		deleteAttributeColumns(deleteColumnDetails);
		
		DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "TYPEID"), 
				MDHSettings.getInstance().getCustomPortalTypeID(), 1));
		// When exactly one HelpDeskDetails row matches the TYPEID criteria built against the
		// custom portal type, portal mode is turned off.
		if(dObject.containsTable("HelpDeskDetails") && dObject.size("HelpDeskDetails") == 1) {
			MDHSettings.getInstance().setMDHSetup(false);
		}
		// With portal mode off, each module's whole dynamic_config_files folder is deleted, not
		// only this portal's subfolder.
		deleteDynamicConfigFiles(helpdeskID, !MDHSettings.getInstance().isMDHSetup());
		
		// Back to a single portal: cached roles and SDOrgAdmin grants are reset, custom-type
		// portals and reordering data are removed, and the default portal is placed at index 1.
		if (!MDHSettings.getInstance().isMDHSetup()) {
			MDHUsers.getInstance().dropUserRolesLRUCache();
			removeAllSDOrgAdmins();
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskDetails", "TYPEID"),
					MDHSettings.getInstance().getCustomPortalTypeID(), 0));
			GlobalConfigUtil.getInstance().deleteGlobalconfigRow("IS_USER_ALLOW_TO_REORDER_INSTANCE", "ESMPortalCustomization");
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("UserReorderHelpDeskDetails","ID"),null,1));
			UpdateQuery uQuery = new UpdateQueryImpl("HelpDeskDetails");
			uQuery.setCriteria(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), MDHSettings.getInstance().getDefaultHelpdeskId(), 0));
			uQuery.setUpdateColumn("REORDERED_INDEX", 1);
			ResourcesUtil.getInstance().update(uQuery);
		} else {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("UserReorderHelpDeskDetails",HELPDESKID), helpdeskID, 0));
		}
		// The removed portal's position is passed to updateHelpdeskIndex.
		MDHUtil.getInstance().updateHelpdeskIndex(index);
		
		Long id = MDHSettings.getInstance().getPartiallyCreatedHelpDeskID();
		if (id != null && id.equals(helpdeskID)) {
			GlobalConfigUtil.getInstance().deleteGlobalconfigRow("CREATION_HELPDESKID", "ESM");
		}
		listener.afterInstanceDelete(helpdeskID, zrConfig, dynamicTableList);
		
	}
	
	private void handleExceptionForInstanceDelete(Long helpdeskID) throws Exception {
		listener.handleExceptionForInstanceDelete(helpdeskID);
	}
	
	private List<String> getOnDeleteRestrictTables(List<String> mdhTables) throws Exception {
		
		// Returns the members of mdhTables that have a non-bidirectional ON-DELETE-RESTRICT
		// foreign key, read from the metadata tables TableDetails, ConstraintDefinition and
		// FKDefinition.
		List<String> onDeleteRestrictTables = new ArrayList<String>();
				
		SelectQuery query = new SelectQueryImpl(Table.getTable("TableDetails"));
		query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
		query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
		query.addSelectColumn(Column.getColumn("ConstraintDefinition", "CONSTRAINT_ID"));
		query.addSelectColumn(Column.getColumn("ConstraintDefinition", "TABLE_ID"));
		query.addSelectColumn(Column.getColumn("FKDefinition", "FK_CONSTRAINT_ID"));
		query.addSelectColumn(Column.getColumn("FKDefinition", "FK_CONSTRAINT"));
		query.addSelectColumn(Column.getColumn("FKDefinition", "IS_BIDIRECTIONAL"));
		
		Join joinObj = new Join("TableDetails", "ConstraintDefinition", new String[] {"TABLE_ID"},
				new String[] {"TABLE_ID"}, 1);
		query.addJoin(joinObj);
		
		joinObj = new Join("ConstraintDefinition", "FKDefinition", new String[] {"CONSTRAINT_ID"},
				new String[] {"FK_CONSTRAINT_ID"}, 1);
		query.addJoin(joinObj);
		
		Criteria cri = new Criteria(Column.getColumn("FKDefinition", "FK_CONSTRAINT"), 
					"ON-DELETE-RESTRICT", 0);
		cri = cri.and(Column.getColumn("FKDefinition", "IS_BIDIRECTIONAL"), false, 0);
		query.setCriteria(cri);
		
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		
		if(dObj.containsTable("TableDetails")) {
			
			Row rowObj = null;
			String tableName = null;
			TableDefinition tableObj = null;
			Iterator it = dObj.getRows("TableDetails");
			while(it.hasNext()) {
				rowObj = (Row) it.next();
				tableName = (String) rowObj.get("TABLE_NAME");
				if(mdhTables.contains(tableName)) {
					onDeleteRestrictTables.add(tableName);
				}
			}
		}
		
		return onDeleteRestrictTables;
	}
	
	private void deleteTableData(List<String> tableDetails, List<String> excludeCommonTablesFromDelete, Long helpdeskID) throws Exception {
		
		// Deletes portal rows from each listed table, walking getTableNamesInDefinedOrder from the
		// end so that later-defined tables go first. Each delete uses a criteria on the table's
		// first primary-key column with a null value. For tables in excludeCommonTablesFromDelete,
		// rows of their direct child tables are also deleted. Those deletes compare the child's
		// foreign-key column with a subquery of parent key values whose HELPDESKID is null.
		if(tableDetails.size()>0) {
			
			String tableName = null;
			String columnName = null;
			TableDefinition tableObj = null;
			Criteria cri = null;
			List<String> childTables = null;
			List<?> fkObjList = null;
			SelectQuery subQuery = null;
			DerivedColumn derivedColumn = null;
			
			// Tables in defined order, processed from the last one
			List<String> sortedTableList = MetaDataUtil.getTableNamesInDefinedOrder();
			for(int i=sortedTableList.size()-1; i>=0; i--) {
				
				tableName = sortedTableList.get(i);
				if(tableDetails.contains(tableName)) {
					tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
					columnName = (String) tableObj.getPrimaryKey().getColumnList().get(0);
					
					cri = new Criteria(Column.getColumn(tableName, columnName), null, 1);
					ResourcesUtil.getInstance().delete(cri);
					
					if(excludeCommonTablesFromDelete.contains(tableName)) {
					
						childTables = getDirectChildTables(tableName);
						ForeignKeyDefinition fkObj = null;
						for(String childTableName : childTables) {
							
							fkObjList = MetaDataUtil.getForeignKeys(tableName, childTableName);
							if(fkObjList != null && fkObjList.size()>0) {
								
								for(Object obj : fkObjList) {
									fkObj = (ForeignKeyDefinition) obj;
									
									subQuery = new SelectQueryImpl(Table.getTable(tableName));
									subQuery.addSelectColumn(Column.getColumn(tableName, (String) fkObj.parentColumnNames().get(0)));
									subQuery.setCriteria(new Criteria(Column.getColumn(tableName, HELPDESKID), null, 0));
									
									derivedColumn = new DerivedColumn((String) fkObj.parentColumnNames().get(0), subQuery);
									
									cri = new Criteria(Column.getColumn(childTableName, (String) fkObj.childColumnNames().get(0)),
														derivedColumn, 9);
									ResourcesUtil.getInstance().delete(cri);
								}
							}
						}
					}
				}
			}
		}
	}
	
	private ArrayList<Long> getSelectQueryIDs(List<String> mdhTables, Long helpdeskID) throws Exception {
		// Collects the SelectQuery IDs referenced by the portal's tables. For each foreign key
		// into SelectQuery from a table in mdhTables, every row of that table is read and its
		// first key-column value is added once. The NotifyFilter global config value is added too
		// and must be a numeric string. Nothing is collected when no table references SelectQuery.
		ArrayList<Long> queryIDs = new ArrayList<Long>();
		
		List<?> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions("SelectQuery");
		if(referringTables != null && referringTables.size() > 0) {
			
			String tableName = null;
			String fkColumnName = null;
			DataObject dObject = null;
			Row rowObj = null;
			Long queryID = null;
			ForeignKeyDefinition referTable = null;
			for(Object obj : referringTables) {
				referTable = (ForeignKeyDefinition) obj;
				tableName = referTable.getSlaveTableName();
				if(mdhTables.contains(tableName)) {
					fkColumnName = (String) referTable.getFkColumns().get(0);
					dObject = DataAccessUtil.getInstance().get(tableName, (Criteria) null);
					if(dObject.containsTable(tableName)) {
						Iterator it = dObject.getRows(tableName);
						while(it.hasNext()) {
							rowObj = (Row) it.next();
							queryID = (Long) rowObj.get(fkColumnName);
							if(!queryIDs.contains(queryID)) {
								queryIDs.add(queryID);
							}
						}
					}
				}
			}
			
			Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Helpdesk_Filter", 0);
			cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"), "NotifyFilter", 0);
			dObject = DataAccessUtil.getInstance().get("GlobalConfig", cri);
			if(dObject.containsTable("GlobalConfig")) {
				queryID = Long.valueOf((String) dObject.getFirstRow("GlobalConfig").get("PARAMVALUE"));
				if(!queryIDs.contains(queryID)) {
					queryIDs.add(queryID);
				}
			}
			
			
		}
		return queryIDs;
	}
	
	private Map<String, List<String>> getDeleteAttributeColumnDetails(Long helpdeskID) throws Exception {
		
		// Maps each category data table to the custom (IS_UDF) column names this portal defined in
		// it, e.g. {"X": ["UDF_1", "UDF_2"]}. It reads the EntityCategoryConfig rows selected by a
		// null HELPDESKID criteria, across all portals.
		Map<String, List<String>> attributesDetails = new HashMap<String, List<String>>();
		SelectQuery categoryConfigQuery = new SelectQueryImpl(new Table("EntityCategoryConfig"));
		categoryConfigQuery.addSelectColumn(Column.getColumn("EntityCategoryConfig", "*"));
		categoryConfigQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", HELPDESKID), null, 0));
		
		DataObject configDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(categoryConfigQuery);
		Iterator configIterator = configDO.getRows("EntityCategoryConfig");
		while(configIterator.hasNext()) {
			Row row = (Row) configIterator.next();
			String currentTable = row.getString("CURRENT_TABLE");
			String currentMultiSelectTable = row.getString("CURRENT_MULTISELECT_TABLE");
			if(currentTable != null) {
				getColumnsToDelete(helpdeskID, currentTable, attributesDetails);
			}
			if(currentMultiSelectTable != null) {
				getColumnsToDelete(helpdeskID, currentMultiSelectTable, attributesDetails);
			}
		}
		return attributesDetails;
	}
	
	private void getColumnsToDelete(Long helpdeskID, String currentTable, Map<String, List<String>> attributesDetails) throws DataAccessException {
		// Appends the COLUMNNAME of each of this portal's ColumnAliases rows with IS_UDF true for
		// the table; duplicates are kept.
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", TABLENAME), currentTable, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", HELPDESKID), helpdeskID, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0));
		DataObject columnaliasesDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("ColumnAliases", criteria);
		Iterator itr = columnaliasesDO.getRows("ColumnAliases");
		while(itr.hasNext()) {
			Row rowObj = (Row) itr.next();
			String columnName = rowObj.getString("COLUMNNAME");
			if(attributesDetails.containsKey(currentTable)) {
				attributesDetails.get(currentTable).add(columnName);
			} else {
				List<String> columnList = new ArrayList<String>();
				columnList.add(columnName);
				attributesDetails.put(currentTable, columnList);
			}
		}
	}
	
	private void deleteAttributeColumns(Map<String, List<String>> deleteColumnDetails) throws Exception {
		// Drops the foreign keys whose first column is being removed, then the columns, so that no
		// column goes while a constraint still names it. Tables unknown to the metadata still
		// reach the column drops.
		if(deleteColumnDetails != null && deleteColumnDetails.size() > 0) {
			Map<String, List<String>> fkDetails = new HashMap<String, List<String>>();
			List<String> columnList = null;
			List<String> fkNameList = null;
			TableDefinition tableDefObj = null;
			List<?> fkObjList = null;
			ForeignKeyDefinition fkDefObj = null;
			String fkColumnName = null;
			String fkName = null;
			
			for(String tableName : deleteColumnDetails.keySet()) {
				columnList = deleteColumnDetails.get(tableName);
				tableDefObj = MetaDataUtil.getTableDefinitionByName(tableName);
				if(tableDefObj != null) {
					fkObjList = tableDefObj.getForeignKeyList();
					if(fkObjList != null) {
						for(Object obj : fkObjList) {
							fkDefObj = (ForeignKeyDefinition) obj;
							fkName = fkDefObj.getName();
							fkColumnName = (String) fkDefObj.getFkColumns().get(0);
							if(columnList.contains(fkColumnName)) {
								if(fkDetails.containsKey(tableName)) {
									fkDetails.get(tableName).add(fkName);
								} else {
									fkNameList = new ArrayList<String>();
									fkNameList.add(fkName);
									fkDetails.put(tableName, fkNameList);
								}
							}
						}
					}
				}
			}
			
			if(fkDetails.size()>0) {
				for(String tableName : fkDetails.keySet()) {
					fkNameList = fkDetails.get(tableName);
					for(String fkName1 : fkNameList) {
						deleteFKDefinition(tableName, fkName1);
					}
				}
			}
			
			for(String tableName : deleteColumnDetails.keySet()) {
				columnList = deleteColumnDetails.get(tableName);
				for(String columnName : columnList) {
					deleteColumn(tableName, columnName);
				}
			}
		}
	}
	
	private void deleteFKDefinition(String tableName, String fkName) throws Exception {
		
		try {
			ForeignKeyDefinition fkDefObj = MetaDataUtil.getTableDefinitionByName(tableName).getForeignKeyDefinitionByName(fkName);
			if(fkDefObj != null)
			{
				// 7 : drop constraint
				AlterTableQueryImpl altForFK = new AlterTableQueryImpl(tableName, 7);
				altForFK.setConstraintName(fkName);
				ResourcesUtil.getInstance().alterTable(altForFK);
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Error occured while deleting fk definition = " + e);
			throw e;
		}
	}
	
	private void deleteColumn(String tableName, String columnName) throws Exception {
		
		try {
			// 3 : delete column
			AlterTableQueryImpl alt = new AlterTableQueryImpl(tableName, columnName, 3);
			ResourcesUtil.getInstance().alterTable(alt);
		} catch (Exception e) {
			out.log(Level.INFO, "Error occured while deleting column = " + e);
			throw e;
		}
	}
	
	public void loadAllDynamicTables() throws Exception {
		// Rebuilds dynamicTableList from every DynamicTables row that has a HELPDESKID, in
		// DYNAMIC_TABLE_ID order; rows without one are skipped.
		dynamicTableList = new LinkedHashMap<String, String>();
		Row rowObj = null;
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DynamicTables"));
		sql.addSelectColumn(Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"));
		sql.addSelectColumn(Column.getColumn("DynamicTables", TABLENAME));
		sql.addSelectColumn(Column.getColumn("DynamicTables", "MODULE"));
		sql.addSelectColumn(Column.getColumn("DynamicTables", HELPDESKID));
		sql.addSortColumn(new SortColumn(Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"), false));
		
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("DynamicTables")) {
			Iterator it = dObject.getRows("DynamicTables");
			while(it.hasNext()) {
				rowObj = (Row) it.next();
				if(rowObj.get(HELPDESKID) != null) {
					dynamicTableList.put((String) rowObj.get(TABLENAME), (String) rowObj.get("MODULE"));
				}
			}
		}
	}
	
	// This method returns the Child tables for the given Parent table
	private List<String> getDirectChildTables(String tableName) throws Exception {
		
		// Only slave tables that are not direct MDH tables are returned; a table with two keys to
		// the parent appears twice.
		List<String> childTables = new ArrayList<String>();
		List<?> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
		ForeignKeyDefinition fkDefObj = null;
		String slaveTableName = null;
		if(referringTables != null && referringTables.size()>0) {

			for(Object fkObj : referringTables) {
				fkDefObj = (ForeignKeyDefinition) fkObj;
				slaveTableName = fkDefObj.getSlaveTableName();
				if(!MDHSettings.getInstance().isDirectMDHTable(slaveTableName)) {
					childTables.add(slaveTableName);
				}
			}
		}		
		return childTables;
	}
	
	public DTObject updateHelpDesk(JSONObject portalDetails) {
		
		// Updates an existing portal from portalDetails, which must contain "id" and the booleans
		// isOwnersAssigned and isLicenseAllocated. Owners go through the associate_owners API, and
		// the license name is written to HelpDeskAdditionalInfo. Each flag is removed from the
		// JSON once handled. The status is 200 on success, the API's first message with 11020 for
		// owner failures, and 11001 otherwise.
		DTObject dto = new DTObject();
		TransactionManager txnMgr = DataAccess.getTransactionManager();
		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
		Long helpdeskID = null;
		Criteria cri = null;
		JSONObject licenseObject = null;
		String licenseName = null;
		
		try {
			helpdeskID = portalDetails.getLong("id");
			MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
			
			txnMgr.begin();
			preInvokeForInstanceUpdate(helpdeskID);	
			
			MDHSettings.getInstance().enableHelpDeskUpdateMode(helpdeskID);
			
			if(portalDetails.getBoolean("isOwnersAssigned")) {
				
				portalDetails.remove("isOwnersAssigned");
				JSONObject jObj = new JSONObject();
				jObj.put("helpdeskid", helpdeskID);
				jObj.put("owners", portalDetails.getJSONArray("owners"));
				jObj.put("status", portalDetails.getJSONObject("status"));
				jObj.put("is_new_helpdesk", false);
				jObj.put("license_details", portalDetails.optJSONObject("license_details"));
				APIRequest apiReq = CommonAPIUtil.invokeAPICall("orguser", null, EntityOperation.UPDATE, new JSONObject("{associate_owners:" + jObj + "}"), null, "associate_owners", null,false, true, false, MDHThreadLocal.getUserId(), true, null, false);
				if (apiReq.er.getFinalStatus().equals(MessageType.FAILED)) {
					out.log(Level.INFO, "Error while associating helpdesk owner :"+((EntityMessages) apiReq.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
					// The API's first message text becomes the i18nKey.
					throw new MDHException(((EntityMessages) apiReq.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message"),11020);
				}
			} 
			
			if(portalDetails.getBoolean("isLicenseAllocated")) {
				
				portalDetails.remove("isLicenseAllocated");
				UpdateQueryImpl uQueryImpl = new UpdateQueryImpl("HelpDeskAdditionalInfo");
				cri = new Criteria(Column.getColumn("HelpDeskAdditionalInfo", HELPDESKID), helpdeskID, 0);
				uQueryImpl.setCriteria(cri);
				licenseObject = portalDetails.optJSONObject("license_details");
				// Same placeholder rule as at creation, e.g. "NO_LICENSE_ALLOCATED_42".
				licenseName = licenseObject == null ? "NO_LICENSE_ALLOCATED_" + helpdeskID : licenseObject.getString("name");
				uQueryImpl.setUpdateColumn("LICENSE_COMPONENT_NAME", licenseName);
				// A license change made by an org admin goes through the persistence without
				// notifications and reloads the cached HelpDeskDetails.
				if(portalDetails.has("isLicenseUpdateByOrgAdmin") && portalDetails.optBoolean("isLicenseUpdateByOrgAdmin") ) {
					SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(uQueryImpl);
					portalDetails.remove("isLicenseUpdateByOrgAdmin");
					MDHSettings.getInstance().reloadHelpDeskDetailsDOCache();
				} else {
					ResourcesUtil.getInstance().update(uQueryImpl);
				}
			}
			
			postInvokeForInstanceUpdate(helpdeskID);
			txnMgr.commit();
			
			dto.statusCode = 200;
			dto.i18nKey = "sdp.common.success";
		} catch (MDHException ve) {
			ve.printStackTrace();
			dto.statusCode = ve.getErrorCode();
			dto.i18nKey = ve.getMessage();
			try {
				txnMgr.rollback();
				handleExceptionForInstanceUpdate(helpdeskID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			dto.statusCode = 11001;
			dto.i18nKey = "mdh.instance.update.operation.error";
			try {
				txnMgr.rollback();
				handleExceptionForInstanceUpdate(helpdeskID);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			try {
				if (dto.statusCode == 200) {
					afterInstanceUpdate(helpdeskID);
				}
				MDHSettings.getInstance().removeHelpDeskUpdateMode();
				MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dto;
	}
	
	private void preInvokeForInstanceUpdate(Long helpdeskID) throws Exception {
		listener.preInvokeForInstanceUpdate(helpdeskID);
	}
	
	private void postInvokeForInstanceUpdate(Long helpdeskID) throws Exception {
		listener.postInvokeForInstanceUpdate(helpdeskID);
	}
	
	private void afterInstanceUpdate(Long helpdeskID) throws Exception {
		listener.afterInstanceUpdate(helpdeskID);
	}
	
	private void handleExceptionForInstanceUpdate(Long helpdeskID) throws Exception {
		// Caches are reloaded before the listener hook runs.
		MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
		listener.handleExceptionForInstanceUpdate(helpdeskID);
	}
	
	private void updateSDSeqGenState(Long helpdeskId, Long startSequenceNumber) {
		
		// Seeds SDSeqGenState for the new portal. For each MDH table with a nullable HELPDESKID,
		// it reads the maximum of the first generated primary-key column within the portal's
		// range, across all portals. For example, start 1000 and MAX_NO_OF_ROWS_PER_HELPDESK 500
		// give the bounds 1000 and 1499. A found maximum updates CURRENTBATCHEND of
		// "<table>.<column>" for this portal, or queues a new row. Queued rows are added in one
		// call at the end, and errors are printed and ignored.
		try {
			List<String> mdhtables = MDHSettings.getInstance().getMDHTables();
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			String pkcolumnName = null;
			SelectQuery query = null;
			Column columnObj = null;
			if(mdhtables.size()>0) {
				for(String tableName : mdhtables) {
					TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
					if(tableObj.getColumnDefinitionByName(HELPDESKID).isNullable()) {
						query = new SelectQueryImpl(Table.getTable(tableName));
						
						for(Object pkcolumnObj : tableObj.getPrimaryKey().getColumnList()) {
							pkcolumnName = (String) pkcolumnObj;
							if(tableObj.getColumnDefinitionByName(pkcolumnName).getUniqueValueGeneration() != null) {
								columnObj = Column.getColumn(tableName, pkcolumnName);
								columnObj = columnObj.maximum();
								columnObj.setTableAlias(tableName);
								columnObj.setColumnName(pkcolumnName);
								columnObj.setColumnAlias(pkcolumnName);
			
								query.addSelectColumn(columnObj);
								// Maximum generated value within the portal's sequence range
								Criteria criteria = new Criteria(Column.getColumn(tableName, pkcolumnName),
										startSequenceNumber, 4);
								criteria = criteria.and((Column.getColumn(tableName, pkcolumnName)),
										startSequenceNumber + MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK - 1, 6);
								query.setCriteria(criteria);
								
								DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
								if(dObject.containsTable(tableName)) {
									Criteria seqCriteria = new Criteria(Column.getColumn(SDSEQGENSTATE, SEQNAME), (tableName+"."+pkcolumnName), 0, false);
									seqCriteria = seqCriteria.and(new Criteria(Column.getColumn(SDSEQGENSTATE, HELPDESKID), helpdeskId, 0));
									DataObject seqDObj = DataAccessUtil.getInstance().get(SDSEQGENSTATE, seqCriteria);
									if(seqDObj.containsTable(SDSEQGENSTATE))
									{
										UpdateQueryImpl uQueryImpl = new UpdateQueryImpl(SDSEQGENSTATE);
										uQueryImpl.setCriteria(seqCriteria);
										// get(1) reads the aggregated maximum, the only selected
										// column.
										uQueryImpl.setUpdateColumn(CURRENTBATCHEND, (Long)dObject.getFirstRow(tableName).get(1));
										ResourcesUtil.getInstance().update(uQueryImpl);
									}
									else
									{
										Row rowObj = new Row(SDSEQGENSTATE);
										rowObj.set(SEQNAME, tableName+"."+pkcolumnName);
										rowObj.set(CURRENTBATCHEND, (Long)dObject.getFirstRow(tableName).get(1));
										rowObj.set(HELPDESKID, helpdeskId);
										dObj.addRow(rowObj);
									}
									// Only the first generated key column of each table is
									// handled.
									break;
								}
								break;
							}
						}
					}
				}
				ResourcesUtil.getInstance().add(dObj);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void associateProjectRoleForUser(Long ownedBy) throws Exception {
		
		// Grants the owner the "Project Admin" project role when that role exists; otherwise
		// nothing is added.
		DataObject roleDO = DataAccessUtil.getInstance().get("ProjectRoles", new Criteria(Column.getColumn("ProjectRoles", "ROLENAME"), "Project Admin", 0));
		if(roleDO.containsTable("ProjectRoles")) {
			Long roleId = (Long) (roleDO.getFirstRow("ProjectRoles").get("ROLEID"));
			DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
			Row rowObj = new Row("SDUserProjectRoles");
			rowObj.set("USERID", ownedBy);
			rowObj.set("PROJECTROLEID", roleId);
			dObject.addRow(rowObj);
			
			ResourcesUtil.getInstance().add(dObject);
		}
	}
	
	private DataObject replaceUdfValuesForForm(DataObject dObject) throws Exception, DataAccessException {
		String field_name;
		Row rowObj;
		Criteria cri;
		// Handles Form_Customizer rows whose FIELD_NAME and FORM_NAME match the "udf_" and
		// "WorkOrder_" criteria. Each name is replaced with the field's API name, e.g. "udf_Cost"
		// → alias "Cost" → "<api>_301". The forms changed this way name request templates
		// ("WorkOrder_Hardware" → "Hardware"), whose Template_Customization CUSTOM_JSON is then
		// rewritten by replaceUDF.
		cri = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"),"udf_",10);
		cri = cri.and(Column.getColumn("Form_Customizer","FORM_NAME"),"WorkOrder_",10);
		ArrayList<String> formNameList = new ArrayList<String>();
		Iterator it = dObject.getRows("Form_Customizer",cri);
		if(it.hasNext()){
			String form_name;
			while(it.hasNext()){
				rowObj = (Row) it.next();
				field_name = (String) rowObj.get("FIELD_NAME");
				// substring(4) drops the "udf_" prefix before the alias lookup.
				field_name = getUDFIDAsString(dObject, field_name.substring(4));
				// A name is written back only when its replacement is non-null and contains
				// "udf_".
				if(field_name!=null && field_name.indexOf("udf_")>=0){
					rowObj.set("FIELD_NAME",field_name);
					dObject.updateRow(rowObj);
					form_name = (String)rowObj.get("FORM_NAME");
					// substring(10) drops the 10-character "WorkOrder_" prefix, leaving the
					// template name.
					form_name = form_name.substring(10);
					if(!formNameList.contains(form_name)){
						formNameList.add(form_name);
					}
				}	
			}	
		}
		if(formNameList.size() > 0)
		{
			Join jObj = new Join("RequestTemplate_List", "Template_Customization",new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, 1);
			String [] arr = new String[formNameList.size()];
			arr = formNameList.toArray(arr);
			cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),arr,8);
			it = dObject.getRows("Template_Customization", cri,jObj);
			if(it.hasNext()){
				Row rowObj1;
				String json;
				while(it.hasNext()){
					rowObj1 = (Row) it.next();
					json = (String) rowObj1.get("CUSTOM_JSON");
					rowObj1.set("CUSTOM_JSON", replaceUDF(json,dObject));
					dObject.updateRow(rowObj1);
				}
			}
		}
		return dObject;
	}
	
	private String getUDFIDAsString(DataObject udfDO,String field_name) throws Exception{
		// Returns "<field type API name>_<COLUMNALIASESID>" for the ColumnAliases row with the
		// given ALIASNAME, or null when the DataObject has no such row.
		Row rowObj = null;
		CustomFieldType cus_fieldType = null;                              
		String fname = null;
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), (Object) field_name, 0, false);				
		rowObj = udfDO.getRow("ColumnAliases", cri);
		if(rowObj != null){
			cus_fieldType = CustomFieldType.getFieldType((String) rowObj.get("FIELD_TYPE"));
			fname = cus_fieldType.getApiName() + "_"+(Long) rowObj.get("COLUMNALIASESID");
		}
		return fname;
	}
	
	private String replaceUDF(String json, DataObject udfDO) throws Exception{
		
		// Replaces each token that starts with "udf_" and ends before the next double quote; in
		// "udf_Cost":1 the token is udf_Cost. The search runs over the unchanged input while
		// replacements go into json, so each token replaces all of its occurrences at once.
		int i;
		String str=json;
		String str1;
		
		for(i = str.indexOf("udf_");i >= 0;i = str.indexOf("udf_",i+4)){
			str1 = str.substring(i,str.indexOf("\"",i));
			json = json.replace(str1,getUDFIDAsString(udfDO,str1.substring(4)));
		}
		return json;
	}
	
	
	
	// Returns the BIGINT column value of the parent table row whose string column matches the given value
	private Long getIDFromParentTable(String parentTable, String parentStringColumn, String parentBigIntColumn, String criteriaString) throws Exception{
		
		// Returns parentBigIntColumn of the first parentTable row whose parentStringColumn matches
		// criteriaString, or 0 (and logs) when none does.
		SelectQuery query = new SelectQueryImpl(new Table(parentTable));
		query.addSelectColumn(new Column(parentTable, parentBigIntColumn));
		
		Criteria cri = new Criteria(Column.getColumn(parentTable, parentStringColumn), criteriaString, 2);
		query.setCriteria(cri);
		
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		
		Long nameNo = 0L;
		if(dObj.containsTable(parentTable)) {
			
			Row r = dObj.getFirstRow(parentTable);
			nameNo = (Long) r.get(parentBigIntColumn);
		} else {
			out.log(Level.SEVERE, "Data not found for : "+parentTable+"."+parentStringColumn+" for value "+criteriaString);
		}
		
		return nameNo;
	}
	
	private void addSupportGroupsEntries(Long ownedBy) throws Exception {
		
		// Adds the owner as technician of every QueueDefinition row that the read returns.
		DataObject dObj = DataAccessUtil.getInstance().get("QueueDefinition", (Criteria) null);
		if(dObj.containsTable("QueueDefinition")) {
			
			Row rowObj = null;
			DataObject queueTechDO = ResourcesUtil.getInstance().constructDataObject();
			Iterator it = dObj.getRows("QueueDefinition");
			while(it.hasNext()) {
				
				rowObj = new Row("Queue_Technician");
				rowObj.set("QUEUEID", ((Row) it.next()).get("QUEUEID"));
				rowObj.set("TECHNICIANID", ownedBy);
				queueTechDO.addRow(rowObj);
			}
			
			ResourcesUtil.getInstance().add(queueTechDO);
		}
	}
	
	private void addDynamicTableEntries() throws Exception {
		
		// Records each created per-portal table with its module in DynamicTables;
		// loadAllDynamicTables reads these rows back when a later factory deletes the portal.
		if(dynamicTableList != null && dynamicTableList.size()>0) {
			DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
			Row rowObj = null;
			for(String tableName : dynamicTableList.keySet()) {
				rowObj = new Row("DynamicTables");
				rowObj.set(TABLENAME, tableName);
				rowObj.set("MODULE", dynamicTableList.get(tableName));
				dObject.addRow(rowObj);
			}	
			ResourcesUtil.getInstance().add(dObject);
		}
	}
	
	
	private ArrayList<Long> getCustomRoles() throws DataAccessException {
		// Returns the ROLE_IDs, in the current thread-local portal, that no other portal uses. It
		// looks at SDRoles rows that did not come from the configuration files or are AI agent
		// roles. For example, roles {5, 7} here and {7} elsewhere give [5].
		ArrayList<Long> otherPortalRoles = new ArrayList<>();
		ArrayList<Long> currentPortalRoles = new ArrayList<>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDRoles"));
		sql.addSelectColumn(Column.getColumn("SDRoles","*"));
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UVHValues"));
		subQuery.addSelectColumn(Column.getColumn("UVHValues","GENVALUES"));
		subQuery.setCriteria(new Criteria(Column.getColumn("UVHValues","TABLE_NAME"),"SDRoles",0));
		// Roles not generated from the configuration files, or AI agent roles
		Criteria cri = new Criteria(Column.getColumn("SDRoles", "ID"), new DerivedColumn("ID",subQuery), 9);
		sql.setCriteria(cri.or(new Criteria(Column.getColumn("SDRoles","IS_AI_AGENT_ROLE"),true,0)));
		
		DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData(sql);
		if(dobj.containsTable("SDRoles"))
		{
			Iterator<?> it = dobj.getRows("SDRoles");
			while(it.hasNext()) {
				Row row = (Row) it.next();
				if(MDHThreadLocal.getHelpdesk().equals(row.get(HELPDESKID))) {
					currentPortalRoles.add((Long)row.get("ROLE_ID"));
				}
				else {
					otherPortalRoles.add((Long) row.get("ROLE_ID"));
				}
			}
			currentPortalRoles.removeAll(otherPortalRoles);
		}
		return currentPortalRoles;
	}
	
	private void deleteDirectory(String dirPath) throws Exception {
		
		// Deletes the files directly inside dirPath, then the folder itself; results are logged
		// and never thrown. File.delete fails on a non-empty folder, so a subfolder left inside
		// keeps the folder in place. Nothing happens when the path is missing or is not a folder.
		boolean isDeleted = false;
		File dir = new File(dirPath);
		if(dir.exists() && dir.isDirectory()) {
			File[] listFiles = dir.listFiles();
			for(File file : listFiles) {
				isDeleted = file.delete();
				if(isDeleted) {
					out.log(Level.INFO, "File : "+file.getAbsolutePath()+" ---> successfully deleted.");
				} else {
					out.log(Level.INFO, "File : "+file.getAbsolutePath()+" ---> unable to delete.");
				}
			}
			
			isDeleted = dir.delete();
			if(isDeleted) {
				out.log(Level.INFO, "File : "+dir.getAbsolutePath()+" ---> successfully deleted.");
			} else {
				out.log(Level.INFO, "File : "+dir.getAbsolutePath()+" ---> unable to delete.");
			}
		}
	}
	
	public File getDynamicConfigFile(Long newHelpdeskId, File filePath) throws Exception {
		
		// Maps a source such as conf/Helpdesk/x.xml to
		// conf/Helpdesk/dynamic_config_files/<id>/x.xml, creating the two folders when absent.
		// mkdir makes only one level, so the module folder must exist. The file name must contain
		// a dot; it is split at the last dot and rejoined unchanged.
		String fileName = filePath.getName();
		
		// Create the dynamic_config_files folder
		File configDir = new File(filePath.getParent()+separator+DYNAMIC_CONFIG_FILES);
		if(!configDir.exists()) {
			configDir.mkdir();
		}
		
		// Create the portal specific xml folder
		File portalDir = new File(filePath.getParent()+separator+DYNAMIC_CONFIG_FILES+separator+newHelpdeskId);
		if(!portalDir.exists()) {
			portalDir.mkdir();
		}
		
		// create the modified xml file
		String extn = fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
		String newFileName = fileName.substring(0, fileName.lastIndexOf("."))+"."+extn;
		return new File(filePath.getParent()+separator+DYNAMIC_CONFIG_FILES+separator+newHelpdeskId+separator+newFileName);
	}
	
	private void addToConfFileXmlEntry(File newConfigFile) throws Exception {
		
		// Appends the copy's bare file name to conf-files.xml in the copy's folder, creating that
		// file when absent. FILEID is cleared on every entry before the file is rewritten. No
		// duplicate check is made here; createMissingDynamicConfigFolder checks first with
		// isConfFileXmlEntryExists.
		File confFile = new File(newConfigFile.getParent()+File.separator+"conf-files.xml");
		DataObject dObject = null;
		Row rowObj = null;
		
		if(confFile.exists()) {
			
			dObject = Xml2DoConverter.transform(confFile.getAbsolutePath());
			Iterator it = dObject.getRows("ConfFile");
			while(it.hasNext()) {
				rowObj = (Row) it.next();
				rowObj.set("FILEID", null);
			}
		} else {
			dObject = ResourcesUtil.getInstance().constructDataObject();
		}
		
		rowObj = new Row("ConfFile");
		rowObj.set("URL", newConfigFile.getName());
		rowObj.set("FILEID", null);
		dObject.addRow(rowObj);
		Do2XmlConverter.transform(dObject, confFile.getAbsolutePath(), true );
	}
	
	private boolean isConfFileXmlEntryExists(File newConfigFile) throws Exception {
		// True when conf-files.xml in the copy's folder lists the copy's file name.
		File confFile = new File(newConfigFile.getParent()+File.separator+"conf-files.xml");
		if(!confFile.exists()) {
			return false;
		}
		DataObject dObject = Xml2DoConverter.transform(confFile.getAbsolutePath());
		return dObject.containsTable("ConfFile") && dObject.getRow("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), newConfigFile.getName(), 0)) != null;
	}
	
	private void deleteDynamicConfigFiles(Long helpdeskID, boolean isSetupMovedToNonMDH) throws Exception {
		// Delete dynamic_config_files folder if exists
		for(String module : modules) {
			deleteDirectory(confFilePath+separator+module+separator+DYNAMIC_CONFIG_FILES+separator+helpdeskID);
			if(isSetupMovedToNonMDH) {
				deleteDirectory(confFilePath+separator+module+separator+DYNAMIC_CONFIG_FILES);
			}
		}
	}
	
	private void markPortalLogoAsInActive(Long helpdeskId) throws Exception {
		// Marks the portal's logo media as deleted through a subquery on HelpDeskLogo, leaving the
		// HelpDeskLogo rows in place for the table deletion.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("HelpDeskLogo"));
		subQuery.addSelectColumn(Column.getColumn("HelpDeskLogo", "MEDIAID"));
		subQuery.setCriteria(new Criteria(new Column("HelpDeskLogo", "HELPDESKID"), helpdeskId, 0));
		
		UpdateQueryImpl upQuery = new UpdateQueryImpl("MediaDetails");
		upQuery.setCriteria(new Criteria(new Column("MediaDetails", "MEDIAID"), new DerivedColumn("MEDIAID", subQuery), 0));
		upQuery.setUpdateColumn("ISDELETED", true);
		ResourcesUtil.getInstance().update(upQuery);
	}
	
	public Map<String, List<String>> getIgnoredConfigurationXMLs() {
		
		// Files that are never copied for a new portal, keyed by module: auth configuration in
		// Helpdesk and menus in ServiceDesk_Client. When isMSPOrSCP() is true, the Asset sequence
		// config, the MSPDesk auth policy and the blank auth config are ignored too.
		Map<String, List<String>> ignoredXML = new HashMap<String, List<String>>();
		List<String> helpdeskIgnoredXMLs = new ArrayList<String>();
		helpdeskIgnoredXMLs.add("auth-conf.xml");
		if(MDHLicense.isMSPOrSCP()) {
			helpdeskIgnoredXMLs.add("mdh-blank-auth-conf.xml");
		}
		helpdeskIgnoredXMLs.add("auth-policy.xml");
		
		List<String> sdClientIgnoredXMLs = new ArrayList<String>();
		sdClientIgnoredXMLs.add("menu.xml");
		sdClientIgnoredXMLs.add("CMDBMenus.xml");
		
		ignoredXML.put("Helpdesk", helpdeskIgnoredXMLs);
		ignoredXML.put("ServiceDesk_Client", sdClientIgnoredXMLs);
		
		if(MDHLicense.isMSPOrSCP()) {
			List<String> assetIgnoredXMLs = new ArrayList<String>();
			assetIgnoredXMLs.add("esmsequenceconfig.xml");
			ignoredXML.put("Asset", assetIgnoredXMLs);
			
			List<String> mspdeskIgnoredXMLs = new ArrayList<String>();
			mspdeskIgnoredXMLs.add("auth-policy.xml");
			ignoredXML.put("MSPDesk", mspdeskIgnoredXMLs);
		}
		
		return ignoredXML;
	}
	
	public void createMissingDynamicConfigFolder(String moduleName, Long helpdeskId, Boolean reloadConfigurationXMLs) throws Exception {
		// Regenerates one module's copy folder for an existing portal through the PPM path of
		// parseHelpdeskConfigurations, using the smallest key of getAllowedRange as the start
		// value. When reloadConfigurationXMLs is true, the table list and file list are rebuilt
		// first; otherwise those of an earlier call are used. On failure the module's copy folder
		// is deleted and a generic Exception is thrown. Creation mode stays on for the whole call.
		try {
			MDHSettings.getInstance().enableHelpDeskCreationMode(helpdeskId);
			String shortName = MDHSettings.getInstance().getPortalShortNameForHelpdesk(helpdeskId);

			if(reloadConfigurationXMLs) {
				loadAllDynamicTables();
				loadConfigurationXMLsForESMDynamicFolderCreation(shortName, helpdeskId);
			}
			
			if(configurationXMLs != null && !configurationXMLs.isEmpty()) {
				Map<Long, Long> allocatedRange = MDHSettings.getInstance().getAllowedRange();
				List<Long> sequences = new ArrayList<>(allocatedRange.keySet());
				Collections.sort(sequences);
				String fileName = null;
				File filePath = null;
				JSONArray xmlArray = configurationXMLs.getJSONArray(moduleName);
				for(int i = 0; i < xmlArray.length(); i++) {
					fileName = xmlArray.getString(i);
					filePath = new File(confFilePath + separator + moduleName + separator + fileName);
					File newFile = getDynamicConfigFile(helpdeskId, filePath);
					parseHelpdeskConfigurations(helpdeskId, moduleName, fileName, newFile, sequences.get(0));
					if(newFile.exists() && !isConfFileXmlEntryExists(newFile)) {
						addToConfFileXmlEntry(newFile);
					}
				}
			}
		} catch(Exception e) {
			out.log(Level.INFO, " Module Name : "+ moduleName+" :: Helpdesk ID :: "+helpdeskId);
			deleteDirectory(confFilePath + separator + moduleName + separator + DYNAMIC_CONFIG_FILES + separator + helpdeskId);
			throw new Exception("Error while creating the ESM Dynamic Configuration Folder");
		} finally { 

			MDHSettings.getInstance().removeHelpDeskCreationMode();
		}
	}
	
	private void loadConfigurationXMLsForESMDynamicFolderCreation(String shortName, Long helpdeskId) throws Exception {
		
		// Fills configurationXMLs with the names of each module's ConfFile rows that have a
		// ConfFileToHelpdesk link, skipping "mdh-it" and ignored files. Unlike
		// loadConfigurationXMLs, it does not check that the files exist on disk and does not drop
		// repeated names.
		configurationXMLs = new JSONObject();
		Map<String, List<String>> ignoredXML = getIgnoredConfigurationXMLs();
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("ConfFileToHelpdesk"));
		query.addSelectColumn(Column.getColumn("ConfFileToHelpdesk", "CONFFILEID"));
		query.addSelectColumn(Column.getColumn("ConfFileToHelpdesk", HELPDESKID));
		
		query.addSelectColumn(Column.getColumn("ConfFile", "FILEID"));
		query.addSelectColumn(Column.getColumn("ConfFile", "URL"));
		
		query.addSelectColumn(Column.getColumn("ConfFileToModule", "MODULE_ID"));
		query.addSelectColumn(Column.getColumn("ConfFileToModule", "FILEID"));
		
		query.addSelectColumn(Column.getColumn("Module", "MODULE_ID"));
		query.addSelectColumn(Column.getColumn("Module", "MODULENAME"));

		query.addJoin(new Join("ConfFileToHelpdesk", "ConfFile", new String[] { "CONFFILEID" }, new String[] { "FILEID" }, 1));
		query.addJoin(new Join("ConfFile", "ConfFileToModule", new String[] { "FILEID" }, new String[] { "FILEID" }, 1));
		query.addJoin(new Join("ConfFileToModule", "Module", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 1));

		query.setCriteria(new Criteria(Column.getColumn("Module", "MODULENAME"), modules.toArray(), 8));
		query.addSortColumn(new SortColumn(Column.getColumn("ConfFile", "FILEID"), true));

		DataObject confDObj = DataAccessUtil.getInstance().get(query);
		if (confDObj.containsTable("Module") && confDObj.containsTable("ConfFileToModule")
				&& confDObj.containsTable("ConfFile")) {
			Row rowObj = null;

			Long moduleID = null;
			String moduleName = null;
			File file = null;
			String fileName = null;
			JSONArray xmlArray = null;
			Criteria criteria = null;

			Iterator rows = confDObj.getRows("Module");
			while (rows.hasNext()) {

				xmlArray = new JSONArray();
				rowObj = (Row) rows.next();
				moduleID = (Long) rowObj.get("MODULE_ID");
				moduleName = (String) rowObj.get("MODULENAME");

				criteria = new Criteria(Column.getColumn("ConfFileToModule", "MODULE_ID"), moduleID, 0);
				Iterator rows2 = confDObj.getRows("ConfFileToModule", criteria);
				while (rows2.hasNext()) {

					rowObj = (Row) rows2.next();
					Long fileID = (Long) rowObj.get("FILEID");

					criteria = new Criteria(Column.getColumn("ConfFile", "FILEID"), fileID, 0);
					Iterator rows3 = confDObj.getRows("ConfFile", criteria);
					while (rows3.hasNext()) {

						rowObj = (Row) rows3.next();
						String url = (String) rowObj.get("URL");
						file = new File(url);
						fileName = file.getName();

						// Do not include mdh-it (default instance) xml files to XML Array
						if (!fileName.startsWith("mdh-it")) {
							if (ignoredXML.containsKey(moduleName)
									&& (ignoredXML.containsKey(moduleName)
											&& ignoredXML.get(moduleName).contains(fileName))) {
								// Do nothing
							} else {
								file = new File(confFilePath + separator + moduleName + separator + fileName);
								xmlArray.put(fileName);
							}
						}
					}
				}

				configurationXMLs.put(moduleName, xmlArray);
			}
		}
	}
	
	private void removeAllSDOrgAdmins() throws Exception {

		// Reassign the SDOrgAdmin role to the admins of the default instance
		Long defaultHelpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
		MDHThreadLocal.loadHelpdeskDetails(defaultHelpdeskId);
		Map<Long, Long> sdAdminUsersList = MDHUtil.getInstance().getSDAdminList();
		// Delete only SDOrgadmin role from AaaAuthoizedrole table instead of deleting
		// all the roles
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"),
				AuthUtil.getRoleId("SDOrgAdmin"), 0));
		ArrayList<Long> existingOwnerList = MDHSettings.getInstance().getHelpdeskOwnerIds(defaultHelpdeskId);

		DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
		Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin",
				0);
		Long orgAdminRoleId = (Long) DataAccessUtil.getInstance().get("AaaRole", roleCrit)
				.getFirstValue("AaaRole", "ROLE_ID");
		// Each entry's key becomes OWNEDBY and its value becomes ACCOUNT_ID.
		for (Map.Entry<Long, Long> entry : sdAdminUsersList.entrySet()) {
			Row row = new Row("AaaAuthorizedRole");
			row.set("ACCOUNT_ID", entry.getValue());
			row.set("ROLE_ID", orgAdminRoleId);
			dObj.addRow(row);
			if (existingOwnerList == null || !existingOwnerList.contains(entry.getKey())) {
				Row rowObj = new Row("HelpDeskOwners");
				rowObj.set(HELPDESKID, defaultHelpdeskId);
				rowObj.set("OWNEDBY", entry.getKey());
				dObj.addRow(rowObj);
			}
		}
		ResourcesUtil.getInstance().add(dObj);
	}
	
	public DTObject addNewCustomHelpdesk(JSONObject portalObj) {
		
		// Creates a custom portal (status "Production") that stores a URL and an open-in-new-tab
		// flag, plus a logo. Rows are added in one call without a transaction, and the logo_url
		// media update runs separately before it. A failure gives 11001 with a localized message
		// and reloads the caches.
		DTObject dto = new DTObject();
		
		try {
			
			String name = portalObj.getString("name");
			DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
			Row rowObj = new Row("HelpDeskDetails");
			rowObj.set("NAME", name);
			rowObj.set("DISPLAYNAME", name);
			rowObj.set("STATUSID", MDHSettings.getInstance().getPortalStatusId("Production"));
			rowObj.set("TYPEID", Long.valueOf(portalObj.getJSONObject("type").getLong("id")));
			String description = portalObj.getString("description");
			rowObj.set("DESCRIPTION", (description != null && description.trim().isEmpty()) ? null : description);
			rowObj.set("REORDERED_INDEX", MDHSettings.getInstance().getHelpdeskIDsByIndex().size() + 1);
			dObject.addRow(rowObj);
			
			// The unsaved row's ID value links the child rows, which are stored in the same add
			// call.
			Object id = rowObj.get("ID");
			rowObj = new Row("CustomHelpDeskDetails");
			rowObj.set(HELPDESKID, id);
			rowObj.set("URL", portalObj.getString("url"));
			rowObj.set("OPEN_IN_NEW_TAB", Boolean.valueOf(portalObj.getBoolean("is_open_in_new_tab")));
			dObject.addRow(rowObj);
			
			Object mediaID = null;
			if(portalObj.has("logo_url")) {
				mediaID = portalObj.getJSONObject("logo_url").get("id");
				UpdateQuery uQuery = new UpdateQueryImpl("MediaDetails");
				uQuery.setCriteria(new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), mediaID, 0));
				uQuery.setUpdateColumn("IS_ENTITY_ASSOCIATED", Boolean.TRUE);
				ResourcesUtil.getInstance().update(uQuery);
			} else {
				// Without logo_url, a new MediaDetails row uses the "esm-blank.png" FileInfo; when
				// that file is not registered, the portal gets no logo row.
				DataObject fileInfoDO = DataAccessUtil.getInstance().get("FileInfo", new Criteria(Column.getColumn("FileInfo", "NAME"), 
								"esm-blank.png", 0));
				if(fileInfoDO.containsTable("FileInfo")) {
					Long fileID = fileInfoDO.getFirstRow("FileInfo").getLong("FILEID");
					rowObj = new Row("MediaDetails");
					rowObj.set("ADDEDBY", MDHThreadLocal.getUserId());
					rowObj.set("ADDEDON", System.currentTimeMillis());
					rowObj.set("FILEID", fileID);
					rowObj.set("MODULE", "portal");
					rowObj.set("IS_ENTITY_ASSOCIATED", true);
					rowObj.set(HELPDESKID, id);
					dObject.addRow(rowObj);
					mediaID = rowObj.get("MEDIAID");
				}
			}
			
			if(mediaID != null) {
				rowObj = new Row("HelpDeskLogo");
				rowObj.set(HELPDESKID, id);
				rowObj.set("MEDIAID", mediaID);
				dObject.addRow(rowObj);
			}
			
			dObject = ResourcesUtil.getInstance().add(dObject);
			portalObj.put("id", dObject.getFirstRow("HelpDeskDetails").getLong("ID"));
			
			dto.statusCode = 200;
			dto.i18nKey = "sdp.common.success";
		} catch (Exception e) {
			e.printStackTrace();
			dto.statusCode = 11001;
			try {
				SDResourceBundle bnd = new SDResourceBundle(MDHThreadLocal.getUserId());
				dto.message = bnd.getString("api.added.failure", new Object[] {bnd.getString("esm.custom.instance")});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			try {
				MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return dto;
	
	}
	private String getUniqueRoleName(StringBuffer roleName, DataObject roleDo) throws DataAccessException {
		// Appends "_1" until no AaaRole row in roleDo has the name, e.g. "L1SupportAgent HR" →
		// "L1SupportAgent HR_1" → "L1SupportAgent HR_1_1".
		Row row = null;
		while (true) {
			row = roleDo.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", NAME), roleName.toString(), 0));
			if (row == null) {
				return roleName.toString();
			} else {
				roleName.append("_1");
			}
		}
	}
}
