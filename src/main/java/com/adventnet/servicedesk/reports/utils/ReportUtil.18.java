package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil {
	private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());
	
	private String getModuleAPIName(Long moduleId) throws Exception {
		String moduleName = this.getModuleName(moduleId);
		// The three request-view titles all share the "requests" API module; any other name is
		// returned unchanged and used as the key into the API-name map.
		if("sdp.home.summary.allRequestsTitle".equals(moduleName)) {
			moduleName = "requests";
		}
		else if("sdp.report.title.incidentrequest".equals(moduleName)) {
			moduleName = "requests";							
		}		
		else if("sdp.requests.viewrequest.servicerequests".equals(moduleName)) {
			moduleName = "requests";						  	
		}
		return moduleName;
	}
	
	/**
	 * Chart list view is offered only for these three request views.
	 */
	public boolean isListViewEnabledForCharts(Long moduleId) throws Exception {
		List<String> listViewAllowedModules = new ArrayList<>();
		listViewAllowedModules.add("sdp.home.summary.allRequestsTitle");
		listViewAllowedModules.add("sdp.report.title.incidentrequest");
		listViewAllowedModules.add("sdp.requests.viewrequest.servicerequests");
		String moduleName = this.getModuleName(moduleId);
		if (listViewAllowedModules.contains(moduleName)) {
			return true;
		}
		return false;
	}
	
	
	public JSONObject constructSearchCriteria(String field,Object value,String condition,String operator) {

		JSONObject jsonObject =new JSONObject();
		jsonObject.put("field", field);
		// An array goes under "values" (for IN, NOT IN, BETWEEN), a single value under "value";
		// callers must pass JSONArray, not a List, for multi-value conditions.
		if(value instanceof JSONArray) {
			jsonObject.put("values", value);
		}
		else {
			jsonObject.put("value", value);
		}
		jsonObject.put("condition", condition);
		jsonObject.put("logical_operator", operator);

		return jsonObject;
	}
	
	private JSONObject getModuleCriteriaDetails(String moduleName) {
		
		JSONObject moduleCriteria = null;
		// Incident and service-request views add an is_service_request filter; any other module
		// gets null, meaning no extra restriction.
		if("sdp.report.title.incidentrequest".equals(moduleName)) {										
			//is_service_request - false
			moduleCriteria = this.constructSearchCriteria("is_service_request", JSONObject.stringToValue(Boolean.FALSE.toString()), Operation.Conditions.IS.getKey(),"and");		
		}		
		else if("sdp.requests.viewrequest.servicerequests".equals(moduleName)) {											
			//is_service_request - True
			moduleCriteria = this.constructSearchCriteria("is_service_request", JSONObject.stringToValue(Boolean.TRUE.toString()), Operation.Conditions.IS.getKey(),"and");
		}
		
		return moduleCriteria;
	}
	
	/**
	 * Initiate the HashMap of All APINames for each column of Modules 
	 */
	protected HashMap<String, HashMap<String, String>> initAPINames() throws Exception {
		// Keys are display labels in the current user's locale, so lookups must use labels
		// rendered in that same locale.
		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		HashMap<String, HashMap<String, String>> columnAPINames = new HashMap<>();
		
		HashMap<String, String> requestsColumns = new HashMap<>();
		
		// Two keys that translate to the same label overwrite each other; the later put wins.
		requestsColumns.put(bnd.getString("sdp.dashboard.widgets.allassets"), "assets.name");
		requestsColumns.put(bnd.getString("sdp.approve.approvalstatus"), "approval_status.name");
		requestsColumns.put(bnd.getString("sdp.helpdesk.common.ciname"), "primary_asset.name");
		// These two labels are fixed English text, not bundle lookups, and match only that exact
		// label.
		requestsColumns.put("Assigned Time", "assigned_time");
		requestsColumns.put(bnd.getString("sdp.request.requested.for.cancel.title"), "cancel_requested");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.categoryname"), "category.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.completedtime"), "completed_time");
		requestsColumns.put(bnd.getString("sdp.requests.viewrequest.createdby"), "created_by.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.createdtime"), "created_time");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.deptname"), "department.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.duebytime"), "due_by_time");
		requestsColumns.put(bnd.getString("ae.contract.multiNotification.mailsToNotify"), "email_ids_to_notify");		
		requestsColumns.put("FCR", "is_fcr");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.froverduestatus"), "is_first_response_overdue");
		requestsColumns.put(bnd.getString("fr.sla.violated.group"), "fr_sla_violated_group.name");
		requestsColumns.put(bnd.getString("fr.sla.violated.technician"), "fr_sla_violated_technician.name");
		requestsColumns.put(bnd.getString("sdp.requests.common.queue"), "group.name");
		requestsColumns.put(bnd.getString("group.ola.violation.status"), "is_current_ola_violated");
		requestsColumns.put(bnd.getString("sdp.problem.impact"), "impact.name");
		requestsColumns.put(bnd.getString("sdp.problem.impactdetails"), "impact_details");
		requestsColumns.put(bnd.getString("request.isshared"), "is_shared");
		requestsColumns.put(bnd.getString("sdp.common.item"), "item.name");
		requestsColumns.put(bnd.getString("reports.notification.status"), "notification_status");
		requestsColumns.put(bnd.getString("sdp.requests.common.lastUpdateTime"), "last_updated_time");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.levelname"), "level.name");
		requestsColumns.put(bnd.getString("linked.requestid"), "linked_to_request");
		requestsColumns.put(bnd.getString("ola.group"), "ola_group");
		requestsColumns.put(bnd.getString("sdp.common.obouser"), "on_behalf_of.name");		
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.overduestatus"), "is_overdue");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod3.pendingstatus"), "status.in_progress");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.priorityname"), "priority.name");
		requestsColumns.put(bnd.getString("sdp.reports.request.reopenstatus"), "is_reopened");
		requestsColumns.put(bnd.getString("request.violation.age"), "age_after_violation");
		requestsColumns.put(bnd.getString("sdp.request.cancel.requesting.reason"), "reason_for_cancel");
		requestsColumns.put(bnd.getString("sdp.request.closurecode"), "closure_info.closure_code.name");
		requestsColumns.put(bnd.getString("sdp.request.closurecomments"), "closure_info.closure_comments");
		requestsColumns.put(bnd.getString("sdp.requests.common.requestid"), "id");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.requestmode"), "mode.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.requeststatus"), "status.name");
		requestsColumns.put(bnd.getString("sdp.requests.common.requesttype"), "request_type.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.requestername"), "requester.name");
		requestsColumns.put(bnd.getString("sdp.requests.viewrequest.resolutionby"), "resolution.submitted_by.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.resolvedtime"), "resolved_time");
		requestsColumns.put(bnd.getString("sdp.requests.viewrequest.respondeddate"), "responded_time");
		requestsColumns.put(bnd.getString("sdp.request.details.responsetime"), "first_response_due_by_time");
		requestsColumns.put(bnd.getString("sdp.request.serviceaffected"), "service_category.name");
		requestsColumns.put(bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest"), "is_service_request");
		requestsColumns.put(bnd.getString("sdp.requests.common.site"), "site.name");
		requestsColumns.put(bnd.getString("sdp.admin.sla.addsla.name"), "sla.name");
		requestsColumns.put(bnd.getString("sla.violated.group"), "sla_violated_group.name");
		requestsColumns.put(bnd.getString("sla.violated.technician"), "sla_violated_technician.name");			
		requestsColumns.put(bnd.getString("sdp.common.subcategory"), "subcategory.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.title"), "subject");
		requestsColumns.put(bnd.getString("reports.tags.name"), "tags.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.techname"), "technician.name");
		requestsColumns.put(bnd.getString("sdp.admin.requesttemplate.name"), "template.name");
		requestsColumns.put(bnd.getString("sdp.common.totalcost"), "total_cost");
		requestsColumns.put(bnd.getString("sdp.itil.common.urgency"), "urgency.name");
		requestsColumns.put(bnd.getString("sdp.admin.requesterDef.vipuser"), "requester.is_vipuser");
		
		// Only the "requests" module has entries; any other module name has no map here.
		columnAPINames.put("requests", requestsColumns);		

		return columnAPINames;
	}
	
	private String getApiName(String moduleName,String tablename,String dbColumnName,String columnName,HashMap<String, HashMap<String, String>> columnAPInames) throws Exception {
		return getApiName(moduleName, tablename, dbColumnName, columnName, columnAPInames, null);
	}
	
	private String getApiName(String moduleName,String tablename,String dbColumnName,String columnName,HashMap<String, HashMap<String, String>> columnAPInames, String chartEventValue) throws Exception {
		String apiName = null;
		try {
			// Any failure in this block, including a module name absent from the map, surfaces
			// only as the generic "Api Name not for column" exception below.
			apiName = columnAPInames.get(moduleName).get(columnName);
			String fieldType = null;
			// A label found in the preset map is returned as is; only names resolved from
			// ColumnAliases go through the UDF mapping and the user-field prefixing further down.
			if(apiName == null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNNAME"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases","ALIASNAME"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases","HELPDESKID"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases","FIELD_TYPE"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "IS_UDF"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Integer.valueOf(1), 0);
			if(tablename!=null && !tablename.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tablename, 2));
			}
			if(dbColumnName!=null && !dbColumnName.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), dbColumnName, 2));
			}
			// The criteria nest as ((IS_UDF = 1 AND table AND column) OR alias = columnName), so a
			// plain alias match is accepted whatever its table or IS_UDF flag.
			criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), columnName, 0));
			sql.setCriteria(criteria);
			DataObject columnAliasesDo = DataAccessUtil.getInstance().get(sql);
			if(columnAliasesDo!=null && columnAliasesDo.containsTable("ColumnAliases") && !columnAliasesDo.isEmpty()) {
				Iterator itr = columnAliasesDo.getRows("ColumnAliases");
				// Only the first matching row is used; further matches are ignored.
				if(itr.hasNext()) {
					Row columnAliasesRow = (Row) itr.next();
					Long helpdeskId = columnAliasesRow.getLong("HELPDESKID");
					String columnAliasApiName = columnAliasesRow.getString("API_NAME");
					fieldType = columnAliasesRow.getString("FIELD_TYPE");
					if(columnAliasApiName != null) {
						apiName = columnAliasApiName;
					}	
					if (apiName != null) {
						String colName = columnAliasesRow.getString("COLUMNNAME");
						// Pick-list custom columns hold a reference, so the API name points at its
						// name, e.g. "udf_region" becomes "udf_region.name".
						if(colName.startsWith("UDF_PICK")) {
							apiName = apiName + ".name";
						}
					}

					// Without a stored API name, a custom field gets one built from its type and
					// row id, e.g. type name "udf_sline" and id 301 give "udf_sline_301".
					if(helpdeskId != null && apiName == null) {
						CustomModuleConstants.CustomFieldType cus_fieldType = CustomModuleConstants.CustomFieldType.getFieldType(columnAliasesRow.getString("FIELD_TYPE"));							
						apiName = cus_fieldType.getApiName()+"_"+columnAliasesRow.getLong("COLUMNALIASESID");
					}
				}
			}
			if (apiName != null) {
				apiName = ReportDataUtil.getInstance().getAPINameForUDF(apiName, tablename, moduleName, fieldType, chartEventValue);
				// The same user additional field table serves both sides of a request, so the
				// column label decides the owner: "User_..." goes under requester.user_,
				// "Tech_..." under technician.technician_.
				if ("requests".equals(moduleName) && "UserAdditionalFields".equalsIgnoreCase(tablename)) {
					if (columnName.startsWith("User_")) {
						apiName = "requester.user_"+apiName;
					} else if(columnName.startsWith("Tech_")) {
						apiName = "technician.technician_"+apiName;
					}
				}
			}
		}
		} catch (Exception e) {
			throw new Exception("Api Name not for column : "+columnName);
		}
		// Callers never receive null; an unresolved column always raises an exception.
		if(apiName == null) {
			throw new Exception("Api Name not for column : "+columnName);
		}
		return apiName;
	}

	public JSONObject childCriteriaConstructor(JSONObject parentCriteria,JSONObject childCriteria) {
		String children = "children";
		// With no existing criteria the child itself becomes the root, so the first criterion is
		// not wrapped.
		if(parentCriteria == null || parentCriteria.length()<=0) {
			return childCriteria;
		}
		else if(parentCriteria.opt(children)!= null) {
			JSONArray childObj = parentCriteria.getJSONArray(children);
			childObj.put(childCriteria);
		}
		else {
			JSONArray childObj = new JSONArray();
			childObj.put(childCriteria);
			parentCriteria.put(children, childObj);
		}
		return parentCriteria;
	}
	
	/**
	 * Values that count as an empty date for IN: JSON null, 0 and -1.
	 */
	private JSONArray getEmptyDateValues() {
		JSONArray emptyDateValue = new JSONArray();
		emptyDateValue.put(JSONObject.NULL);
		emptyDateValue.put(0);
		emptyDateValue.put(-1);
		return emptyDateValue;
	}
	public JSONObject constructChartCriteria (JSONObject reportChartCriteria, ColumnData columnData, String chartEventValue, String apiColumnName, List<String> otherNegate) throws Exception {
		String andOperator = "and";
		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		// The null-bucket label comes from report settings and is translated if the bundle has the
		// key; otherwise the raw setting text is compared.
		String defaultValue=ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
		try {
			defaultValue = bnd.getString(defaultValue);
		} catch (Exception e) {}	
		String othersValue = "Others";
		try {
			othersValue = bnd.getString("sdp.inventory.assethome.others");
		} catch (Exception ex) {}
		// Pick List and Radio custom fields are filtered by name, except in the null bucket, which
		// matches the bare field.
		if(columnData.entity_name!=null && !defaultValue.equals(chartEventValue) && apiColumnName.startsWith("udf_fields")) {
			String displayType = columnData.display_type;
			if("Pick List".equalsIgnoreCase(displayType) || "Radio".equalsIgnoreCase(displayType)) {
				apiColumnName = apiColumnName.concat(".name");
			}
		}
		JSONObject criteria = null;
		if(chartEventValue!=null && apiColumnName!=null) {
			// A click on the null bucket matches missing values; dates also count 0 and -1 as
			// empty, hence IN rather than IS null.
			if (defaultValue.equals(chartEventValue)) {
				if(Date.class.getName().equals(columnData.DATA_TYPE)) {
					criteria = constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName), getEmptyDateValues(), Operation.Conditions.IN.getKey(), andOperator);
				} else {
					criteria = constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName), JSONObject.NULL, Operation.Conditions.IS.getKey(),andOperator);
				}
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria,criteria);
			} else if (othersValue.equals(chartEventValue)) {
				// With nothing to exclude, "Others" adds no criterion and the input criteria are
				// returned unchanged.
				if(otherNegate!=null && !otherNegate.isEmpty()) {
					if(Date.class.getName().equals(columnData.DATA_TYPE)) {
						int index;
						// Each excluded day becomes (field < dayStart OR field >= dayEnd), nested
						// as its own child so the OR stays inside that group while the groups are
						// ANDed.
						for (index=0;index<otherNegate.size();index++) {
							chartEventValue=otherNegate.get(index);
							SimpleDateFormat dateFormat = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
							Date date = dateFormat.parse(chartEventValue);
							dateFormat = new SimpleDateFormat("yyyy-MM-dd");
							Long fromDate=Long.valueOf(getDateLongValue(dateFormat.format(date),"DayStart"));
							Long toDate=Long.valueOf(getDateLongValue(dateFormat.format(date),"DayEnd"));
							JSONObject fromCriteria = constructSearchCriteria(apiColumnName,fromDate,Operation.Conditions.LT.getKey(),andOperator);
							JSONObject toCriteria = constructSearchCriteria(apiColumnName,toDate,Operation.Conditions.GTE.getKey(),"or");
							fromCriteria = childCriteriaConstructor(fromCriteria, toCriteria);
							reportChartCriteria = childCriteriaConstructor(reportChartCriteria, fromCriteria);
						}
					} else {
						// For non-date columns "Others" is everything not among the shown values,
						// expressed as one NOT IN.
						JSONArray otherNegateJsonArray = new JSONArray();
						for (String value: otherNegate) {
							otherNegateJsonArray.put(value);
						}
						criteria = constructSearchCriteria(apiColumnName, otherNegateJsonArray,Operation.Conditions.NOTIN.getKey(),andOperator);
						reportChartCriteria = childCriteriaConstructor(reportChartCriteria,criteria);
					}
				}
			} else if (Date.class.getName().equals(columnData.DATA_TYPE)) {
				// The clicked label is in the user's date format; it is reparsed and reformatted
				// as yyyy-MM-dd to get that day's start and end bounds. A label that does not
				// parse throws.
				SimpleDateFormat dateFormat = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
				Date date = dateFormat.parse(chartEventValue);
				dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Long fromDate=Long.valueOf(getDateLongValue(dateFormat.format(date),"DayStart"));
				Long toDate=Long.valueOf(getDateLongValue(dateFormat.format(date),"DayEnd"));
				JSONArray dateFilterArray = new JSONArray();
				dateFilterArray.put(fromDate);
				dateFilterArray.put(toDate);
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria,constructSearchCriteria(apiColumnName,dateFilterArray,Operation.Conditions.BETWEEN.getKey(),andOperator));
			} else if(String.class.getName().equals(columnData.DATA_TYPE) || Integer.class.getName().equals(columnData.DATA_TYPE) || Double.class.getName().equals(columnData.DATA_TYPE)) {
				criteria = constructSearchCriteria(apiColumnName, chartEventValue, Operation.Conditions.IS.getKey(),andOperator);
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria,criteria);
			} else if (Boolean.class.getName().equals(columnData.DATA_TYPE)) {
				// Only "0", "no", "false" (any case) or text containing "(false)" map to false;
				// every other label, localized yes-words included, maps to true.
				criteria = constructSearchCriteria(apiColumnName, ("0".equalsIgnoreCase(chartEventValue)|| "no".equalsIgnoreCase(chartEventValue)|| Boolean.FALSE.toString().equalsIgnoreCase(chartEventValue)||(chartEventValue != null && chartEventValue.contains("(false)"))) ? JSONObject.stringToValue(Boolean.FALSE.toString()) : JSONObject.stringToValue(Boolean.TRUE.toString()),	Operation.Conditions.IS.getKey(), andOperator);
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria,criteria);
			} else {
				criteria = constructSearchCriteria(apiColumnName, chartEventValue, Operation.Conditions.IS.getKey(),andOperator);
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria,criteria);
			}
		} else {
			// With no clicked value or column, the incoming criteria are returned untouched.
			LOGGER.log(Level.INFO, "Report :: Chart List view Event Failed");
		}
		return reportChartCriteria;
	}
	
	private String getSearchCriteriaField(JSONObject searchCriteria) {
		return searchCriteria.has("field") ? searchCriteria.getString("field") : null;
	}
	
	private void getSearchCriteriaFields (JSONObject searchCriteria, ArrayList<String> fields) {
		if (fields == null) {
			fields = new ArrayList<String>();
		}
		String children = "children";
		if (getSearchCriteriaField(searchCriteria) != null) {
			fields.add(getSearchCriteriaField(searchCriteria));
		}
		if (searchCriteria.has(children)) {
			Object childObj = searchCriteria.get(children);
			// A single child object contributes only its own field, which may be null; its own
			// children are not visited.
			if (childObj instanceof JSONObject) {
				fields.add(getSearchCriteriaField(((JSONObject) childObj)));
			} else if (childObj instanceof JSONArray) {
				// Array children are walked depth-first in order, so fields come out parent before
				// children.
				for (Object obj : (JSONArray) childObj) {
					if (obj instanceof JSONObject) {
						getSearchCriteriaFields((JSONObject) obj, fields);
					}
				}
			}
		}
	}

}
