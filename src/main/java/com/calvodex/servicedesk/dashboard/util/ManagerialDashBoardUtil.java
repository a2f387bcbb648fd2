/*
 * Manages dashboard views for the current user. It decides which system views and user-made views
 * a user may list, open, edit or customize, and builds the widget listings and chart data that a
 * view shows. Each user's chosen and ordered views are kept as saved select queries, and a user
 * preference points at each query. Most reads go through one cached data object that holds all
 * view definitions, details, report mappings and share rows. Writes clear that cache so the next
 * read reloads it. Module lists, widget enum maps and role mappings are built once with the
 * singleton and are shared by every call, while layout storage, external URLs and several sharing
 * lookups are protected methods that a subclass chosen at load time can replace.
 */
package com.calvodex.servicedesk.dashboard.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.zoho.authentication.AuthenticationUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import javax.naming.NoPermissionException;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.generate.APIMatrixReportGenerator;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import java.util.Locale;
import java.util.Properties;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import java.sql.Connection;
import java.util.Hashtable;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import java.util.Set;

/**
 * One instance serves every user, so the fields hold only data derived from the widget enum and
 * the module table, plus the bridge object. Per-user data is read from preferences and caches on
 * each call. moduleNames and moduleIds are parallel lists, so an index found in one is used to
 * read the other throughout the class.
 */
public class ManagerialDashBoardUtil {

	private static Logger logger=Logger.getLogger(ManagerialDashBoardUtil.class.getName());
	/**
	 * For each module name, a TreeMap from widget id to enum constant. Widgets of a module are
	 * therefore always walked in ascending id order, both in the create listing and when every
	 * widget of a view is shown.
	 */
	private Map<String, Map<Integer, DashBoardWidgetDetailsEnum>> moduleWiseDashboardWidgetMap = null;
	/**
	 * Module names taken from the enum that count as default-widget modules. Listings, access
	 * checks and the layout code test membership in this list to tell default widgets apart from
	 * custom reports, custom apps, tables and graphs.
	 */
	private final List<String> defaultModules;
	/**
	 * Filled together by initModuleData from one query, so the entry at index i of moduleNames
	 * belongs to the id at index i of moduleIds. Both stay null when the module table is empty or
	 * the query fails.
	 */
	public List<String> moduleNames = null;
	public List<Number> moduleIds = null;
	/**
	 * Chart-data URL prefix. Each default or custom report widget appends the view id and a report
	 * mapping id to it, so a chart request can find its widget again.
	 */
	private final String base_url;
	/**
	 * Created only in service desk builds and null otherwise. Project access, custom app widgets
	 * and user group sharing all depend on it, so many callers test it for null first.
	 */
	AeSdpBridgeInterface sdpBridge = null;
	/**
	 * These two maps take a module name to the role a user needs and to the name passed to
	 * isModuleEnabled. When several enum constants share a module, the last one read sets both
	 * values.
	 */
	private HashMap<String, String> moduleVsRoleMapping = null;
	private HashMap<String, String> moduleNameVsNormalizedNameMapping = null;
	/**
	 * Every report name listed by a widget enum maps to that enum. A name listed by two constants
	 * keeps the later one.
	 */
	private HashMap<String, DashBoardWidgetDetailsEnum> dashboardReportNameVsWidgetEnumMap = null;
	/**
	 * Keyed only by a widget's id within its module, so when two modules use the same id, the
	 * module of the last constant read is kept.
	 */
	public HashMap<Integer, String> dashboardwidgetIdVsModuleName = null;
	/**
	 * Chosen by module in addWidgetReportsToDataObject: the custom report validator for
	 * CustomReport, the custom widget validator for CustomWidget, and the default validator for
	 * every other module.
	 */
	private DashboardReportAccessValidator defaultReportValidator = null;
	private DashboardReportAccessValidator customReportValidator = null;
	private DashboardReportAccessValidator customWidgetValidator = null;
	protected boolean limitedShareView = false;
	/**
	 * The four system view names that getDefaultUserDashboardView returns as they are. Any other
	 * permitted entry is a DVDID and is turned into a DashboardView_ name built from its MDVID.
	 */
	private final List<String> defaultViews;
	/**
	 * Field initializers run before the constructor body and call overridable methods, so a
	 * subclass override runs before that subclass's own fields are set. Positions in these two
	 * parallel arrays are the pointers returned by getUserAllowedDefaultViewPointers.
	 */
	private final String[] defaultViewNames = getDefaultViewNamesForInit();
	private final String[] defaultViewI18nKeys = getDefaultViewI18nKeysForInit();
	/**
	 * Maps each system view's DVDID, as a string, to its view name. getWidgetShared uses it to
	 * leave out default dashboards the user already has.
	 */
	public final JSONObject defaultDashboardIds = new JSONObject();
	
	/**
	 * VIEWOPTION values stored in ManagerialDashboardDetails. PRIVATE and EXECUTIVE_PRIVATE views
	 * can be edited and customized only by their creator. PUBLIC views are open to every
	 * technician. SHARED and EXECUTIVE views depend on rows in DashboardViewToUserMapping.
	 * IS_DEFAULT is checked against the user's permitted names.
	 */
	public static final long PRIVATE             = 1;
	public static final long EXECUTIVE           = 2;
	public static final long PUBLIC              = 3;
	public static final long SHARED              = 4;
	public static final long EXECUTIVE_PRIVATE   = 5;
	public static final long IS_DEFAULT          = 6;
	/**
	 * REFERENCE_TABLE values of DashboardViewToUserMapping rows. The sharing code matches the same
	 * strings literally in its switch statements and criteria.
	 */
	protected static final String SHARED_TO_SDUSER		       = "SDUSER";
	protected static final String SHARED_TO_ORGROLE		       = "ORGROLE";
	protected static final String SHARED_TO_USERROLE	       = "USERROLE";
	protected static final String SHARED_TO_SUPPORTGROUP       = "SUPPORTGROUP";
	protected static final String SHARED_TO_USERGROUP          = "USERGROUP";
	
	/**
	 * The order of steps matters. The id map reads the cached view object through
	 * getDefaultDashboardId, and the widget maps and module lists must exist before any listing or
	 * access call. The bridge is created last because none of the earlier steps needs it.
	 */
	protected ManagerialDashBoardUtil(){
		defaultModules = DashBoardWidgetDetailsEnum.getUnmodifiedModuleNameList();
		base_url = "/DashBoardView.do?action=chartData";
		defaultReportValidator = new DefaultReportAccessValidator();
		customReportValidator = new CustomReportAccessValidator();
		customWidgetValidator = new CustomWidgetAccessValidator();
		defaultViews = Arrays.asList(new String[] {"Dashboard1", "BirdsView", "assetHome", "ProjectHome" });
		
		// All three BirdsView entries resolve to the same id, so a single key holds them. A name
		// without a system-owned row gets -1, so every such name shares the key "-1" and the last
		// one written is kept.
		int defViewCount = defaultViewNames.length;
		for(int i = 0; i < defViewCount; i++) {
			long dashId = getDefaultDashboardId(defaultViewNames[i]);
			defaultDashboardIds.put(String.valueOf(dashId), defaultViewNames[i]);
		}
		initModuleWiseDashboardWidgetMap();
		initModuleData();
		// The bridge class is loaded by name and only in service desk builds. A failure is printed
		// and leaves sdpBridge null; project checks then give false and the custom app listing
		// gives null.
		try {
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the array itself, not a copy, so a caller that writes into it changes the pointers
	 * seen by every later call.
	 */
	protected String[]  getDefaultViewNames(){
		return defaultViewNames;
	}
	
	/**
	 * Seven names, unlike the four in defaultViews. getAllDashboardViews removes these names from
	 * the permitted list so that default views added earlier by addDefaultViewDetailsIntoMap are
	 * not listed twice.
	 */
	public List<String>  getDefaultViews(){
		return Arrays.asList(new String[] {"Dashboard1", "BirdsView", "assetHome", "ProjectHome","MSP_Executive","Customer","AllBU"});
	}
	
	/**
	 * Nine entries indexed by view pointer. 0 is the helpdesk view, 1 the problem and change view,
	 * 2 assets and 3 projects. 4 and 5 reuse BirdsView for users who may see only changes or only
	 * problems, and 6 to 8 are MSP_Executive, Customer and AllBU. The i18n key array must keep the
	 * same length and order.
	 */
	protected String[] getDefaultViewNamesForInit() {
		return new String[] { "Dashboard1", "BirdsView", "assetHome", "ProjectHome", "BirdsView", "BirdsView", "MSP_Executive", "Customer", "AllBU" };
	}
	/**
	 * Parallel to getDefaultViewNamesForInit. addDefaultViewDetailsIntoMap reads the display key
	 * at the same pointer as the view name.
	 */
	public String[] getDefaultViewI18nKeysForInit(){
		return new String[] {"sdp.admin.leftpanel.helpdesk","sdp.home.dashboard.problemchange","sdp.inventory.wsDetailView.tabHeader.assets","sdp.header.projects","sdp.home.dashboard.change","sdp.home.dashboard.problem","sdp.msp.dashboard.name","sdp.dc.dcmenus.admin.som","sdp.admin.departmentsettings.departments.all"};
	}
	
	/**
	 * Accepts either an MDVID or a DVDID, because getDVDID turns an MDVID into its DVDID and
	 * returns any other value unchanged. Returns null when no views are loaded or no definition
	 * row matches, and callers then pass a null owner to the customization methods.
	 */
	protected Long getDashboardViewOwner (Long dashboardViewId) throws Exception {
		Long ownerId = null;
		DataObject dobj = getManagerialDashboardReportsDObj();
		if (dobj != null && !dobj.isEmpty()) {
			dashboardViewId = Long.parseLong(getDVDID(String.valueOf(dashboardViewId)));
			Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "DVDID"), dashboardViewId, 0);
			Row viewDefinitionRow = dobj.getRow("DashboardViewDefinition", crit);
			if (viewDefinitionRow != null) {
				ownerId = (Long) viewDefinitionRow.get("CREATEDBY");
			}
		}
		return ownerId;
	}
	
