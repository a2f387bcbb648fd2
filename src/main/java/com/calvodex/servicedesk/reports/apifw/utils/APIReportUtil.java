/*
 * Runs report data requests through the v3 list and metrics APIs, flattens the records for report
 * display, and builds the SQL behind those requests for the show-query and export views.
 * getResultMap drives the main path. It calls constructInputDataForAPI to turn report columns,
 * criteria, sorting and grouping into a list_info object, then getMergedResponseObject and
 * getAPIResponseObject to send it through SDPAPIUtil. It then flattens the array values in each
 * record. constructInputDataForAPI also records the custom-field container key in the shared
 * udfHolder field, which getResultMap reads under the instance lock. getSelectQueryforApiBased
 * builds the handler's SelectQuery, then reshapes it with parseExportSelectQuery and
 * modifyQueryForExport.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIMatrixReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.config.MatrixReportConfig;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIReportUtil {
	/**
	 * Matches HTML entity text; getFieldValue calls revertSpecialCharacters only when one of these
	 * is found in a string value.
	 */
	private final String specialCharactersRegex = "&lt;|&gt;|&quot;|&amp;|&nbsp;|&#39;";
	/**
	 * Matches any of @, +, - or = anywhere in a value; a match sends the string through
	 * replaceVulnarableChar.
	 */
	private final String vulnerableCharactersRegex = "@|\\+|-|=";
	private final Pattern specialCharactersPattern = Pattern.compile(specialCharactersRegex);
	private final Pattern vulnerableCharactersPattern = Pattern.compile(vulnerableCharactersRegex);
	
	private static Logger logger = Logger.getLogger(APIReportUtil.class.getName());

	/**
	 * Protected so that the util-class lookup in ObjectHolder can return a subclass instead of
	 * this class.
	 */
	protected APIReportUtil() {}

	/**
	 * Lazy holder: the JVM runs this static block once, on the first getInstance call, so every
	 * caller shares one instance.
	 */
	private static class ObjectHolder {
		public static APIReportUtil instance = null;

		static {
			try {
				// Any failure here is logged and swallowed, so the plain instance below is used
				// when the lookup throws or returns null.
				instance = (APIReportUtil) ServiceDeskUtil.getUtilClassInstance("API_REPORT_UTIL",null);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "API Report :: Exception while instantiating APIReportUtil : ", ex);
			}
			if (instance == null) {
				instance = new APIReportUtil();
			}
		}
	}

	/**
	 * Holds the custom-field container key taken from a display or group column, so getResultMap
	 * can flatten that nested object. It is reset on each constructInputDataForAPI call, and a
	 * later column with a non-null udf_holder overwrites an earlier one. The field is shared by
	 * every thread, so it is only written and read while holding the instance lock.
	 */
	private String udfHolder = null;
	public static APIReportUtil getInstance() {
		return ObjectHolder.instance;
	}
	/**
	 * Re-reads the Report_Modules rows flagged IS_API on every call and maps MODULE_ID to
	 * ENTITY_NAME. If the fetch fails, the exception is logged and an empty or partly filled map
	 * is returned.
	 */
	public HashMap getReportEntityNames() {
		HashMap apiModuleMap = new HashMap();
		try {
			Criteria criteria = new  Criteria(Column.getColumn("Report_Modules", "IS_API"), true, 0);
			Iterator itr = ReportUtil.getInstance().getModuleNames().getRows("Report_Modules", criteria);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				apiModuleMap.put(row.getLong("MODULE_ID"), row.getString("ENTITY_NAME"));
			}
		} catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "API Report :: Unable to Fetch Data from Report_Modules");
		}

		return apiModuleMap;
	}
	
	/**
	 * Returns null for a module that has no API entity, or when the module lookup failed.
	 */
	public String getReportEntityName(Long moduleId) {
		return (String) getReportEntityNames().get(moduleId);
	}

	public boolean isAPISupported(Long moduleId) {
		return getReportEntityNames().get(moduleId) != null;
	}

	/**
	 * True when the request has a previousConfig parameter with any value, even an empty one, or
	 * when isAPISupported equals "true" ignoring case. Boolean.parseBoolean returns false for a
	 * missing parameter.
	 */
	public boolean isAPISupported(HttpServletRequest req) {
		return req.getParameterMap().containsKey("previousConfig")
				|| Boolean.parseBoolean(req.getParameter("isAPISupported"));
	}

	/**
	 * Whole minutes and hours are kept and the leftover seconds are dropped; minutes are not
	 * zero-padded. Example: "3660000" gives 61 minutes, so "1 : 1". Non-numeric input throws
	 * NumberFormatException.
	 */
	public String convertToTimeFormat(String longValue) throws Exception {
		long millis = Long.parseLong(longValue);
		long minutes = millis / (1000 * 60);

		long hour = minutes/60;

		minutes = minutes % 60;
		return hour + " : " + minutes;
	}

	/**
	 * Uses integer division, so 1572864 bytes (1.5 MB) becomes "1 MB".
	 */
	public String convertBytesToMB(String byteValues) throws Exception {
		Long bytes = new Long(byteValues);
		return (bytes / (1024 * 1024)) + " MB";
	}

	/**
	 * Non-API form: every non-null entry must parse as a Long.
	 */
	public ArrayList convertToArrayList(Object[] colIds) throws Exception {
		return convertToArrayList(colIds, false);
	}

	/**
	 * With isAPI, entries are kept as strings, and null, the String "" and the String "-1" are
	 * dropped. The comparison is against the object itself, so a non-String whose text is "-1" is
	 * kept. Without isAPI, nulls are skipped and each other entry goes through Long.parseLong,
	 * which throws NumberFormatException on non-numeric text. A null array gives an empty list.
	 */
	public ArrayList convertToArrayList(Object[] obj_arr, boolean isAPI) {
		ArrayList v = new ArrayList();
		if (obj_arr != null) {
			v = new ArrayList(obj_arr.length);
			if (isAPI) {
				for (Object o : obj_arr) {
					if (o != null) {
						if (!"".equals(o) && !"-1".equals(o)) {
							v.add(o.toString());
						}
					}
				}
			} else {
				for (Object o : obj_arr) {
					if (o != null) {
						v.add(Long.parseLong(o.toString()));
					}
				}
			}
		}
		return v;
	}
	/**
	 * Rewrites "site" criteria in place so the -1 placeholder site does not reach the API. A
	 * single-element array whose object has id -1 makes the whole value null, for example
	 * [{id:-1}]. In a longer array, each -1 entry becomes JSONObject.NULL, so [{id:5},{id:-1}]
	 * becomes [{id:5}, null]. Other columns are left untouched.
	 */
	public void parseCriteria(ArrayList<CriteriaDetails> criteriaDetails) {
		for(CriteriaDetails cds : criteriaDetails) {
			if("site".equals(cds.columnName)) {
				if(cds.value != null) {
					Object valObj =cds.value;
					if(valObj instanceof JSONArray) {
						JSONArray valArray = (JSONArray) valObj;
						if(valArray.length() == 1) {
							// A lone JSONObject.NULL element is left as it is.
							if(!JSONObject.NULL.equals(valArray.get(0))) {
								JSONObject obj=(JSONObject) valArray.getJSONObject(0);
								if(obj.getInt("id") == -1) {
									cds.value=null;
								}
							}
						}
						else {
							for(int i=0; i<valArray.length(); i++) {
								Object arrayValue = valArray.get(i);
								if(!JSONObject.NULL.equals(arrayValue)) {
									JSONObject valueObject = (JSONObject) arrayValue;
									if(valueObject.getInt("id") != -1) {
										continue;
									}
									// The entry is replaced, not removed, so the array keeps its
									// length and the index loop stays aligned.
									valArray.put(i, JSONObject.NULL);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Case-insensitive match on both spellings of the negated contains condition.
	 */
	private boolean isNotContainsOperator(String criteriaName) {
		return "not contains".equalsIgnoreCase(criteriaName) || "does not contain".equalsIgnoreCase(criteriaName);
	}
	
	/**
	 * Builds the list_info payload for the list or metrics API. The method is synchronized because
	 * it writes udfHolder. parseCriteria runs first so that site placeholders are cleared before
	 * the criteria are copied into search_criteria. When metrics_input_data is given, it is used
	 * as fields_required as is and display_cols is not scanned, so multiselect_fields stays empty
	 * and only group columns can set udfHolder.
	 */
	public synchronized JSONObject constructInputDataForAPI(ArrayList<String> display_cols, String entityName, ArrayList<CriteriaDetails> criteriaDetails, ArrayList<CriteriaDetails> dateCriteriaList, List<OrderDetails> sortCols, ArrayList<String> group_col, Integer startIndex, Integer row_count,JSONArray metrics_input_data) throws Exception{
		if(criteriaDetails != null && !criteriaDetails.isEmpty()) {
			parseCriteria(criteriaDetails);
		}

		JSONArray multiselectFields = new JSONArray();

		// Cleared so that a container key from an earlier report cannot carry over to this one.
		this.udfHolder = null;
		JSONObject input= new JSONObject();
		JSONArray fieldsRequired = null;

		if(metrics_input_data != null) {
			fieldsRequired = metrics_input_data;
		} else {
			fieldsRequired = new JSONArray();
			for (String dis_col : display_cols) {
				ColumnData displayColumnData = APIReportConfig.getInstance().getColumnDataFromId(entityName,dis_col);

				if(displayColumnData != null && displayColumnData.udf_holder != null) {
					this.udfHolder = (String) displayColumnData.udf_holder;
				}
				if(displayColumnData != null && displayColumnData.is_multi_select_field) {
					multiselectFields.put(dis_col);
				}
				// Every ".name" occurrence is removed to request the whole lookup object, for
				// example "status.name" becomes "status".
				if(dis_col != null && dis_col.contains(".name")) {
					fieldsRequired.put(StringUtils.replace(dis_col, ".name", ""));
				} else {
					fieldsRequired.put(dis_col);
				}
			}
		}
		
		if(startIndex != null) {
			input.put("start_index", startIndex);
		}
		// org.json's put with a null value removes the key, so a null row_count leaves row_count
		// out of the payload.
		input.put("row_count", row_count);
		input.put("fields_required", fieldsRequired);
		// getSelectQueryforApiBased reads this key later to choose which fields get aggregated
		// subqueries.
		input.put("multiselect_fields", multiselectFields);

		if(sortCols != null) {
			JSONArray sortFields = new JSONArray();
			ColumnData cd = null;

			for(OrderDetails sortCol : sortCols) {
				// Placeholder sort columns with id "-1" are skipped. A lookup column gets its
				// lookup attribute appended unless it already ends with it: "status" with
				// attribute "name" becomes "status.name", while "status.name" stays as it is.
				if(sortCol != null && !"-1".equals(sortCol.getColumnId().toString())) {
					JSONObject obj = new JSONObject();
					cd = APIReportConfig.getInstance().getColumnDataFromId(entityName,sortCol.getColumnId().toString());
					if(cd != null && cd.lookup_entity_attribute != null && !cd.COLUMN_ID.endsWith("."+cd.lookup_entity_attribute)) {
						obj.put("field", sortCol.getColumnId()+"."+cd.lookup_entity_attribute);
					}
					else {
						obj.put("field", sortCol.getColumnId());
					}
					obj.put("order", sortCol.isAscending()?"asc":"desc");
					sortFields.put(obj);
				}
			}
			// sort_fields is sent only when at least one valid sort entry remains.
			if(sortFields.length() > 0) {
				input.put("sort_fields", sortFields);
			}
		}
		if(group_col != null  && group_col.size() > 0) {
			JSONArray groupByCol = new JSONArray();
			for(String gCol:group_col)
			{
				ColumnData groupColumnData = APIReportConfig.getInstance().getColumnDataFromId(entityName,gCol);

				// A group column's container key overrides any key set from the display columns.
				if(groupColumnData != null && groupColumnData.udf_holder != null) {
					this.udfHolder = (String) groupColumnData.udf_holder;
				}
				groupByCol.put(gCol);
			}
			input.put("group_by", groupByCol);
		}

		// search_criteria is added only when at least one of the two criteria lists has entries.
		if((criteriaDetails != null && criteriaDetails.size() > 0) || (dateCriteriaList != null && dateCriteriaList.size() > 0)) {
			JSONArray searchCriteriaArr = new JSONArray();
			if(criteriaDetails != null) {
				for(CriteriaDetails cds : criteriaDetails) {
					JSONObject searchCriteria = new JSONObject();
					searchCriteria.put("field", cds.columnName);
					// For "not contains" and "does not contain" conditions, add child criteria with "is" and NULL
					if (isNotContainsOperator(cds.criteriaName)) {
						// A negated contains condition gets an OR child "is null", so records with
						// an empty value also match. The child uses the base field, which is the
						// first dotted segment ("status.name" becomes "status"). udf_fields. and
						// cm_fields. names are kept whole.
						JSONObject isEmptyCriteria = new JSONObject();
						if(cds.columnName.startsWith("udf_fields.") || cds.columnName.startsWith("cm_fields.")) {
							isEmptyCriteria.put("field", cds.columnName);
						} else {
							isEmptyCriteria.put("field", cds.columnName.split("\\.")[0]);
						}
						isEmptyCriteria.put("condition", "is");
						isEmptyCriteria.put("value", JSONObject.NULL);
						isEmptyCriteria.put("logical_operator", "or");
						searchCriteria.put("children", new JSONArray().put(isEmptyCriteria));
					}
					// For "is not" with a list of values, the same OR "is null" child is added
					// unless a null is already one of the listed values.
					if ("is not".equalsIgnoreCase(cds.criteriaName) && cds.value instanceof JSONArray) {
							JSONArray valuesArray = (JSONArray) cds.value;
							boolean hasNull = false;
							for (int i = 0; i < valuesArray.length(); i++) {
								if (JSONObject.NULL.equals(valuesArray.get(i))) {
									hasNull = true;
									break;
								}
							}

							// If NULL not found, add it as a child criteria with OR condition
							if (!hasNull) {
								JSONObject isEmptyCriteria = new JSONObject();
								if(cds.columnName.startsWith("udf_fields.") || cds.columnName.startsWith("cm_fields.")) {
									isEmptyCriteria.put("field", cds.columnName);
								} else {
									isEmptyCriteria.put("field", cds.columnName.split("\\.")[0]);
								}
								isEmptyCriteria.put("condition", "is");
								isEmptyCriteria.put("value", JSONObject.NULL);
								isEmptyCriteria.put("logical_operator", "or");
								searchCriteria.put("children", new JSONArray().put(isEmptyCriteria));
							}
					}
					// For custom fields that reference another entity, every condition except is
					// and is not targets the referenced field, for example "udf_fields.x" becomes
					// "udf_fields.x.name" when no reference field is set. This overwrites the
					// field key set above, after any child criteria were built from the original
					// name.
					if((cds.columnName.startsWith("udf_fields.") || cds.columnName.startsWith("cm_fields.")) && !cds.criteriaName.equals("is") && !cds.criteriaName.equals("is not")) {
						String fieldApiName = cds.columnName.split("\\.")[1];
						Field field = EntityFields.getFieldByName(Entity.getByName(entityName), fieldApiName);
						if(field.getRefEntity() != null) {
							searchCriteria.put("field", cds.columnName+"."+(field.getReferenceField() == null?"name":field.getReferenceField()));
						}
					}
					searchCriteria.put("condition", cds.criteriaName);
					searchCriteria.put("logical_operator", cds.matchType);
					// An array value is sent under "values" and a single value under "value".
					searchCriteria.put(cds.value instanceof JSONArray ? "values" : "value", cds.value);
					searchCriteriaArr.put(searchCriteria);
				}
			}
			// Date criteria are copied as they are, without site clean-up or null children.
			if(dateCriteriaList != null) {
				for(CriteriaDetails dateCriteria : dateCriteriaList) {
					JSONObject searchCriteria = new JSONObject();
					searchCriteria.put("field", dateCriteria.columnName);
					searchCriteria.put("condition", dateCriteria.criteriaName);
					searchCriteria.put("logical_operator", dateCriteria.matchType);
					searchCriteria.put(dateCriteria.value instanceof JSONArray ? "values" : "value", dateCriteria.value);
					searchCriteriaArr.put(searchCriteria);
				}
			}
			input.put("search_criteria",searchCriteriaArr);

		}
		// Always asks for a total count, so list_info can supply total_count for TOTAL_ROW_COUNT.
		input.put("get_total_count", true);
		return input;
	}

	/**
	 * Convenience form with no metrics input and no show-query capture.
	 */
	public HashMap getResultMap(ArrayList<String> display_cols,String entityName,ArrayList<CriteriaDetails> criteriaDetails,ArrayList<CriteriaDetails> dateCriteriaList, List<OrderDetails> sortCols, ArrayList<String> group_col, Integer startIndex, Integer row_count, Long userID) throws Exception {
		return getResultMap(display_cols,entityName,criteriaDetails,dateCriteriaList,sortCols,group_col,startIndex,row_count,userID,null,false);
	}

	/**
	 * Fetches one page of report records and returns a map. Integer key 1 holds the record array
	 * and key 2 holds the has_more_rows Boolean. TOTAL_ROW_COUNT and search_criteria are added
	 * when present. The method throws when the first response status is not 2000 or when list_info
	 * is missing.
	 */
	public HashMap getResultMap(ArrayList<String> display_cols, String entityName, ArrayList<CriteriaDetails> criteriaDetails, ArrayList<CriteriaDetails> dateCriteriaList, List<OrderDetails> sortCols, ArrayList<String> group_col, Integer startIndex, Integer row_count, Long userID, JSONArray metrics_input_data, boolean isShowQueryNeeded) throws Exception {
		boolean isMetricsAPI = false;
		if(metrics_input_data != null) {
			isMetricsAPI = true;
		}
		JSONObject input;
		String currentUdfHolder;
		// The payload and the container key are taken under one lock, and the key is copied to a
		// local, so a concurrent call cannot swap udfHolder while this response is being
		// processed.
		synchronized (this) {
			input = constructInputDataForAPI(display_cols, entityName, criteriaDetails, dateCriteriaList,
					sortCols, group_col, startIndex, row_count, metrics_input_data);
			currentUdfHolder = this.udfHolder;
		}
		// getAPIResponseObject takes row_count as an int, so row_count must be non-null here.
		JSONObject responseObj = getMergedResponseObject(input,entityName,userID,isMetricsAPI, row_count, isShowQueryNeeded);
		JSONObject listInfo = null;
		if(responseObj.getJSONArray("response_status").getJSONObject(0).getInt("status_code") == 2000 && responseObj.has("list_info")) {
			listInfo = responseObj.getJSONObject("list_info");
			JSONArray arr= responseObj.getJSONArray(Entity.getByName(entityName).getPluralName());

			String value = "";
			JSONObject arrJSONObject = null;
			JSONObject modifiedArrObject = null;
			// Top-level array fields with elements have their element names joined with ";" and
			// are replaced by a single {"name": ...} object. For example
			// [{"name":"A"},{"name":"B"}] becomes {"name":"A;B"}. Empty arrays are left as they
			// are. The keys are iterated from a copy while the original record is modified.
			for(Object jObj:arr) {
				String field = null;
				arrJSONObject = ((JSONObject) jObj);
				modifiedArrObject = new JSONObject(arrJSONObject.toMap());
				Iterator<String> jsonKey = modifiedArrObject.keys();
				while(jsonKey.hasNext()){
					field = jsonKey.next();
					if(arrJSONObject.get(field) instanceof JSONArray) {
						StringBuilder temp = new StringBuilder();
						JSONArray tempArr=arrJSONObject.getJSONArray(field);
						if(tempArr != null && tempArr.length() >0) {
							for(Object arrayObject :tempArr) {
								temp.append(((JSONObject) arrayObject).getString("name")).append(";");
							}
							value = temp.substring(0,temp.length()-1);
							JSONObject valueObj = new JSONObject();
							valueObj.put("name", value);
							arrJSONObject.remove(field);
							arrJSONObject.put(field, valueObj);
						}
					}
				}
				// The custom-field container is flattened the same way, except that joined values
				// become plain strings such as "X;Y" rather than {name} objects. The rebuilt copy
				// then replaces the container.
				if(((JSONObject) jObj).has(currentUdfHolder)) {
					JSONObject udfObject = null;
					JSONObject modifiedUDFObject = null;
					String key = null;

					udfObject = ((JSONObject) jObj).getJSONObject(currentUdfHolder);
					modifiedUDFObject = new JSONObject(udfObject.toMap());
					
					Iterator<String> keys = udfObject.keys();
					while(keys.hasNext()){
						key = keys.next();
						if(udfObject.get(key) instanceof JSONArray) {
							StringBuilder tmpValue = new StringBuilder();
							JSONArray tempArray=udfObject.getJSONArray(key);
							if(tempArray != null && tempArray.length() >0) {
								for(Object arrayObject :tempArray) {
									tmpValue.append(((JSONObject) arrayObject).getString("name")).append(";");
								}
								value = tmpValue.substring(0,tmpValue.length()-1);
								modifiedUDFObject.remove(key);
								modifiedUDFObject.put(key, value);
							}
						} else if(udfObject.get(key) == JSONObject.NULL) {
							modifiedUDFObject.put(key, JSONObject.NULL);
						}
					}
					((JSONObject) jObj).remove(currentUdfHolder);
					((JSONObject) jObj).put(currentUdfHolder, modifiedUDFObject);
				}

			}
			// has_more_rows must be present; getBoolean throws otherwise.
			boolean hasMoreRows = listInfo.getBoolean("has_more_rows");
			HashMap<Object, Object> result=new HashMap<>();
			result.put(1, arr);
			result.put(2, hasMoreRows);
			if(listInfo.has("total_count")) {
				result.put("TOTAL_ROW_COUNT", listInfo.getInt("total_count")); //No I18N
			}
			if(input.has("search_criteria")) {
				result.put("search_criteria", input.get("search_criteria")); //No I18N
			}
			return result;
		}

		// On failure, responseObj is the first API message object, so its "message" goes into the
		// thrown exception.
		logger.log(Level.INFO,"API Report :: Exception occurred on fetching data from API \n Input_data for API request: {0}",input);
		throw new Exception("No data fetched from API due to the exception: "+responseObj.get("message"));
	}

	/**
	 * The row count is set explicitly on the parsed list info. On failure the first message of the
	 * first EntityMessages is returned in place of the result, with that EntityMessages as its response_status.
	 */
	public JSONObject getAPIResponseObject(String subModuleName, JSONObject listInfoObj, Long userID, boolean isMetricsAPI, int row_count, boolean isShowQueryNeeded) throws Exception {
		// listInfoObj is expected in wrapper form, {"list_info": {...}}, as built by
		// getMergedResponseObject.
		Entity entity = Entity.getByName(subModuleName);
		URIParseResult uri = new URIParseResult();
		uri.entity=entity;
		ListInfo listinfo= new ListInfo((JSONObject) listInfoObj.get("list_info"));
		InputData inputData = new InputData(entity, listinfo);
		ListInfo listInfo = inputData.listInfoObj;
		listInfo.setRowCount(row_count);
		logger.log(Level.INFO, "Entity name "+entity.getName());
		logger.log(Level.INFO,"API Report :: input_data for API request: {0}",listInfoObj);
		JSONObject toReturn = null;
		APIRequest apiRequest;
		// Metrics requests go to the entity path plus "/metrics". List requests use the entity
		// path, with the plural name as the key for the records.
		if(isMetricsAPI) {
			apiRequest = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), null, entity.getPath()+"/metrics",EntityOperation.GET, listInfoObj, userID, null, null, false, false, false, false, null, true);//	No I18N
		} else {
			apiRequest = SDPAPIUtil.invokeListAPICall(entity.getName(), listInfoObj, null, entity.getPath(), entity.getPluralName(), userID,false,false, null, null, null, false, true);
		}
		if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
			toReturn = (JSONObject) apiRequest.result.getResultJSON(EntityOperation.GET);
		}
		else {
			toReturn =  (JSONObject) ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").get(0);//	No I18N
			toReturn.put("response_status", new JSONArray().put(((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false)));//	No I18N
		}
		// The SQL is built from the same payload after the API call, whether or not the call
		// succeeded, and is stored on APIReportConfig for the show-query view.
		if(isShowQueryNeeded) {
			String query = RelationalAPI.getInstance().getSelectSQL(APIReportUtil.getInstance().getSelectQueryforApiBased(listInfoObj, subModuleName, true));
			APIReportConfig.getInstance().setReportShowQuery(query);
		}
		return toReturn;
	}
	/**
	 * Defaults userID to the current user and wraps the payload under "list_info", the key
	 * getAPIResponseObject reads.
	 */
	public JSONObject getMergedResponseObject(JSONObject input, String entityName, Long userID, boolean isMetricsAPI, Integer row_count, boolean isShowQueryNeeded) throws Exception{
		if(userID == null) {
			userID = ServiceDeskUtil.getInstance().getUserId();
		}
		HashMap<String, JSONArray> listInfoMap = new HashMap<>();
		JSONObject listInfoObj = new JSONObject();
		listInfoObj.put("list_info", input);

		JSONObject result = getAPIResponseObject(entityName, listInfoObj, userID, isMetricsAPI, row_count, isShowQueryNeeded);
		if(listInfoMap.size() > 0) {
			result=mergeJSON(entityName, result, listInfoMap);
		}
		return result;
	}

	public JSONObject mergeJSON(String entityName, JSONObject parent, HashMap<String, JSONArray> map) {
		JSONArray parentJSON = parent.getJSONArray(Entity.getByName(entityName).getPluralName());
		// Records are indexed by id; getLong throws if a record has no numeric id.
		HashMap<Long, JSONObject> parentMap = new HashMap<>();
		for(Object obj : parentJSON) {
			JSONObject json=(JSONObject)obj;
			parentMap.put(json.getLong("id"), json);
		}

		for(String subEntity : map.keySet()) {
			JSONArray array = map.get(subEntity);
		}

		return parent;
	}

	/**
	 * Pulls one cell value out of an API record according to its ColumnData. There are three
	 * lookup paths: custom-field container columns, group or memory meta types (read from
	 * display_value), and standard fields, optionally nested under group_holder. The raw value is
	 * then converted by DATA_TYPE. JSON null, a missing lookup object and any unhandled DATA_TYPE
	 * all give null.
	 */
	public Object getFieldValue(ColumnData cData, JSONObject resultJson, boolean forChartResult, String dateFormat) throws Exception {
		JSONObject json = resultJson;
		Object resultValue = null;
		String fieldType = cData.DATA_TYPE;
		Object val = null;
		if(cData.udf_holder != null) {
			// In chart results, custom date values sit at the top level under flat keys,
			// "<holder>.<column>" or "<holder>.<column>:<format>", not inside the container.
			if(forChartResult && "java.util.Date".equalsIgnoreCase(fieldType)) {
				if(dateFormat == null) {
					resultValue = json.get(cData.udf_holder + "." + cData.COLUMN_NAME);
				} else {
					resultValue = json.get(cData.udf_holder + "." + cData.COLUMN_NAME + ":" + dateFormat);
				}
			}
			else if(json.has(cData.udf_holder.toString())) {
				JSONObject udfObj = json.getJSONObject(cData.udf_holder.toString());
				// A plain custom field is read directly. A multi-select field returns its raw
				// array for joining below. A lookup or partial field reads the object under
				// partial_field_holder, taking COLUMN_NAME for partial fields and the lookup
				// attribute otherwise. An absent or null holder leaves the value null.
				if(cData.lookup_entity == null && !cData.is_partial_field) {
					String dataType = cData.DATA_TYPE;
					if("java.util.Date".equalsIgnoreCase(dataType) && forChartResult) {
						if(dateFormat == null) {
							resultValue = udfObj.get(cData.COLUMN_NAME);
						} else {
							resultValue = udfObj.get(cData.COLUMN_NAME + ":" + dateFormat);
						}
					} else {
						resultValue = udfObj.get(cData.COLUMN_NAME);
					}
				} else if(cData.is_multi_select_field) {
					resultValue = udfObj.get(cData.partial_field_holder);
				} else {
					if(udfObj.has(cData.partial_field_holder) && !udfObj.isNull(cData.partial_field_holder)) {
						JSONObject lookupObject = (JSONObject) udfObj.getJSONObject(cData.partial_field_holder);
						resultValue = cData.is_partial_field? lookupObject.get(cData.COLUMN_NAME) : lookupObject.get(cData.lookup_entity_attribute);
					}
				}
			}
		}
		else if("group".equals(cData.client_meta_info_type) || "memory".equals(cData.client_meta_info_type)) {
			// getJSONObject and getString throw if the column object or its display_value is
			// missing.
			resultValue = resultJson.getJSONObject(cData.COLUMN_ID).getString("display_value");
		}
		else {
			// group_holder moves every lookup below into that nested object.
			if(cData.group_holder != null) {
				json = resultJson.getJSONObject(cData.group_holder.toString());
			}
			if(cData.lookup_entity == null && !cData.is_partial_field) {
				String dataType = cData.DATA_TYPE;
				if("java.util.Date".equalsIgnoreCase(dataType) && forChartResult) {
					if(dateFormat == null) {
						resultValue = json.get(cData.COLUMN_ID);
					} else {
						resultValue = json.get(cData.COLUMN_ID + ":" + dateFormat);
					}
				} else {
					resultValue = json.get(cData.COLUMN_ID);
				}
			}
			else {
				if(json.has(cData.partial_field_holder) && !json.isNull(cData.partial_field_holder)) {
					JSONObject lookupObject = (JSONObject) json.getJSONObject(cData.partial_field_holder);
					resultValue = cData.is_partial_field? lookupObject.get(cData.COLUMN_NAME) : lookupObject.get(cData.lookup_entity_attribute);
				}
			}
		}
		//For formating the value
		if (resultValue == JSONObject.NULL || resultValue == null) {
			return null;
		}
		// A memory value arrives as a numeric string, is parsed to a long and is converted by
		// ReportUtil.convert before the type handling below.
		if ("memory_field".equalsIgnoreCase(cData.display_conversion_type)) {
			long lngValue = Long.parseLong((String) resultValue);
			resultValue = ReportUtil.convert(lngValue);
		}
		if("timediff".equalsIgnoreCase(cData.client_meta_info_type)) {
			// timediff values are objects; only their long "value" is kept.
			val = ((JSONObject)resultValue).getLong("value");
		}
		else if("memory".equals(cData.client_meta_info_type))
		{
			val = resultValue;
		}
		else if("java.lang.String".equalsIgnoreCase(fieldType) || "javax.lang.Text".equalsIgnoreCase(fieldType)) {
			//MultiSelect handling
			if ((resultValue != null) && (resultValue instanceof JSONArray)) {
				StringBuilder arrVal = new StringBuilder();
				JSONArray jsonArr = (JSONArray) resultValue;
				int jsonArrLength = jsonArr.length();
				for (int i = 0; i < jsonArrLength; i++) {
					if (i == jsonArr.length() - 1) {
						arrVal.append(jsonArr.getString(i));
					} else {
						arrVal.append(jsonArr.getString(i)).append(",");
					}
				}
				val = arrVal.toString();
			} else {
				val = resultValue;
				// The order is: strip HTML, revert entities, replace risky leading characters,
				// then truncate. Truncating last means the limit applies to the final text. With a
				// limit of 5, "abcdefgh" becomes "abcde...". A limit of 0 means no truncation.
				if (cData.is_html_field && val != null) {
                    val = ServiceDeskUtil.getInstance().getHTMLStrippedValue(val.toString());
                }

				if (val != null) {
                    if (specialCharactersPattern.matcher(val.toString()).find()) {
                        val = ReportUtil.getInstance().revertSpecialCharacters(val.toString());
                    }
                    if (vulnerableCharactersPattern.matcher(val.toString()).find()) {
                        val = StringUtil.getInstance().replaceVulnarableChar(val.toString());
                    }
					int maxChars = ReportStabilityUtil.getInstance().getDescCharactersSizeLimit();
					if (maxChars != 0 && val.toString().length() > maxChars) {
						val = val.toString().substring(0, maxChars) + "...";
					}
				}
			}
		}
		else if("java.util.Date".equalsIgnoreCase(fieldType))
		{
			// Chart results keep the date as it was returned, possibly formatted text. List
			// results take the long "value" from the date object.
			if(forChartResult) {
				val=resultValue;
			} else {
				val=((JSONObject)resultValue).getLong("value");
			}
		}
		else if("java.lang.Long".equalsIgnoreCase(fieldType))
		{
			// Numeric types are parsed from strings; a value that is not a String throws
			// ClassCastException.
			val=Long.valueOf((String)resultValue);
		}
		else if("java.lang.Double".equalsIgnoreCase(fieldType))
		{
			val=Double.valueOf((String)resultValue);
		}
		else if("java.lang.Integer".equalsIgnoreCase(fieldType))
		{
			val=Integer.parseInt((String)resultValue);
		}
		else if("java.lang.Boolean".equalsIgnoreCase(fieldType))
		{
			val=resultValue;
		}
		return val;
	}

	/**
	 * The output array has the input's length. Null entries are skipped, so later entries shift
	 * forward and the trailing slots stay null, for example [a, null, b] becomes ["a","b",null]. A
	 * null input returns null.
	 */
	public String [] convertToStringArray(Object [] arr)
	{
		if(arr!=null)
		{
			String str[]=new String[arr.length];
			int index=0;
			for(Object ele:arr)
			{
				if(ele!=null)
				{
					str[index++]=ele.toString();
				}
			}
			return str;
		}
		return null;
	}
	/**
	 * False for null, the String "", or anything whose text is "-1", ignoring case.
	 */
	public boolean isValidColumnId(Object id)
	{
		if(id==null || "".equals(id))
		{
			return false;
		}
		return !"-1".equalsIgnoreCase(id.toString());
	}

	/**
	 * Any column with a non-empty href is reported as "lookup"; otherwise DATA_TYPE is returned.
	 * The field must exist in the column details.
	 */
	public String fieldTypeForReport(String entityName, String fieldName) throws Exception {
		ColumnData cData = (ColumnData) APIReportConfig.getInstance().getColumnDetailsHash(entityName).get(fieldName);
		if(cData.href != null && cData.href.length() > 0) {
			return "lookup";
		}
		return cData.DATA_TYPE;		
	}

	/**
	 * Reverse lookup from a lookup object's key, or from "<udf_holder>.<key>", to the COLUMN_ID of
	 * the non-partial lookup column. The first match in HashMap iteration order wins. The input
	 * name is returned when nothing matches or the lookup throws.
	 */
	public String getQualifiedFieldName(String entityName, String fieldName) {
		try {
			HashMap<String, ColumnData> columnDetails = APIReportConfig.getInstance().getColumnDetailsHash(entityName);
			for(Map.Entry<String, ColumnData> item : columnDetails.entrySet()) {
				ColumnData cdata = item.getValue();
				if(cdata.lookup_entity != null && cdata.partial_field_holder!=null && !cdata.is_partial_field) {
					if(cdata.partial_field_holder.equals(fieldName)) {
						return cdata.COLUMN_ID;
					}
					else if (cdata.udf_holder != null) {
						String _name = cdata.udf_holder + "." + cdata.partial_field_holder;
						if (_name.equals(fieldName)) {
							return cdata.COLUMN_ID;
						}
					}
				}
			}
			return fieldName;
		}
		catch(Exception e) {}
		return fieldName;
	}

	/**
	 * Non-API modules are keyed by Long COLUMN_ID in the order of the summary rows. API modules
	 * are keyed by String COLUMN_ID. A LinkedHashMap keeps insertion order in both cases.
	 */
	public HashMap getSummaryColumnsAsMap(String [] dispCols,Long moduleId, Locale locale, boolean isAPISupported) throws Exception
	{
		if(!isAPISupported) {
			HashMap<Long,ColumnData> mapToRet = new LinkedHashMap<>();
			Row r=null;
			Iterator rows=MatrixReportConfig.getInstance().getSummaryColumns(dispCols,moduleId,locale);
			HashMap colDetails=ReportUtil.getInstance().getColumnDetails(moduleId,locale);
			while(rows!=null && rows.hasNext())
			{
				r=(Row)rows.next();
				ColumnData colData=(ColumnData)colDetails.get(r.getLong("COLUMN_ID"));
				// colData is null when the summary column is missing from the module's column
				// details.
				mapToRet.put(r.getLong("COLUMN_ID"), colData);		
			}
			return mapToRet;
		} else {
			HashMap<String,ColumnData> mapToRet = new LinkedHashMap<>();
			ArrayList<ColumnData> summaryCols = APIMatrixReportConfig.getInstance().getSummaryColumn(getInstance().getReportEntityName(moduleId),dispCols);
			for (ColumnData summaryCol : summaryCols) {
				mapToRet.put(summaryCol.COLUMN_ID, summaryCol);
			}
			return mapToRet;
		}
	}

	/**
	 * Builds the API id from the field-type label, for example ("12", "Pick List") gives
	 * "udf_pick_12". Radio shares the pick prefix and CheckBox shares the multiselect prefix. Any
	 * other label throws.
	 */
	public String getUdfAPIId(String columnAliasId, String fieldType) throws Exception {
		String id = null;
		if ("Single Line".equals(fieldType)) {
			id = "udf_sline_" + columnAliasId;
		} else if ("Multi Line".equals(fieldType)) {
			id = "udf_mline_" + columnAliasId;
		} else if ("Pick List".equals(fieldType) || "Radio".equals(fieldType)) {
			id = "udf_pick_" + columnAliasId;
		} else if ("Date/Time".equals(fieldType) || "Date/Time Field".equals(fieldType)) {
			id = "udf_date_" + columnAliasId;
		} else if ("Numeric".equals(fieldType) || "Numeric Field".equals(fieldType)) {
			id = "udf_long_" + columnAliasId;
		} else if ("Decimal".equals(fieldType) || "Decimal Field".equals(fieldType)) {
			id = "udf_decimal_" + columnAliasId;
		} else if ("MultiSelect".equals(fieldType) || "CheckBox".equals(fieldType)) {
			id = "udf_multiselect_" + columnAliasId;
		} else {
			throw new Exception("Given Field Type : " + fieldType + " should be handled");
		}
		return id;
	}

	/**
	 * Builds, but does not run, the SelectQuery that the entity's list handler would use for this
	 * payload. The request is placed in APIContext only for this build and removed in finally, so
	 * the thread does not keep it. The export reshaping runs only when list_info uses the
	 * {"list_info": {...}} wrapper.
	 */
	public SelectQuery getSelectQueryforApiBased(JSONObject list_info,String apiName,boolean forReports) throws Exception
	{   
		Entity entity  = Entity.getByName(apiName);
		InputData inputData1 = InputData.getInputDataForCustomOperation(list_info, entity, (Long)null);
		NavigationInfo navInfo1 = APIFrameworkUtil.getNavigationInfo(entity.getPath());
		APIRequest apiRequest1 = APIRequest.getInstance(inputData1, navInfo1, true, EntityOperation.GET, false, false, (Long)null);
		SelectQuery query = null;
		// Set before the handler builds the query, so the handler sees a report request.
		apiRequest1.requestPolicy.fromReport=true;
		try
		{
			APIContext.setAPIrequest(apiRequest1);
			DefaultEntityHandler handler = (DefaultEntityHandler)apiRequest1.entity.getHandlerInstance();
			query = handler.getSelectQueryForList(apiRequest1.inputData.listInfoObj,apiRequest1, navInfo1); 
			// The plain select columns are rewritten first; modifyQueryForExport then appends the
			// aggregated subquery columns.
			parseExportSelectQuery(entity, query, forReports);
			if(list_info.has("list_info")) {
				if(list_info.getJSONObject("list_info").has("multiselect_fields")) {
					JSONArray jsonArray = list_info.getJSONObject("list_info").getJSONArray("multiselect_fields");
					// When multiselect_fields is present, only those fields become subquery
					// columns; otherwise every required field is considered.
					List<String> multiselectFields = ((List<Object>) jsonArray.toList()).stream().map(Object::toString).collect(Collectors.toList());
					modifyQueryForExport(query,multiselectFields , entity, handler);
				} else {
					modifyQueryForExport(query,inputData1.listInfoObj.getRequiredFields(), entity, handler);
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO, "api based modules query formation exception in api side");
			throw e;
		}
		finally {
			APIContext.removeAPIRequest();
		}
		return query;
	}

	@SuppressWarnings("unchecked")
	void parseExportSelectQuery(Entity entity, SelectQuery modifiedQuery, boolean forReports) throws Exception {
		List<Column> selectColumns = modifiedQuery.getSelectColumns();
		int colSize = selectColumns.size();
		modifiedQuery = SDPMetaDataUtil.removeSelectColumns(modifiedQuery);
		modifiedQuery.getTableList();
		boolean checkTable= false;
		boolean checkIdTable= false;
		List<String> refEntList = new ArrayList<>();
		for(int index = 0; index < colSize; index++ ) {
			Column selectCol = selectColumns.get(index);
			String oldColName = selectCol.getColumnAlias();
			String refEntityFieldName = null;
			String fieldName = oldColName;
			// currentField is null for an alias that does not resolve, and no column is added for
			// it.
			Field currentField = SDPAPIUtil.getFieldForXPath(entity, fieldName);
			if(oldColName.contains("#")) {
				String[] fieldNames = oldColName.split("#");
				fieldName = fieldNames[0];
				refEntityFieldName = fieldNames[1];
				currentField = SDPAPIUtil.getFieldForXPath(entity, fieldName);
				String expectedRefField = currentField.getReferenceField() == null ? "name" : currentField.getReferenceField();
				// Only the first alias per field is kept, and only when its attribute is the
				// field's reference field ("name" by default); release description is let through.
				// Example: "status#name" is kept, a later "status#name" is dropped, and
				// "status#color" is dropped when the reference field is name.
				if( !(entity.getName().equalsIgnoreCase("release") && refEntityFieldName.equalsIgnoreCase("description"))
						&& ( refEntList.contains(fieldName) || !refEntityFieldName.equals(expectedRefField) )) {
					continue;
				}
				refEntList.add(fieldName);
			}
			Entity refEntity = currentField != null?currentField.getRefEntity() : null;
			String tableName = selectCol.getTableAlias();
			String colName = selectCol.getColumnName();
			if( refEntity!=null && SDPAPIUtil.isEntityDataCached(refEntity)) {
				Field nameField = refEntity.getFieldByName( refEntityFieldName == null ? "name" : refEntityFieldName); //relation ref field like status.color.code, Here for init sub query will be replaces with status.name
				if ( nameField != null && !nameField.isDummyColumn() ) {
					tableName = nameField.getTableName();
					colName = nameField.getColumnName();
					Field idField = refEntity.getIdentifierField();
					String idTable = idField.getTableName();
					// Aliases are prefixed with the field name so that two fields pointing at the
					// same table each get their own join, for example "requester_<idTable>".
					checkIdTable = checkTableExist(modifiedQuery, currentField.getName()+"_"+idTable);
					if ( !checkIdTable) {
						Join j = new Join(currentField.getTableName(), idTable, new String[] {currentField.getColumnName()}, new String[] {idField.getColumnName()}, currentField.getTableName(), currentField.getName()+"_"+idTable, 1);
						modifiedQuery.addJoin(j);
					}
					checkTable = checkTableExist(modifiedQuery, currentField.getName()+"_"+tableName);
					// A second join, from the id table to the name table, is added only when they
					// differ, using the first join QueryConstructor finds between them. If none is
					// found, the aliased table name is still used.
					if ( ! checkTable && ! idTable.equals(tableName)) {
						List<Join> joins = QueryConstructor.getJoins(Arrays.asList(idTable, tableName));
						if( joins != null && ! joins.isEmpty()) {
							Join newJoin = joins.get(0);
							Join j = new Join(newJoin.getBaseTableName(), newJoin.getReferencedTableName(), newJoin.getBaseTableColumns(), newJoin.getReferencedTableColumns(), currentField.getName()+"_"+idTable, currentField.getName()+"_"+tableName, 1);
							modifiedQuery.addJoin(j);
						}
					}
					tableName = currentField.getName()+"_"+tableName;
				}
			}
			if(currentField != null && currentField.getFieldType() != FieldType.COLOR) {
				String displayName = currentField.getDisplayValue();
				Column col =  Column.getColumn(tableName, colName, displayName);
				modifiedQuery.addSelectColumn(col);
			}
		}
	}

	/**
	 * Linear scan of the query's table aliases for an exact match.
	 */
	private boolean checkTableExist(SelectQuery modifiedQuery, String tableAlias) {
		boolean checkTable = false;
		int size = modifiedQuery.getTableList().size();
		for(int i=0; i<size; i++) {
			if ( tableAlias.equals(((Table) modifiedQuery.getTableList().get(i)).getTableAlias())) {
				checkTable = true;
				break;
			}
		}
		return checkTable;
	}

	/**
	 * Adds aggregated columns for dotted fields that reach a string value through a collection
	 * reference, for example a list of linked records' names. Valid fields are grouped by first
	 * path segment, with dynamic fields grouped under "refer_field" or, when they are
	 * option-based, "udf_field". Each group becomes a derived subquery grouped by the entity id,
	 * joined back to the main query on the identifier. The main query selects
	 * "sub_<group>.<display value>" per field.
	 */
	public void modifyQueryForExport(SelectQuery query, List<String> requiredFields, Entity entity, DefaultEntityHandler handler) throws Exception {
		HashMap<String, HashMap<String, ArrayList<Field>>> refEntityVsFieldsMap = new HashMap<>();
		/*
		 * Filtering the field for more than 1 dots and reference fields
		 */
		for (String name : requiredFields) {
			ArrayList<Field> fields = new ArrayList<>();
			Field f = SDPAPIUtil.getFieldForXPath(entity, name);
			boolean isValidField = true;
			// Fields without a dot are not touched here.
			if (name.contains(".")) {
				fields = (ArrayList<Field>) SDPAPIUtil.parseFieldsFromXPath(entity, name);
				
				fields.removeIf(field -> field == null);
				
				int dotCount = StringUtils.countMatches(name, ".");
				
				// Accepted shapes are one dot with two resolved fields, or two dots with three.
				// Nulls are removed first, so a path with an unresolved part fails the count.
				if(dotCount > 2 || (dotCount==1 && fields.size()!=2) || (dotCount==2 && fields.size()!=3)) {
					isValidField = false;
				}
				
				Field entityField = null;
				if (isValidField) {
					entityField = fields.get(fields.size() - 2);
					Field primitiveField = fields.get(fields.size() - 1);
					// The last field must be a STRING, and the one before it a collection
					// reference that is not standalone CRUD. Paths whose resolved field has
					// addRefEntity "after" are excluded.
					if (!(FieldType.STRING.equals(primitiveField.getFieldType()) && entityField.getRefEntity() != null && entityField.isCollection() && !entityField.isStandaloneCRUD())) {
						isValidField = false;
					}
					else if ("after".equals(f.getAddRefEntity())){
						isValidField = false;
					}
				}
				if (!isValidField) {
					continue;
				}
				String fieldName = name.split("\\.")[0];						
				if (entityField.isDynamicField()) {
					// Chooses the group by whether the second resolved field's entity descends
					// from option.
					if (!fields.get(1).getEntity().isDescendantOf(Entity.getByName("option"))) {
						if (!refEntityVsFieldsMap.containsKey("refer_field")) {
							refEntityVsFieldsMap.put("refer_field", new HashMap<>());
						}
						refEntityVsFieldsMap.get("refer_field").put(name, fields);							
					} else {
						if (!refEntityVsFieldsMap.containsKey("udf_field")) {
							refEntityVsFieldsMap.put("udf_field", new HashMap<>());
						}
						refEntityVsFieldsMap.get("udf_field").put(name, fields);							
					}
					
				} else {
					if (!refEntityVsFieldsMap.containsKey(fieldName)) {
						refEntityVsFieldsMap.put(fieldName, new HashMap<>());
					}
					refEntityVsFieldsMap.get(fieldName).put(name, fields);
				}
			}
		}
		/*
		 * Constructing queries for reference entity field.
		 * Avoiding multiple left join is happening when using reference entity for fetching data
		 */
		if (!refEntityVsFieldsMap.isEmpty()) {
			// The option values table is UDF_PickListValues when the module has no SDModule
			// details. Otherwise it is the identifier table of the option entity configured for
			// the module's category.
			Entity optionEntity = null;
			SDModule sdModule = SDModuleUtil.getModuleDetails(entity.getName());
			String optionEntityTable;
			if (sdModule == null) {
				optionEntityTable = "UDF_PickListValues";
			} else {
				String category = sdModule.getCategoryName();
				optionEntity = Entity.getByName((String)AdditionalFieldUtil.getConfig(category, "option_entity"));
				optionEntityTable = optionEntity.getIdentifierField().getTableName();
			}
			Field identifierField = entity.getIdentifierField();
			Column identifierColumn = new Column(identifierField.getTableName(), identifierField.getColumnName());

			for (Map.Entry<String, HashMap<String, ArrayList<Field>>> mainEntry : refEntityVsFieldsMap.entrySet()) {
				HashMap<String, ArrayList<Field>> columnsMap = mainEntry.getValue();
				ArrayList<Column> columns = new ArrayList<>();

				// Each group gets its own subquery on the entity's identifier table, starting with
				// the identifier column.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(identifierField.getTableName()));
				columns.add(identifierColumn);				
				String subQueryColumnAlaisesName = "sub_"+mainEntry.getKey();
				Field joinField = null;
				Field columnField = null;
				ArrayList<Criteria> udfCriteriaList = new ArrayList<>();
				for (Map.Entry<String, ArrayList<Field>> entry : columnsMap.entrySet()) {
					ArrayList<Field> fields = entry.getValue();
					joinField = fields.get(fields.size() - 2);
					columnField = fields.get(fields.size() - 1);
					String selectColumnName = columnField.getColumnName();
					String tableAliasName = joinField.getName() + "_" + columnField.getTableName();
					String columnAliasName = joinField.getDisplayValue();
					// Option-based custom fields join the custom-value table once. A CASE picks
					// the option's column where the field's column equals PickListID, and
					// string_agg joins the results with ";". The matching criteria are kept to
					// build a single option-table join later.
					if (joinField.isDynamicField() && (joinField.getRefEntity().equals(Entity.getByName("option")) || joinField.getRefEntity().isDescendantOf(Entity.getByName("option")))) {
						Join udfJoin = UDFValueHandler.getJoinForDynamicField((DynamicField) joinField);
						if(!selectQuery.getJoins().contains(udfJoin)) {
							selectQuery.addJoin(udfJoin);
						}
						Criteria criteriaForUdf = new Criteria(Column.getColumn(joinField.getTableName(), joinField.getColumnName()), Column.getColumn(optionEntityTable, "PickListID"), 0);
						udfCriteriaList.add(criteriaForUdf);
						CaseExpression caseExpression = new CaseExpression("");
						Function functionColumn = Column.createFunction("string_agg", new Object[] {caseExpression, ";"});
						caseExpression.addWhen(criteriaForUdf, Column.getColumn(columnField.getTableName(), columnField.getColumnName()));
						functionColumn.setColumnAlias(columnAliasName);
						functionColumn.setType(1);						
						columns.add(functionColumn);
					} else {
						// Other reference fields are joined through the handler and get the
						// partial-data columns. A field whose join cannot be resolved is logged
						// and skipped.
						if (joinField.isDynamicField()) {
							Join udfJoin = UDFValueHandler.getJoinForDynamicField((DynamicField) joinField);
							if(!selectQuery.getJoins().contains(udfJoin)) {
								selectQuery.addJoin(udfJoin);
							}
						} else {
						handler.addJoinToQuery(selectQuery, joinField);
						}
						try {
							handler.addPartialDataColumnsForRefEntity(selectQuery, joinField.getRefEntity(), joinField);
						} catch (IllegalArgumentException argException) {
							logger.log(Level.INFO, "API Report :: Skipping field due to missing join: {0}, {1}", new Object[] {joinField.getName(), argException.getMessage()});
							continue;
						}
						// The handler's select columns are removed so that only the identifier and
						// aggregate columns, added below, remain in the subquery.
						for ( Column column : selectQuery.getSelectColumns()) {
							selectQuery.removeSelectColumn(column);
						}
						Function stringAggColumn = Function.createFunction("STRING_AGG", new Object[] {Column.getColumn(tableAliasName, selectColumnName), ";"});
						stringAggColumn.setColumnAlias(columnAliasName);
						columns.add(stringAggColumn);
					}
					// Refers to the aggregate by the derived table alias, for example
					// "sub_<group>" with the field's display value.
					query.addSelectColumn(new Column(subQueryColumnAlaisesName,columnAliasName));
				}
				// All collected option criteria are merged into one join condition, from the table
				// of the last field processed in this group to the option table.
				if (!udfCriteriaList.isEmpty()) {
					Criteria joinCriteria = null;
					int size = udfCriteriaList.size();
					for(int i=0; i<size; i++)
					{
						joinCriteria = SDPAPIUtil.mergeCriteria(joinCriteria, udfCriteriaList.get(i), false);
					}
					Join pickListJoin = new Join(new Table(joinField.getTableName()), new Table(optionEntityTable), joinCriteria, 1);
					selectQuery.addJoin(pickListJoin);
				}
				selectQuery.addSelectColumns(columns);
				// Grouping by the identifier gives one row per record, so each aggregate holds
				// that record's values.
				selectQuery.addGroupByColumns(Arrays.asList(identifierColumn));

				DerivedTable derivedTable = new DerivedTable(subQueryColumnAlaisesName, selectQuery);
				// The derived table is joined back on identifier equality.
				Criteria criteriaForJoin = new Criteria(identifierColumn, Column.getColumn(subQueryColumnAlaisesName, identifierField.getColumnName()), 0);

				Join join = new Join(Table.getTable(identifierField.getTableName()), derivedTable, criteriaForJoin, 1);
				query.addJoin(join);			

			}
		}
	}

	/**
	 * True only for asset entity names; the list is rebuilt on each call.
	 */
	public boolean isListViewSupported(String entityName) {
		List<String> list_view_supported_entities = new ArrayList<>();
		list_view_supported_entities.addAll(AssetModuleEntityUtil.getInstance().getAssetEntityNames());
		return list_view_supported_entities.contains(entityName);
	}
	public boolean is_asset_entity(Long module_id) {
		String entityName = (String) getReportEntityNames().get(module_id);
		return AssetModuleEntityUtil.getInstance().getAssetEntityNames().contains(entityName);
	}
	/**
	 * Reports the asset entity as inactive when CommonUtil.isValidBoolean rejects the value that
	 * isActive returns for the module's entity.
	 */
	public boolean is_asset_inactive(Long module_id) {
		String entityName = (String) getReportEntityNames().get(module_id);
		AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(entityName);
		return !CommonUtil.isValidBoolean(assetModuleEntityUtil.isActive(entityName));
	}
}
