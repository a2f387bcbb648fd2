package com.calvodex.servicedesk.dashboard.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Managerial dashboard utility: attaches widgets, reports and sharing rules to dashboard views,
 * validates access to those items, and loads custom app and custom report listings.
 */
public class ManagerialDashBoardUtil {

	private static  Logger logger = Logger.getLogger(ManagerialDashBoardUtil.class.getName());


	/**
	 * Widgets available per module name ("Request", "Problem", "Change", ...),
	 * keyed by widget id.
	 */
	private Map<String,Map<Integer,DashBoardWidgetDetailsEnum>> moduleWiseDashboardWidgetMap = null;
	public List<String> moduleNames = null;
	public List<Number> moduleIds = null;
	AeSdpBridgeInterface sdpBridge = null;
	private HashMap<String, String> moduleVsRoleMapping = null;
	private HashMap<String, String> moduleNameVsNormalizedNameMapping = null;
	private DashboardReportAccessValidator defaultReportValidator = null;
	private DashboardReportAccessValidator customReportValidator = null;
	private DashboardReportAccessValidator customWidgetValidator = null;

	private interface DashboardReportAccessValidator {
		public boolean isPermitted(String module,Long userId,Number widgetId,Number reportId);
	}

	/**
	 * Every widget across all modules is counted before any row is built, so an oversized or
	 * custom-only layout is rejected with nothing added to dobj. For example, with a maximum of
	 * 20, modules holding 8, 7 and 6 widgets (21 in total) throw an exception. An empty or null
	 * array returns false before either check runs.
	 */
	private boolean addWidgetReportsToDataObject(HttpServletRequest request, DataObject updateDObj, Object dashboardViewId, Object dvdId, DataObject dobj, JSONArray moduleSpecificDetailArr,List<Long> tableGraphWidgets) throws Exception{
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
		// When dvdId is a Long, its current Table/Graph widget links are cleared here and then set
		// again per widget below. Otherwise the widget ids are collected in tableGraphWidgets for
		// the caller.
		if(dvdId instanceof Long)
		{
			deAssociateTableGraphWidgets((Long) dvdId);
		}
		long userId = ServiceDeskUtil.getInstance().getUserId();
		for(int i=0;i<inputJsonLen;i++){
			JSONObject moduleJson = moduleSpecificDetailArr.getJSONObject(i);
			
			String moduleName = moduleJson.getString(moduleKey);
			int moduleNameIndex = moduleNames.indexOf(moduleName);
			// Module names missing from moduleNames are skipped, apart from "External". External
			// entries mark the result valid even when their details array is empty.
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
			// CustomReport and CustomWidget have their own validators; every other module uses the
			// role-and-widget-map check.
			DashboardReportAccessValidator accessValidator = "CustomReport".equals(moduleName) ? customReportValidator : "CustomWidget".equals(moduleName) ? customWidgetValidator : defaultReportValidator;
			// moduleIds is read by the same index as moduleNames, so the two lists must stay in
			// step.
			Long moduleId =(Long) moduleIds.get(moduleNameIndex);
			JSONArray detailsArr = moduleJson.getJSONArray(detailsKey);
			for(int p=0;p<detailsArr.length();p++){
				Row reportMappingRow = new Row("DashboardViewToReportMapping");
				reportMappingRow.set("MODULEID", moduleId);
				reportMappingRow.set("DVDID", dvdId);
				boolean hasinputData = false;
				JSONObject rowJson = detailsArr.getJSONObject(p);
				// widgetid and reportid are each optional, but a row is kept only if at least one
				// is present. A value that is not numeric makes parseLong throw out of the whole
				// method.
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
							if(dvdId instanceof Long)
							{
								// optLong yields 0 when widgetid is absent.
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
	 * Returns true only if at least one mapping row was added. A null array returns false.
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
				// optLong gives 0 for a missing or non-numeric id, so such entries are skipped
				// here, along with entries that have no type.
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
							// Executive views may be shared with any active user; other views only
							// with technicians.
							if(isExecutiveView){
								isValidId = isActiveUser(id);
							}else{
								isValidId = ServiceDeskUtil.getInstance().isTechnicianCheck(id);
							}

							break;
						case "ORGROLE":
							// Role id 1 is accepted without a lookup. Any other id depends on
							// isRoleExist, which returns false unless overridden.
							isValidId = id == 1 ? true : isRoleExist(id);
							break;
						case "USERROLE":
							// Each lookup source is loaded at most once per call and reused for
							// the rest of the entries.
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

	/**
	 * Default returns false; subclasses supply the real check.
	 */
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
	 * Builds "FirstName(mail)". The result is an empty string when the user row is not in
	 * activeUsersDO, and just the first name when no mail id is found.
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

	private String getUserRoleName(Long roleId,Map userRoleMap){
		String name = null;
		if(userRoleMap != null){
			name = (String) userRoleMap.get(roleId);
		}
		return name != null ? name : "";
	}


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
				// Otherwise the user needs the module's role and the module must be enabled.
				// Project is also allowed through the bridge's projects-tab permission. Either
				// way, the widget id must then appear in that module's widget map.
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
	private class CustomReportAccessValidator implements DashboardReportAccessValidator{

		@Override
		public boolean isPermitted(String module, Long userId, Number widgetId, Number reportId) {
			boolean status = false;
			// Both ids are required. The ReportWidget row must match the pair and be either
			// created by this user or public.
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
	private class CustomWidgetAccessValidator implements DashboardReportAccessValidator{
		@Override
		public boolean isPermitted(String module, Long userId, Number widgetId, Number reportId) {
			boolean status = false;
			// Only the widget id is checked; reportId is ignored.
			if(widgetId == null) return false;
			try{
				status = sdpBridge.userHasWidgetAccess(widgetId.longValue());
			}catch (Exception e){
				e.printStackTrace();
			}
			return status;
		}

	}

	/**
	 * Default returns null, which makes every SUPPORTGROUP id invalid unless overridden.
	 */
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

	/**
	 * Default returns null, which makes every USERROLE id invalid unless overridden.
	 */
	protected Map getUserRoleMap()
	{
		return null;
	}

	protected DataObject getAllQueuesDO()throws Exception{
		return null;
	}

	/**
	 * The selected set for CustomReport holds "widgetid_reportid" strings; for example, widget 5
	 * with report 12 is "5_12". An empty JSONObject is returned when the user has no custom
	 * reports.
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
	 * Selection is matched on the app's numeric id. An empty JSONObject is returned when custom
	 * widgets are disabled or no apps are listed.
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
	 * Returns null when custom widgets are disabled, when the request does not succeed, or when
	 * the list is empty, so callers never receive an empty array.
	 */
	public JSONArray getCustomAppWidgetDetails(Long entityId) throws Exception {
		APIRequest apiRequest = null;
		if(!sdpBridge.isCustomWidgetEnabled()){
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
	 * When customAppWidgetIds is given, each app's "customwidgetid" is appended to it in the same
	 * order as the returned list.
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

}