	/**
	 * Decides whether the dashboard header tab is shown. Admins always see it. A technician who
	 * holds none of the view roles, MSP role or project access never does, and a technician with
	 * at least one permitted view always does. Everyone else, including end users and technicians
	 * whose permitted list is empty, sees the tab only when some view is shared to them. Any error
	 * hides the tab.
	 */
	public boolean doShowDashboardHeaderTab() {
		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			if (sdUtil.isUserContainsRole("SDAdmin")) {
				return true;
			} else if ("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
				if (!sdUtil.isUserContainsRole("MSPDashboardOwner") && !sdUtil.isUserContainsRole("ViewRequests") 
						 && !(sdpBridge != null && sdpBridge.isUserAllowedToViewProjectsTab()) && !sdUtil.isUserContainsRole("ViewChanges") &&
						  !sdUtil.isUserContainsRole("ViewProblems") && !sdUtil.isUserContainsRole("ViewInventoryWS") 
						  && !sdUtil.isUserContainsRole("ViewPurchaseOrder")) {
					return false;
				}
				else if(getInstance().getUserPermittedAllViewIdList().size() > 0){
					return true;
				}
			}
			// isTechLogin is passed as false here, so in this check org-role shares count only for
			// EXECUTIVE views.
			DataObject dobj = getManagerialDashboardReportsDObj();
			return isAnyViewSharedToUser(dobj, userId, false);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Removes only the removed user's PRIVATE and EXECUTIVE_PRIVATE detail rows; their shared,
	 * public and executive views stay in place for others. Takes one id or a String[] of ids. Each
	 * view is written on its own, so an error ends the loop and leaves the views already handled
	 * changed.
	 */
	public void handleDashboardsOfRemovedUser(Object removedUserId) {
		try {
			if(removedUserId != null){
				// 8 matches any of several ids, 0 matches a single id
				int condition = removedUserId instanceof String[] ? 8 : 0;
				Criteria createdByCrit = new Criteria(Column.getColumn("DashboardViewDefinition", "CREATEDBY"), removedUserId, condition);
				// Reads the database directly instead of the cached object, so views added since
				// the cache was filled are seen too.
				SelectQueryImpl select = new SelectQueryImpl(Table.getTable("DashboardViewDefinition"));
				select.addSelectColumn(Column.getColumn("DashboardViewDefinition", "*"));
				select.addSelectColumn(new Column("ManagerialDashboardDetails", "*"));
				String[] joinIdCol = {"DVDID"};
				Join join = new Join("DashboardViewDefinition", "ManagerialDashboardDetails", joinIdCol, joinIdCol, 2);
				select.addJoin(join);
				DataObject dobj = DataAccessUtil.getInstance().get(select);
				Iterator dashboardsOfRemovedUser = dobj.getRows("ManagerialDashboardDetails", createdByCrit);
				List updateTableNames = Arrays.asList(new String[] {"DashboardViewDefinition", "ManagerialDashboardDetails"});
				DataObject updateDObj = null;
				Row r = null;
				while(dashboardsOfRemovedUser.hasNext()){
					r = (Row) dashboardsOfRemovedUser.next();
					// A sub-object holding just this view's definition and detail rows, so the
					// update below writes only those rows.
					updateDObj = dobj.getDataObject(updateTableNames, r);
					Long prevUserViewOption = (Long) r.get("VIEWOPTION");
					if(prevUserViewOption == ManagerialDashBoardUtil.PRIVATE || prevUserViewOption==ManagerialDashBoardUtil.EXECUTIVE_PRIVATE){
						updateDObj.deleteRow(r);
					}
					// Runs for every view the user created, changed or not. Only the private ones
					// carry a deleted row.
					ResourcesUtil.getInstance().update(updateDObj);
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	/**
	 * Resolves which view opens first. A stored preference wins while it is still permitted, and a
	 * stale one is replaced by the first permitted view. With no preference, the first selected
	 * view that is still permitted is used, and otherwise the first permitted view. Returns null
	 * when nothing is permitted or an error occurs.
	 */
	public String getDefaultUserDashboardView() {
		String viewType = null;

		try {
			viewType = ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID().longValue(), "DASHBOARD-DEFAULT-VIEW");
			List<String> userSelectedViews = getUserSelectedViewIdList();
			List<String> allPermittedViews = getUserPermittedAllViewIdList();

			if (viewType != null) {
				String viewNameOrId = viewType;
				// Stored custom views look like DashboardView_12, where 12 is an MDVID. The
				// permitted list holds DVDIDs, so the suffix is mapped first. Example:
				// DashboardView_12 whose DVDID is 7 is checked as "7".
				if (viewType.startsWith("DashboardView_")) {
					viewNameOrId = viewType.substring("DashboardView_".length());
					viewNameOrId = getDVDID(viewNameOrId);
				}
				// An empty permitted list leaves the stored value unchecked, and the preference is
				// returned as it is.
				if (!allPermittedViews.isEmpty() && !allPermittedViews.contains(viewNameOrId)){
					logger.log(Level.FINE, "Seems the previously viewed dashboard : {0} is modified/removed. Returning first permitted dashboard view", viewType);
					String firstView = allPermittedViews.get(0);
					// Default view names are returned as they are. A custom DVDID is turned back
					// into DashboardView_ plus its MDVID, so the caller gets the same form that
					// was stored.
					viewType = defaultViews.contains(firstView) ? firstView : "DashboardView_" + getMDVID(firstView);
				}
			}
			if (viewType == null) {
				// Both lists are fresh copies, so retainAll does not touch the cached permitted
				// list. It keeps the saved selection order while dropping views the user may no
				// longer see.
				userSelectedViews.retainAll(allPermittedViews);
				if (userSelectedViews.isEmpty()) {
					if (!allPermittedViews.isEmpty()) {
						String firstView = allPermittedViews.get(0);
						viewType = defaultViews.contains(firstView) ? firstView : "DashboardView_" + getMDVID(firstView);
						logger.log(Level.FINE, "Seems the user donot have any SelectedViews. returning the 1st view : {0} from allPermittedViewList", viewType);
					}
				} else {
					String firstView = userSelectedViews.get(0);
					viewType = defaultViews.contains(firstView) ? firstView : "DashboardView_" + getMDVID(firstView);
					logger.log(Level.FINE, "returning the 1st view : {0} from UserSelectedViewList", viewType);
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return viewType;
	}
	
	/**
	 * Stores the user's dashboard order. Each entry may be a default view name or an MDVID: MDVIDs
	 * become DVDIDs, and blanks and repeats are dropped. One entry outside the permitted list
	 * throws before anything is saved, and an empty array leaves the stored order untouched.
	 * Example: ["12","Dashboard1","12"], where MDVID 12 has DVDID 7, stores ["7","Dashboard1"].
	 */
	public void saveUserDashboardOrderedViews(JSONArray orderedViews) throws Exception {
		int len = orderedViews.length();
		if (len > 0) {
			List orderedViewIdList = new ArrayList();
			List<String> allViewIds = getUserPermittedAllViewIdList();
			
			for (int i = 0; i < len; i++) {
				String orderedViewStr = orderedViews.optString(i);
				orderedViewStr = getDVDID(orderedViewStr);
				if (!orderedViewStr.isEmpty() && !orderedViewIdList.contains(orderedViewStr)) {
					if(!allViewIds.contains(orderedViewStr)) {
						logger.log(Level.SEVERE, "Dashboard ViewId {0} is not in allowed dashboardViewId "
								+ "List {1} & the input orderedViews = {2} ", 
								new Object[] {orderedViews.opt(i), allViewIds, orderedViews});
						throw new Exception("Dashboard ViewId " + orderedViews.opt(i) + " is not an allowed dashboard for this user");
					}
					orderedViewIdList.add(orderedViewStr);
				}
			}
			insertUserPreferenceQueryId(orderedViewIdList, "DASHBOARD-USER-ORDEREDVIEWS");
		}
	}

	/**
	 * Same checks as saveUserDashboardOrderedViews, with each entry trimmed first. The list saved
	 * here decides which views are marked as selected in listings.
	 */
	public void saveUserDashboardSelectedViews(JSONArray selectedViews) throws Exception {
		int len = selectedViews.length();
		if (len > 0) {
			List selectedViewIdList = new ArrayList();
			List<String> allViewIds = getUserPermittedAllViewIdList();
			
			for (int i = 0; i < len; i++) {
				String selView = selectedViews.optString(i).trim();
				selView = getDVDID(selView);
				if (!selView.isEmpty() && !selectedViewIdList.contains(selView)) {
					if(!allViewIds.contains(selView)) {
						logger.log(Level.SEVERE, "Selected dashboard viewId {0} is not in allowed "
								+ "dashboardViewId List {1}. Given selectedViews = {2}", 
								new Object[] {selectedViews.opt(i), allViewIds, selectedViews});
						throw new Exception("Dashboard ViewId " + selectedViews.opt(i) + " is not an allowed dashboard for this user");
					}
					selectedViewIdList.add(selView);
				}
			}
			insertUserPreferenceQueryId(selectedViewIdList, "DASHBOARD-USER-SELECTEDVIEWS");
		}
	}
	
	/**
	 * Looks the view up by MDVID. A view counts as selected when it is in the saved selection, or
	 * failing that when it is absent from the saved order, so views created after the last reorder
	 * show as selected. Throws for an unknown id and returns null when there are no views at all.
	 */
	public JSONObject getDashboardViewDetails(Long dashboardViewId) throws Exception{
		boolean isAdminUser = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
		DataObject dobj = getManagerialDashboardReportsDObj();
		if (dobj != null && !dobj.isEmpty()) {
			String[] joinCol = {"DVDID"};
			// Used to reach the detail row from the definition row found by the criteria below.
			Join join = new Join("DashboardViewDefinition", "ManagerialDashboardDetails", joinCol, joinCol, 2);

			Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), dashboardViewId, 0);
			Row viewDefinitionRow = dobj.getRow("DashboardViewDefinition", crit);
			if (viewDefinitionRow != null) {
				Row dashboardDetailsRow = dobj.getRow("ManagerialDashboardDetails", viewDefinitionRow, join);

				HashSet<String> selectedViews = new HashSet<String>(getUserSelectedViewIdList());
				String viewDvdid = getDVDID(dashboardViewId.toString());
				boolean isSelectedView = selectedViews.contains(viewDvdid);
				if (!isSelectedView) {
					List<String> reorderedDashboardIds = getReorderedDashboardIds();
					isSelectedView = !reorderedDashboardIds.contains(viewDvdid);
				}
				JSONObject viewDetailJson = getDashboardViewDetailsJson(viewDefinitionRow, dashboardDetailsRow,
						isSelectedView, isAdminUser);

				return viewDetailJson;
			} else
				throw new Exception("Wrong dashboardViewId : " + dashboardViewId);
		}

		return null;
	}
	
	/**
	 * Wraps the ordered list built by the private overload under the key dashboard_views.
	 */
	public JSONObject getAllDashboardViews(SDResourceBundle bnd) throws Exception
	{
		JSONObject resultJson = new JSONObject();
		JSONArray details = new JSONArray();
		resultJson.put("dashboard_views", details);
		getAllDashboardViews(details, bnd);
		return resultJson;
	}
	
	/**
	 * Returns the DVDIDs and default view names the user may open, cached per user under
	 * DASHBOARD_ALL_PERMITTED. An empty cached list counts as a miss and is rebuilt. A cached list
	 * is edited in place to add or drop ProjectHome, because project access is checked on every
	 * call rather than stored with the list. The list is cached together with the table names it
	 * is read from.
	 */
	public List<String> getUserPermittedAllViewIdList() throws Exception{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		List<String> viewIds = (List<String>) CacheUtil.getFromLRUCache("DASHBOARD_ALL_PERMITTED", userId);
		if (viewIds != null && !viewIds.isEmpty()) {
			if(!viewIds.contains("ProjectHome") && sdpBridge != null && sdpBridge.isUserAllowedToViewProjectsTab()){
				viewIds.add("ProjectHome");
			}else if(viewIds.contains("ProjectHome") && (sdpBridge == null || !sdpBridge.isUserAllowedToViewProjectsTab())){
				viewIds.remove("ProjectHome");
			}
			return viewIds;
		}
		viewIds = new ArrayList<String>();
		getAllDashboardViewIdList(viewIds);
		List<String> tableNames = new ArrayList<String>();
		
		tableNames.add("ManagerialDashboardDetails");
		tableNames.add("DashboardViewDefinition");
		tableNames.add("DashboardViewToUserMapping");
		tableNames.add("SDAuthorizedRole");
		tableNames.add("DepartmentDefinition");
		tableNames.add("QueueRoleToUserMapping");
		tableNames.add("Queue_Technician");
		tableNames.add("UserGroups");
		tableNames.add("SiteRoleToUserMapping");
		tableNames.add("RegionRoleToUserMapping");
		tableNames.add("DeptRoleToUserMapping");
		tableNames.add("OrganizationRoleToUserMapping");
		
		CacheUtil.addToLRUCache("DASHBOARD_ALL_PERMITTED", userId, viewIds, tableNames);
		return viewIds;
	}
	
	/**
	 * Drops every user's cached permitted list. It is called before permission errors are thrown,
	 * so the next request recomputes access.
	 */
	public static void clearPermittedViewsCache(){
		try {
			CacheManager.getCacheRepository().removeCachedData("DASHBOARD_ALL_PERMITTED");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the saved selection from the preference's saved query. When no selection is stored
	 * or it cannot be read, returns a copy of all permitted views instead, and the copy lets
	 * callers change the result freely.
	 */
	private List<String> getUserSelectedViewIdList() throws Exception{
		String userSelectedViewQueryId = ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID().longValue(), "DASHBOARD-USER-SELECTEDVIEWS");
		if(userSelectedViewQueryId != null){
			try {
				Long queryId = Long.parseLong(userSelectedViewQueryId);
				return getUserPreferenceValsForQueryId(queryId);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return new ArrayList<String>(getUserPermittedAllViewIdList()); 
	}
	
	//User preference will have queryId value for key "DASHBOARD-USER-ORDEREDVIEWS". The vals corresponding 
	//to this queryId will be the ordered Views of dashboards
	private List<String> getReorderedDashboardIds() throws Exception  {
		String userOrderedViewQueryId = ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID().longValue(), "DASHBOARD-USER-ORDEREDVIEWS");
			if (userOrderedViewQueryId != null && !userOrderedViewQueryId.isEmpty()) {
				try {
					return getUserPreferenceValsForQueryId(Long.parseLong(userOrderedViewQueryId));
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		// The shared empty list cannot be changed, so callers only read the result.
		return Collections.EMPTY_LIST;
	}

	/**
	 * The common check used both when widgets are added to a view and when they are shown. The
	 * last argument is the report id for custom reports; the other validators do not use it.
	 */
	private interface DashboardReportAccessValidator {
		public boolean isPermitted(String module, Long userId, Number reportId, Number customRelatedId);
	}

	/**
	 * Custom app widgets are checked through the bridge alone. A null widget id, a missing bridge
	 * or a failing call gives false.
	 */
	private class CustomWidgetAccessValidator implements DashboardReportAccessValidator {
		public boolean isPermitted(String module, Long userId, Number widgetId, Number reportId) {
			boolean status = false;
			if (widgetId == null)
				return false;
			try{
				status = sdpBridge.userHasWidgetAccess(widgetId.longValue());
			}catch(Exception e){
				e.printStackTrace();
			}
			return status;
		}
	}
	
	/**
	 * True only for a user whose SDUser row has status ACTIVE. A null id, or no SDUser table in
	 * the returned object, gives false.
	 */
	private boolean isActiveUser(Long userId) throws Exception
	{
		if(userId != null){
			DataObject dob = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
			if(dob != null && dob.containsTable("SDUser")){
				return "ACTIVE".equals((String)dob.getFirstValue("SDUser", "STATUS"));
			}
		}
		return false;
	}

	/**
	 * Lazy holder: the instance is built on the first call of getInstance, and class
	 * initialization runs that build only once. Asset builds use this class itself; other builds
	 * load a subclass by name and call its static getInstance. If that fails, instance stays null
	 * and getInstance returns null.
	 */
	private static class ManagerialDashBoardUtilObjHolder {
		public static ManagerialDashBoardUtil instance;

		static {
			boolean isAssetBuild = false;
			try {
				isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			if (isAssetBuild) {
				instance = new ManagerialDashBoardUtil();
			}
			else {
				try {
					instance = (ManagerialDashBoardUtil) Class.forName("com.calvodex.servicedesk.dashboard.util.HdManagerialDashBoardViewUtil").getDeclaredMethod("getInstance").invoke(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static ManagerialDashBoardUtil getInstance() {
		return ManagerialDashBoardUtilObjHolder.instance;
	}

		
		
		/**
		 * Stores a list of values as a saved select query and points the user preference at the
		 * query's id. The old query row is deleted first, so each preference keeps a single query.
		 * The values go into an IN criteria, which getUserPreferenceValsForQueryId reads back in
		 * the same order. Errors are printed and not passed on to the caller.
		 */
		private void insertUserPreferenceQueryId(List newValues, String preferenceName) throws Exception{
				try{
						String queryId = ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID(), preferenceName);
						
			if(queryId != null && !queryId.isEmpty()){
					try{
							long queryIdInLong = Long.parseLong(queryId);
							// Only ids of zero or more are deleted.
							if(queryIdInLong > -1) {
									
								logger.log(Level.FINE, "Going to delete the queryId : {0} for updating the user preference : {1}", new Object[]{queryId, preferenceName});// NO I18N
										
									ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, QueryConstants.EQUAL));
							}
					} catch (Exception exp) {
							exp.printStackTrace();
					}
			}

						SelectQuery select = new SelectQueryImpl(Table.getTable("DashboardViewDefinition"));
						Long newQueryId = null;
						int len = newValues.size();
						// The values are turned into an array, the form that both the IN criteria
						// and the reader expect.
						Object[] viewCritValArr = Arrays.copyOf(newValues.toArray(new String[len]), len);
						select.setCriteria(new Criteria(Column.getColumn("DashboardViewDefinition", "VIEWNAME"),  viewCritValArr, QueryConstants.IN, false));
						DataObject selectQueryDObj = ResourcesUtil.getInstance().constructDataObject();
						// addSelectQueryIntoDO adds the query's rows to the new object, and
						// QUERYID is read only after the add so it holds the stored value.
						Row selectQueryRow = QueryUtil.addSelectQueryIntoDO(select, selectQueryDObj);

						if(selectQueryRow != null){
							ResourcesUtil.getInstance().add(selectQueryDObj);
								newQueryId = (Long)selectQueryRow.get("QUERYID");
						}
			
						if(newQueryId != null){
							ServiceDeskUtil.getInstance().setUserPreference(AuthenticationUtil.getAccountID(), preferenceName, newQueryId);    
						}
				}catch(Exception ee){
						ee.printStackTrace();
				}
		}
		
		/**
		 * Reads back what insertUserPreferenceQueryId saved. Only a single IN criteria whose value
		 * is an array is accepted. Anything else gives the shared empty list, which callers must
		 * not change.
		 */
		private List getUserPreferenceValsForQueryId(Long queryId) throws Exception{
				List values = Collections.EMPTY_LIST;
				SelectQuery select = QueryUtil.getSelectQuery(queryId);
				Criteria crit = select.getCriteria();
				if(crit != null && crit.getLeftCriteria() == null && crit.getRightCriteria() == null && crit.getComparator() == QueryConstants.IN){
						Object valObj = crit.getValue();
						
						if(valObj instanceof Object[]){
							values = new ArrayList<Object>(Arrays.asList((Object[])valObj));
						}
				}else{
						logger.log(Level.SEVERE, "Simple Criteria for QUEUEID/QUENAME with IN Contion only be supported in getUserPreferenceQueuesForQueryId method"); // NO i18N
				}
				
				return values;
		}
		
  /**
   * Returns indexes into defaultViewNames for the system views the user may see. Admins get each
   * of the first four views whose module is on. Other technicians get views by role and enabled
   * module, with the BirdsView pointer chosen by what they may see. MSP and customer views are
   * added for technicians on those licences. Non-technicians get an empty list.
   */
  protected List<Integer> getUserAllowedDefaultViewPointers() throws Exception {
            List<Integer> allowedDefViewIndexList = new ArrayList<Integer>();
			
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			
			if("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())){
                boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                if(isSDAdmin){
                    // Only pointers 0 to 3 are checked for admins, so an admin gets BirdsView at
                    // pointer 1 even when only one of changes or problems is on.
                    for(int i=0;i<4;i++){
                        boolean shouldAdd = false;
                        if("Dashboard1".equalsIgnoreCase(this.defaultViewNames[i])){
                            shouldAdd = ServiceDeskUtil.getInstance().isModuleEnabled("Requests");
                        }else if("BirdsView".equalsIgnoreCase(this.defaultViewNames[i])){
                            shouldAdd = ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule");
                        }else if("assetHome".equalsIgnoreCase(this.defaultViewNames[i])){
                            shouldAdd = ServiceDeskUtil.getInstance().isModuleEnabled("Assets") || ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") ||
									ServiceDeskUtil.getInstance().isModuleEnabled("Contracts");
                        }else if("ProjectHome".equalsIgnoreCase(this.defaultViewNames[i])){
                            shouldAdd = sdpBridge != null && sdpBridge.isUserAllowedToViewProjectsTab();
                        }

                        if(shouldAdd){
                            allowedDefViewIndexList.add(i);
                        }
                    }
                }else{
					
					if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId) && ServiceDeskUtil.getInstance().isModuleEnabled("Requests")){
						// adding 1st default view
						
				        allowedDefViewIndexList.add(0);
					}
					int id;
					if((ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges", userId) || (ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems", userId))) && 
							(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))){
							// Pointer 1 when changes and problems are both viewable and enabled, 4
							// when only changes are, and 5 otherwise. Example: ViewProblems with
							// ProblemModule on and no ViewChanges gives 5, the problem-only
							// BirdsView.
							id = ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges", userId) && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") ?
									(ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems", userId) && ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") ? 1 : 4) : 5;
							allowedDefViewIndexList.add(id);
					}
					if((ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder", userId)) && 
							(ServiceDeskUtil.getInstance().isModuleEnabled("Assets") || ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") || ServiceDeskUtil.getInstance().isModuleEnabled("Contracts"))){
						allowedDefViewIndexList.add(2);
					}
					if(sdpBridge != null && sdpBridge.isUserAllowedToViewProjectsTab()){
						allowedDefViewIndexList.add(3);
					}
				}
                
                // indexOf finds these three names at their own positions because each appears once
                // in the array.
                List tempList = Arrays.asList(this.defaultViewNames);
                if(ServiceDeskUtil.getInstance().isUserContainsRole("MSPDashboardOwner") && ServiceDeskUtil.getInstance().isMSPLicense()){
                        allowedDefViewIndexList.add(tempList.indexOf("MSP_Executive"));
                }
                if(ServiceDeskUtil.getInstance().isSCPLicense()){
                	allowedDefViewIndexList.add(tempList.indexOf("Customer"));
					if(ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ENABLEDDASHBOARD", "ALLBU")) {
						allowedDefViewIndexList.add(tempList.indexOf("AllBU"));
					}
                }
            }
            return allowedDefViewIndexList;
     }
	
	/**
	 * Builds the full listing shown to the user. Each entry gets an order key: its position in the
	 * saved order, or, for a view not yet ordered, a number above all ordered ones. The TreeMap
	 * keeps the keys sorted, so the JSON comes out in order. Default views are added first, so
	 * unordered default views come before unordered custom ones.
	 */
	private void getAllDashboardViews(JSONArray details, SDResourceBundle bnd) throws Exception{
		List<Integer> defaultViewPointers = getUserAllowedDefaultViewPointers();
		Map<Integer,JSONObject> viewOrderVsDetailsMap = null;
		List<String> reorderedDashboardIds = null;
		AtomicInteger prevMaxOrderId = null;
		HashSet<String> selectedViews = null;
		// Example: a saved order of ["Dashboard1","7"] gives keys 0 and 1. Unordered views then
		// get 3, 4 and so on, because incrementAndGet raises the counter before it is used.
		viewOrderVsDetailsMap = new TreeMap<>();
		reorderedDashboardIds = getReorderedDashboardIds();
		prevMaxOrderId = new AtomicInteger(reorderedDashboardIds.size());//Initial order ID assigned for the views which are not in re-ordered views list. And it is incremented for further views.
		
		selectedViews = new HashSet<>(getUserSelectedViewIdList());
		//selected views list fetched for enabling the selected view checkbox in the frontend for already selected views.
		addDefaultViewDetailsIntoMap(viewOrderVsDetailsMap, defaultViewPointers, reorderedDashboardIds, selectedViews, prevMaxOrderId, bnd);
		
		DataObject dobj = getManagerialDashboardReportsDObj();
		if(dobj != null && !dobj.isEmpty()){
			List<String> allUserPermittedViewList = new ArrayList<>(getUserPermittedAllViewIdList());
			if(allUserPermittedViewList != null){
				Iterator allUserPermittedViewListIterator; 
				List<String> allDefaultDashboardViews = getDefaultViews();
				allUserPermittedViewList.removeAll(allDefaultDashboardViews); // Remove the default views that are already added from being readded.
				allUserPermittedViewListIterator = allUserPermittedViewList.iterator(); // fetches all user permitted views from the list.
				
				String[] joinCol = {"DVDID"};
				new Join("DashboardViewDefinition", "DashboardViewToUserMapping", joinCol, joinCol, Join.INNER_JOIN);
				Join join = new Join("DashboardViewDefinition", "ManagerialDashboardDetails", joinCol, joinCol, Join.INNER_JOIN);
				
				Row dashboardDetailsRow = null;
				Row viewDefinitionRow = null; 
				boolean isAdminUser = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") ||
						ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
				String dvdid;
				while(allUserPermittedViewListIterator.hasNext()){
					dvdid = (String) allUserPermittedViewListIterator.next();
					// The ids left at this point are DVDIDs of custom views, so they parse as
					// numbers.
					viewDefinitionRow = dobj.getRow("DashboardViewDefinition",new Criteria(Column.getColumn("DashboardViewDefinition", "DVDID"), Long.valueOf(Long.parseLong(dvdid)), QueryConstants.EQUAL));
					dashboardDetailsRow = dobj.getRow("ManagerialDashboardDetails", viewDefinitionRow, join );
					addViewDetailsIntoOrderedViewMap(viewOrderVsDetailsMap, dvdid, viewDefinitionRow , dashboardDetailsRow, selectedViews, reorderedDashboardIds, prevMaxOrderId, isAdminUser);
				}
			}
		}
		
		if(viewOrderVsDetailsMap != null){
			for(JSONObject detailJson : viewOrderVsDetailsMap.values()) {
                details.put(detailJson);                    
            }
		}
	}
	
	
	/**
	 * Fills the permitted list in steps. First come the allowed default view names. Technicians
	 * and admins then get the DVDIDs of views they created and views open to all technicians;
	 * admins also get SHARED and EXECUTIVE views and return there. Non-admins finally get views
	 * shared to them. End users skip the technician steps and get only EXECUTIVE views shared to
	 * them.
	 */
	private void getAllDashboardViewIdList(List details) throws Exception{
		List<Integer> defaultViewPointers = getUserAllowedDefaultViewPointers();
		for(int viewPos : defaultViewPointers){
			details.add(this.defaultViewNames[viewPos]);
		}
		
		DataObject dobj = getManagerialDashboardReportsDObj();
		if(dobj != null && !dobj.isEmpty()){
			
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			boolean isAdminUser = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") ||
					ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
			
			String[] joinCol = {"DVDID"};
			Join sharedInfoJoin = new Join("DashboardViewDefinition", "DashboardViewToUserMapping", joinCol, joinCol, Join.INNER_JOIN);
			Join join = new Join("DashboardViewDefinition", "ManagerialDashboardDetails", joinCol, joinCol, Join.INNER_JOIN);
			
			Row dashboardDetailsRow = null;
			Row viewDefinitionRow = null;
			Iterator viewDefinitionItr = null;
			boolean isTechUser = "technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType());

			if(isAdminUser || isTechUser){
				
				// Views the user created, whatever their option.
				Criteria createdByCrit = new Criteria(Column.getColumn("DashboardViewDefinition", "CREATEDBY"), userId, QueryConstants.EQUAL);
				viewDefinitionItr = dobj.getRows("DashboardViewDefinition", createdByCrit);
				
				while(viewDefinitionItr.hasNext()){				
					viewDefinitionRow = (Row) viewDefinitionItr.next();
					dashboardDetailsRow = dobj.getRow("ManagerialDashboardDetails", viewDefinitionRow, join );
					details.add(dashboardDetailsRow.get("DVDID").toString());
				}
				
				// 3 is PUBLIC, and admins also take 4 (SHARED) and 2 (EXECUTIVE). Passing true
				// skips the share-row check, and the creator filter in
				// addSharedAndExecViewsIntoList leaves out the user's own views added above.
				Criteria allTechCrit = new Criteria(Column.getColumn("ManagerialDashboardDetails", "VIEWOPTION"), Long.valueOf(3L), QueryConstants.EQUAL);
				if(isAdminUser){
					allTechCrit = allTechCrit.or(new Criteria(Column.getColumn("ManagerialDashboardDetails", "VIEWOPTION"), Long.valueOf(4L), QueryConstants.EQUAL));	
					allTechCrit = allTechCrit.or(new Criteria(Column.getColumn("ManagerialDashboardDetails", "VIEWOPTION"), Long.valueOf(2L), QueryConstants.EQUAL));	
				}
				Iterator allTechItr = dobj.getRows("DashboardViewDefinition", allTechCrit);
				addSharedAndExecViewsIntoList(details, dobj, allTechItr, Collections.EMPTY_LIST, join, sharedInfoJoin, userId, true);
				
				if(isAdminUser){
					return;
				}
			}
			
			// The AND binds only the SDUSER test to this user. Role, group and org-role rows match
			// for any reference id and are narrowed later by isDashboardViewShared.
			Criteria executiveUserCrit = new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_ID"), userId, QueryConstants.EQUAL);
        	executiveUserCrit = executiveUserCrit.and(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_TABLE"), "SDUSER", QueryConstants.EQUAL, false));
        	executiveUserCrit = executiveUserCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_TABLE"), "ORGROLE", QueryConstants.EQUAL, false));

        	executiveUserCrit = executiveUserCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_TABLE"), "USERROLE", QueryConstants.EQUAL, false));
        	executiveUserCrit = executiveUserCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_TABLE"), "SUPPORTGROUP", QueryConstants.EQUAL, false));
        	executiveUserCrit = executiveUserCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_TABLE"), "USERGROUP", QueryConstants.EQUAL, false));
        	
        	Iterator sharedAndExecViewItr = dobj.getRows("DashboardViewDefinition", executiveUserCrit, sharedInfoJoin);
        	// Technicians may see SHARED and EXECUTIVE views through share rows, while end users
        	// see only EXECUTIVE ones. PUBLIC views were already added for technicians.
        	// isAdminUser is false here, so the option and share checks always run.
        	List allowedViewOptions = isTechUser ? Arrays.asList(Long.valueOf(4L), Long.valueOf(2L)) : Arrays.asList(Long.valueOf(2L));
        	addSharedAndExecViewsIntoList(details, dobj, sharedAndExecViewItr, allowedViewOptions, join, sharedInfoJoin, userId, isAdminUser);
		}	
	}
	
	/**
	 * Adds DVDIDs from the given definition rows. It skips views created by userId, which the
	 * caller has already added, and rows without a detail row. Unless the skip flag is set, it
	 * also skips views whose option is not allowed and views not shared to the user. An error on
	 * one row is printed and the loop moves on.
	 */
	private void addSharedAndExecViewsIntoList(List allowedViewIds, DataObject cachedDObj, Iterator sharedAndExecViewItr, List allowedViewOption, Join detailsJoin, Join sharedInfoJoin, Long userId, boolean skipViewToUserMapping){
		Row viewDefinitionRow;
		Row dashboardDetailsRow;
		Long createdByUserId;
		Iterator sharedInfoMappingItr;
		while(sharedAndExecViewItr.hasNext()){
			viewDefinitionRow = (Row) sharedAndExecViewItr.next();
			
			createdByUserId = (Long)viewDefinitionRow.get("CREATEDBY");
			if(!createdByUserId.equals(userId)){
			
				try {
					dashboardDetailsRow = cachedDObj.getRow("ManagerialDashboardDetails", viewDefinitionRow, detailsJoin);
					if(dashboardDetailsRow == null){
						continue;
					}
					
					if(! skipViewToUserMapping){
						if(!allowedViewOption.contains((Long)dashboardDetailsRow.get("VIEWOPTION"))){
							continue;
						}
						
						sharedInfoMappingItr = cachedDObj.getRows("DashboardViewToUserMapping", viewDefinitionRow, sharedInfoJoin);
						if(!isDashboardViewShared(sharedInfoMappingItr, userId)){
							continue;
						}
					}
					
					allowedViewIds.add(dashboardDetailsRow.get("DVDID").toString());
				} catch (Exception e) {
					 e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Example: a view absent from a saved order of size 2 gets key 3 or higher, which is at least
	 * the size, so it is marked selected even when the saved selection does not name it.
	 */
	private void addViewDetailsIntoOrderedViewMap(Map<Integer,JSONObject> viewOrderVsDetailsMap, String dashboardViewIdStr, Row viewDefinitionRow, Row dashboardDetailsRow, HashSet<String> selectedViews, List<String> reorderedDashboardIds, AtomicInteger prevMaxOrderId, boolean isAdminUser) throws Exception {
        int orderValOfView = getOrderIdOfViewJson(dashboardViewIdStr, reorderedDashboardIds, prevMaxOrderId);
        boolean isSelectedView = selectedViews.contains(dashboardViewIdStr);
        if (!isSelectedView) {
            isSelectedView = (orderValOfView >= reorderedDashboardIds.size()) ? true : false; // for newly added views which are not yet reordered, to add in the selected views dropdown.
        }
        JSONObject viewDetailJson = getDashboardViewDetailsJson(viewDefinitionRow, dashboardDetailsRow, isSelectedView, isAdminUser);
        viewOrderVsDetailsMap.put(orderValOfView, viewDetailJson);
    }
	
	/**
	 * Returns the view's index in the saved order, or else the next counter value. The counter is
	 * shared across one listing and starts at the order's size, so unordered keys never collide
	 * with ordered ones.
	 */
	private int getOrderIdOfViewJson(String viewNameOrId, List<String> reorderedDashboardIds, AtomicInteger prevMaxId) throws Exception {
        int viewOrderVal = reorderedDashboardIds.indexOf(viewNameOrId);
        int viewOrder = viewOrderVal > -1 ? Integer.valueOf(viewOrderVal) : prevMaxId.incrementAndGet();

        return viewOrder;
    }
	/**
	 * Turns one custom view into its listing JSON. isShared starts true for every option other
	 * than the two private ones, PUBLIC included. Share details are loaded only for admin viewers,
	 * and an admin sees isshared false when the view has no share rows. Example: VIEWOPTION 3 seen
	 * by a non-admin gives isshared true, is_executive_view false and shared_to_all_tech true.
	 */
	private JSONObject getDashboardViewDetailsJson(Row viewDefinitionRow, Row dashboardDetailsRow, boolean isSelected, boolean isAdminUser) throws Exception {
        Long viewOption = (Long)dashboardDetailsRow.get("VIEWOPTION");
        boolean isShared = viewOption != PRIVATE && viewOption != EXECUTIVE_PRIVATE,
        		isExecutive = viewOption == EXECUTIVE || viewOption == EXECUTIVE_PRIVATE,
        		allTechShared = viewOption == PUBLIC;
        Long createdByUserId = (Long)viewDefinitionRow.get("CREATEDBY");
        JSONObject detailJson = new JSONObject();
        detailJson.put("name", (String)viewDefinitionRow.get("VIEWNAME"));
        detailJson.put("description", (String)viewDefinitionRow.get("DESCRIPTION"));
        // id carries the MDVID used in URLs and the viewtype, while dvdid carries the DVDID held
        // by the permitted, selected and ordered lists.
        String viewId = dashboardDetailsRow.get("MDVID").toString(),
                dvdid = dashboardDetailsRow.get("DVDID").toString();
        detailJson.put("id", viewId);
        detailJson.put("dvdid", dvdid);
        detailJson.put("viewtype", "DashboardView_" + viewId); //No I18N
        detailJson.put("is_selected", isSelected);
        detailJson.put("report_url", "/DashBoardView.do?action=widgetInfo&viewId=" + viewId);
        detailJson.put("is_executive_view", isExecutive);
        detailJson.put("shared_to_all_tech", allTechShared);
        if (isShared && isAdminUser) {
            JSONArray shareInfoJSONArr = getSharedInfo(viewDefinitionRow);
            if(shareInfoJSONArr.length() > 0){
            	detailJson.put("share_info", shareInfoJSONArr);	
            }else{
            	isShared = false;
            }
        }
        detailJson.put("isshared", isShared);
        JSONObject modifiedByJson = new JSONObject(); 
        detailJson.put("created_by", modifiedByJson);  
        modifiedByJson.put("id",createdByUserId);
        String userName = ServiceDeskUtil.getInstance().getUserName(createdByUserId);                 
        modifiedByJson.put("name",userName);
        return detailJson;
    }

    
    /**
     * Builds listing JSON for each allowed default view pointer. Names and descriptions come from
     * resource keys, and BirdsView is renamed to the change, problem or combined title the user
     * may see. id and viewtype hold the view name itself, and created_by is a fixed System entry
     * with id -1. Order keys come from the same counter as custom views.
     */
    private void addDefaultViewDetailsIntoMap(Map<Integer, JSONObject> orderIdVsJsonMap, List<Integer> defaultViewPointers, List<String> reorderedDashboardIds, HashSet<String> selectedViews, AtomicInteger prevMaxOrderId, SDResourceBundle bnd) throws Exception {
        for (int viewPos : defaultViewPointers) {
            JSONObject detailJson = new JSONObject();
            detailJson.put("name", bnd.getString(this.defaultViewI18nKeys[viewPos]));
            String portalShortName = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
            String viewName = this.defaultViewNames[viewPos];
            String portalName = MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk());
            // On the facility portal the asset view gets a different title.
            if ("facility".equals(portalShortName) && "assetHome".equals(viewName)) {
                detailJson.put("name", bnd.getString("dashboard.facilityAsset"));
            }
            long dvdid = getDefaultDashboardId(viewName);
            if ("Dashboard1".equals(viewName)) {
                detailJson.put("description", bnd.getString("sdp.dashboard.helpdesk.description"));
                detailJson.put("dvdid", dvdid);
            } else if ("BirdsView".equals(viewName)) {
                boolean isChgEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
                boolean isProbEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule");
                boolean isProbChgEnabled = isProbEnabled && isChgEnabled;
                String description = "";
                // description stays empty when no module the user may view matches, and the
                // formatted message then carries only the portal name.
                if (isProbChgEnabled || isChgEnabled || isProbEnabled) {
                    String title = null;
                    if (isProbChgEnabled && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems")) {
                        detailJson.put("name", bnd.getString("sdp.home.dashboard.problemchange"));
                        description = bnd.getString("sdp.problem.problems") + " " + bnd.getString("sdp.admin.common.and") + " " + bnd.getString("sdp.header.changes");
                    } else if (isChgEnabled && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges")) {
                        detailJson.put("name", bnd.getString("sdp.home.dashboard.change"));
                        description = bnd.getString("sdp.header.changes");
                    } else if (isProbEnabled && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems")) {
                        detailJson.put("name", bnd.getString("sdp.home.dashboard.problem"));
                        description = bnd.getString("sdp.problem.problems");
                    }
                }
                detailJson.put("description", bnd.getString("sdp.dashboard.problemchange.description", new Object[]{portalName, description}));
                detailJson.put("dvdid", dvdid);
            } else if ("assetHome".equals(viewName)) {
                detailJson.put("description", bnd.getString("sdp.dashboard.asset.description", new Object[]{portalName}));
                detailJson.put("dvdid", dvdid);
            } else if ("ProjectHome".equals(viewName)) {
                detailJson.put("description", bnd.getString("sdp.dashboard.project.description"));
                detailJson.put("dvdid", dvdid);
            } else if ("MSP_Executive".equals(viewName)) {
                detailJson.put("description", bnd.getString("sdp.msp.dashboard.description"));
                detailJson.put("dvdid", dvdid);
            } else if ("Customer".equals(viewName)) {
                // Plain text, not a resource key.
                detailJson.put("description", "Customer");
                detailJson.put("dvdid", dvdid);
            } else if ("AllBU".equals(viewName)) {
                detailJson.put("description", bnd.getString("sdp.admin.departmentsettings.departments.all"));
                detailJson.put("dvdid", dvdid);
            }
            detailJson.put("id", viewName);
            detailJson.put("viewtype", viewName);
            // Default views have no DVDID in the saved lists, so the selection is matched by name.
            detailJson.put("is_selected", selectedViews.contains(viewName));
            detailJson.put("report_url", this.getReportUrlForDashBoard(viewName));
            detailJson.put("is_executive_view", false);
            detailJson.put("shared_to_all_tech", false);
            detailJson.put("isshared", false);
            detailJson.put("is_default_view", true);
            JSONObject modifiedByJson = new JSONObject();
            detailJson.put("created_by", modifiedByJson);
            modifiedByJson.put("id", -1);
            modifiedByJson.put("name", "System");
            int viewOrder = this.getOrderIdOfViewJson(viewName, reorderedDashboardIds, prevMaxOrderId);
            orderIdVsJsonMap.put(viewOrder, detailJson);
        }
    }
    
    /**
     * Config URL for a default view, for example viewType=Dashboard1.
     */
    protected String getReportUrlForDashBoard(String viewName) {
        return "/DashBoard.do?action=getConfig&viewType=" + viewName;
    }
    
    // Looks up the id of the system-created dashboard view with the given name; -1 when none is found
    public long getDefaultDashboardId(String name) {
        long dvdid = -1L;
        try {
            DataObject dobj = this.getManagerialDashboardReportsDObj();
            if (dobj != null && !dobj.isEmpty()) {
                // The creator must be the system user, so a user-made view with the same name is
                // not matched.
                Criteria nameCriteria = new Criteria(Column.getColumn("DashboardViewDefinition", "VIEWNAME"), (Object)name, 0);
                Criteria createdByCriteria = new Criteria(Column.getColumn("DashboardViewDefinition", "CREATEDBY"), ServiceDeskUtil.getInstance().getSystemUser(), 0);
                Row row = dobj.getRow("DashboardViewDefinition", nameCriteria.and(createdByCriteria));
                if (row != null) {
                    dvdid = row.getLong("DVDID");
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return dvdid;
    }
    
    /**
     * Looks the view up by MDVID. Returns null for an unknown id or when no views are loaded.
     */
    public String getDashboardViewName(Long dashboardViewId) throws Exception {
        DataObject dobj = this.getManagerialDashboardReportsDObj();
        if (dobj != null && !dobj.isEmpty()) {
            Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), (Object)dashboardViewId, 0);
            Row definitionRow = null;
            try {
                definitionRow = dobj.getRow("DashboardViewDefinition", crit);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (definitionRow != null) {
                return (String)definitionRow.get("VIEWNAME");
            }
            return null;
        }
        return null;
    }
    
    /**
     * Creates a custom view from JSON holding a name, description, reports and, for admins,
     * sharing flags. Returns -1 for a blank name, no reports, a name already in use or no valid
     * report. Only admins set VIEWOPTION here. After the rows are saved, table and graph widgets
     * are linked to the new DVDID, the cache is cleared, the view joins the user's selection and
     * the layout size is stored.
     */
    public long addDashboardView(HttpServletRequest request, JSONObject inputJSON) throws Exception {
        if (inputJSON != null && !"".equals(inputJSON.optString("name").trim())) {
            JSONArray moduleSpecificDetailArr = inputJSON.optJSONArray("reports");
            if (moduleSpecificDetailArr != null && moduleSpecificDetailArr.length() != 0) {
                DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
                String viewNameInput = inputJSON.optString("name").trim();
                // The check runs against the cached object before any row exists for the new view.
                if (this.isViewNameAlreadyExist(this.getManagerialDashboardReportsDObj(), viewNameInput, null)) {
                    logger.log(Level.WARNING, "Given ViewName {0} is already exists. Give an unique name", viewNameInput);
                    return -1L;
                }
                Row dvdRow = new Row("DashboardViewDefinition");
                dvdRow.set("VIEWNAME", viewNameInput);
                String desc = inputJSON.optString("description").trim();
                if (!desc.isEmpty()) {
                    // A description longer than 250 characters is cut to its first 250.
                    desc = (desc.length() > 250) ? desc.substring(0, 250) : desc;
                    dvdRow.set("DESCRIPTION", desc);
                }
                dvdRow.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
                dobj.addRow(dvdRow);
                // The new row's id is read here and copied into the child rows, so the mapping and
                // detail rows refer to this definition when the object is added.
                Object viewDefinitionId = dvdRow.get("DVDID");
                Row dashboardViewRow = new Row("ManagerialDashboardDetails");
                dashboardViewRow.set("DVDID", viewDefinitionId);
                List<Long> tableGraphWidgets = new ArrayList<>();
                // When this DVDID is not yet a Long, table and graph widget ids are collected in
                // tableGraphWidgets and linked after the save below.
                boolean hasReports = this.addWidgetReportsToDataObject(request, dobj, dashboardViewRow.get("MDVID"), viewDefinitionId, dobj, moduleSpecificDetailArr, tableGraphWidgets);
                if (!hasReports) {
                    logger.log(Level.WARNING, "Input JSON should have atleast one valid widgetid/reportid for the View");
                    return -1L;
                }
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
                    boolean isExecutiveView = inputJSON.optBoolean("is_executive_view");
                    boolean isSharedToAllTech = inputJSON.optBoolean("shared_to_all_tech");
                    // Sharing needs both the flag and a share_info array.
                    boolean shared = inputJSON.optBoolean("isshared") && inputJSON.optJSONArray("share_info") != null;
                    if (!isSharedToAllTech && shared) {
                        shared = this.addSharingInfoToDataObject(viewDefinitionId, dobj, inputJSON.optJSONArray("share_info"), isExecutiveView);
                    }
                    // Executive wins over everything, then sharing to all technicians, then
                    // specific sharing when at least one valid share row was added. Example:
                    // isshared true with only invalid ids gives PRIVATE, and is_executive_view
                    // true with valid ids gives EXECUTIVE.
                    long viewOption = isExecutiveView ? (shared ? EXECUTIVE : EXECUTIVE_PRIVATE) : (isSharedToAllTech ? PUBLIC : (shared ? SHARED : PRIVATE));
                    dashboardViewRow.set("VIEWOPTION", viewOption);
                }
                dobj.addRow(dashboardViewRow);
                DataObject addedDObj = ResourcesUtil.getInstance().add(dobj);
                // The definition row now holds the stored DVDID, so the collected table and graph
                // widgets are linked to it.
                this.setDashboardId(tableGraphWidgets, dvdRow.getLong("DVDID"));
                // Clears the cached view object so the owner and name lookups below see the new
                // rows.
                this.emptyDashboardViewCache();
                Long addedViewId = (Long)addedDObj.getRow("ManagerialDashboardDetails").get("MDVID");
                this.addIntoUserSelectedViewCache(addedViewId);
                this.updateExternalUrlInfoViewName(addedViewId);
                // The column count is limited to 4, or 6 on MSP or SCP portals, and values outside
                // 1 to that limit become 2. Example: 5 on a standard portal is stored as 2.
                int max_cols = inputJSON.optInt("max_cols", -1);
                int noOfCols = 4;
                if (ServiceDeskUtil.isMSPOrSCP()) {
                    noOfCols = 6;
                }
                if (max_cols < 1 || max_cols > noOfCols) {
                    max_cols = 2;
                }
                int min_height = inputJSON.optInt("min_height", 300);
                Long ownerOfView = this.getDashboardViewOwner(addedViewId);
                String viewName = "DashboardView_" + addedViewId;
                this.saveNumberOfColumns(addedViewId, ownerOfView, viewName, max_cols, min_height);
                // The attribute makes saveCustomization store widget dimensions only. It is
                // removed afterwards so later code on the same request is not affected.
                if (request.getParameter("new_config") != null) {
                    request.setAttribute("UpdateWidgetDimension", true);
                    this.saveCustomization(request, addedViewId, request.getParameter("new_config"));
                    request.removeAttribute("UpdateWidgetDimension");
                }
                ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard View \"" + getInstance().getDashboardViewName(addedViewId) + "\" created", "", 2, 1);
                return addedViewId;
            }
        }
        return -1L;
    }
    
    /**
     * Adds the new view's DVDID to the saved selection so it shows as selected. Errors are printed
     * and not passed on.
     */
    private void addIntoUserSelectedViewCache(Long viewId) {
        try {
            List userSelectedViews = this.getUserSelectedViewIdList();
            userSelectedViews.add(this.getDVDID(viewId.toString()));
            this.insertUserPreferenceQueryId(userSelectedViews, "DASHBOARD-USER-SELECTEDVIEWS");
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }
    
    /**
     * Name lookup used by create and update. Update calls it only when the name changes by more
     * than letter case.
     */
    private boolean isViewNameAlreadyExist(DataObject cachedDO, String viewName, Long dashboardViewId) throws Exception {
        Criteria nameCrit = new Criteria(Column.getColumn("DashboardViewDefinition", "VIEWNAME"), (Object)viewName, 0, false);
        if (dashboardViewId != null) {
            Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), (Object)dashboardViewId, 0);
            Row definitionRow = cachedDO.getRow("DashboardViewDefinition", crit);
            Object viewDefinitionId = definitionRow.get("DVDID");
            nameCrit.and(new Criteria(Column.getColumn("DashboardViewDefinition", "DVDID"), viewDefinitionId, 1));
        }
        return cachedDO.getRow("DashboardViewDefinition", nameCrit) != null;
    }
    
    /**
     * Compares the requested values against the stored props. A missing max_cols counts as -1 and
     * a missing min_height as 300, so when no dimension info is stored, any column count of 1 or
     * more counts as a change.
     */
    private boolean hasNumberOfColumnsChanged(long ownerOfView, String viewName, int max_cols, int min_height) throws Exception {
        JSONObject dimensionJSON = this.getDashboardDimensionInfo(ownerOfView, viewName);
        int numberOfColumns = -1;
        int minheight = 300;
        if (dimensionJSON != null && dimensionJSON.has("props")) {
            JSONObject properties = dimensionJSON.getJSONObject("props");
            if (properties.has("max_cols")) {
                numberOfColumns = properties.getInt("max_cols");
            }
            if (properties.has("min_height")) {
                minheight = properties.getInt("min_height");
            }
        }
        return max_cols != numberOfColumns || min_height != minheight;
    }
    
    /**
     * Passes 0 as min_height, so the check below sees a change unless 0 is already stored.
     */
    public void removeDimensionDetailAndSave(long dashboardViewId, int max_cols) throws Exception {
        this.removeDimensionDetailAndSave(dashboardViewId, max_cols, 0);
    }
    
    /**
     * Rewrites the stored column count and minimum height only when either differs, and removes
     * the old dimension info first.
     */
    public void removeDimensionDetailAndSave(long dashboardViewId, int max_cols, int min_height) throws Exception {
        Long ownerOfView = this.getDashboardViewOwner(dashboardViewId);
        String viewName = "DashboardView_" + dashboardViewId;
        if (this.hasNumberOfColumnsChanged(ownerOfView, viewName, max_cols, min_height)) {
            this.removeDashboardDimensionInfo(ownerOfView, viewName);
            this.saveNumberOfColumns(dashboardViewId, ownerOfView, viewName, max_cols, min_height);
        }
    }
    
    /**
     * Edits a view the user may edit. Name and description change only when given. Sharing changes
     * only for admins who send isshared or shared_to_all_tech. Reports are replaced only when
     * valid ones are given. Returns -1 for a negative id, missing input, an unknown view or a
     * taken name, and throws when editing is not allowed.
     */
    public long updateDashboardView(HttpServletRequest request, Long dashboardViewId, JSONObject inputJSON) throws Exception {
        StringBuilder updatedFields = new StringBuilder();
        if (dashboardViewId < 0L || inputJSON == null) {
            return -1L;
        }
        if (!this.isUserPermittedToEdit(dashboardViewId)) {
            throw new NoPermissionException("User do not have permission to edit this Dashboard View");
        }
        DataObject dobj = this.getManagerialDashboardReportsDObj();
        // Clones the cached object so that row edits below do not change the shared cache before
        // they are saved.
        dobj = (DataObject)dobj.clone();
        Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), (Object)dashboardViewId, 0);
        Row definitionRow = dobj.getRow("DashboardViewDefinition", crit);
        if (definitionRow == null) {
            return -1L;
        }
        List updateTableNames = Arrays.asList("DashboardViewDefinition", "ManagerialDashboardDetails");
        // A sub-object holding only this view's definition and detail rows; the update at the end
        // writes it back.
        DataObject updateDObj = dobj.getDataObject(updateTableNames, definitionRow);
        String viewName = inputJSON.optString("name").trim();
        String desc = inputJSON.optString("description").trim();
        if (!viewName.isEmpty() || !desc.isEmpty()) {
            if (!viewName.isEmpty()) {
                // Changing only the letter case of the current name skips the uniqueness check.
                if (!viewName.equalsIgnoreCase((String)definitionRow.get("VIEWNAME")) && this.isViewNameAlreadyExist(dobj, viewName, dashboardViewId)) {
                    logger.log(Level.WARNING, "Given ViewName {0} is already exists. Give an unique name", viewName);
                    return -1L;
                }
                definitionRow.set("VIEWNAME", viewName);
            }
            if (!desc.isEmpty()) {
                desc = ((desc.length() > 250) ? desc.substring(0, 250) : desc);
                definitionRow.set("DESCRIPTION", desc);
            }
            updateDObj.updateRow(definitionRow);
        }
        Object viewDefinitionId = definitionRow.get("DVDID");
        long createdByUserId = (long)definitionRow.get("CREATEDBY");
        if ((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) && (inputJSON.has("isshared") || inputJSON.has("shared_to_all_tech"))) {
            Row dashboardViewRow = dobj.getRow("ManagerialDashboardDetails", crit);
            long prevViewOption = (long)dashboardViewRow.get("VIEWOPTION");
            boolean isExecutiveView = inputJSON.optBoolean("is_executive_view");
            // Executive views take EXECUTIVE or EXECUTIVE_PRIVATE from isshared. Otherwise
            // shared_to_all_tech gives PUBLIC, a missing or null share_info gives PRIVATE, an
            // empty share_info keeps the current option, and a non-empty one gives SHARED.
            long modifiedViewOption = isExecutiveView ? (inputJSON.optBoolean("isshared") ? EXECUTIVE : EXECUTIVE_PRIVATE) : (inputJSON.optBoolean("shared_to_all_tech") ? PUBLIC : (inputJSON.isNull("share_info") ? PRIVATE : ((inputJSON.optJSONArray("share_info").length() == 0) ? prevViewOption : SHARED)));
            // Only the creator may turn a view private. For anyone else, the option and share rows
            // stay as they are.
            boolean restrictNonOwner = modifiedViewOption == PRIVATE && createdByUserId != ServiceDeskUtil.getInstance().getUserId();
            if (restrictNonOwner) {
                logger.log(Level.WARNING, "Stopped to change share permission from {0} to Private due to non-owner access", prevViewOption);
            }
            else {
                // Old share rows are deleted in the database at once, while new ones are saved
                // with the update below. An executive view with no valid new row drops to
                // EXECUTIVE_PRIVATE, and a non-executive view with at least one becomes SHARED.
                // Example: is_executive_view and isshared true with only inactive users gives
                // EXECUTIVE_PRIVATE.
                if (!inputJSON.isNull("share_info") && modifiedViewOption != PUBLIC) {
                    this.removeSharedInfoDataFromDB(viewDefinitionId);
                    boolean shared = this.addSharingInfoToDataObject(viewDefinitionId, updateDObj, inputJSON.optJSONArray("share_info"), isExecutiveView);
                    modifiedViewOption = ((isExecutiveView && !shared) ? EXECUTIVE_PRIVATE : ((shared && !isExecutiveView) ? SHARED : modifiedViewOption));
                }
                else if (modifiedViewOption != SHARED) {
                    this.removeSharedInfoDataFromDB(viewDefinitionId);
                }
                dashboardViewRow.set("VIEWOPTION", modifiedViewOption);
                updateDObj.updateRow(dashboardViewRow);
            }
            String share_mode = (modifiedViewOption == PRIVATE) ? "Sharing mode changed to \"private\"." : ((modifiedViewOption == PUBLIC) ? "Sharing mode changed to \"public\"." : ((modifiedViewOption == SHARED) ? "Shared to specific user(s)/ organization role(s)." : ""));
            updatedFields = updatedFields.append(share_mode);
        }
        if (inputJSON.has("reports")) {
            List<Long> tableGraphWidgets = new ArrayList<>();
            // New mapping rows go into updateDObj first. Old ones are deleted in the database only
            // when the input had at least one valid entry, so a list with no valid entries keeps
            // the old reports.
            boolean hasReports = this.addWidgetReportsToDataObject(request, updateDObj, dashboardViewId, viewDefinitionId, updateDObj, inputJSON.optJSONArray("reports"), tableGraphWidgets);
            if (!hasReports) {
                logger.log(Level.WARNING, "Input JSON should have atleast one valid widgetid/reportid for the View. we are retaining the previous reports as no valid reportids in input_data");
            }
            else {
                Criteria delCrit = new Criteria(new Column("DashboardViewToReportMapping", "DVDID"), viewDefinitionId, 0);
                ResourcesUtil.getInstance().delete(delCrit);
                if (request.getParameter("new_config") == null) {
                    // Without a new layout in the request, the creator's stored dimensions for
                    // this view are removed.
                    this.removeCustomizationDimentions(createdByUserId, "DashboardView_" + dashboardViewId);
                }
            }
            updatedFields = updatedFields.append(" Reports added or updated.");
        }
        // Writes the definition, detail, new mapping and new share rows together. The cache is
        // cleared right after so that readers reload.
        ResourcesUtil.getInstance().update(updateDObj);
        this.emptyDashboardViewCache();
        // Same column limit as addDashboardView.
        int max_cols = inputJSON.optInt("max_cols", -1);
        int noOfCols = 4;
        if (ServiceDeskUtil.isMSPOrSCP()) {
            noOfCols = 6;
        }
        if (max_cols < 1 || max_cols > noOfCols) {
            max_cols = 2;
        }
        if (request.getParameter("new_config") != null) {
            request.setAttribute("UpdateWidgetDimension", true);
            this.saveCustomization(request, dashboardViewId, request.getParameter("new_config"));
            request.removeAttribute("UpdateWidgetDimension");
        }
        else {
            int min_height = inputJSON.optInt("min_height", 300);
            // Uses the clamped value. If max_cols is absent or zero in the input, the view's
            // current column count is kept.
            max_cols = inputJSON.optInt("max_cols") == 0 ? 0 : max_cols;
            if (max_cols == 0) {
                max_cols = this.getDashboardNumberOfColumns(dashboardViewId);
            }
            this.removeDimensionDetailAndSave(dashboardViewId, max_cols, min_height);
        }
        ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard view \"" + getInstance().getDashboardViewName(dashboardViewId) + "\" updated. " + updatedFields.toString(), "", 2, 2);
        return dashboardViewId;
    }


    /**
     * Puts null under the cache name. getManagerialDashboardReportsDObj treats null as a miss and
     * reloads every view on its next call.
     */
    public void emptyDashboardViewCache() throws Exception {
        ArrayList cacheTables = new ArrayList();
        cacheTables.add("ManagerialDashboardDetails");
        cacheTables.add("DashboardViewDefinition");
        cacheTables.add("DashboardViewToUserMapping");
        cacheTables.add("DashboardViewToReportMapping");
        String cacheName = "DASHBOARD_VIEW_DETAILS";
        CacheUtil.addToCache(cacheName, null, cacheTables);
    }

    public void removeDashboardView(Long dashboardViewId) throws Exception {
        if (!this.isUserPermittedToEdit(dashboardViewId)) {
            throw new NoPermissionException("User do not have permission to delete this Dashboard View");
        } else {
            // The owner is looked up before the delete because the lookup needs the view's rows in
            // the cached object.
            this.removeCustomizationDimentions(this.getDashboardViewOwner(dashboardViewId), "DashboardView_" + dashboardViewId);
            Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), dashboardViewId, 0);
            // Deletes the detail rows for this MDVID directly in the database.
            ResourcesUtil.getInstance().delete(crit);
        }
    }

    /**
     * Deletes every share row of the view at once. Errors are printed, so the caller carries on.
     */
    private void removeSharedInfoDataFromDB(Object viewDefinitionId) {
        Criteria delCrit = new Criteria(new Column("DashboardViewToUserMapping", "DVDID"), viewDefinitionId, 0);

        try {
            ResourcesUtil.getInstance().delete(delCrit);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public JSONObject getDataForCreateDashboardView() throws Exception {
        JSONObject reportListingJSON = this.getModuleBasedDashboardViewListing();
        return reportListingJSON;
    }

    /**
     * Returns the create listing with this view's widgets marked selected, plus its name,
     * description, creator, option flags, share details and layout size. The permitted-list cache
     * is cleared before a permission error so that stale access is recomputed. An unknown id gives
     * null, and no views at all gives an empty object.
     */
    public JSONObject getDataForEditDashboardView(Long dashboardViewId) throws Exception {
        if (!this.isUserPermittedToEdit(dashboardViewId)) {
            clearPermittedViewsCache();
            throw new NoPermissionException("User do not have permission to edit the dashboardView : " + dashboardViewId);
        } else {
            DataObject dobj = this.getManagerialDashboardReportsDObj();
            if (dobj != null && !dobj.isEmpty()) {
                JSONObject resultJSON = null;
                Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), dashboardViewId, 0);
                Row viewDefinitionRow = dobj.getRow("DashboardViewDefinition", crit);
                if (viewDefinitionRow != null) {
                    resultJSON = this.getModuleBasedDashboardViewListing(dashboardViewId);
                    String viewName = (String)viewDefinitionRow.get("VIEWNAME");
                    String desc = (String)viewDefinitionRow.get("DESCRIPTION");
                    resultJSON.put("name", viewName);
                    resultJSON.put("description", desc);
                    resultJSON.put("id", dashboardViewId);
                    JSONObject modifiedByJson = new JSONObject();
                    resultJSON.put("created_by", modifiedByJson);
                    Long createdByUserId = (Long)viewDefinitionRow.get("CREATEDBY");
                    modifiedByJson.put("id", createdByUserId);
                    String userName = ServiceDeskUtil.getInstance().getUserName(createdByUserId);
                    modifiedByJson.put("name", userName);
                    Row dashboardDetailsRow = dobj.getRow("ManagerialDashboardDetails", crit);
                    long viewOption = (Long)dashboardDetailsRow.get("VIEWOPTION");
                    resultJSON.put("is_executive_view", viewOption == EXECUTIVE || viewOption == EXECUTIVE_PRIVATE);
                    resultJSON.put("shared_to_all_tech", viewOption == PUBLIC);
                    boolean isShared = false;
                    // Share details are shown only for EXECUTIVE and SHARED views, and isshared is
                    // true only when share rows remain.
                    if (viewOption == EXECUTIVE || viewOption == SHARED) {
                        JSONArray shareInfoJSONArr = this.getSharedInfo(dobj, crit);
                        if (shareInfoJSONArr.length() > 0) {
                            resultJSON.put("share_info", shareInfoJSONArr);
                            isShared = true;
                        }
                    }

                    resultJSON.put("isshared", isShared);
                    resultJSON.put("max_cols",this.getDashboardNumberOfColumns(dashboardViewId));
                    resultJSON.put("min_height", this.getDashboardMinHeight(dashboardViewId));
                }

                return resultJSON;
            } else {
                return new JSONObject();
            }
        }
    }

    /**
     * Reads the share rows matching the criteria from the given object. A failure gives an empty
     * array.
     */
    private JSONArray getSharedInfo(DataObject dboardReportsDObj, Criteria viewCrit) {
        try {
            Iterator sharedDetailItr = dboardReportsDObj.getRows("DashboardViewToUserMapping", viewCrit);
            return this.getSharedInfo(sharedDetailItr);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Uses the cached view object to read the share rows tied to the given definition row.
     */
    private JSONArray getSharedInfo(Row critRow) throws Exception {
        return this.getSharedInfo(this.getManagerialDashboardReportsDObj(), critRow);
    }

    private JSONArray getSharedInfo(DataObject dboardReportsDObj, Row critRow) {
        try {
            Iterator sharedDetailItr = dboardReportsDObj.getRows("DashboardViewToUserMapping", critRow);
            return this.getSharedInfo(sharedDetailItr);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    // Groups the shared entries by reference table, resolving a display name for each referenced id.
    private JSONArray getSharedInfo(Iterator sharedDetailItr) {
        // Produces one JSON entry per reference table, each with a details array. HashMap order
        // means the entries come out in no fixed order. Example: two SDUSER rows and one USERROLE
        // row give two entries, and the SDUSER entry holds two details.
        Map<String, JSONObject> refTableVsDetailsJson = new HashMap<>();

        try {
            while(sharedDetailItr.hasNext()) {
                Row detailRow = (Row)sharedDetailItr.next();
                Long refId = (Long)detailRow.get("REFERENCE_ID");
                String refTable = (String)detailRow.get("REFERENCE_TABLE");
                JSONObject json = new JSONObject();

                // Names are resolved per row. If a lookup throws, the entry keeps its id without a
                // name.
                try {
                    String name = "";
                    Map userRoleMap = null;
                    DataObject supportgroupDO = null;
                    // continue inside this switch moves on to the next share row, so an inactive
                    // user adds neither a name nor an id. ORGROLE, USERROLE and SUPPORTGROUP names
                    // come from protected methods, and USERGROUP and other types get an empty
                    // name.
                    switch(refTable) {
                        case "SDUSER":
                            // Inactive users are left out of the share details
                            if (!this.isActiveUser(refId)) {
                                continue;
                            }

                            name = ServiceDeskUtil.getInstance().getUserName(refId);
                            break;
                        case "ORGROLE":
                            name = this.getOrgRoleName(refId);
                            break;
                        case "USERROLE":
                            if (userRoleMap == null) {
                                userRoleMap = this.getUserRoleMap();
                            }

                            name = this.getUserRoleName(refId, userRoleMap);
                            break;
                        case "SUPPORTGROUP":
                            if (supportgroupDO == null) {
                                supportgroupDO = this.getAllQueuesDO();
                            }

                            name = this.getSupportGroupName(refId, supportgroupDO);
                            break;
                        default:
                            break;
                    }

                    json.put("name", name);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                json.put("id", refId);
                JSONObject detailJsonInMap = refTableVsDetailsJson.get(refTable);
                if (detailJsonInMap == null) {
                    detailJsonInMap = new JSONObject();
                    detailJsonInMap.put("type", refTable);
                    refTableVsDetailsJson.put(refTable, detailJsonInMap);
                }

                detailJsonInMap.append("details", json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new JSONArray(refTableVsDetailsJson.values());
    }

    private JSONObject getModuleBasedDashboardViewListing() throws Exception {
        return this.getModuleBasedDashboardViewListing(null);
    }

    /**
     * Technicians only. Gathers the default widgets for each module, then custom reports and
     * custom apps when any exist, all marked with the view's current picks. The External entry is
     * added only when an existing view is edited.
     */
    private JSONObject getModuleBasedDashboardViewListing(Long dashboardViewId) throws Exception {
        if (!"technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
            throw new NoPermissionException("Techinicians can only create/edit the Dashboard Views");
        } else {
            Map<Number, HashSet> moduleVsSelectedWidgets = this.getSelectedWidgetsForDashboardView(dashboardViewId);
            JSONArray widgetDetailsJsonArray = this.getModuleSpecificDefaultReportsJSON(moduleVsSelectedWidgets);
            JSONObject customJson = this.getModuleBasedCustomReportListing(moduleVsSelectedWidgets);
            JSONObject customModuleJson = this.getCustomModuleApps(moduleVsSelectedWidgets);
            if (customJson.length() > 0) {
                widgetDetailsJsonArray.put(customJson);
            }

            if (customModuleJson.length() > 0) {
                widgetDetailsJsonArray.put(customModuleJson);
            }

            if (dashboardViewId != null) {
                JSONArray externalUrlJSON = this.getExternalDashboardUrlInfo(dashboardViewId);
                widgetDetailsJsonArray.put((new JSONObject()).put("module", "External").put("report_details", externalUrlJSON));
            }

            JSONObject resultJson = (new JSONObject()).put("reports", widgetDetailsJsonArray);
            return resultJson;
        }
    }

    /**
     * For each default module the user may use, lists every widget of that module in ascending id
     * order. Widgets already on the view are marked with is_selected true; all others carry no
     * is_selected key.
     */
    private JSONArray getModuleSpecificDefaultReportsJSON(Map<Number, HashSet> moduleVsSelectedWidgets) throws Exception {
        String nameStr = "name";
        String idKeyName = "widgetid";
        String displayNameKey = "displaynamekey";
        String displayParams = "displaynameparams";
        String moduleKey = "module";
        String detailsKey = "report_details";
        String isSelectedKey = "is_selected";
        JSONArray defaultWidgetDetails = new JSONArray();
        boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");

        for (String module : this.defaultModules) {
            // A module is listed only when the current user may see it
            if ("Project".equals(module) && this.sdpBridge != null && this.sdpBridge.isUserAllowedToViewProjectsTab()
                    || !"Project".equals(module) && !"MSP_Executive".equals(module) && !"AllBU".equals(module)
                        && !"AllBUAccountContract".equals(module)
                        && (isSDAdmin || ServiceDeskUtil.getInstance().isUserContainsRole(this.moduleVsRoleMapping.get(module))
                            && ServiceDeskUtil.getInstance().isModuleEnabled(this.moduleNameVsNormalizedNameMapping.get(module)))
                    || "MSP_Executive".equals(module)
                        && ServiceDeskUtil.getInstance().isUserContainsRole(this.moduleVsRoleMapping.get(module))
                    || ("AllBU".equals(module) || "AllBUAccountContract".equals(module))
                        && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ENABLEDDASHBOARD", "ALLBU")
                        && ServiceDeskUtil.getInstance().isUserContainsRole(this.moduleVsRoleMapping.get(module))) {
                Map<Integer, DashBoardWidgetDetailsEnum> widgetEnumMap = this.moduleWiseDashboardWidgetMap.get(module);
                if (!widgetEnumMap.isEmpty()) {
                    JSONObject moduleDataJson = new JSONObject();
                    defaultWidgetDetails.put(moduleDataJson);
                    moduleDataJson.put(moduleKey, module);
                    JSONArray moduleReportDetailJson = new JSONArray();
                    moduleDataJson.put(detailsKey, moduleReportDetailJson);
                    Iterator<Map.Entry<Integer, DashBoardWidgetDetailsEnum>> itr = widgetEnumMap.entrySet().iterator();

                    while(itr.hasNext()) {
                        Map.Entry<Integer, DashBoardWidgetDetailsEnum> entry = itr.next();
                        JSONObject reportDetails;
                        Number moduleId;
                        long reportIdFromEnum;
                        HashSet prevSelectedWidgets;
                        if (MDHSettings.getInstance().isITHelpdesk()) {
                            reportDetails = new JSONObject();
                            moduleReportDetailJson.put(reportDetails);
                            reportDetails.put(nameStr, entry.getValue().name());
                            reportDetails.put(idKeyName, entry.getKey());
                            reportDetails.put(displayNameKey, entry.getValue().getI18nKey());
                            reportDetails.put(displayParams, entry.getValue().getI18nParam());
                            // Picks are stored as Long ids per module id, so the int key is
                            // widened to long before the contains check, where it is boxed to a
                            // Long that can match.
                            moduleId = this.moduleIds.get(this.moduleNames.indexOf(module));
                            reportIdFromEnum = ((Number)entry.getKey()).longValue();
                            prevSelectedWidgets = moduleVsSelectedWidgets.get(moduleId);
                            if (prevSelectedWidgets != null && prevSelectedWidgets.contains(reportIdFromEnum)) {
                                reportDetails.put(isSelectedKey, true);
                            }
                        } else {
                            // Outside IT helpdesk the workstation and software widgets are not offered
                            String match = entry.getValue().name().toString();
                            if (!match.equals("WorkStations") && !match.equals("Software")) {
                                reportDetails = new JSONObject();
                                moduleReportDetailJson.put(reportDetails);
                                reportDetails.put(nameStr, entry.getValue().name());
                                reportDetails.put(idKeyName, entry.getKey());
                                reportDetails.put(displayNameKey, entry.getValue().getI18nKey());
                                reportDetails.put(displayParams, entry.getValue().getI18nParam());
                                moduleId = this.moduleIds.get(this.moduleNames.indexOf(module));
                                reportIdFromEnum = ((Number)entry.getKey()).longValue();
                                prevSelectedWidgets = moduleVsSelectedWidgets.get(moduleId);
                                if (prevSelectedWidgets != null && prevSelectedWidgets.contains(reportIdFromEnum)) {
                                    reportDetails.put(isSelectedKey, true);
                                }
                            }
                        }
                    }
                }
            }
        }

        return defaultWidgetDetails;
    }

    /**
     * Builds what a view page needs. Access is allowed when the user may view the report, or when
     * the view is reachable only through shared widgets; in that second case the widget lists stay
     * empty. shareType returns the stored VIEWOPTION so the page can tell how the view is shared.
     */
    public JSONObject getDashboardWidgetJsonForView( HttpServletRequest request,long dashboardViewId, String siteId, SDResourceBundle bnd) throws Exception {
        if (!this.isUserPermittedToViewReport(dashboardViewId) && !this.isWidgetSharedDashboard(String.valueOf(dashboardViewId))) {
            clearPermittedViewsCache();
            throw new NoPermissionException("User do not have permission to access the Managerial Dashboard View report : " + dashboardViewId);
        } else {
            DataObject dashboardViewDO = this.getManagerialDashboardReportsDObj();
            Long dvdID;
            if (dashboardViewDO != null && !dashboardViewDO.isEmpty()) {
                String dvdIdString = this.getDVDID(String.valueOf(dashboardViewId));
                dvdID = Long.parseLong(dvdIdString);
                Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "DVDID"), dvdID, 0);
                Row viewDefinitionRow = dashboardViewDO.getRow("DashboardViewDefinition", crit);
                long createdBy = viewDefinitionRow.getLong("CREATEDBY");
                long userId = ServiceDeskUtil.getInstance().getUserId();
                List defaultWidgets = new ArrayList();
                List customReports = new ArrayList();
                List customAppWidgets = new ArrayList();
                String viewName = (String)dashboardViewDO.getRow("DashboardViewDefinition", crit).get("VIEWNAME");
                Row dashboardDetailsRow = dashboardViewDO.getRow("ManagerialDashboardDetails", crit);
                Object dvdid = dashboardDetailsRow.get("DVDID");
                Criteria dvdidCrit = new Criteria(new Column("DashboardViewToReportMapping", "DVDID"), dvdid, 0);
                Iterator mappingRowsItr = dashboardViewDO.getRows("DashboardViewToReportMapping", dvdidCrit);
                long viewOption = (Long)dashboardDetailsRow.get("VIEWOPTION");
                boolean isAdminUser = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
                // Owners of private views, executive views and admins get every widget instead of only the configured ones
                boolean includeAllWidgets = viewOption == PRIVATE && createdBy == userId || viewOption == EXECUTIVE_PRIVATE || isAdminUser;
                boolean isExecutiveDashboard = viewOption == EXECUTIVE || viewOption == EXECUTIVE_PRIVATE;
                JSONObject hasReportsJson = new JSONObject();
                JSONObject completeWidgetDetails = new JSONObject();
                if (!this.isWidgetSharedDashboard(String.valueOf(dashboardViewId))) {
                    hasReportsJson = includeAllWidgets ? this.addAllWidgetsIntoList(request, mappingRowsItr, Long.valueOf(dashboardViewId), siteId, bnd, defaultWidgets, customReports, customAppWidgets, isExecutiveDashboard) : this.addConfiguredWidgetsIntoList(mappingRowsItr, Long.valueOf(dashboardViewId), siteId, bnd, defaultWidgets, customReports, customAppWidgets);
                    if (!includeAllWidgets) {
                        // addConfiguredWidgetsIntoList always appends its table and graph ids as
                        // the last element of defaultWidgets, so that element is moved out into
                        // TableGraphWidgets.
                        int tgIndex = defaultWidgets.size() - 1;
                        completeWidgetDetails.put("TableGraphWidgets", defaultWidgets.get(tgIndex));
                        defaultWidgets.remove(tgIndex);
                    }
                }

                completeWidgetDetails.put("default_widgets", new JSONArray(defaultWidgets));
                completeWidgetDetails.put("custom_report", new JSONArray(customReports));
                completeWidgetDetails.put("custom_widget", new JSONArray(customAppWidgets));
                completeWidgetDetails.put("name", viewName);
                completeWidgetDetails.put("id", dashboardViewId);
                completeWidgetDetails.put("hasRequestModuleReports", hasReportsJson.optBoolean("hasRequestModuleReports"));
                completeWidgetDetails.put("hasChangeModuleReports", hasReportsJson.optBoolean("hasChangeModuleReports"));
                completeWidgetDetails.put("shareType", viewOption);
                return completeWidgetDetails;
            } else {
                return new JSONObject();
            }
        }
    }

    
    
    /**
     * Lists only the widgets mapped to the view, in the order the mapping rows arrive. Rows with
     * an unknown module are skipped, and table and graph widgets are only collected as Module_id
     * strings such as Table_5. Default widgets need permission and a known enum; custom reports
     * need an allowed report module, permission and a widget row. Returns flags telling whether
     * Request and Change widgets are present.
     */
    private JSONObject addConfiguredWidgetsIntoList(Iterator mappingRowsItr, Long dashboardViewId, String siteId, SDResourceBundle bnd, List defaultWidgets, List customReports, List customAppWidgets) throws Exception {
        DataObject customReportDObj = WidgetUtil.getInstance().getWidgetConfigurationFromCache();
        long userId = ServiceDeskUtil.getInstance().getUserId();
        Long accountId = AuthenticationUtil.getAccountID();
        boolean hasRequestModuleReports = false;
        boolean hasChangeModuleReports = false;
        JSONArray tableGraphWidgets = new JSONArray();
        while (mappingRowsItr.hasNext()) {
            Row r = (Row)mappingRowsItr.next();
            long moduleId = (Long) r.get("MODULEID");
            int moduleIdIndex = this.moduleIds.indexOf(moduleId);
            if (moduleIdIndex < 0) {
                logger.log(Level.FINE, "ModuleId : {0} got from ReportMapping Table is not in DefaultModules : {1}", new Object[]{moduleId, this.moduleIds});
                continue;
            }
            String moduleName = this.moduleNames.get(moduleIdIndex);
            Long reportMappingId = (Long) r.get("ID");
            Long widgetId = (Long) r.get("WIDGETID");
            if ("Table".equals(moduleName) || "Graph".equals(moduleName)) {
                tableGraphWidgets.put(moduleName + "_" + widgetId);
                continue;
            }
            if (this.defaultModules.contains(moduleName)) {
                if (!this.defaultReportValidator.isPermitted(moduleName, userId, widgetId, null)) {
                    logger.log(Level.FINE, "User dont have permission to view moduleName {0}, widgetid : {1}", new Object[]{moduleName, widgetId});
                    continue;
                }
                // Once a flag is true, later rows do not reset it.
                if (!hasRequestModuleReports) {
                    hasRequestModuleReports = "Request".equals(moduleName);
                }
                if (!hasChangeModuleReports) {
                    hasChangeModuleReports = "Change".equals(moduleName);
                }
                try {
                    Map<Integer, DashBoardWidgetDetailsEnum> idVsWidgetEnumMap = this.moduleWiseDashboardWidgetMap.get(moduleName);
                    if (idVsWidgetEnumMap != null) {
                        DashBoardWidgetDetailsEnum widgetEnum = idVsWidgetEnumMap.get(widgetId.intValue());
                        if (widgetEnum == null) {
                            continue;
                        }
                        // The URL carries the mapping row id, so a chart request can find this
                        // widget again through getWidgetMappingData.
                        JSONObject viewDetailsJson = widgetEnum.getWidgetDetailJson(bnd, accountId, siteId, widgetId.toString(), this.base_url + "&viewId=" + dashboardViewId + "&reportMappingId=" + reportMappingId);
                        if (viewDetailsJson.isEmpty()) {
                            continue;
                        }
                        viewDetailsJson.put("widgetName", widgetEnum.name());
                        defaultWidgets.add(viewDetailsJson);
                        continue;
                    } else {
                        logger.log(Level.FINE, "module_Vs_DashboardWidgetEnumMap don't have entry for Module {0}", moduleName);
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
            else if ("CustomReport".equals(moduleName)) {
                Long reportId = (Long)r.get("REPORTID");
                HashMap hash = APIReportData.getInstance().getReportInformation(reportId);
                Long reportModuleId = (Long)hash.get("MODULE_ID");
                boolean isAllowed = CustomReportUtil.getInstance().isModuleAllowed(reportModuleId);
                if (!isAllowed) {
                    continue;
                }
                if (!this.customReportValidator.isPermitted(moduleName, userId, widgetId, reportId)) {
                    logger.log(Level.FINE, "User dont have permission to view moduleName : {0}, widgetid : {1}, reportid : {2}", new Object[]{moduleName, widgetId, reportId});
                    continue;
                }
                Row tempRow = new Row("Widgets");
                tempRow.set("WIDGETID", widgetId);
                if ((tempRow = customReportDObj.findRow(tempRow)) == null) {
                    continue;
                }
                String[] joinCol = {"WIDGETID"};
                Join customReportJoin = new Join("Widgets", "ReportWidget", joinCol, joinCol, 2);
                Row reportWidRow = customReportDObj.getRow("ReportWidget", tempRow, customReportJoin);
                customReports.add(this.getCustomWidgetInfoJson(tempRow, reportWidRow, dashboardViewId, reportMappingId.toString(), reportId));
                continue;
            }
            else {
                if (!"CustomWidget".equals(moduleName)) {
                    continue;
                }
                Long reportId = (Long)r.get("WIDGETID");
                customAppWidgets.add(this.getRequiredWidgetDetails((JSONObject) this.getCustomAppWidgetDetails(reportId).get(0)));
            }
        }
        // Added last on purpose: getDashboardWidgetJsonForView takes the final element as the
        // table and graph list.
        defaultWidgets.add(tableGraphWidgets);
        JSONObject hasReportsJson = new JSONObject();
        hasReportsJson.put("hasRequestModuleReports", hasRequestModuleReports);
        hasReportsJson.put("hasChangeModuleReports", hasChangeModuleReports);
        return hasReportsJson;
    }
    /**
     * Widget names left out of executive dashboards.
     */
    public List<String> getNonExecutiveWidgetsList() {
		List<String> nonExecutiveWidgetsList = new ArrayList<String>();
		
		nonExecutiveWidgetsList.add("OLAViolatedOpenChart");
		nonExecutiveWidgetsList.add("ApproachingOLA");
		nonExecutiveWidgetsList.add("OLAViolatedChart");
		
		return nonExecutiveWidgetsList;
	}
    
    /**
     * Lists every widget the user may see, not just the mapped ones. Executive dashboards use only
     * the Request module, leave out the non-executive widgets, and skip custom reports and apps.
     * When no layout is stored yet, it also places the mapped widgets on a grid and saves a first
     * layout, with the unmapped widgets after them under RemovedWidgets.
     */
    private JSONObject addAllWidgetsIntoList(HttpServletRequest request, Iterator mappingRowsItr, Long dashboardViewId, String siteId, SDResourceBundle bnd, List defaultWidgets, List customReports, List customAppWidgets, boolean isExecutiveDashboard) throws Exception {
        Long accountId = AuthenticationUtil.getAccountID();
        boolean hasRequestModuleReports = false;
        boolean hasChangeModuleReports = false;
        // On SCP licences admin rights do not widen module access here.
        boolean isSDAdmin = ServiceDeskUtil.getInstance().isSCPLicense() ? false : ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        List<String> defaultModulesToAddWidgets = isExecutiveDashboard ? Arrays.asList("Request") : this.defaultModules;
        List<Long> defaultWidgetIds = new ArrayList<>();
        org.json.JSONObject widgetNameIDMapping = new org.json.JSONObject();
        List<String> nonExecutiveWidgetsList = getNonExecutiveWidgetsList();
        for (String module : defaultModulesToAddWidgets) {
			if (!ServiceDeskUtil.getInstance().isModuleEnabled(moduleNameVsNormalizedNameMapping.get(module))) {
				continue;
			}
            // Module-specific access check: Project tab access, role-based access, MSP executive role, or all-BU dashboard setting
            if ((
            	(sdpBridge != null && "Project".equals(module)) ?
            		sdpBridge.isUserAllowedToViewProjectsTab() :
            			(!"Project".equals(module)
            				&& !("MSP_Executive".equals(module)) && !("AllBU".equals(module)) && !("AllBUAccountContract".equals(module))) ?
            						(isSDAdmin ||
            							(ServiceDeskUtil.getInstance().isUserContainsRole(moduleVsRoleMapping.get(module)) && ServiceDeskUtil.getInstance().isModuleEnabled(moduleNameVsNormalizedNameMapping.get(module)))) :
            								("MSP_Executive".equals(module) ? ServiceDeskUtil.getInstance().isUserContainsRole(moduleVsRoleMapping.get(module)) : ((("AllBU".equals(module) || "AllBUAccountContract".equals(module)) && 
        	            							ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ENABLEDDASHBOARD", "ALLBU") && ServiceDeskUtil.getInstance().isUserContainsRole(moduleVsRoleMapping.get(module))))))
            	) {

                Map<Integer,DashBoardWidgetDetailsEnum> widgetEnumMap = this.moduleWiseDashboardWidgetMap.get(module);
                if (widgetEnumMap.isEmpty()) {
                    continue;
                }
                Number moduleId = this.moduleIds.get(this.moduleNames.indexOf(module));
                Iterator<java.util.Map.Entry<Integer, DashBoardWidgetDetailsEnum>> itr = widgetEnumMap.entrySet().iterator();
                while (itr.hasNext()) {
                    java.util.Map.Entry<Integer, DashBoardWidgetDetailsEnum> entry = itr.next();
                    try {
                    	Long widgetIdFromEnum = ((Number) entry.getKey()).longValue();
						// Ids are recorded before any skip, so widgets filtered out below still
						// get a place in the saved layout.
						defaultWidgetIds.add(widgetIdFromEnum);
						// Pointer ids begin with -1 instead of a mapping row id, and
						// getWidgetMappingData splits them on underscores. Example: module id 3
						// and widget 12 give -1_3_12.
						String reportMappingId = "-1_" + moduleId + "_" + widgetIdFromEnum;
						DashBoardWidgetDetailsEnum widgetEnum = entry.getValue();
                        if (widgetEnum == null || (isExecutiveDashboard && nonExecutiveWidgetsList.indexOf(widgetEnum.name()) != -1)) {
							continue;
						}
						widgetEnum.viewType = dashboardViewId.toString();
						JSONObject viewDetailsJson = widgetEnum.getWidgetDetailJson(bnd, accountId, siteId, widgetIdFromEnum.toString(), base_url + "&viewId=" + dashboardViewId + "&reportMappingId=" + reportMappingId);
						if (viewDetailsJson.isEmpty()) {
							continue;
						}
						viewDetailsJson.put("widgetName", widgetEnum.name());
						// A name-to-id map used to find the DrillDownAnalysis widget when the
						// layout is sized.
						widgetNameIDMapping.put(widgetEnum.name(), widgetIdFromEnum.toString());
						defaultWidgets.add(viewDetailsJson);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        List<String> customWidgetReportIds = new ArrayList<>();
        List<String> customAppWidgetIds = new ArrayList<>();
        if (!isExecutiveDashboard) {
	        DataObject customReportDObj = WidgetUtil.getInstance().getWidgetConfigurationFromCache();
	        Criteria customWidCrit = WidgetUtil.getInstance().getCustomWidgetCriteria();
	        Iterator customWidItr = customReportDObj.getRows("ReportWidget", customWidCrit);
	        String[] joinCol = {"WIDGETID"};
	        Join customReportJoin = new Join("Widgets", "ReportWidget", joinCol, joinCol, 2);
	        Number moduleId = this.moduleIds.get(this.moduleNames.indexOf("CustomReport"));
	        while (customWidItr.hasNext()) {
	            Row reportWidRow = (Row)customWidItr.next();
	            Row widgetRow = customReportDObj.getRow("Widgets", reportWidRow, customReportJoin);
	            if (widgetRow == null) {
	                continue;
	            }
	            Long reportId = (Long)reportWidRow.get("REPORTID");
	            HashMap hash = APIReportData.getInstance().getReportInformation(reportId);
	            Long reportModuleId = (Long)hash.get("MODULE_ID");
	            boolean isAllowed = CustomReportUtil.getInstance().isModuleAllowed(reportModuleId);
	            if (!isAllowed) {
	                continue;
	            }
	            // Custom reports are keyed as widget_report, for example 9_40. The pointer is
	            // -1_<module>_9_40, and its fourth part is read as the report id.
	            String widgetReportId =  reportWidRow.get("WIDGETID") + "_" + reportId;
	            String reportMappingId = "-1_" + moduleId + "_" + widgetReportId;
	            customWidgetReportIds.add(widgetReportId);
	            customReports.add(this.getCustomWidgetInfoJson(widgetRow, reportWidRow, dashboardViewId, reportMappingId, reportId));
	        }
	        // Fills customAppWidgetIds with custom_<id> keys for the layout code.
	        customAppWidgets.addAll(this.getCustomAppWidgetDetailsForDashboard(customAppWidgetIds));
        }
        
        // When no layout is stored, this call creates one. Otherwise the mapping rows below only
        // set the Request and Change flags.
        boolean shouldSaveInitialCustomization = !isDashboardCustomizationExists(dashboardViewId);
        int numberOfColumns = 2;
        int minHeight = 300;
        Map<String, JSONObject> typeVsDimensionJson = shouldSaveInitialCustomization ? new HashMap<>() : null;
        if (shouldSaveInitialCustomization) {
	        Long ownerOfView = getDashboardViewOwner(dashboardViewId);
	        String viewName = "DashboardView_" + dashboardViewId;
	        // Reads any column count and height already saved for the view; the defaults are 2
	        // columns and a height of 300.
	        JSONObject dimensionJSON = this.getDashboardDimensionInfo(ownerOfView, viewName);
	        if (dimensionJSON != null && dimensionJSON.has("props")) {
	        	JSONObject properties = dimensionJSON.getJSONObject("props");
	        	if(properties.has("max_cols")) {
	        		numberOfColumns = properties.getInt("max_cols");
	        	}
	        	if(properties.has("min_height")) {
	        		minHeight = properties.getInt("min_height");
	        	}
	        }
        }
        int row = 1;
        int col = 1;
        // Used as an exclusive bound: columns run from 1 to the saved count, and reaching
        // numberOfColumns wraps to the next row. Example: 2 columns give the cells (1,1), (1,2),
        // (2,1) and so on.
        numberOfColumns += 1;
        Number reqModuleId = ManagerialDashBoardUtil.this.moduleIds.get(ManagerialDashBoardUtil.this.moduleNames.indexOf("Request"));
        Number changeModuleId = ManagerialDashBoardUtil.this.moduleIds.get(ManagerialDashBoardUtil.this.moduleNames.indexOf("Change"));
        while (mappingRowsItr.hasNext()) {
            Row mappingRow = (Row)mappingRowsItr.next();
            Number widgetModuleId = (Number)mappingRow.get("MODULEID");
            if (!hasRequestModuleReports) {
                hasRequestModuleReports = widgetModuleId.equals(reqModuleId);
            }
            if (!hasChangeModuleReports) {
                hasChangeModuleReports = widgetModuleId.equals(changeModuleId);
            }
            if(shouldSaveInitialCustomization) {
            	// The row and col changes that preCalculateWidgetDimension makes for full-width
            	// widgets stay inside that call, since ints are passed by value, so full-width rows
            	// are advanced again here. Otherwise the grid advances one cell per mapping row,
            	// including rows it skips.
            	preCalculateWidgetDimension(mappingRow, typeVsDimensionJson, defaultWidgetIds, customWidgetReportIds, customAppWidgetIds, row, col, minHeight, numberOfColumns, widgetNameIDMapping);
            	if (isFullWidthMappingRow(mappingRow, widgetNameIDMapping)) {
            		row = col > 1 ? row + 1 : row;
            		col = numberOfColumns - 1;
            	}
            	col++;
                if(col == numberOfColumns) {
                	row++;
                	col = 1;
                }
            }
        }
        JSONObject hasReportsJson = new JSONObject();
        hasReportsJson.put("hasRequestModuleReports", hasRequestModuleReports);
        hasReportsJson.put("hasChangeModuleReports", hasChangeModuleReports);
        if (shouldSaveInitialCustomization) {
        	// DefaultWidgets must exist even when no mapped widget was a default one, so the saved
        	// layout always has that key.
        	if(typeVsDimensionJson.get("DefaultWidgets") == null) {
        		typeVsDimensionJson.put("DefaultWidgets", new JSONObject());
        	}
	        // The final row and column are passed on, so the unmapped widgets continue from where
	        // the mapped ones ended.
	        saveIntialDashboardCustomization(request, typeVsDimensionJson, dashboardViewId, defaultWidgetIds, customWidgetReportIds, customAppWidgetIds, row, col, numberOfColumns, minHeight, widgetNameIDMapping);
        }
        return hasReportsJson;
    }
    
    /**
     * Records the grid cell of one mapped widget under its type key and removes its id from the
     * matching unmapped list. Each value is a JSONArray that begins with row and column, followed
     * by two size values. The drill-down widget and Table widgets start a new row at column 1;
     * every other widget takes the cell it is given.
     */
    private void preCalculateWidgetDimension(Row mappingRow, Map<String, JSONObject> typeVsDimensionJson, List<Long> defaultWidgetIds, List<String> customWidgetReportIds, List<String> customAppWidgetIds, int row, int col, int minHeight, int numberOfColumns, org.json.JSONObject jsonObject) throws Exception {
    	long moduleId = (Long) mappingRow.get("MODULEID");
        int moduleIdIndex = this.moduleIds.indexOf(moduleId);
        if (moduleIdIndex < 0) {
        	logger.log(Level.FINE, "ModuleId : {0} got from ReportMapping Table is not in DefaultModules : {1}", new Object[] { moduleId, this.moduleIds });
        	return;
        }
        String moduleName = this.moduleNames.get(moduleIdIndex);
        String typeName = "DefaultWidgets";
        Long widgetId = (Long) mappingRow.get("WIDGETID");
        String widgetDataId;
        if ("CustomReport".equals(moduleName)) {
        	Long reportId = (Long) mappingRow.get("REPORTID");
            widgetDataId =  widgetId.toString() + "_" + reportId.toString();
            customWidgetReportIds.remove(widgetDataId);
        } else if ("CustomWidget".equals(moduleName)) {
            widgetDataId = "custom_" + widgetId.toString();
            customAppWidgetIds.remove(widgetDataId);
        } else if ("Table".equals(moduleName) || "Graph".equals(moduleName)) {
        	widgetDataId = moduleName + "_" + widgetId.toString();
        	typeName = "TableGraphWidgets";
        } else if (this.defaultModules.contains(moduleName)){
        	// remove with a Long removes the matching id; an int argument would remove by index
        	// instead.
        	defaultWidgetIds.remove(widgetId);
        	widgetDataId = widgetId.toString();
        } else {
        	return;
        }
        JSONObject dimensionJson = typeVsDimensionJson.get(typeName);
        if(dimensionJson == null) {
        	dimensionJson = new JSONObject();
            typeVsDimensionJson.put(typeName, dimensionJson);
        }
        // DrillDownAnalysis may be missing from widgetNameIDMapping, for example when that widget
        // was filtered out; then no widget matches it.
        if(widgetDataId.equals(jsonObject.optString("DrillDownAnalysis"))) {
        	// Starts a new row unless the cursor is already at column 1.
        	row = col > 1 ? row + 1 : row;
        	col = 1;
        	dimensionJson.put(widgetDataId, new JSONArray().put(row).put(col).put(2).put(numberOfColumns - 1));
        } else if("Table".equals(moduleName)) {
        	row = col > 1 ? row + 1 : row;
        	col = 1;
        	dimensionJson.put(widgetDataId, new JSONArray().put(row).put(col).put(numberOfColumns - 1).put(1));
        } else if (need3XHeight(widgetDataId, minHeight)) {	
        	dimensionJson.put(widgetDataId, new JSONArray().put(row).put(col).put(1).put(3));
        } else {
        	dimensionJson.put(widgetDataId, new JSONArray().put(row).put(col).put(1).put(1));
        }
    }
    
    /**
     * Only a minimum height other than 300 can make a widget taller, and the listed ids never are.
     */
    private boolean need3XHeight(String widgetId, int minHeight)
	{
		if (minHeight == 300)	
		{
			return false;
		}
		if (widgetId.equals("37") || widgetId.equals("38") || widgetId.equals("39") || widgetId.equals("40") || widgetId.equals("41") || widgetId.equals("42"))		
		{
			return false;
		}
		return true;
	}


    /**
     * Saves the first layout: props with the real column count and height, the mapped widget
     * cells, and every unmapped widget under RemovedWidgets, placed after the mapped ones in the
     * same grid. External widget maps and URL info start empty.
     */
    private void saveIntialDashboardCustomization(HttpServletRequest request, Map<String, JSONObject> typeVsDimensionJson, Long dashboardViewId, List<Long> defaultWidgetIds, List<String> customWidgetReportIds, List<String> customAppWidgetIds, int row, int col, int numberOfColumns, int minHeight, JSONObject widgetNameIDMapping) throws Exception {
        JSONObject newConfig = new JSONObject(); // new configuration that needs to be saved
        JSONObject prop = new JSONObject();
        prop.put("max_cols", numberOfColumns - 1);
        prop.put("min_height", minHeight);
        newConfig.put("properties", prop);
        JSONObject removedWidgetDimJson = new JSONObject();
        typeVsDimensionJson.put("RemovedWidgets", removedWidgetDimJson);
        for (Long widId : defaultWidgetIds) {
        	// Without a "DrillDownAnalysis" key in widgetNameIDMapping no widget matches it.
        	if(widId.toString().equals(widgetNameIDMapping.optString("DrillDownAnalysis"))) {
        	    row = col > 1 ? row+1 : row;
        	    col = 1;
        		removedWidgetDimJson.put(widId.toString(), new JSONArray().put(row).put(col).put(2).put((numberOfColumns - 1)));
        		col = numberOfColumns - 1;
        	}
        	else {
	            if (need3XHeight(widId.toString(), minHeight)) {
	                removedWidgetDimJson.put(widId.toString(), new JSONArray().put(row).put(col).put(1).put(3));
	            } else {
	                removedWidgetDimJson.put(widId.toString(), new JSONArray().put(row).put(col).put(1).put(1));
	            }
        	}
            // Every widget moves the cursor by one column. The drill-down one is first set to the
            // last column, so it ends its row.
            col++;
            if (col == numberOfColumns) {
                row++;
                col = 1;
            }
        }
        // Custom reports and apps that are not on the view follow the default widgets, one cell
        // each.
        for (String customWidReportId : customWidgetReportIds) {
            if (need3XHeight(customWidReportId, minHeight)) {
                removedWidgetDimJson.put(customWidReportId, new JSONArray().put(row).put(col).put(1).put(3));
            } else {
                removedWidgetDimJson.put(customWidReportId, new JSONArray().put(row).put(col).put(1).put(1));
            }
            col++;
            if (col == numberOfColumns) {
                row++;
                col = 1;
            }
        }
        for (String customAppWidId : customAppWidgetIds) {
            removedWidgetDimJson.put(customAppWidId, new JSONArray().put(row).put(col).put(1).put(1));
            col++;
            if (col == numberOfColumns) {
                row++;
                col = 1;
            }
        }
        // Every type map, RemovedWidgets included, becomes part of diminfo.
        JSONObject diminfoJSON = new JSONObject(typeVsDimensionJson);
        diminfoJSON.put("ExternalWidgets", new JSONObject());
        diminfoJSON.put("NewExternalWidgets", new JSONObject());
        newConfig.put("diminfo", diminfoJSON);

        JSONObject urlInfoJson = getExternalUtlInfoJson(dashboardViewId);
        newConfig.put("urlinfo", urlInfoJson);
        logger.log(Level.FINE, "Storing the default customization {0} for DashboardView : {1}", new Object[]{newConfig, dashboardViewId});
        // Goes through the permission check in saveCustomization, so a viewer who may not
        // customize the view gets an exception here.
        saveCustomization(request, dashboardViewId, newConfig.toString());
    }

    /**
     * Builds the JSON for one custom report widget; an error leaves only the fields set so far.
     * widgettype is public when the ReportWidget row has ISPUBLIC true, and private otherwise or
     * when the row is missing.
     */
    private JSONObject getCustomWidgetInfoJson(Row widgetRow, Row reportWidRow, Long dashboardViewId, String reportMappingId, Long reportId) {
        JSONObject customWidgetDetailsJson = new JSONObject();
        try {
            String widgetIdStr = widgetRow.get("WIDGETID").toString();
            String widgetReportStr = widgetIdStr + "_" + reportId.toString();
            customWidgetDetailsJson.put("isgraph", true);
            customWidgetDetailsJson.put("widgetid", widgetIdStr);
            customWidgetDetailsJson.put("url", base_url + "&custom_report=true&viewId=" + dashboardViewId + "&reportMappingId=" + reportMappingId);
            customWidgetDetailsJson.put("customwidgetid", widgetReportStr);
            customWidgetDetailsJson.put("showdelete", String.valueOf(WidgetUtil.getInstance().canShowEditButton(reportId)));
            String widgetAccessPermission = "private";
            if (reportWidRow != null) {
                Boolean isPublic = (Boolean) reportWidRow.get("ISPUBLIC");
                if (isPublic) {
                    widgetAccessPermission = "public";
                }
            }
            if (reportWidRow != null) {
                customWidgetDetailsJson.put("dashboardTab", reportWidRow.getString("DASHBOARDTAB"));
            }
            customWidgetDetailsJson.put("widgettype", widgetAccessPermission);
            String widgetType = (String) widgetRow.get("TYPE");
            customWidgetDetailsJson.put("widget_displayname", widgetRow.get("WIDGETNAME").toString());
            customWidgetDetailsJson.put("reportid", reportId.toString());
            customWidgetDetailsJson.put("reporttype", widgetType);
            customWidgetDetailsJson.put("module", "CustomReport");
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return customWidgetDetailsJson;
    }

    /**
     * Holds what a chart request resolved to: the widget id, the report id when there is one, and
     * the index into moduleIds and moduleNames.
     */
    private class WidgetReportModuleMapping {

        private Long widgetId = null;
        private Long reportId = null;
        private int moduleIdx = -1;

        public WidgetReportModuleMapping(Long wid, Long rid, int idx) {
            widgetId = wid;
            reportId = rid;
            moduleIdx = idx;
        }

        public Long getWidgetId() {
            return widgetId;
        }

        public Long getReportId() {
            return reportId;
        }

        public int getModuleIndex() {
            return moduleIdx;
        }
    }

    /**
     * @param dashboardViewId
     * @param mappingIdOrWidgetPointer Can be MappingId / "-1_moduleId_widgetId_reportId"
     */
    private WidgetReportModuleMapping getWidgetMappingData(String mappingIdOrWidgetPointer, long dashboardViewId) throws Exception {
        // Returns null when no views are loaded or the MDVID is unknown.
        DataObject dobj = getManagerialDashboardReportsDObj();
        if (dobj == null || dobj.isEmpty()) {
            return null;
        }
        Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), dashboardViewId, 0);
        Row dboardDetailsRow = dobj.getRow("ManagerialDashboardDetails", crit);
        if (dboardDetailsRow == null) {
            return null;
        }
        Long widgetId, reportId;
        int pos;
        // A mapping id is looked up only among this view's mapping rows. A pointer splits into -1,
        // module id, widget id and an optional report id. Example: -1_7_40_55 gives module id 7,
        // widget 40 and report 55.
        if (!mappingIdOrWidgetPointer.startsWith("-1")) {
            Object dvdid = dboardDetailsRow.get("DVDID");
            Criteria idCrit = new Criteria(new Column("DashboardViewToReportMapping", "DVDID"), dvdid, 0);
            idCrit = idCrit.and(new Criteria(new Column("DashboardViewToReportMapping", "ID"), Long.parseLong(mappingIdOrWidgetPointer), 0));
            Row reportMappingRow = dobj.getRow("DashboardViewToReportMapping", idCrit);
            widgetId = (Long) reportMappingRow.get("WIDGETID");
            reportId = (Long) reportMappingRow.get("REPORTID");
            pos = moduleIds.indexOf(reportMappingRow.get("MODULEID"));
        } else {
            String[] dataArr = mappingIdOrWidgetPointer.split("_");
            pos = moduleIds.indexOf(Long.parseLong(dataArr[1]));
            // An unknown module id throws instead of leaving a -1 index.
            if ((pos < 0) || (pos >= moduleIds.size())) {
                throw new Exception("Unsupported moduleID : " + dataArr[1]);
            }
            widgetId = Long.parseLong(dataArr[2]);
            reportId = dataArr.length == 4 ? Long.parseLong(dataArr[3]) : null;
        }
        return new WidgetReportModuleMapping(widgetId, reportId, pos);
    }

    /**
     *
     * @param dashboardViewId
     * @param mappingIdOrWidgetPointer Can be MappingId / "-1_moduleId_widgetId"
     * @return JSONObject containing graphType and chartData
     * @throws Exception
     */
    public JSONObject getChartDataForDashboardViewReport(HttpServletRequest request, long dashboardViewId, String mappingIdOrWidgetPointer) throws Exception {
        // View access is checked first and widget access after it, so permission on the view alone
        // is not enough.
        if (!isUserPermittedToViewReport(dashboardViewId)) {
            throw new NoPermissionException("User do not have permission to access the Managerial Dashboard View report : " + dashboardViewId);
        }
        WidgetReportModuleMapping wrm = getWidgetMappingData(mappingIdOrWidgetPointer, dashboardViewId);
        if(wrm == null) {
        	return  new JSONObject();
        }
        int pos = wrm.getModuleIndex();
        Long widgetId = wrm.getWidgetId();
        Long reportId  = wrm.getReportId();
        boolean isAPISupportNeeded;
        JSONObject resultJSON = null;
        if (pos > -1) {
            String moduleName = moduleNames.get(pos);
            long userId = ServiceDeskUtil.getInstance().getUserId();
            if ("CustomReport".equals(moduleName)) {
                if (!customReportValidator.isPermitted(moduleName, userId, widgetId, reportId)) {
                    throw new NoPermissionException("User do not have permission to access this Managerial Dashboard View report : " + dashboardViewId);
                }
                // Only custom report widgets have a report; default widgets carry none.
                HashMap hash = APIReportData.getInstance().getReportInformation(reportId);
                // Report generation for one user is serialized both within this JVM, through the
                // interned user id string, and across servers through the load-balancer lock,
                // because the user's report properties are cleared and refilled below.
                synchronized (String.valueOf(userId).intern()) {
                    try (LoadbalancerSynchronized lock = new LoadbalancerSynchronized(String.valueOf(userId))) {
                        CoreReportDesigner crd = null;
                        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                            crd = ReportUtil.getInstance().getDesignerObject(userId, request);
                        } else {
                            crd = DesignerObject.getDesignerObject(userId);
                        }
                        ReportUtil rutil = ReportUtil.getInstance();
                        rutil.clearUserProperties(userId);
                        rutil.setUserReportProperties(userId + "_reportId", new Long(reportId.toString()));
                        Properties prop = rutil.getProperties(request);
                        prop.setProperty("reportId", reportId.toString());
                        prop.setProperty("widgetId", widgetId.toString());
                        crd.fetchAllData(reportId, Locale.getDefault());
                        DataObject customWidgetDO = WidgetUtil.getInstance().getWidgetConfigurationFromCache();
                        String reportType = (String) customWidgetDO.getValue("Widgets", "TYPE", new Criteria(new Column("Widgets", "WIDGETID"), widgetId, 0));
                        if((reportType != null) && reportType.equalsIgnoreCase("Chart")){
                            isAPISupportNeeded = APIReportUtil.getInstance().isAPISupported((Long)hash.get("MODULE_ID"));
                            if(isAPISupportNeeded) {
                                APITabularReportGenerator.getInstance().getChartForWidget(reportId,request,prop,userId);
                            } else {
                                crd.generateChartForWidget(request, prop);
                            }
                            // The chart generators leave their output in the widgetData request
                            // attribute.
                            resultJSON = (JSONObject) request.getAttribute("widgetData");
                            String graphTypePrefKey = "Dashboard_Graph_" + widgetId + "_" + reportId;
                            // A graph type the user saved for this widget and report replaces the
                            // generated one.
                            String cachedGraphType = ServiceDeskUtil.getInstance().getUserPreference(request, graphTypePrefKey);
                            if (cachedGraphType != null) {
                                resultJSON.put("graphType", cachedGraphType);
                            }
                        } else if ((reportType != null) && reportType.equalsIgnoreCase("Matrix")) {
                            String folderid = rutil.getFolderID(reportId.toString());
                            String[] folderids = {folderid};
                            request.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(folderids));
                            request.setAttribute("reportType", "Matrix");
                            isAPISupportNeeded = APIReportUtil.getInstance().isAPISupported((Long)hash.get("MODULE_ID"));
                            if (isAPISupportNeeded) {
                            	APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(reportId);
                                APIMatrixReportGenerator.getInstance().generateReport(rc, request, prop, Long.valueOf(userId), true);
                            } else {
                                crd.generateMatrixReport(request, prop, true);
                            }
                            if (request.getParameter("id") != null) {
                                request.setAttribute("windowId", request.getParameter("id"));
                            }
                            // Matrix reports are shown through a JSP forward, so resultJSON stays
                            // null.
                            request.setAttribute("isJSPForward", "true");
                            request.setAttribute("forwardPath", "/reports/ReportWidget.jsp");
                        }
                    }
                }
            } else {
                if (!defaultReportValidator.isPermitted(moduleName, userId, widgetId, null)) {
                    throw new NoPermissionException("User do not have permission to access this Managerial Dashboard View report : " + dashboardViewId);
                }
                DashBoardWidgetDetailsEnum widgetEnum = moduleWiseDashboardWidgetMap.get(moduleName).get(widgetId.intValue());
                // A widget that is not graph based is shown by forwarding to its own page, and the
                // null return signals that forward.
                if (!widgetEnum.isGraphBasedReport(request.getParameterMap())) {
                    request.setAttribute("isJSPForward", "true");
                    request.setAttribute("forwardPath", widgetEnum.getOrigBaseUrl());
                    return null;
                }
                // A widgetId request parameter takes precedence over the mapped id.
                String widgetDefinitionId = request.getParameter("widgetId");
                if (widgetDefinitionId == null) {
                    widgetDefinitionId = widgetId.toString();
                    request.setAttribute("widgetId", widgetDefinitionId);
                }
                String data = DashBoardUtil.getInstance().getJSONData(request);
                // getJSONData leaves the graph type in a request attribute, so it is read only
                // after that call.
                String graphType = (String) request.getAttribute("graphType");
                Map chartData = new HashMap();
                JSONObject chartDataJson = new JSONObject(data);
                chartData.put("chartData", chartDataJson);
                String displayText = chartDataJson.optString("displayText");
                if (!"".equals(displayText)) {
                    chartDataJson.put("displayText", displayText);
                }
                chartData.put("graphType", graphType);
                chartData.put("isJsonChartData", true);

                resultJSON = new JSONObject(chartData);

                // Remember the chosen widget for the request pie chart and SLA violated widgets
                if ("Request".equals(moduleName) && graphType != null) {
                    Long accountId = AuthenticationUtil.getAccountID();
                    DashBoardWidgetDetailsEnum widEnum=getInstance().getWidgetEnumOfReport(DashBoardUtil.getInstance().getWidgetName(widgetDefinitionId.toString()));
                    if (DashBoardWidgetDetailsEnum.OpenRequestPieChart == widEnum) {
                        ServiceDeskUtil.getInstance().setUserPreference(accountId.longValue(), "DASHBOARD-OPENREQ-PIECHART-WID", widgetDefinitionId);
                    } else if (DashBoardWidgetDetailsEnum.SLAViolatedChart == widEnum) {
                        ServiceDeskUtil.getInstance().setUserPreference(accountId.longValue(), "DASHBOARD-SLA-VIOLATED-WID", widgetDefinitionId);
                    }
                }
            }
        }
        return resultJSON;
    }
 
    public DashBoardWidgetDetailsEnum getWidgetEnumOfReport(String reportName){
    	return dashboardReportNameVsWidgetEnumMap.get(reportName);
    }

    /*
     *  Admins, the shared user, or a user holding one of the shared roles of the dashboard view can view the dashboard.
     */
    protected boolean isDashboardViewShared(Iterator mappingRowItr, Long userId) throws Exception {
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
            return true;
        }
        Map roleDetailsForUser = null;
        while (mappingRowItr.hasNext()) {
            Row sharedInfoRow = (Row) mappingRowItr.next();
            String refTable = (String) sharedInfoRow.get("REFERENCE_TABLE");
            Long refId = (Long) sharedInfoRow.get("REFERENCE_ID");
            // Support group and user group rows match nothing in this check.
            switch (refTable) {
                case "SDUSER":
                    if (userId.equals(refId)) {
                        return true;
                    }
                    break;
                case "ORGROLE":
                    logger.log(Level.FINE, "ORGROLE is implemented only in HdManagerialDashBoardViewUtil");
                    break;
                case "USERROLE":
                    if (roleDetailsForUser == null) {
                        // Roles are loaded once per call and matched by role id.
                        roleDetailsForUser = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
                    }
                    if (roleDetailsForUser.containsKey(refId)) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Returns a read-only view of one module's widget map; unknown module names throw.
     */
    public Map<Integer, DashBoardWidgetDetailsEnum> getIdVsDashboardEnumMapForModule(String moduleName) throws Exception {
        Map<Integer, DashBoardWidgetDetailsEnum> idVsEnumMap = moduleWiseDashboardWidgetMap.get(moduleName);
        if (idVsEnumMap == null) {
            logger.log(Level.FINE, "Given moduleName : {0} is not supported. Supported ModuleNames are : {1}", new Object[]{moduleName, moduleWiseDashboardWidgetMap.keySet()});
            throw new Exception("ModuleName : " + moduleName + " is unsupported");
        }
        return Collections.unmodifiableMap(idVsEnumMap);
    }

    /**
     * Walks every enum constant except the unsupported ones. It fills the per-module widget maps,
     * the role and module-name mappings, and the report-name and widget-id lookups. Called once
     * from the constructor; the maps are not changed afterwards.
     */
    private void initModuleWiseDashboardWidgetMap() {
        moduleWiseDashboardWidgetMap = new HashMap<>();
        moduleVsRoleMapping = new HashMap<>();
        moduleNameVsNormalizedNameMapping = new HashMap<>();
        dashboardReportNameVsWidgetEnumMap = new HashMap<>();
        dashboardwidgetIdVsModuleName = new HashMap<>();
        DashBoardWidgetDetailsEnum[] dashboardEnumVals = DashBoardWidgetDetailsEnum.values();
        for (DashBoardWidgetDetailsEnum widgetEnum : dashboardEnumVals) {
            if (!widgetEnum.isUnsupportedWidget()) {
                String moduleName = widgetEnum.getModuleName();
                moduleVsRoleMapping.put(moduleName, widgetEnum.getModuleRoleName());
                moduleNameVsNormalizedNameMapping.put(moduleName, widgetEnum.getModuleNormalizedName());
                int widgetIdInModule = widgetEnum.getWidgetIdInModule();
                Map<Integer, DashBoardWidgetDetailsEnum> idVsEnumMap = moduleWiseDashboardWidgetMap.get(moduleName);
                if (idVsEnumMap == null) {
                    idVsEnumMap = new TreeMap<>();
                    moduleWiseDashboardWidgetMap.put(moduleName, idVsEnumMap);
                }
                idVsEnumMap.put(widgetIdInModule, widgetEnum);
                String[] reportNames = widgetEnum.widgetReportNames;
                for (String reportName : reportNames) {
                    dashboardReportNameVsWidgetEnumMap.put(reportName, widgetEnum);
                }
                dashboardwidgetIdVsModuleName.put(widgetIdInModule, moduleName);
            }
        }
        logger.log(Level.FINE, "moduleWiseDashboardWidgetMap = {0}", moduleWiseDashboardWidgetMap);
    }


    /**
     * Loads every view whose VIEWTYPE is DASHBOARD, with its details, report mappings, share rows
     * and modules, in one query sorted by DVDID and then mapping ID. The result is cached together
     * with the tables it reads. An empty result is queried again on every call. If the query
     * fails, the null or empty object is returned, and callers check for that.
     */
    public DataObject getManagerialDashboardReportsDObj() throws Exception
    {
        DataObject dashboardViewDO = (DataObject) CacheUtil.getFromCache("DASHBOARD_VIEW_DETAILS");
        if (dashboardViewDO == null || dashboardViewDO.isEmpty()) {
            SelectQueryImpl select = new SelectQueryImpl(Table.getTable("DashboardViewDefinition"));
            select.addSelectColumn(new Column("DashboardViewDefinition", "*"));
            select.addSelectColumn(new Column("DashboardViewModules", "*"));
            select.addSelectColumn(new Column("ManagerialDashboardDetails", "*"));
            select.addSelectColumn(new Column("DashboardViewToReportMapping", "*"));
            select.addSelectColumn(new Column("DashboardViewToUserMapping", "*"));

            String[] joinIdCol = {"DVDID"};
            Join join = new Join("DashboardViewDefinition", "ManagerialDashboardDetails",
                    joinIdCol, joinIdCol, 2);
            select.addJoin(join);
            join = new Join("ManagerialDashboardDetails", "DashboardViewToReportMapping",
                    joinIdCol, joinIdCol, 1);
            select.addJoin(join);
            join = new Join("ManagerialDashboardDetails", "DashboardViewToUserMapping",
                    joinIdCol, joinIdCol, 1);
            select.addJoin(join);

            String[] moduleIdCol = {"MODULEID"};
            join = new Join("DashboardViewToReportMapping", "DashboardViewModules",
                    moduleIdCol, moduleIdCol, 1);
            select.addJoin(join);

            SortColumn dvdIdSort = new SortColumn("DashboardViewDefinition", "DVDID", true);
            SortColumn mappingIdSort = new SortColumn("DashboardViewToReportMapping", "ID", true);
            List sortList = new ArrayList();
            sortList.add(dvdIdSort);
            sortList.add(mappingIdSort);
            select.addSortColumns(sortList);

            select.setCriteria(new Criteria(Column.getColumn("DashboardViewDefinition", "VIEWTYPE"), "DASHBOARD", 0));

            try {
                dashboardViewDO = DataAccessUtil.getInstance().get(select);
                ArrayList cacheTables = new ArrayList();
                cacheTables.add("ManagerialDashboardDetails");
                cacheTables.add("DashboardViewDefinition");
                cacheTables.add("DashboardViewToUserMapping");
                cacheTables.add("DashboardViewToReportMapping");
                CacheUtil.addToCache("DASHBOARD_VIEW_DETAILS", dashboardViewDO, cacheTables);
            }
            catch(Exception e) {
            	e.printStackTrace();
            }
        }
        return dashboardViewDO;
    }

    /**
     * Fills moduleNames and moduleIds in one pass so that equal indexes match. It runs only while
     * both are null, and an empty table or an error leaves them null.
     */
    private void initModuleData()
    {
        if (moduleNames == null && moduleIds == null) {
            try {
                SelectQueryImpl select = new SelectQueryImpl(Table.getTable("DashboardViewModules"));
                select.addSelectColumn(new Column("DashboardViewModules", "*"));
            	DataObject moduleDObj=DataAccessUtil.getInstance().get(select);
            	if(!moduleDObj.isEmpty()) {
                    moduleNames = new ArrayList<>();
                    moduleIds = new ArrayList<>();

            		Iterator itr=moduleDObj.getRows("DashboardViewModules");
            		while(itr.hasNext()) {
            			Row moduleRow=(Row) itr.next();
            			moduleNames.add((String) moduleRow.get("MODULENAME"));
                        moduleIds.add((Long) moduleRow.get("MODULEID"));
            		}
            	}
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }

    /**
     * Technicians only. PRIVATE and EXECUTIVE_PRIVATE views may be edited by their creator alone,
     * even when an admin asks. Every other option needs SDAdmin or SDSiteAdmin. Accepts an MDVID
     * or a DVDID.
     */
    public boolean isUserPermittedToEdit(long dashboardViewId) throws Exception
    {
        long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject dobj = getManagerialDashboardReportsDObj();
        if (dobj == null || dobj.isEmpty()) {
            return false;
        }
        if (!"technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
            return false;
        }
        String dvdId = getDVDID(String.valueOf(dashboardViewId));
        Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "DVDID"), dvdId, 0);
        Row dashboardDetailRow = dobj.getRow("ManagerialDashboardDetails", crit);
        if (dashboardDetailRow == null) {
            return false;
        }
        long viewOption = (Long) dashboardDetailRow.get("VIEWOPTION");
        // Dashboard views of these options may only be edited by their creator
        if (viewOption == PRIVATE || viewOption == EXECUTIVE_PRIVATE) {
            Object dvdid = dashboardDetailRow.get("DVDID");
            Criteria idCrit = new Criteria(new Column("DashboardViewDefinition", "DVDID"), dvdid, 0);
            Criteria createdByCrit = new Criteria(new Column("DashboardViewDefinition", "CREATEDBY"), userId, 0);
            try {
                Row row = dobj.getRow("DashboardViewDefinition", idCrit.and(createdByCrit));
                if (row == null) {
                    return false;
                }
                return true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        return (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) ||
                ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin", userId));
    }

    /**
     * Checks in this order: an admin on a non-private view, a default-option view among the user's
     * permitted names, PUBLIC views for technicians, a technician's own view, then share rows for
     * EXECUTIVE views and, for technicians, SHARED views. Example: a technician opening another
     * user's PUBLIC view gets true, while an end user gets false.
     */
    public boolean isUserPermittedToViewReport(long dashboardViewId) throws Exception
    {
        DataObject dobj = getManagerialDashboardReportsDObj();
        // Accepts an MDVID or a DVDID; every later check uses the DVDID.
        dashboardViewId = Long.parseLong(getDVDID(String.valueOf(dashboardViewId)));
        Criteria dboardCrit = new Criteria(new Column("ManagerialDashboardDetails", "DVDID"), dashboardViewId, 0);
        Row dashboardDetailRow = dobj.getRow("ManagerialDashboardDetails", dboardCrit);
        if (dashboardDetailRow != null) {
            Object dvdid = dashboardDetailRow.get("DVDID");

            long viewOption = (Long) dashboardDetailRow.get("VIEWOPTION");
            long userId = ServiceDeskUtil.getInstance().getUserId();

            boolean isAdminUser = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) ||
                                    ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin", userId);

            // Admins may view everything except creator-only dashboard views
            if (isAdminUser && (viewOption != PRIVATE && viewOption != EXECUTIVE_PRIVATE)) {
                return true;
            }
            boolean isTechUserLogin = "technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType());

            // Views shared through support groups and user groups
            if (viewOption == IS_DEFAULT && isTechUserLogin) {
                List<String> allUserPermittedViewList = new ArrayList<>(getUserPermittedAllViewIdList());
                Criteria dvdidCrit = new Criteria(Column.getColumn("DashboardViewDefinition", "DVDID"), dashboardViewId, 0);
                Row row = dobj.getRow("DashboardViewDefinition", dvdidCrit);
                String viewName = (String) row.get("VIEWNAME");
                if (allUserPermittedViewList.contains(viewName)) {
                    return true;
                }
            }
            // For Only Me noc
            if (viewOption == PUBLIC) {
                return isTechUserLogin;
            }

            // Technicians may view the dashboard views they created
            if (isTechUserLogin) {
                Criteria idCrit = new Criteria(new Column("DashboardViewDefinition", "DVDID"), dvdid, 0);
                Criteria createdByCrit = new Criteria(new Column("DashboardViewDefinition", "CREATEDBY"), userId, 0);
                Row definitionRow = dobj.getRow("DashboardViewDefinition", idCrit.and(createdByCrit));
                if (definitionRow != null) {
                    return true;
                }
            }
            else {
                // Technicians-only views are not available to end users
                if (viewOption == SHARED) {
                    return false;
                }
            }

            // Shared with specific users, or technicians-only views for technician logins
            if (viewOption == EXECUTIVE || (viewOption == SHARED && isTechUserLogin)) {
                Iterator mappingRowItr = dobj.getRows("DashboardViewToUserMapping", new Criteria(new Column("DashboardViewToUserMapping", "DVDID"), dvdid, 0));
                return isDashboardViewShared(mappingRowItr, userId);
            }

            return false;
        }
        return false;
    }

    /**
     * True only when the view is reachable through a shared widget and is not in the user's
     * permitted list. Asset builds, an empty id and errors give false. On a cache miss,
     * getWidgetShared fills WIDGET_SHARED_DASHBOARDS before the cache is read again.
     */
    public boolean isWidgetSharedDashboard(String dashboardViewId)
    {
        try {
            if (ServiceDeskUtil.getInstance().isAssetBuild() || "".equals(dashboardViewId)) {
                return false;
            }
            boolean isShared = false;
            boolean isPermitted = false;
            long userId = ServiceDeskUtil.getInstance().getUserId();
            dashboardViewId = getDVDID(dashboardViewId);
            List<String> dashIds = (List) CacheUtil.getFromLRUCache("WIDGET_SHARED_DASHBOARDS", userId);
            if (dashIds == null) {
                getWidgetShared(new ArrayList<String>());
                dashIds = (List) CacheUtil.getFromLRUCache("WIDGET_SHARED_DASHBOARDS", userId);
            }
            if (dashIds != null && !dashIds.isEmpty()) {
                isShared = dashIds.contains(dashboardViewId);
            }
            List<String> viewIds = getUserPermittedAllViewIdList();
            if (viewIds != null && !viewIds.isEmpty()) {
                isPermitted = viewIds.contains(dashboardViewId);
            }
            boolean isSharedAlone = isShared && (!isPermitted);
            return isSharedAlone;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Checks, cheapest first, whether any view is shared to the user. The order is a direct SDUSER
     * row, then org-role rows counted in one database query against the user's org roles, then
     * user roles, support groups and user groups. For non-technician checks, org-role shares count
     * only on EXECUTIVE views.
     */
    private boolean isAnyViewSharedToUser(DataObject dobj, Long userId, boolean isTechLogin)
    {
        Connection conn = null;
        try {
            if (!dobj.containsTable("DashboardViewToUserMapping")) {
                return false;
            }
            String[] joinCol = {"DVDID"};
            Join join = new Join("ManagerialDashboardDetails", "DashboardViewToUserMapping",
                    joinCol, joinCol, 2);
            // Shared directly with the user
            Criteria userCrit = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "SDUSER", 0).and(
                    new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_ID"), userId, 0));
            Iterator itr = dobj.getRows("DashboardViewToUserMapping", userCrit, join);
            if (itr.hasNext()) {
                return true;
            }
            Criteria orgRoleCrit = new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_TABLE"), "ORGROLE", 0, false);
            if (dobj.getRow("DashboardViewToUserMapping", orgRoleCrit) != null) {
                // Runs only when the cache holds at least one org-role share row.
                SelectQueryImpl orgroleSharedDashboards = new SelectQueryImpl(Table.getTable("ManagerialDashboardDetails"));
                orgroleSharedDashboards.addSelectColumn(Column.getColumn("DashboardViewToUserMapping", "MDUMID").count());
                orgroleSharedDashboards.addJoin(join);
                if (!isTechLogin) {
                    orgRoleCrit = orgRoleCrit.and(new Criteria(new Column("ManagerialDashboardDetails","VIEWOPTION"),Long.valueOf(2L),0));
                }
                // Each subquery selects the user's org role ids from one mapping table, and 8
                // matches a reference id found in the subquery's results.
                SelectQueryImpl rolesForUserQry = new SelectQueryImpl(Table.getTable("QueueRoleToUserMapping"));
                rolesForUserQry.addSelectColumn(Column.getColumn("QueueRoleToUserMapping", "ORGROLEID"));
                rolesForUserQry.setCriteria(new Criteria(Column.getColumn("QueueRoleToUserMapping", "USERID"), userId, 0));
                DerivedColumn roleIdsDC = new DerivedColumn("ORGROLEID", rolesForUserQry);
                Criteria roleCrit = new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_ID"), roleIdsDC, 8);

                rolesForUserQry = new SelectQueryImpl(Table.getTable("SiteRoleToUserMapping"));
                rolesForUserQry.addSelectColumn(Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"));
                rolesForUserQry.setCriteria(new Criteria(Column.getColumn("SiteRoleToUserMapping", "USERID"), userId, 0));
                roleIdsDC = new DerivedColumn("ORGROLEID", rolesForUserQry);
                roleCrit = roleCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_ID"), roleIdsDC, 8));

                rolesForUserQry = new SelectQueryImpl(Table.getTable("RegionRoleToUserMapping"));
                rolesForUserQry.addSelectColumn(Column.getColumn("RegionRoleToUserMapping", "ORGROLEID"));
                rolesForUserQry.setCriteria(new Criteria(Column.getColumn("RegionRoleToUserMapping", "USERID"), userId, 0));
                roleIdsDC = new DerivedColumn("ORGROLEID", rolesForUserQry);
                roleCrit = roleCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_ID"), roleIdsDC, 8));

                rolesForUserQry = new SelectQueryImpl(Table.getTable("DeptRoleToUserMapping"));
                rolesForUserQry.addSelectColumn(Column.getColumn("DeptRoleToUserMapping", "ORGROLEID"));
                rolesForUserQry.setCriteria(new Criteria(Column.getColumn("DeptRoleToUserMapping", "USERID"), userId, 0));
                roleIdsDC = new DerivedColumn("ORGROLEID", rolesForUserQry);
                roleCrit = roleCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_ID"), roleIdsDC, 8));

                rolesForUserQry = new SelectQueryImpl(Table.getTable("OrganizationRoleToUserMapping"));
                rolesForUserQry.addSelectColumn(Column.getColumn("OrganizationRoleToUserMapping", "ORGROLEID"));
                rolesForUserQry.setCriteria(new Criteria(Column.getColumn("OrganizationRoleToUserMapping", "USERID"), userId, 0));
                roleIdsDC = new DerivedColumn("ORGROLEID", rolesForUserQry);
                roleCrit = roleCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_ID"), roleIdsDC, 8));

                // A department head's org role is added when the protected lookup supplies one.
                if (DepartmentApiUtil.getInstance().isDeptHead(userId)) {
                    Long orgRoleId = getDeptHeadOrgRoleId();
                    if (orgRoleId != null) {
                        roleCrit = roleCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_ID"), orgRoleId, 0));
                    }
                }
                orgroleSharedDashboards.setCriteria(orgRoleCrit.and(roleCrit));
                RelationalAPI rapi = RelationalAPI.getInstance();
                DataSet ds = null;
                try {
                    conn = rapi.getConnection();
                    ds = rapi.executeQuery(orgroleSharedDashboards, conn);
                    // Counts matching share rows; any count above zero means a shared view.
                    if (ds.next() && ds.getLong(1) > 0) {
                        return true;
                    }
                }
                finally {
                    // Closed in finally, so the connection is released whether the method returns
                    // early or throws.
                    DBUtilities.closeQuietly(ds);
                    DBUtilities.closeQuietly(conn);
                }
            }
            // Limited share view skips the role, support group and user group checks
            if (limitedShareView) {
                return false;
            }

            //Roles shared with user
            Hashtable userRoleMap = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
            Criteria roleCrit = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "USERROLE", 0).and(
                    new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_ID"), userRoleMap.keySet().toArray(), 8));
            itr = dobj.getRows("DashboardViewToUserMapping", roleCrit, join);
            if (itr.hasNext()) {
                return true;
            }
            // Shared through support groups or user groups
            if (isAnyViewSharedBySupportGroupForUser(dobj, join, userId)) {
                return true;
            }
            if (isAnyViewSharedByUserGroupForUser(dobj, join, userId)) {
                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Maps each module id to the set of picks on the view: Long widget ids for default modules and
     * widget_report strings for custom reports. Example: widget 9 with report 40 in the
     * CustomReport module is stored as 9_40. A null id or no loaded views gives the shared empty
     * map.
     */
    private Map<Number, HashSet> getSelectedWidgetsForDashboardView(Long dashboardViewId) throws Exception
    {
        if (dashboardViewId != null) {
            DataObject reportDObj = getManagerialDashboardReportsDObj();
            if (reportDObj != null && !reportDObj.isEmpty()) {
                Map<Number, HashSet> moduleVsPrevSelectedWidgets = new HashMap<Number, HashSet>();
                Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), dashboardViewId, 0);
                Iterator reportRows = reportDObj.getRows("DashboardViewToReportMapping", crit);
                boolean hasData = false;
                Number customReportModuleId = moduleIds.get(moduleNames.indexOf("CustomReport"));
                while(reportRows.hasNext()) {
                    hasData = true;
                    Row r = (Row)reportRows.next();
                    Number moduleId = (Number) r.get("MODULEID");
                    HashSet prevSelectedWidgets = moduleVsPrevSelectedWidgets.get(moduleId);
                    if (prevSelectedWidgets == null) {
                        prevSelectedWidgets = new HashSet();
                        moduleVsPrevSelectedWidgets.put(moduleId, prevSelectedWidgets);
                    }
                    Long selectedWidgetId = (Long)r.get("WIDGETID");
                    Object reportId = r.get("REPORTID");
                    if (reportId != null && customReportModuleId.equals(moduleId)) {
                        prevSelectedWidgets.add(selectedWidgetId +"_"+reportId);
                    }
                    else {
                        prevSelectedWidgets.add(selectedWidgetId);
                    }
                }
                return moduleVsPrevSelectedWidgets;
            }
            else {
                return Collections.EMPTY_MAP;
            }
        }
        return Collections.EMPTY_MAP;
    }

/**
 * Managerial dashboard utility: attaches widgets, reports and sharing rules to dashboard views,
 * validates access to those items, and loads custom app and custom report listings.
 */

	private boolean addWidgetReportsToDataObject(HttpServletRequest request, DataObject updateDObj, Object dashboardViewId, Object dvdId, DataObject dobj, JSONArray moduleSpecificDetailArr,List<Long> tableGraphWidgets) throws Exception{
		// Turns each module's details into DashboardViewToReportMapping rows for the view and adds
		// only the permitted ones. Totals are checked first. More entries than the allowed maximum
		// throws, and so does input where every entry is a custom app widget, including input with
		// no entries at all. Returns true when at least one row was added or an External module
		// was passed on.
		if(moduleSpecificDetailArr == null || moduleSpecificDetailArr.length() == 0){
			return false;
		}
		String[] idKeys = {"WIDGETID","REPORTID"};
		String[] jsonIdKeys = {"widgetid","reportid"};
		String moduleKey = "module";
		String detailsKey = "report_details";

		int inputJsonLen = moduleSpecificDetailArr.length();
		boolean hasValidReport = false;
		long numberOfWidgetsInDetailArr = 0;
		long numberOfCustomWidgets = 0;
		long maximumNumberOfWidgetsAllowed = WidgetUtil.getInstance().getMaxAllowedWidgetCount();
		for(int i=0;i<inputJsonLen;i++){
			JSONObject detailObj = moduleSpecificDetailArr.getJSONObject(i);
			long numberOfWidgetsInDetail = detailObj.getJSONArray(detailsKey).length();
			numberOfWidgetsInDetailArr += numberOfWidgetsInDetail;
			// Example: 2 default widgets and 3 custom app widgets count 5 in total and 3 custom; 5
			// minus 3 is not 0, so the input passes.
			numberOfCustomWidgets += detailObj.getString("module").equals("CustomWidget") ? numberOfWidgetsInDetail : 0;
		}
		if(numberOfWidgetsInDetailArr > maximumNumberOfWidgetsAllowed)
		{
			throw new Exception("Dashboard can have only "+maximumNumberOfWidgetsAllowed+" widgets");
		}
		else if(numberOfWidgetsInDetailArr - numberOfCustomWidgets == 0)
		{
			throw new Exception("Dashboard cannot have only Custom widgets");
		}
		// An existing view's table and graph widgets are unlinked before the new set is linked
		// again below.
		if(dvdId instanceof Long)
		{
			deAssociateTableGraphWidgets((Long) dvdId);
		}
		long userId = ServiceDeskUtil.getInstance().getUserId();
		for(int i=0;i<inputJsonLen;i++){
			JSONObject moduleJson = moduleSpecificDetailArr.getJSONObject(i);
			
			String moduleName = moduleJson.getString(moduleKey);
			int moduleNameIndex = moduleNames.indexOf(moduleName);
			// External is not a module row; its details go to the external URL method instead.
			if(moduleNameIndex < 0){
				if("External".equals(moduleName))
				{
					JSONArray detailsArr = moduleJson.getJSONArray(detailsKey);
					addExternalDashboardUrlInfo(request, updateDObj, dashboardViewId, detailsArr);
					hasValidReport = true;
				}
				else
				{
					logger.log(Level.WARNING, "ModuleName: {0} is invalid", moduleName);
				}
				continue;
			}
			DashboardReportAccessValidator accessValidator = "CustomReport".equals(moduleName) ? customReportValidator : "CustomWidget".equals(moduleName) ? customWidgetValidator : defaultReportValidator;
			Long moduleId =(Long) moduleIds.get(moduleNameIndex);
			JSONArray detailsArr = moduleJson.getJSONArray(detailsKey);
			for(int p=0;p<detailsArr.length();p++){
				Row reportMappingRow = new Row("DashboardViewToReportMapping");
				reportMappingRow.set("MODULEID", moduleId);
				reportMappingRow.set("DVDID", dvdId);
				boolean hasinputData = false;
				JSONObject rowJson = detailsArr.getJSONObject(p);
				// Either id may be given, and an entry with neither is dropped. Values are parsed
				// from their text, so 12 and "12" both work.
				for(int q=0;q<idKeys.length;q++){
					Object idVal = rowJson.opt(jsonIdKeys[q]);
					if(idVal != null){
						hasinputData = true;
						reportMappingRow.set(idKeys[q], Long.valueOf(Long.parseLong(idVal.toString())));
					}
				}
				if(hasinputData){
					if(accessValidator.isPermitted(moduleName, Long.valueOf(userId), (Number)reportMappingRow.get("WIDGETID"), (Number)reportMappingRow.get("REPORTID"))){
						hasValidReport = true;
						dobj.addRow(reportMappingRow);
						if("Table".equals(moduleName) || "Graph".equals(moduleName))
						{
							// An existing view links the widget at once; a new view collects it
							// for linking after its rows are saved.
							if(dvdId instanceof Long)
							{
								setDashboardId(Long.valueOf(rowJson.optLong("widgetid")),(Long) dvdId);
							}
							else
							{
								tableGraphWidgets.add(Long.valueOf(rowJson.optLong("widgetid")));
							}
						}
					}
					else{
						logger.log(Level.WARNING, "DashboardView report with widgetid : {0}, reportid: {1} not permitted or incorrect to create", new Object[]{reportMappingRow.get("WIDGETID"), reportMappingRow.get("REPORTID")});
					}
				}
			}
		}
		return hasValidReport;
	}

	/**
	 * Adds one share row for each valid type and id and returns whether any row was added. Empty
	 * types and ids of 0 or less, which optLong gives for a missing id, are skipped. Executive
	 * views accept any active user, and other views accept only technicians. Role, support group
	 * and user group lookups are loaded once per call, and a failing lookup counts the id as
	 * invalid.
	 */
	private boolean addSharingInfoToDataObject(Object dvdId, DataObject dobj, JSONArray shareInfoArr,boolean isExecutiveView){
		if(shareInfoArr == null){
			return false;
		}
		boolean hasAtleastOneRow = false;
		int len = shareInfoArr.length();
		Map userRoleMap = null ;
		DataObject supportgroupDO = null;
		ArrayList userGroupList = null;
		for (int i=0; i < len; i++) {
			JSONObject detail = shareInfoArr.optJSONObject(i);
			if(detail == null){
				continue;
			}
			String type = detail.optString("type");
			JSONArray idDetailJsonArr = detail.optJSONArray("details");
			for(int s=0; s< idDetailJsonArr.length(); s++){
				JSONObject idDetailJson = idDetailJsonArr.optJSONObject(s);
				Long id = idDetailJson.optLong("id");
				if(type.isEmpty() || id <= 0){
					continue;
				}

				Row sharedInfoRow = new Row("DashboardViewToUserMapping");
				sharedInfoRow.set("DVDID",dvdId);

				boolean isValidId = false;
				try{
					/*Checking if Id Exist For Respective Type*/
					switch (type) {
						case "SDUSER":
							if(isExecutiveView){
								isValidId = isActiveUser(id);
							}else{
								isValidId = ServiceDeskUtil.getInstance().isTechnicianCheck(id);
							}

							break;
						case "ORGROLE":
							// Id 1 is accepted without a lookup; other org roles go through
							// isRoleExist.
							isValidId = id == 1 ? true : isRoleExist(id);
							break;
						case "USERROLE":
							if(userRoleMap == null){
								userRoleMap = getUserRoleMap();
							}
							isValidId = isValidUserRoleId(id,userRoleMap);
							break;
						case "SUPPORTGROUP":
							if(supportgroupDO == null){
								supportgroupDO = getSupportGroupDO();
							}
							isValidId = isValidSupportGroupId(id,supportgroupDO);
							break;
						case "USERGROUP":
							if(userGroupList == null ){
								userGroupList = sdpBridge.getUserGroupList();
							}
							isValidId = isValidUserGroupId(id,userGroupList);
							break;
						default:
							break;

					}

				}catch (Exception e){
					e.printStackTrace();
				}
				if(isValidId){
					sharedInfoRow.set("REFERENCE_ID", id);
					sharedInfoRow.set("REFERENCE_TABLE", type);
					try{
						dobj.addRow(sharedInfoRow);
						hasAtleastOneRow = true;
					}catch (Exception ee){
						ee.printStackTrace();
					}
				}
				else{
					logger.log(Level.FINE, "Given id : {0} for type : {1} is not in allowed list", new Object[]{id,type});
				}
			}
		}
		return hasAtleastOneRow;
	}

	protected boolean isRoleExist(long orgId){
		return false;
	}

	protected String getOrgRoleName(Long orgRoleId){
		return "";
	}

	private boolean isValidUserId(Long refId,List<Long> allTechUserIdList) throws Exception{
		return allTechUserIdList.contains(refId);
	}

	/**
	 * Returns the first name followed by the mail address in brackets, in the form Name(mail), or
	 * an empty string when the user row is missing.
	 */
	private String getUserName(Long userId, DataObject activeUsersDO) throws Exception{
		StringBuilder name = new StringBuilder();
		if(activeUsersDO != null){
			Row userRow = activeUsersDO.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
			if(userRow != null){
				name.append((String)userRow.get("FIRST_NAME"));
				String mailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
				if(mailId != null && !mailId.isEmpty()){
					name.append("("+mailId+")");
				}
			}
		}
		return name.toString();
	}

	private boolean isValidUserRoleId(Long refId,Map userRoleMap){
		return userRoleMap != null && userRoleMap.containsKey(refId);
	}

	/**
	 * An unknown role or a null map gives an empty name.
	 */
	private String getUserRoleName(Long roleId,Map userRoleMap){
		String name = null;
		if(userRoleMap != null){
			name = (String) userRoleMap.get(roleId);
		}
		return name != null ? name : "";
	}


	/**
	 * A support group is valid when it has a Queue_Technician row in the given object.
	 */
	private boolean isValidSupportGroupId(Long refId,DataObject supportgroupDO) throws Exception{
		Row row = null;
		if(supportgroupDO != null){
			row = supportgroupDO.getRow("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician","QUEUEID"),refId,QueryConstants.EQUAL));
		}
		return row != null;
	}

	private String getSupportGroupName(Long queueId,DataObject allQueuesDO) throws Exception{
		String name = null;
		if(allQueuesDO != null){
			Row queueRow = allQueuesDO.getRow("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),queueId,QueryConstants.EQUAL));
			if(queueRow != null){
				name = (String) queueRow.get("QUEUENAME");
			}
		}
		return name != null ? name : "";
	}

	private boolean isValidUserGroupId(Long refId,ArrayList userGroupList){
		return userGroupList != null && userGroupList.contains(refId);
	}

	/**
	 * Validators for access permissions to dashboard widgets and reports.
	 */

	private class DefaultReportAccessValidator implements DashboardReportAccessValidator{

		/**
		 * Table and Graph widgets are allowed for their owner, or for SDAdmin when the widget is
		 * Public or Shared. Other modules need the module's role with the module enabled, or
		 * project access for Project, and the widget id must be one of that module's widgets.
		 * Errors give false.
		 */
		@Override
		public boolean isPermitted(String module, Long userId, Number widgetId, Number reportId) {
			boolean status = false;
			try{
				/*Different permissions for User widget in table and graph*/
				if("Table".equals(module) || "Graph".equals(module)){
					long widgetOwner = DashBoardUtil.getInstance().getWidgetOwner(widgetId.longValue());
					if(widgetOwner == userId) return true;
					String widgetShareType = DashBoardUtil.getInstance().getWidgetShareType(widgetId.longValue());
					boolean isSharedWidget = "Public".equals(widgetShareType) || "Shared".equals(widgetShareType);
					if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && isSharedWidget){
						return true;
					}
					return false;
				}
				// && binds tighter than ||, so the project check alone is also enough.
				status = ServiceDeskUtil.getInstance().isUserContainsRole(moduleVsRoleMapping.get(module),userId) && ServiceDeskUtil.getInstance().isModuleEnabled(moduleNameVsNormalizedNameMapping.get(module)) || ("Project".equals(module) && sdpBridge != null && sdpBridge.isUserAllowedToViewProjectsTab());
				if(!status) return status;
				Map<Integer,DashBoardWidgetDetailsEnum> widgetEnumMap = moduleWiseDashboardWidgetMap.get(module);
				if(widgetEnumMap != null){
					status = widgetEnumMap.containsKey(widgetId.intValue());
					return status;
				}
				return false;
			}
			catch(Exception e){
				e.printStackTrace();
				return status;
			}
		}

	}
	/**
	 * A custom report widget is allowed when its ReportWidget row matches both ids and the user
	 * either created it or it is public. A missing id gives false.
	 */
	private class CustomReportAccessValidator implements DashboardReportAccessValidator{

		@Override
		public boolean isPermitted(String module, Long userId, Number widgetId, Number reportId) {
			boolean status = false;
			if(widgetId == null || reportId == null) return false;
			try{
				DataObject reportWidgetDO = WidgetUtil.getInstance().getWidgetConfigurationFromCache();
				Criteria firstCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"),userId,QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), true, QueryConstants.EQUAL));
				Criteria secondCriteria = new Criteria(Column.getColumn("ReportWidget", "WIDGETID"),widgetId ,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ReportWidget", "REPORTID"),reportId,QueryConstants.EQUAL));
				secondCriteria = secondCriteria.and(firstCriteria);
				status = reportWidgetDO.getRow("ReportWidget", secondCriteria) != null;
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return status;
		}

	}

	protected DataObject getSupportGroupDO()throws Exception{
		return null;
	}
	protected boolean isAnyViewSharedBySupportGroupForUser(DataObject dobj,Join dashboardToUserQueueMapJoin,Long loginId)throws Exception{
		return false;
	}
	protected boolean isAnyViewSharedByUserGroupForUser(DataObject dobj,Join dashboardToUserUserMapJoin,Long loginId)throws Exception{
		return false;
	}

	protected Long getDeptHeadOrgRoleId()
	{
		return null;
	}

	protected Map getUserRoleMap()
	{
		return null;
	}

	protected DataObject getAllQueuesDO()throws Exception{
		return null;
	}

	/**
	 * Lists every custom report widget the user has and marks those already on the view. Returns
	 * an empty object when there are none.
	 */
	JSONObject getModuleBasedCustomReportListing(Map<Number,HashSet> moduleVsSelectedWidgets) throws Exception {
		HashSet customReportModuleReportIds = moduleVsSelectedWidgets.get(moduleIds.get(moduleNames.indexOf("CustomReport")));

		List<Map> customReportDetails = WidgetUtil.getInstance().getAllCustomWidgetDetailsForUser();
		JSONObject customJson = new JSONObject();
		JSONArray customReportJsonArr = new JSONArray();
		String isSelectedKey = "is_selected";
		boolean shouldCheckExistance = customReportModuleReportIds != null && !customReportModuleReportIds.isEmpty();
		for(Map rowData : customReportDetails){
			JSONObject details = new JSONObject(rowData);
			Object widId = details.opt("widgetid");
			Object repId = details.opt("reportid");
			// Picks are stored as widget_report strings, so the same form is built here for the
			// match.
			if(widId != null && repId != null && shouldCheckExistance && customReportModuleReportIds.contains(widId+"_"+repId)){
				details.put(isSelectedKey, true);
			}
			customReportJsonArr.put(details);
		}
		if(customReportJsonArr.length() > 0){
			customJson.put("module", "CustomReport").put("report_details", customReportJsonArr);
		}
		return customJson;
	}

	/**
	 * Lists custom apps by name and id and marks apps already on the view. Returns an empty object
	 * when none come back.
	 */
	JSONObject getCustomModuleApps(Map<Number,HashSet> moduleVsSelectedWidgets) throws Exception {
		HashSet customAppIds = moduleVsSelectedWidgets.get(moduleIds.get(moduleNames.indexOf("CustomWidget")));
		JSONObject customModuleJson = new JSONObject();
		JSONArray customApps = getCustomAppWidgetDetails();
		JSONArray customReportJsonArr = new JSONArray();
		String isSelectedKey = "is_selected";
		boolean shouldCheckExistance = customAppIds != null && !customAppIds.isEmpty();
		if(customApps!=null){
			for(Object rowData : customApps){
				JSONObject details = new JSONObject();
				String wdg_name = ((EntityBeanObject) rowData).getString("name");
				details.put("name", wdg_name);
				details.put("widgetid",((EntityBeanObject) rowData).getString("id"));
				if(shouldCheckExistance && customAppIds!=null && customAppIds.contains(((JSONObject) rowData).getLong("id"))){
					details.put(isSelectedKey, true);
				}
				customReportJsonArr.put(details);
			}

		}
		if(customReportJsonArr.length() > 0){
			customModuleJson.put("module", "CustomWidget").put("report_details", customReportJsonArr);
		}
		return customModuleJson;
	}

	public JSONArray getCustomAppWidgetDetails() throws Exception {
		return getCustomAppWidgetDetails( null );
	}

	/**
	 * Fetches the user's custom apps for the dashboard location through the API layer. Returns
	 * null when custom widgets are off, the bridge is missing, the call fails or the list is
	 * empty.
	 */
	public JSONArray getCustomAppWidgetDetails(Long entityId) throws Exception {
		APIRequest apiRequest = null;
		if(sdpBridge == null || !sdpBridge.isCustomWidgetEnabled()){
			return null;
		}
		apiRequest = SDPAPIUtil.invokeConvenienceOperation("custom_app", null, "/custom_app/_location_based", EntityOperation.GET, new JSONObject().put("for", "dashboard"), ServiceDeskUtil.getInstance().getUserId(), "location_based", null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, null,  Boolean.TRUE);
		if (apiRequest != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
			JSONObject responseObject = apiRequest.result.getResultJSON(EntityOperation.GET);
			if(responseObject.getJSONObject("custom_app").getJSONArray("custom_app").length()!=0){
				return responseObject.getJSONObject("custom_app").getJSONArray("custom_app");
			}
		}
		return  null;
	}

	public ArrayList getCustomAppWidgetDetailsForDashboard() throws Exception {
		return getCustomAppWidgetDetailsForDashboard(null);
	}

	/**
	 * Returns one field map per custom app. When a list is given, each app's custom_<id> key is
	 * appended to it for the layout code.
	 */
	public ArrayList getCustomAppWidgetDetailsForDashboard(List customAppWidgetIds) throws Exception{
		ArrayList widgetList = new ArrayList();
		JSONArray custom_app = getCustomAppWidgetDetails();
		if(custom_app != null && custom_app.length() > 0){
			Iterator itr = custom_app.iterator();
			while (itr.hasNext()) {
				HashMap<String,String> map= getRequiredWidgetDetails((JSONObject) itr.next());
				widgetList.add(map);
				if(customAppWidgetIds != null){
					customAppWidgetIds.add(map.get("customwidgetid"));
				}
			}
		}
		return  widgetList;
	}


    /**
     * customwidgetid carries the custom_ prefix that layout keys use, while actualWidgetId repeats
     * the bare id.
     */
    HashMap<String, String> getRequiredWidgetDetails(JSONObject app) throws Exception
    {

        JSONObject custom_widget = app.getJSONObject("custom_widget");
        HashMap<String,String> map =new HashMap<String, String>();
        String widget_name = app.getString("name");
        map.put("is_enabled", app.get("is_enabled").toString());
        //To ensure that the widget id should not have the prefix 'custom_'
        map.put("widgetid",  app.getString("id"));
        map.put("actualWidgetId", app.getString("id") );
        map.put("widgetname",  widget_name);
        map.put("widget_displayname", widget_name);
        map.put("widgetDescription", custom_widget.optString("description"));
        map.put("url", app.getString("url"));
        map.put("customwidgetid", "custom_" + app.getString("id"));
        map.put("isgraph", "false");
        map.put("module", "CustomWidget");

        return map;
    }

    protected void removeCustomizationDimentions(Long userId, String name) {
    }

    protected JSONArray getExternalDashboardUrlInfo (Long dashboardViewId) throws Exception {
        return new JSONArray();
    }

    protected void addExternalDashboardUrlInfo(HttpServletRequest request, DataObject dobj, Object viewIdOrUVHID, JSONArray detailsArr) throws Exception {
    }

    protected void updateExternalUrlInfoViewName(Long dashboardViewId) throws Exception {
    	
    }
    
    /**
     * PRIVATE and EXECUTIVE_PRIVATE views may be customized only by their creator, and every other
     * view only by SDAdmin or SDSiteAdmin. Errors and unknown views give false.
     */
    protected boolean isUserAllowedForCustomization(Long dashboardViewId) {
        boolean permitted = false;
        try {
            DataObject dobj = getManagerialDashboardReportsDObj();
            if (dobj != null && !dobj.isEmpty()) {
                Criteria crit = new Criteria (new Column("ManagerialDashboardDetails", "MDVID"), dashboardViewId, QueryConstants.EQUAL);
                Row detailsRow = dobj.getRow("ManagerialDashboardDetails", crit);
                if (detailsRow != null) {
                    Long viewOption = (Long) detailsRow.get("VIEWOPTION");
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    if (viewOption == PRIVATE || viewOption == EXECUTIVE_PRIVATE) {
                        Row ViewDefinitionRow = dobj.getRow("DashboardViewDefinition", crit);
            if (ViewDefinitionRow != null) {
                Long ownerId = (Long) ViewDefinitionRow.get("CREATEDBY");
                permitted = ownerId.equals(userId);
                        }
                    } else {
                        permitted = (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"));
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return permitted;
    }

    protected String updateWidgetDimensionDetails(String viewName, Long ownerOfView, String newConfig) {
        return "";
    }

    /**
     * Checks customization rights first. It then either updates widget dimensions alone, when the
     * UpdateWidgetDimension attribute is set, or saves the whole configuration under the view's
     * owner.
     */
    public String saveCustomization(HttpServletRequest request, Long dashboardViewId, String newConfig) throws Exception {
        if(!isUserAllowedForCustomization(dashboardViewId)) {
            throw new javax.naming.NoPermissionException("User do not have permission to save customization for Dashboard View : "+dashboardViewId);
        }
        String viewName = "DashboardView_"+dashboardViewId;
        Long ownerOfView = getDashboardViewOwner(dashboardViewId);
        if(request.getAttribute("UpdateWidgetDimension") != null) { // when updating widget dimension alone
            return updateWidgetDimensionDetails(viewName, ownerOfView, newConfig);
        }
        return  saveCustomization(request, ownerOfView, viewName, newConfig);
    }

    public String saveCustomization(HttpServletRequest request, Long ownerOfView, String viewName, String newConfig){
        return saveCustomizationInDB(request, ownerOfView, viewName, newConfig );
    }

    public String getDashboardCustomizationJSON(Long dashboardViewId) throws Exception {
        Long ownerOfView = getDashboardViewOwner(dashboardViewId);
        String viewName = "DashboardView_"+dashboardViewId;
        return getDashboardCustomizationFromDB(ownerOfView, viewName);
    }

    public String getDashboardCustomizationJSON(String viewName) {
        return getDashboardCustomizationFromDB(null, viewName);
    }

    /**
     * Only values 1 to 4 are stored; any other value is ignored.
     */
    public void setDashboardBGColor(int num) {
        try {
            if(num > 0 && num <= 4) {
                ServiceDeskUtil.getInstance().setUserPreference(AuthenticationUtil.getAccountID(), "DASHBOARD-BGCOLOR", num);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Defaults to 1 when nothing is stored or the stored value cannot be parsed.
     */
    public int getDashboardBGColor() {
        int prefBGColor = 1;
        try {
            String val = ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID(), "DASHBOARD-BGCOLOR");
            if (val != null) {
                prefBGColor = Integer.parseInt(val);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return prefBGColor;
    }

    public void setDashboardLayout(boolean wideLayout) {
        try {
            ServiceDeskUtil.getInstance().setUserPreference(AuthenticationUtil.getAccountID(), "DASHBOARD-WIDE_LAYOUT", wideLayout);
        } catch (Exception ee){
            ee.printStackTrace();
        }
    }

    /**
     * Defaults to the wide layout when nothing is stored or the read fails.
     */
    public boolean isWideDashboardLayout() throws Exception {
        String wideLayout = "true";
        try {
            wideLayout = ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID(), "DASHBOARD-WIDE_LAYOUT");
        } catch (Exception ee){
            ee.printStackTrace();
        }
        return (wideLayout != null) ? Boolean.parseBoolean(wideLayout) : true;
    }

    /**
     * Customizations are stored under the owner and a DashboardView_<MDVID> name, the same key
     * that saveCustomization uses.
     */
    private boolean isDashboardCustomizationExists(Long dashboardViewId) throws Exception {
        Long ownerOfView = getDashboardViewOwner(dashboardViewId);
        String viewName = "DashboardView_"+dashboardViewId;
        return isCustomizationExistsInDB(ownerOfView, viewName);
    }

    // Default implementations for storing and loading dashboard customization
    protected String getDashboardCustomizationFromDB(Long ownerOfView, String viewName) {
        return "";
    }

    protected String saveCustomizationInDB(HttpServletRequest request, Long ownerOfView, String viewName, String newConfig) {
        return  "";
    }

    protected boolean isCustomizationExistsInDB(Long userId, String view) throws Exception {
        return false;
    }

    protected JSONObject getExternalUtlInfoJson (Long dashboardViewId) throws Exception {
        JSONObject urlInfoJson = new JSONObject();
        urlInfoJson.put("NewExtUrlInfo", new JSONObject());
        urlInfoJson.put("RemovedExtUrlInfo", new JSONArray());
        urlInfoJson.put("ExtUrlInfo", new JSONObject());
        return urlInfoJson;
    }

    protected JSONObject getDashboardDimensionInfo(Long owner, String viewName) throws Exception {
        return null;
    }

    protected void removeDashboardDimensionInfo(Long owner, String viewName) throws Exception {
    }

    protected void saveNumberOfColumns(Long dashboardId, long ownerOfView, String viewName, int max_cols, int min_height) throws  Exception{

    }

    protected int getDashboardNumberOfColumns(long dashboardViewId) throws Exception {
        return -1;
    }

    protected int getDashboardMinHeight(long dashboardViewId) throws Exception {
        return -1;
    }

    public int getDefaultAndCustomWidgetsCount(long userId, String dashboardViewName) throws Exception {
        return -1;
    }

    public int getExternalWidgetCount(long userId, String dashboardViewName) throws Exception {
        return 0;
    }
    public ArrayList<Long> getOrgRolesForUser(long userId) {
        return null;
    }

    /**
     * Collects the dashboard ids that hold widgets the user can see: widgets shared to the user,
     * their roles, support groups, org roles or user groups, and for technicians also public
     * widgets and their own. The results are cached per user, together with a dashboard-to-widgets
     * map that isWidgetShared reads. Returns those ids merged with viewIds, without duplicates and
     * in no fixed order. On error, viewIds comes back as given.
     */
    public List<String> getWidgetShared(List<String> viewIds) {
        try {
            if(ServiceDeskUtil.getInstance().isAssetBuild()) {
                return viewIds;
            }
            long userId = ServiceDeskUtil.getInstance().getUserId();
            List<String> dashIds = (List<String>) CacheUtil.getFromLRUCache("WIDGET_SHARED_DASHBOARDS", userId);
            if (dashIds == null) {
                dashIds = new ArrayList<String>();
                Hashtable userRoleMap = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
                // A separate bridge instance is loaded here, apart from the field.
                AeSdpBridgeInterface sdpBridge =(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                ArrayList<Long> userGroupIds = sdpBridge.getUserGroupsForUser(userId);
                if (userGroupIds == null) {
                    userGroupIds = new ArrayList<Long>();
                }
                Object[] supObj = sdpBridge.getUserQueueIDs(userId);
                ArrayList<Long> supportGroups = new ArrayList<Long>();
                for (Object obj : supObj) {
                    supportGroups.add((Long) obj);
                }
                ArrayList<Long> orgIds = new ArrayList<Long>();
                JSONObject getJson = sdpBridge.getOrgRolesForUserId(userId, true);
                JSONArray orgroles = getJson.optJSONArray("orgroles");
                if (orgroles != null) {
                    int orgRolesCount = orgroles.length();
                    for (int i = 0; i < orgRolesCount; i++) {
                        JSONObject role = orgroles.optJSONObject(i);
                        if (role != null) {
                            JSONArray roleDetails = role.optJSONArray("role_details");
                            int rolesCount = roleDetails.length();
                            for (int j = 0; j < rolesCount; j++) {
                                long id = roleDetails.optJSONObject(j).optLong("id");
                                orgIds.add(id);
                            }
                        }
                    }
                }
                SelectQueryImpl select = new SelectQueryImpl(Table.getTable("WidgetDefinition"));
                select.addSelectColumn(Column.getColumn("WidgetDefinition", "WIDGETID"));
                Column refType = Column.getColumn("WidgetShared", "REFERENCE_TYPE");
                Criteria refType_tech = new Criteria(refType, "user", QueryConstants.EQUAL);
                Criteria refType_role = new Criteria(refType, "userRole", QueryConstants.EQUAL);
                Criteria refType_supGrp = new Criteria(refType, "supportGroup", QueryConstants.EQUAL);
                Criteria refType_orgRole = new Criteria(refType, "orgRole", QueryConstants.EQUAL);
                Criteria refType_userGrp = new Criteria(refType, "userGroup", QueryConstants.EQUAL);
                Column refId = Column.getColumn("WidgetShared", "REFERENCE_ID");
                Criteria refId_tech = new Criteria(refId, userId, QueryConstants.EQUAL);
                Criteria refId_role = new Criteria(refId, userRoleMap.keySet().toArray(), QueryConstants.IN);
                Criteria refId_supGrp = new Criteria(refId, supportGroups.toArray(), QueryConstants.IN);
                Criteria refId_orgRole = new Criteria(refId, orgIds.toArray(), QueryConstants.IN);
                Criteria refId_userGrp = new Criteria(refId, userGroupIds.toArray(), QueryConstants.IN);
                Criteria publicWidget = new Criteria(Column.getColumn("WidgetShareMapping", "SHARE_TYPE"), "Public", QueryConstants.EQUAL);
                Criteria sharedWidget = new Criteria(Column.getColumn("WidgetShareMapping", "SHARE_TYPE"), "Shared", QueryConstants.EQUAL);
                Criteria createdByCriteria = new Criteria(Column.getColumn("WidgetDefinition", "CREATEDBY"), (Long) userId, QueryConstants.EQUAL);
                String[] widgetIdCol = {"WIDGETID"};
                Join widgetDefJoin = new Join("WidgetDefinition", "WidgetShareMapping", widgetIdCol, widgetIdCol, 1);
                select.addJoin(widgetDefJoin);
                String[] joinCol = {"SHAREID"};
                Join join = new Join("WidgetShareMapping", "WidgetShared", joinCol, joinCol, 1);
                select.addJoin(join);
                // Each reference type is paired with its own ids, so a role id cannot match a
                // support group row.
                Criteria refTypeId = refType_tech.and(refId_tech).or(refType_role.and(refId_role)).or(refType_supGrp.and(refId_supGrp)).or(refType_orgRole.and(refId_orgRole)).or(refType_userGrp.and(refId_userGrp));
                Criteria criteria = sharedWidget.and(refTypeId);
                if ("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                    criteria = publicWidget.or(createdByCriteria).or(criteria);
                }
                select.setCriteria(criteria);
                DataObject dataObject = DataAccessUtil.getInstance().get(select);
                Iterator it = dataObject.getRows("WidgetDefinition");
                Hashtable<String, List<Long>> widgetIds = new Hashtable<String, List<Long>>();
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    long widgetId = (long) row.getLong("WIDGETID");
                    // String.valueOf on a null Long gives "null", which marks widgets that belong
                    // to no dashboard.
                    String dashboardId = String.valueOf(getDashboardId(widgetId));
                    // Default dashboards already in viewIds are not added twice.
                    if (!"null".equals(dashboardId) && !dashIds.contains(dashboardId)) {
                        String defaultDashboardName = this.defaultDashboardIds.optString(dashboardId);
                        if (defaultDashboardName == null || viewIds.indexOf(defaultDashboardName) == -1) {
                            dashIds.add(dashboardId);
                        }
                    }
                    // Widgets are grouped by dashboard id, the "null" key included, for
                    // isWidgetShared.
                    if (!widgetIds.containsKey(dashboardId)) {
                        widgetIds.put(dashboardId, new ArrayList<Long>());
                    }
                    List<Long> ids = widgetIds.get(dashboardId);
                    ids.add(widgetId);
                }
                List<String> tableNames = new ArrayList<String>();
                tableNames.add("WidgetDefinition");
                tableNames.add("WidgetShared");
                tableNames.add("WidgetShareMapping");
                tableNames.add("SDAuthorizedRole");
                tableNames.add("OrganizationRoleToUserMapping");
                tableNames.add("Queue_Technician");
                tableNames.add("UserGroups");
                tableNames.add("UserDepartment");
                tableNames.add("SDUser");
                tableNames.add("AaaUser");
                tableNames.add("AaaContactInfo");
                CacheUtil.addToLRUCache("WIDGET_SHARED_DASHBOARDS", userId, dashIds, tableNames);
                CacheUtil.addToLRUCache("WIDGET_SHARED_LIST", userId, widgetIds, tableNames);
            }
            List<String> allIds = new ArrayList<String>();
            allIds.addAll(dashIds);
            allIds.addAll(viewIds);
            Set<String> idSet = new HashSet<String>(allIds);
            allIds = new ArrayList<String>(idSet);
            return allIds;
        }catch (Exception ex) {
            ex.printStackTrace();
            return viewIds;
        }
    }

    /**
     * Returns the dashboard id a widget belongs to, or null when it has none. The whole
     * widget-to-dashboard map is cached as strings, and optLong gives 0 for a widget missing from
     * it, which becomes null. Example: widget 12 stored with dashboard 7 gives 7.
     */
    public Long getDashboardId(long widgetId){
        Long dashboardId = null;
        try {
            JSONObject widgetDashboardMapping = (JSONObject)  CacheUtil.getFromCache("DASHBOARD_WIDGETID_MAPPING");
            if(widgetDashboardMapping == null || widgetDashboardMapping.isEmpty()) {
                SelectQueryImpl select = new SelectQueryImpl(Table.getTable("WidgetDefinition"));
                select.addSelectColumn(Column.getColumn("WidgetDefinition", "WIDGETID"));
                select.addSelectColumn(Column.getColumn("WidgetDefinition", "DASHBOARDID"));
                DataObject dataObject = DataAccessUtil.getInstance().get(select);
                Iterator it = dataObject.getRows("WidgetDefinition");
                widgetDashboardMapping = new JSONObject();
                while(it.hasNext()){
                    Row row = (Row) it.next();
                    widgetDashboardMapping.put(String.valueOf(row.getLong("WIDGETID")),String.valueOf(row.getLong("DASHBOARDID")));
                }
                ArrayList cacheTables = new ArrayList();
                cacheTables.add("WidgetDefinition");
                CacheUtil.addToCache("DASHBOARD_WIDGETID_MAPPING",widgetDashboardMapping,cacheTables);
            }
            if(widgetDashboardMapping == null){
                return dashboardId;
            }
            dashboardId = widgetDashboardMapping.optLong(String.valueOf(widgetId));
            if(dashboardId != 0){
                return dashboardId;
            }else{
                return null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return dashboardId;
    }

    private void setDashboardId(List<Long> widgetIds, Long dashboardId){
        int widgetCount = widgetIds.size();
        for(int i =0; i < widgetCount;i++){
            setDashboardId(widgetIds.get(i), dashboardId);
        }
    }

    /**
     * Links a table or graph widget to a view, and sets ISPUBLIC to true only when the widget's
     * share type is Public.
     */
    private void setDashboardId(Long widgetId,Long dashboardId){
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("WidgetDefinition");
            updateQuery.setUpdateColumn("DASHBOARDID",dashboardId);
            String shareType = DashBoardUtil.getInstance().getWidgetShareType(widgetId);
            boolean changeToPublic = "Public".equals(shareType);
            updateQuery.setUpdateColumn("ISPUBLIC",changeToPublic);
            updateQuery.setCriteria(new Criteria(Column.getColumn("WidgetDefinition","WIDGETID"),widgetId,QueryConstants.EQUAL));
            ResourcesUtil.getInstance().update(updateQuery);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlinks every widget of the view. When the view is PUBLIC or SHARED, those widgets are also
     * made public.
     */
    private void deAssociateTableGraphWidgets(Long dashboardId){
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("WidgetDefinition");
            updateQuery.setUpdateColumn("DASHBOARDID",null);
            long shareType = ManagerialDashBoardUtil.getInstance().getDashboardShareType(dashboardId);
            boolean changeToPublic = shareType == PUBLIC || shareType == SHARED;
            if(changeToPublic) {
                updateQuery.setUpdateColumn("ISPUBLIC",true);
            }
            updateQuery.setCriteria(new Criteria(Column.getColumn("WidgetDefinition","DASHBOARDID"),dashboardId,QueryConstants.EQUAL));
            ResourcesUtil.getInstance().update(updateQuery);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the view's VIEWOPTION, or 0 when the view is unknown or the read fails.
     */
    public long getDashboardShareType(Long dashboardId){
        try {
            DataObject dobj = getManagerialDashboardReportsDObj();
            Criteria dboardCrit = new Criteria(Column.getColumn("ManagerialDashboardDetails", "DVDID"), dashboardId, QueryConstants.EQUAL);
            Row dashboardDetailRow = dobj.getRow("ManagerialDashboardDetails", dboardCrit);
            if(dashboardDetailRow == null){
                return 0;
            }
            long viewOption = (Long) dashboardDetailRow.get("VIEWOPTION");
            return viewOption;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }


    /**
     * Maps an MDVID to its DVDID. Any other value, such as a default view name or an id with no
     * detail row, comes back unchanged. Example: "12" whose DVDID is 7 gives "7", and "Dashboard1"
     * gives "Dashboard1".
     */
    public String getDVDID(String mdvid){
        try {
            DataObject dobj = getManagerialDashboardReportsDObj();
            Criteria dboardCrit = new Criteria(Column.getColumn("ManagerialDashboardDetails", "MDVID"), mdvid, QueryConstants.EQUAL);
            Row dashboardDetailRow = dobj.getRow("ManagerialDashboardDetails", dboardCrit);
            if(dashboardDetailRow == null){
                return mdvid;
            }
            return String.valueOf(dashboardDetailRow.getLong("DVDID"));
        } catch (DataAccessException e) {
            return mdvid;
        }catch (Exception ex) {
            ex.printStackTrace();
            return mdvid;
        }
    }

    /**
     * The reverse of getDVDID; values with no detail row come back as given.
     */
    private String getMDVID(String dvdid){
        try {
            DataObject dobj = getManagerialDashboardReportsDObj();
            Criteria dboardCrit = new Criteria(Column.getColumn("ManagerialDashboardDetails", "DVDID"), dvdid, QueryConstants.EQUAL);
            Row dashboardDetailRow = dobj.getRow("ManagerialDashboardDetails", dboardCrit);
            if(dashboardDetailRow != null){
                return String.valueOf(dashboardDetailRow.getLong("MDVID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dvdid;
    }

    /**
     * Matches the widgets that preCalculateWidgetDimension places at full width: Table widgets and
     * the DrillDownAnalysis default widget. A row with an unknown module is not full width.
     */
    private boolean isFullWidthMappingRow(Row mappingRow, JSONObject widgetNameIDMapping) {
        int moduleIdIndex = this.moduleIds.indexOf(mappingRow.get("MODULEID"));
        if (moduleIdIndex < 0) {
            return false;
        }
        String moduleName = this.moduleNames.get(moduleIdIndex);
        Object widgetId = mappingRow.get("WIDGETID");
        return "Table".equals(moduleName) || (this.defaultModules.contains(moduleName) && String.valueOf(widgetId).equals(widgetNameIDMapping.optString("DrillDownAnalysis")));
    }

    /**
     * Searches the cached dashboard-to-widgets map for this widget id, and fills the cache first
     * on a miss.
     */
    public boolean isWidgetShared(long widgetId) throws Exception{
        boolean isAuthorized =  false;
        long userId = ServiceDeskUtil.getInstance().getUserId();
        Hashtable<String, List<Long>> widgetIds = (Hashtable<String, List<Long>>) CacheUtil.getFromLRUCache("WIDGET_SHARED_LIST", userId);
        if (widgetIds == null) {
            getWidgetShared(new ArrayList<String>());
            widgetIds = (Hashtable<String, List<Long>> ) CacheUtil.getFromLRUCache("WIDGET_SHARED_LIST", userId);
        }
        if (widgetIds != null && !widgetIds.isEmpty()) {
            for(String key : widgetIds.keySet()){
                List<Long> ids = widgetIds.get(key);
                for(long id : ids){
                    if( id == widgetId){
                        isAuthorized = true;
                        break;
                    }
                }
                if( isAuthorized){
                    break;
                }
            }
        }
        return isAuthorized;
    }

	public boolean isHomeTabAccessible(Long homeTabId) {
		return false;
	}
}
