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

public class ManagerialDashBoardUtil {

	private static Logger logger=Logger.getLogger(ManagerialDashBoardUtil.class.getName());
	private Map<String, Map<Integer, DashBoardWidgetDetailsEnum>> moduleWiseDashboardWidgetMap = null;
	private final List<String> defaultModules;
	public List<String> moduleNames = null;
	public List<Number> moduleIds = null;
	private final String base_url;
	AeSdpBridgeInterface sdpBridge = null;
	private HashMap<String, String> moduleVsRoleMapping = null;
	private HashMap<String, String> moduleNameVsNormalizedNameMapping = null;
	private HashMap<String, DashBoardWidgetDetailsEnum> dashboardReportNameVsWidgetEnumMap = null;
	public HashMap<Integer, String> dashboardwidgetIdVsModuleName = null;
	private DashboardReportAccessValidator defaultReportValidator = null;
	private DashboardReportAccessValidator customReportValidator = null;
	private DashboardReportAccessValidator customWidgetValidator = null;
	protected boolean limitedShareView = false;
	private final List<String> defaultViews;
	/**
	 * These initializers call overridable methods, so they run before the constructor body and
	 * before any subclass field is set. The loop below reads them, and the i18n keys line up with
	 * the names by index, nine each.
	 */
	private final String[] defaultViewNames = getDefaultViewNamesForInit();
	private final String[] defaultViewI18nKeys = getDefaultViewI18nKeysForInit();
	public final JSONObject defaultDashboardIds = new JSONObject();
	
	public static final long PRIVATE             = 1;
	public static final long EXECUTIVE           = 2;
	public static final long PUBLIC              = 3;
	public static final long SHARED              = 4;
	public static final long EXECUTIVE_PRIVATE   = 5;
	public static final long IS_DEFAULT          = 6;
	protected static final String SHARED_TO_SDUSER		       = "SDUSER";
	protected static final String SHARED_TO_ORGROLE		       = "ORGROLE";
	protected static final String SHARED_TO_USERROLE	       = "USERROLE";
	protected static final String SHARED_TO_SUPPORTGROUP       = "SUPPORTGROUP";
	protected static final String SHARED_TO_USERGROUP          = "USERGROUP";
	
	protected ManagerialDashBoardUtil(){
		defaultModules = DashBoardWidgetDetailsEnum.getUnmodifiedModuleNameList();
		base_url = "/DashBoardView.do?action=chartData";
		defaultReportValidator = new DefaultReportAccessValidator();
		customReportValidator = new CustomReportAccessValidator();
		customWidgetValidator = new CustomWidgetAccessValidator();
		// Only these four names are returned bare by the view chooser. Every other id gets the
		// "DashboardView_" prefix. This list is shorter than the one getDefaultViews returns.
		defaultViews = Arrays.asList(new String[] {"Dashboard1", "BirdsView", "assetHome", "ProjectHome" });
		
		int defViewCount = defaultViewNames.length;
		for(int i = 0; i < defViewCount; i++) {
			long dashId = getDefaultDashboardId(defaultViewNames[i]);
			// Dashboard ids become string keys mapped to view names. Where two names yield the
			// same id, the name put last wins.
			defaultDashboardIds.put(String.valueOf(dashId), defaultViewNames[i]);
		}
		initModuleWiseDashboardWidgetMap();
		initModuleData();
		try {
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				// Loaded by name so the bridge exists only in service desk builds. Elsewhere it
				// stays null, and the project tab checks treat null as not allowed.
				sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected String[]  getDefaultViewNames(){
		return defaultViewNames;
	}
	
	public List<String>  getDefaultViews(){
		return Arrays.asList(new String[] {"Dashboard1", "BirdsView", "assetHome", "ProjectHome","MSP_Executive","Customer","AllBU"});
	}
	
	protected String[] getDefaultViewNamesForInit() {
		return new String[] { "Dashboard1", "BirdsView", "assetHome", "ProjectHome", "BirdsView", "BirdsView", "MSP_Executive", "Customer", "AllBU" };
	}
	public String[] getDefaultViewI18nKeysForInit(){
		return new String[] {"sdp.admin.leftpanel.helpdesk","sdp.home.dashboard.problemchange","sdp.inventory.wsDetailView.tabHeader.assets","sdp.header.projects","sdp.home.dashboard.change","sdp.home.dashboard.problem","sdp.msp.dashboard.name","sdp.dc.dcmenus.admin.som","sdp.admin.departmentsettings.departments.all"};
	}
	
	protected Long getDashboardViewOwner (Long dashboardViewId) throws Exception {
		Long ownerId = null;
		DataObject dobj = getManagerialDashboardReportsDObj();
		if (dobj != null && !dobj.isEmpty()) {
			// Returns null when there is no dashboard data or no row matches.
			dashboardViewId = Long.parseLong(getDVDID(String.valueOf(dashboardViewId)));
			Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "DVDID"), dashboardViewId, 0);
			Row viewDefinitionRow = dobj.getRow("DashboardViewDefinition", crit);
			if (viewDefinitionRow != null) {
				ownerId = (Long) viewDefinitionRow.get("CREATEDBY");
			}
		}
		return ownerId;
	}
	
