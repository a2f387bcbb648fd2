package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.zoho.authentication.AuthenticationUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerialDashBoardUtil {

    private static Logger logger = Logger.getLogger(ManagerialDashBoardUtil.class.getName());
		AeSdpBridgeInterface sdpBridge = null;
		/**
		 * Filled once per instance. Every pointer list built in this class indexes into this
		 * array.
		 */
		private final String[] defaultViewNames = getDefaultViewNamesForInit();
		
		
		/**
		 * Replaces the stored query for this preference. The old SelectQuery is deleted first,
		 * then an IN query on VIEWNAME is saved and its new QUERYID is stored. Any failure is
		 * printed and not rethrown.
		 */
		private void insertUserPreferenceQueryId(List newValues, String preferenceName) throws Exception{
				try{
						String queryId = ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID(), preferenceName);
						
			if(queryId != null && !queryId.isEmpty()){
					try{
							long queryIdInLong = Long.parseLong(queryId);
							// Only a non-negative stored id points at a saved query. A value that
							// does not parse is printed and skipped, and a new query is still
							// created.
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
						// The values are passed as an array so that
						// getUserPreferenceValsForQueryId can read them back through its Object[]
						// check.
						Object[] viewCritValArr = Arrays.copyOf(newValues.toArray(new String[len]), len);
						select.setCriteria(new Criteria(Column.getColumn("DashboardViewDefinition", "VIEWNAME"),  viewCritValArr, QueryConstants.IN, false));
						DataObject selectQueryDObj = ResourcesUtil.getInstance().constructDataObject();
						Row selectQueryRow = QueryUtil.addSelectQueryIntoDO(select, selectQueryDObj);

						if(selectQueryRow != null){
							ResourcesUtil.getInstance().add(selectQueryDObj);
								newQueryId = (Long)selectQueryRow.get("QUERYID");
						}
			
						// If the query row was not created, the preference keeps its previous
						// value.
						if(newQueryId != null){
							ServiceDeskUtil.getInstance().setUserPreference(AuthenticationUtil.getAccountID(), preferenceName, newQueryId);    
						}
				}catch(Exception ee){
						ee.printStackTrace();
				}
		}
		
		/**
		 * Only a single IN criterion is read back. Any other shape logs an error and returns the
		 * immutable empty list, so callers must not modify the result.
		 */
		private List getUserPreferenceValsForQueryId(Long queryId) throws Exception{
				List values = Collections.EMPTY_LIST;
				SelectQuery select = QueryUtil.getSelectQuery(queryId);
				Criteria crit = select.getCriteria();
				if(crit != null && crit.getLeftCriteria() == null && crit.getRightCriteria() == null && crit.getComparator() == QueryConstants.IN){
						Object valObj = crit.getValue();
						
						// A non-array IN value also yields the empty list.
						if(valObj instanceof Object[]){
							values = new ArrayList<Object>(Arrays.asList((Object[])valObj));
						}
				}else{
						logger.log(Level.SEVERE, "Simple Criteria for QUEUEID/QUENAME with IN Contion only be supported in getUserPreferenceQueuesForQueryId method"); // NO i18N
				}
				
				return values;
		}
		
  /**
   * Returns indexes into defaultViewNames. Users who are not technicians always get an empty list.
   */
  protected List<Integer> getUserAllowedDefaultViewPointers() throws Exception {
            List<Integer> allowedDefViewIndexList = new ArrayList<Integer>();
			
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			
			if("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())){
                boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                if(isSDAdmin){
                    // Admins are checked by name over the first four default views only, so
                    // indexes 4 and 5 are never offered to them.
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
                            // With no bridge the project view is never offered.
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
					// Gives 1 when both changes and problems are viewable and enabled, 4 when only
					// changes are, and 5 otherwise. These fixed indexes must match the order
					// returned by getDefaultViewNamesForInit.
					if((ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges", userId) || (ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems", userId))) && 
							(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))){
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
                
                // indexOf returns -1 when a name is absent from defaultViewNames. That -1 would go
                // into the list and fail when used as an index in getAllDashboardViewIdList.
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
	
	private void getAllDashboardViews(JSONArray details, SDResourceBundle bnd) throws Exception{
		List<Integer> defaultViewPointers = getUserAllowedDefaultViewPointers();
		Map<Integer,JSONObject> viewOrderVsDetailsMap = null;
		List<String> reorderedDashboardIds = null;
		AtomicInteger prevMaxOrderId = null;
		HashSet<String> selectedViews = null;
		// TreeMap keeps the views sorted by order key. Two views with the same key would overwrite
		// each other, which can only happen if the reordered list holds an id twice.
		viewOrderVsDetailsMap = new TreeMap<>();
		reorderedDashboardIds = getReorderedDashboardIds();
		// Views missing from the reordered list are numbered after it through incrementAndGet.
		// With 3 reordered ids they get keys 4, 5, 6 and so on. Default views are added first, so
		// they take the lower of these keys.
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
				// Default views were already put in the map above. Removing them here stops them
				// being added twice under new order keys.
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
					// Each permitted id must be a numeric DVDID. A parse failure propagates out of
					// this method.
					viewDefinitionRow = dobj.getRow("DashboardViewDefinition",new Criteria(Column.getColumn("DashboardViewDefinition", "DVDID"), Long.valueOf(Long.parseLong(dvdid)), QueryConstants.EQUAL));
					dashboardDetailsRow = dobj.getRow("ManagerialDashboardDetails", viewDefinitionRow, join );
					// Both rows must exist, because getDashboardViewDetailsJson reads them without
					// null checks.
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
	 * Fills the list with default view names first, then DVDIDs as strings.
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
				
				Criteria createdByCrit = new Criteria(Column.getColumn("DashboardViewDefinition", "CREATEDBY"), userId, QueryConstants.EQUAL);
				viewDefinitionItr = dobj.getRows("DashboardViewDefinition", createdByCrit);
				
				while(viewDefinitionItr.hasNext()){				
					viewDefinitionRow = (Row) viewDefinitionItr.next();
					dashboardDetailsRow = dobj.getRow("ManagerialDashboardDetails", viewDefinitionRow, join );
					details.add(dashboardDetailsRow.get("DVDID").toString());
				}
				
				// Technicians get views shared to all technicians (option 3). Admins also get
				// options 4 and 2, all without a per-user mapping check.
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
			
			// The criteria come out as (REFERENCE_ID = user and REFERENCE_TABLE = SDUSER) or any
			// role or group mapping row. Group rows are fetched without an id filter and are
			// narrowed per user by isDashboardViewShared.
			Criteria executiveUserCrit = new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_ID"), userId, QueryConstants.EQUAL);
        	executiveUserCrit = executiveUserCrit.and(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_TABLE"), "SDUSER", QueryConstants.EQUAL, false));
        	executiveUserCrit = executiveUserCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_TABLE"), "ORGROLE", QueryConstants.EQUAL, false));

        	executiveUserCrit = executiveUserCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_TABLE"), "USERROLE", QueryConstants.EQUAL, false));
        	executiveUserCrit = executiveUserCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_TABLE"), "SUPPORTGROUP", QueryConstants.EQUAL, false));
        	executiveUserCrit = executiveUserCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_TABLE"), "USERGROUP", QueryConstants.EQUAL, false));
        	
        	Iterator sharedAndExecViewItr = dobj.getRows("DashboardViewDefinition", executiveUserCrit, sharedInfoJoin);
        	// Technicians may see options 4 and 2 through the mapping. Everyone else may see only
        	// option 2.
        	List allowedViewOptions = isTechUser ? Arrays.asList(Long.valueOf(4L), Long.valueOf(2L)) : Arrays.asList(Long.valueOf(2L));
        	// isAdminUser is always false here because admins return above, so views reached
        	// through the user mapping always get the option filter and the sharing check.
        	addSharedAndExecViewsIntoList(details, dobj, sharedAndExecViewItr, allowedViewOptions, join, sharedInfoJoin, userId, isAdminUser);
		}	
	}
	
	private void addSharedAndExecViewsIntoList(List allowedViewIds, DataObject cachedDObj, Iterator sharedAndExecViewItr, List allowedViewOption, Join detailsJoin, Join sharedInfoJoin, Long userId, boolean skipViewToUserMapping){
		Row viewDefinitionRow;
		Row dashboardDetailsRow;
		Long createdByUserId;
		Iterator sharedInfoMappingItr;
		while(sharedAndExecViewItr.hasNext()){
			viewDefinitionRow = (Row) sharedAndExecViewItr.next();
			
			createdByUserId = (Long)viewDefinitionRow.get("CREATEDBY");
			// The user's own views are skipped because callers add them separately. This also
			// keeps them from being listed twice.
			if(!createdByUserId.equals(userId)){
			
				try {
					dashboardDetailsRow = cachedDObj.getRow("ManagerialDashboardDetails", viewDefinitionRow, detailsJoin);
					if(dashboardDetailsRow == null){
						continue;
					}
					
					// When skipping, neither VIEWOPTION nor the user mapping is checked, so the
					// caller's criteria alone decide which views pass.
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
	
	private void addViewDetailsIntoOrderedViewMap(Map<Integer,JSONObject> viewOrderVsDetailsMap, String dashboardViewIdStr, Row viewDefinitionRow, Row dashboardDetailsRow, HashSet<String> selectedViews, List<String> reorderedDashboardIds, AtomicInteger prevMaxOrderId, boolean isAdminUser) throws Exception {
        int orderValOfView = getOrderIdOfViewJson(dashboardViewIdStr, reorderedDashboardIds, prevMaxOrderId);
        boolean isSelectedView = selectedViews.contains(dashboardViewIdStr);
        if (!isSelectedView) {
            // A view outside the reordered list gets a key of at least its size, so newly added
            // views are marked selected until the user reorders them.
            isSelectedView = (orderValOfView >= reorderedDashboardIds.size()) ? true : false; // for newly added views which are not yet reordered, to add in the selected views dropdown.
        }
        JSONObject viewDetailJson = getDashboardViewDetailsJson(viewDefinitionRow, dashboardDetailsRow, isSelectedView, isAdminUser);
        viewOrderVsDetailsMap.put(orderValOfView, viewDetailJson);
    }
	
	private int getOrderIdOfViewJson(String viewNameOrId, List<String> reorderedDashboardIds, AtomicInteger prevMaxId) throws Exception {
        int viewOrderVal = reorderedDashboardIds.indexOf(viewNameOrId);
        int viewOrder = viewOrderVal > -1 ? Integer.valueOf(viewOrderVal) : prevMaxId.incrementAndGet();

        return viewOrder;
    }
	private JSONObject getDashboardViewDetailsJson(Row viewDefinitionRow, Row dashboardDetailsRow, boolean isSelected, boolean isAdminUser) throws Exception {
        Long viewOption = (Long)dashboardDetailsRow.get("VIEWOPTION");
        // VIEWOPTION is unboxed here, so a null value throws. Options 1 and 5 are unshared, 2 and
        // 5 are executive, and 3 is shared to all technicians.
        boolean isShared = viewOption != 1L && viewOption != 5L,
        		isExecutive = viewOption == 2L || viewOption == 5L,
        		allTechShared = viewOption == 3L;
        Long createdByUserId = (Long)viewDefinitionRow.get("CREATEDBY");
        JSONObject detailJson = new JSONObject();
        detailJson.put("name", (String)viewDefinitionRow.get("VIEWNAME"));
        detailJson.put("description", (String)viewDefinitionRow.get("DESCRIPTION"));
        String viewId = dashboardDetailsRow.get("MDVID").toString(),
                dvdid = dashboardDetailsRow.get("DVDID").toString();
        detailJson.put("id", viewId);
        detailJson.put("dvdid", dvdid);
        detailJson.put("viewtype", "DashboardView_" + viewId); //No I18N
        detailJson.put("is_selected", isSelected);
        detailJson.put("report_url", "/DashBoardView.do?action=widgetInfo&viewId=" + viewId);
        detailJson.put("is_executive_view", isExecutive);
        detailJson.put("shared_to_all_tech", allTechShared);
        // Share details are built only for admins. If the share list is empty, the view is
        // reported as not shared.
        if (isShared && isAdminUser) {
            JSONArray shareInfoJSONArr = getSharedInfo(viewDefinitionRow);
            if(shareInfoJSONArr.length() > 0){
            	detailJson.put("share_info", shareInfoJSONArr);	
            }else{
            	isShared = false;
            }
        }
        detailJson.put("isshared", isShared);
        // The object is placed in detailJson before it is filled. The later puts still appear in
        // the output because the same instance is held.
        JSONObject modifiedByJson = new JSONObject(); 
        detailJson.put("created_by", modifiedByJson);  
        modifiedByJson.put("id",createdByUserId);
        String userName = ServiceDeskUtil.getInstance().getUserName(createdByUserId);                 
        modifiedByJson.put("name",userName);
        return detailJson;
    }
}