	public boolean doShowDashboardHeaderTab() {
		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			if (sdUtil.isUserContainsRole("SDAdmin")) {
				return true;
			} else if ("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
				// A technician with none of these view roles is refused outright. One with any of
				// them and at least one permitted view is allowed. Everyone else, including
				// requesters, depends on whether a view is shared to them.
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
			DataObject dobj = getManagerialDashboardReportsDObj();
			return isAnyViewSharedToUser(dobj, userId, false);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return false;
	}
	
	public void handleDashboardsOfRemovedUser(Object removedUserId) {
		try {
			if(removedUserId != null){
				// 8 matches any of several ids, 0 matches a single id
				int condition = removedUserId instanceof String[] ? 8 : 0;
				Criteria createdByCrit = new Criteria(Column.getColumn("DashboardViewDefinition", "CREATEDBY"), removedUserId, condition);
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
					updateDObj = dobj.getDataObject(updateTableNames, r);
					Long prevUserViewOption = (Long) r.get("VIEWOPTION");
					// VIEWOPTION is unboxed here, so a null value throws and the outer catch ends
					// the loop. Only PRIVATE and EXECUTIVE_PRIVATE rows are deleted.
					if(prevUserViewOption == ManagerialDashBoardUtil.PRIVATE || prevUserViewOption==ManagerialDashBoardUtil.EXECUTIVE_PRIVATE){
						updateDObj.deleteRow(r);
					}
					// Runs for every matched row, including rows that were kept rather than
					// deleted.
					ResourcesUtil.getInstance().update(updateDObj);
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	public String getDefaultUserDashboardView() {
		String viewType = null;

		try {
			viewType = ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID().longValue(), "DASHBOARD-DEFAULT-VIEW");
			List<String> userSelectedViews = getUserSelectedViewIdList();
			List<String> allPermittedViews = getUserPermittedAllViewIdList();

			if (viewType != null) {
				String viewNameOrId = viewType;
				if (viewType.startsWith("DashboardView_")) {
					viewNameOrId = viewType.substring("DashboardView_".length());
					// The stored preference carries the prefix, while the permitted list holds
					// bare ids. Stripping it lets the two be compared.
					viewNameOrId = getDVDID(viewNameOrId);
				}
				// When nothing is permitted, the stored preference is returned unchecked.
				if (!allPermittedViews.isEmpty() && !allPermittedViews.contains(viewNameOrId)){
					logger.log(Level.FINE, "Seems the previously viewed dashboard : {0} is modified/removed. Returning first permitted dashboard view", viewType);
					String firstView = allPermittedViews.get(0);
					viewType = defaultViews.contains(firstView) ? firstView : "DashboardView_" + firstView;
				}
			}
			if (viewType == null) {
				// Keeps the user's order but drops views no longer permitted. The result is null
				// when no view is permitted or an exception occurs.
				userSelectedViews.retainAll(allPermittedViews);
				if (userSelectedViews.isEmpty()) {
					if (!allPermittedViews.isEmpty()) {
						String firstView = allPermittedViews.get(0);
						viewType = defaultViews.contains(firstView) ? firstView : "DashboardView_" + firstView;
						logger.log(Level.FINE, "Seems the user donot have any SelectedViews. returning the 1st view : {0} from allPermittedViewList", viewType);
					}
				} else {
					String firstView = userSelectedViews.get(0);
					viewType = defaultViews.contains(firstView) ? firstView : "DashboardView_" + firstView;
					logger.log(Level.FINE, "returning the 1st view : {0} from UserSelectedViewList", viewType);
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return viewType;
	}
	
	public void saveUserDashboardOrderedViews(JSONArray orderedViews) throws Exception {
		int len = orderedViews.length();
		if (len > 0) {
			List orderedViewIdList = new ArrayList();
			List<String> allViewIds = getUserPermittedAllViewIdList();
			
			for (int i = 0; i < len; i++) {
				String orderedViewStr = orderedViews.optString(i);
				orderedViewStr = getDVDID(orderedViewStr);
				// Blank and repeated ids are skipped, so the first occurrence fixes the position.
				// Any id outside the permitted list throws before anything is saved. An empty
				// array saves nothing.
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

	public void saveUserDashboardSelectedViews(JSONArray selectedViews) throws Exception {
		int len = selectedViews.length();
		if (len > 0) {
			List selectedViewIdList = new ArrayList();
			List<String> allViewIds = getUserPermittedAllViewIdList();
			
			for (int i = 0; i < len; i++) {
				// Unlike ordered views, selected entries are trimmed before lookup.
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
	
	public JSONObject getDashboardViewDetails(Long dashboardViewId) throws Exception{
		// Site admins get the same admin flag as full admins.
		boolean isAdminUser = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
		DataObject dobj = getManagerialDashboardReportsDObj();
		if (dobj != null && !dobj.isEmpty()) {
			String[] joinCol = {"DVDID"};
			Join join = new Join("DashboardViewDefinition", "ManagerialDashboardDetails", joinCol, joinCol, 2);

			Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), dashboardViewId, 0);
			Row viewDefinitionRow = dobj.getRow("DashboardViewDefinition", crit);
			if (viewDefinitionRow != null) {
				Row dashboardDetailsRow = dobj.getRow("ManagerialDashboardDetails", viewDefinitionRow, join);

				HashSet<String> selectedViews = new HashSet<String>(getUserSelectedViewIdList());
				// A view counts as selected if the user picked it, or if it is missing from their
				// saved order altogether. For example, a dashboard created after the last reorder
				// shows as selected.
				boolean isSelectedView = selectedViews.contains(dashboardViewId.toString());
				if (!isSelectedView) {
					List<String> reorderedDashboardIds = getReorderedDashboardIds();
					isSelectedView = !reorderedDashboardIds.contains(dashboardViewId.toString());
				}
				JSONObject viewDetailJson = getDashboardViewDetailsJson(viewDefinitionRow, dashboardDetailsRow,
						isSelectedView, isAdminUser);

				return viewDetailJson;
			} else
				throw new Exception("Wrong dashboardViewId : " + dashboardViewId);
		}

		// Returns null when no dashboard data exists, and throws for an unknown id.
		return null;
	}
	
	public JSONObject getAllDashboardViews(SDResourceBundle bnd) throws Exception
	{
		JSONObject resultJson = new JSONObject();
		JSONArray details = new JSONArray();
		resultJson.put("dashboard_views", details);
		// The array is attached before it is filled. The JSON object holds a reference, so the
		// entries still appear in the result.
		getAllDashboardViews(details, bnd);
		return resultJson;
	}
	
	public List<String> getUserPermittedAllViewIdList() throws Exception{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// The cached list is itself returned and edited in place. ProjectHome is added or removed
		// to follow the current project permission, not the permission at caching time.
		List<String> viewIds = (List<String>) CacheUtil.getFromLRUCache("DASHBOARD_ALL_PERMITTED", userId);
		// An empty cached list counts as a miss and is rebuilt.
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
		
		// The list is cached per user together with the tables its permission result is derived
		// from.
		CacheUtil.addToLRUCache("DASHBOARD_ALL_PERMITTED", userId, viewIds, tableNames);
		return viewIds;
	}
	
	public static void clearPermittedViewsCache(){
		try {
			CacheManager.getCacheRepository().removeCachedData("DASHBOARD_ALL_PERMITTED");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private List<String> getUserSelectedViewIdList() throws Exception{
		String userSelectedViewQueryId = ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID().longValue(), "DASHBOARD-USER-SELECTEDVIEWS");
		if(userSelectedViewQueryId != null){
			try {
				// A preference that is not a number, or whose lookup fails, falls back to all
				// permitted views.
				Long queryId = Long.parseLong(userSelectedViewQueryId);
				return getUserPreferenceValsForQueryId(queryId);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		// Returns a copy, so callers such as the retainAll in the view chooser never change the
		// cached permitted list.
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
		// This list is immutable, so callers must only read it.
		return Collections.EMPTY_LIST;
	}

	private interface DashboardReportAccessValidator {
		public boolean isPermitted(String module, Long userId, Number reportId, Number customRelatedId);
	}

	private class CustomWidgetAccessValidator implements DashboardReportAccessValidator {
		public boolean isPermitted(String module, Long userId, Number widgetId, Number reportId) {
			boolean status = false;
			// A null widget id, a null bridge, or any failure in the bridge denies access.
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
	
	private boolean isActiveUser(Long userId) throws Exception
	{
		if(userId != null){
			DataObject dob = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
			if(dob != null && dob.containsTable("SDUser")){
				// Only status "ACTIVE" counts. A missing user or missing SDUser table gives false.
				return "ACTIVE".equals((String)dob.getFirstValue("SDUser", "STATUS"));
			}
		}
		return false;
	}

	/**
	 * The holder class is initialized on the first getInstance call, and the JVM runs that
	 * initialization once. Asset builds use this class itself. Other builds load the subclass by
	 * name, and instance stays null if that load fails.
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
}
