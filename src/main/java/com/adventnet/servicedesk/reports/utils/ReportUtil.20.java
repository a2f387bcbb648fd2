package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil {
	

	/*
	 * Builds the list-view JSON for a report's chart, including its date and group filters.
	 */
	public JSONObject getListViewJSON(Long reportId,Map<String, String> chartColumnDetails) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(
	             ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));

		String defaultValue = getInstance().getReportSettingVariables()
				.get("replace_null_as").toString();
		String defaultValueWithResource = null;
		// If the setting value is not a bundle key, the raw value is used. Chart values are
		// compared against this label to find the null bucket.
		try {defaultValueWithResource = bnd.getString(defaultValue);}catch(Exception e) {defaultValueWithResource = defaultValue;}
		DataObject submoduleDo = getReportSubModules();
		JSONObject listInfo = new JSONObject();
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		HashMap<String, HashMap<String, String>> columnAPInames = initAPINames();
		
		List<String> otherNegate = new ArrayList<>();
		if(chartColumnDetails.get("otherNegate") != null) {
			// The separator is the two-character sequence ":;". Arrays.asList gives a fixed-size
			// list, and it stays empty when the key is absent.
			otherNegate = Arrays.asList(chartColumnDetails.get("otherNegate").split(":;"));
		}
		
		String andOperator =  "and";
		String customReportFilters = "customReportFilters";
		String list_info = "list_info";
		String search_criteria = "search_criteria";
		String children = "children";
		listInfo.put(customReportFilters, new JSONObject());
		listInfo.getJSONObject(customReportFilters).put(list_info, new JSONObject().put(search_criteria, new JSONArray()));
		
		Boolean isEditedReport = (Boolean) getUserReportProperties(userID+"_editedReport");
		Boolean isFreshReport = (Boolean) getUserReportProperties(userID+"_freshReport");
		
		// A missing flag counts as TRUE. So without a reportId, designer data is fetched only when
		// both flags were explicitly stored as false.
		if(isEditedReport == null) {
			isEditedReport = Boolean.TRUE;
		}
		if(isFreshReport == null) {
			isFreshReport = Boolean.TRUE;
		}
		
		CoreReportDesigner reportDesigner = getDesignerObject(userID, null);
		if(((reportId != null && reportId != 0) || (!isEditedReport && !isFreshReport))) {
			// Both narrow and full data are loaded with the JVM default locale, not the user's
			// locale.
			reportDesigner.fetchNarrowData(reportId, Locale.getDefault());
			reportDesigner.fetchAllData(reportId, Locale.getDefault());
		}
		Long moduleId = (Long) reportDesigner.getModuleID();
		String moduleName = getModuleAPIName(moduleId);
		listInfo.put("module", moduleName);
		HashMap chartProperties = reportDesigner.getChartProperties();
		// chartType must be present and numeric; otherwise this throws before any criteria are
		// built.
		long chartType = Long.parseLong(chartProperties.get("chartType").toString());
		JSONObject reportChartCriteria = new JSONObject();
		
		if(chartType == 11L) {
			Long timeXDate = (Long) chartProperties.get("timeXDate");
			Long timeXGroup = (Long) chartProperties.get("timeXGroup");

			// Column details are keyed by column id, so a missing id gives a null ColumnData.
			ColumnData timeXDateColumn = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(timeXDate);
			ColumnData timeXGroupColumn = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(timeXGroup);
			String dFormat = chartProperties.get("timeDateFormat").toString().trim();
			String tableName = null;

			String dbColumnName = timeXDateColumn.COLUMN_NAME;
			
			
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), timeXDateColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				// A row for the column's SMID must exist when the table is present. Without the
				// table, tableName stays null for getApiName.
				tableName = smRow.getString("TABLE_NAME");
			}
	
			String chartEventValue = chartColumnDetails.get(timeXDateColumn.DISPLAY_NAME);
			String apiColumnName = getApiName(moduleName, tableName, dbColumnName, timeXDateColumn.DISPLAY_NAME, columnAPInames, chartEventValue);
			Long chartDayStart = null;
			Long chartDayEnd = null;
			// A bar whose value equals the null-replacement label filters for empty values, not a
			// range. Date columns match the set from getEmptyDateValues, and other columns match
			// IS null.
			if (defaultValueWithResource.equals(chartEventValue)) {
				JSONObject criteria = null;
				if (Date.class.getName().equals(timeXDateColumn.DATA_TYPE)) {
					criteria = constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName), getEmptyDateValues(), Operation.Conditions.IN.getKey(), andOperator);
				}
				else {
					criteria = constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName), JSONObject.NULL, Operation.Conditions.IS.getKey(), andOperator);
				}
				// This is assigned directly, not nested, because reportChartCriteria is still
				// empty at this point.
				reportChartCriteria = criteria;
			}
			else {
				switch (dFormat) {
				case "Year":
					dFormat = "yyyy";
					SimpleDateFormat chartDateFormat = new SimpleDateFormat(dFormat);
					Date chartDate = chartDateFormat.parse(chartEventValue);
					chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
					Calendar c = Calendar.getInstance();
					c.setTime(chartDate);
					// The month must be set before the day of month, so the day maximum is taken
					// from December. For example, 2023 gives the range 2023-01-01 DayStart to
					// 2023-12-31 DayEnd.
					c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
					break;
					
				case "Month":
					dFormat = "MMM-yyyy";
					chartDateFormat = new SimpleDateFormat(dFormat);
					chartDate = chartDateFormat.parse(chartEventValue);
					chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
					c = Calendar.getInstance();
					c.setTime(chartDate);
					// For example, Feb-2024 gives 2024-02-01 to 2024-02-29, because the month
					// maximum follows the parsed year.
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
					break;
	
				case "Day":
					dFormat = "dd-MMM-yyyy";
					chartDateFormat = new SimpleDateFormat(dFormat);
					chartDate = chartDateFormat.parse(chartEventValue);
					chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
					// A single day uses the same date for both bounds, DayStart to DayEnd.
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayEnd"));
					break;
					
				case "Week":
					// Week labels hold week-year, week number and day number, for example
					// 2024-W02-3. The parsed day is then widened to a Monday-to-Sunday range,
					// whatever the locale's first day of week.
					dFormat = "YYYY-'W'ww-u";
					chartDateFormat = new SimpleDateFormat(dFormat);
					chartDate = chartDateFormat.parse(chartEventValue);
					chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					c = Calendar.getInstance();
			        c.setTime(chartDate);
			        LocalDate date = LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
					LocalDate start = date;
			        // For example, Wednesday 2024-01-10 walks back to Monday 2024-01-08 and
			        // forward to Sunday 2024-01-14, giving DayStart of the 8th and DayEnd of the
			        // 14th.
			        while (start.getDayOfWeek() != DayOfWeek.MONDAY) {
			            start = start.minusDays(1);
			        }
			        chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(Date.from(start.atStartOfDay().atZone(Calendar.getInstance().getTimeZone().toZoneId()).toInstant())), "DayStart"));
			        c = Calendar.getInstance();
					c.setTime(chartDate);
			        LocalDate end = date;
			        while (end.getDayOfWeek() != DayOfWeek.SUNDAY) {
			            end = end.plusDays(1);
			        }
			        chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(Date.from(end.atStartOfDay().atZone(Calendar.getInstance().getTimeZone().toZoneId()).toInstant())), "DayEnd"));
					break;
					
				case "Quarter":
					String quarter = chartEventValue.split("-")[0];
					// The quarter label is quoted as a literal in the pattern, so only the year is
					// parsed. For example, Q2-2023 gives the pattern 'Q2'-yyyy and the date
					// 2023-01-01, before the month is moved.
					dFormat = "'" + quarter + "'-yyyy";
					chartDateFormat = new SimpleDateFormat(dFormat);
					chartDate = chartDateFormat.parse(chartEventValue);
					chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					c = Calendar.getInstance();
					c.setTime(chartDate);
					// Q2 moves the start to April 1 and the end to June 30. A label other than Q1
					// to Q4 leaves the month at January for both bounds.
					if ("Q1".equals(quarter)) {
						c.set(Calendar.MONTH,  0);
					} else if ("Q2".equals(quarter)) {
						c.set(Calendar.MONTH, 3);
					} else if ("Q3".equals(quarter)) {
						c.set(Calendar.MONTH, 6);
					} else if ("Q4".equals(quarter)) {
						c.set(Calendar.MONTH, 9);
					}
					c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
					chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayStart"));
					if ("Q1".equals(quarter)) {
						c.set(Calendar.MONTH,  2);
					} else if ("Q2".equals(quarter)) {
						c.set(Calendar.MONTH, 5);
					} else if ("Q3".equals(quarter)) {
						c.set(Calendar.MONTH, 8);
					} else if ("Q4".equals(quarter)) {
						c.set(Calendar.MONTH, 11);
					}
					// The day is set after the month, because the maximum day depends on the month
					// just set: June gives 30, December gives 31.
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
					break;
					
				default:
					break;
				}
				JSONArray dateFiltersArray = new JSONArray();
				dateFiltersArray.put(chartDayStart);
				dateFiltersArray.put(chartDayEnd);
				// The two bounds are sent as a two-element BETWEEN array, start then end.
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, constructSearchCriteria(apiColumnName, dateFiltersArray, Operation.Conditions.BETWEEN.getKey(), andOperator));
			}
			// This is reset so that, without ReportSubModules, the group column does not reuse the
			// date column's table name.
			tableName = null;

			dbColumnName = timeXGroupColumn.COLUMN_NAME;
			
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), timeXGroupColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				tableName = smRow.getString("TABLE_NAME");
			}

			chartEventValue = chartColumnDetails.get(timeXGroupColumn.DISPLAY_NAME);
			apiColumnName = getApiName(moduleName, tableName, dbColumnName, timeXGroupColumn.DISPLAY_NAME, columnAPInames, chartEventValue);
			
			// The group filter is nested after the date filter, so both apply together.
			reportChartCriteria = constructChartCriteria(reportChartCriteria, timeXGroupColumn, chartEventValue, apiColumnName, otherNegate);

			
		}else if(chartType == 1L || chartType == 4L || (chartType >= 14L &&  chartType <= 17L)) {

			Long groupColumn = null;
			if(chartType == 4L) {
				// Chart type 4 reads its group column from barXGroup1, and the other types in this
				// branch read group_column.
				groupColumn = (Long) chartProperties.getOrDefault("barXGroup1",null);
			}else {
				groupColumn = (Long) chartProperties.getOrDefault("group_column",null);
			}

			ColumnData groupColumnData = (ColumnData) getColumnDetails(moduleId,ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(groupColumn);
			String chartEventColumn = groupColumnData.DISPLAY_NAME;
			String tableName = null;
			String dbColumnName = groupColumnData.COLUMN_NAME;
			
			String apiColumnName = null;
			
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), groupColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				tableName = smRow.getString("TABLE_NAME");
			}

			String chartEventValue = chartColumnDetails.get(groupColumnData.DISPLAY_NAME);
			apiColumnName = getApiName(moduleName, tableName, dbColumnName, chartEventColumn, columnAPInames, chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria, groupColumnData, chartEventValue, apiColumnName, otherNegate);

		}else if(chartType == 6L || chartType == 18L) {

			Long barXGroup1 = (Long) chartProperties.getOrDefault("barXGroup1",null);
			Long barXGroup2 = (Long) chartProperties.getOrDefault("barXGroup2",null);
			ColumnData barXGroup1ColumnData = (ColumnData) getColumnDetails(moduleId,ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(barXGroup1);
			ColumnData barXGroup2ColumnData = (ColumnData) getColumnDetails(moduleId,ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(barXGroup2);

			String tableName = null;
			String dbColumnName = barXGroup1ColumnData.COLUMN_NAME;
			
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), barXGroup1ColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				tableName = smRow.getString("TABLE_NAME");
			}

			String chartEventValue = chartColumnDetails.get(barXGroup1ColumnData.DISPLAY_NAME);
			String apiColumnName = getApiName(moduleName, tableName, dbColumnName, barXGroup1ColumnData.DISPLAY_NAME, columnAPInames, chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria, barXGroup1ColumnData, chartEventValue, apiColumnName, otherNegate);
			
			
			tableName = null;
			dbColumnName = barXGroup2ColumnData.COLUMN_NAME;
			
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), barXGroup2ColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				tableName = smRow.getString("TABLE_NAME");
			}

			chartEventValue = chartColumnDetails.get(barXGroup2ColumnData.DISPLAY_NAME);
			apiColumnName = getApiName(moduleName, tableName, dbColumnName, barXGroup2ColumnData.DISPLAY_NAME, columnAPInames, chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria, barXGroup2ColumnData, chartEventValue, apiColumnName, otherNegate);


		}else if(chartType == 10L || chartType == 12L || chartType == 13L || chartType == 19L || chartType == 20L) {
			JSONObject criteria = new JSONObject();
			Long chartXDate = null;
			Long chartXGroup = null;
			SimpleDateFormat chartDateFormat = null;
			String df = null;
			// Types 10, 13, 19 and 20 use the line keys, and type 12 uses the area keys.
			if(chartType == 10L || chartType == 13L || chartType == 19L || chartType == 20L) {
				chartXDate = (Long) chartProperties.getOrDefault("lineXDate",null);
				chartXGroup = (Long) chartProperties.getOrDefault("lineXGroup",null);
				df = (String) chartProperties.get("lineDateFormat"); 
			}else {
				chartXDate = (Long) chartProperties.getOrDefault("areaXDate",null);
				chartXGroup = (Long) chartProperties.getOrDefault("areaXGroup",null);
				df = (String) chartProperties.get("areaDateFormat");
			}
			ColumnData chartXDateColumn = (ColumnData) getColumnDetails(moduleId,ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(chartXDate);
			ColumnData chartXGroupColumn = (ColumnData) getColumnDetails(moduleId,ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(chartXGroup);
			
			String tableName = null;
			String dbColumnName = chartXDateColumn.COLUMN_NAME;

			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), chartXDateColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				tableName = smRow.getString("TABLE_NAME");
			}

			String chartEventValue = chartColumnDetails.get(chartXDateColumn.DISPLAY_NAME);
			String apiColumnName = getApiName(moduleName, tableName, dbColumnName, chartXDateColumn.DISPLAY_NAME, columnAPInames, chartEventValue);
			if (defaultValueWithResource.equals(chartEventValue)) {
				if (Date.class.getName().equals(chartXDateColumn.DATA_TYPE)) {
					criteria = constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName), getEmptyDateValues(), Operation.Conditions.IN.getKey(), andOperator);
				}
				else {
					// Here a non-udf name keeps only the part before the first dot, for example
					// a.b becomes a, unlike the chart 11 branch, which uses getAPINameForNACase.
					criteria = constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : apiColumnName.split("[.]")[0], JSONObject.NULL, Operation.Conditions.IS.getKey(), andOperator);
				}
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, criteria);
			}
			else {
				chartDateFormat = new SimpleDateFormat(df);
				Date chartDate = chartDateFormat.parse(chartEventValue);
				chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Long chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
				Long chartDayEnd = null;
				// The end bound depends on the stored pattern. A single day ends at its own
				// DayEnd, a month at its last day, and a year at December 31.
				if ("dd MMM yyyy".equals(df)) {
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayEnd"));
				}
				else if ("MMM yyyy".equals(df)) {
					Calendar c = Calendar.getInstance();
					c.setTime(chartDate);
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
				}
				else if ("yyyy".equals(df)) {
					Calendar c = Calendar.getInstance();
					c.setTime(chartDate);
					c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
				}
				// The start bound is inclusive (GTE) and the end bound is exclusive (LT). Both are
				// grouped into one node before being nested into the chart criteria.
				JSONObject fromCriteria = constructSearchCriteria(apiColumnName, chartDayStart, Operation.Conditions.GTE.getKey(), andOperator);
				JSONObject toCriteria = constructSearchCriteria(apiColumnName, chartDayEnd, Operation.Conditions.LT.getKey(), andOperator);
				fromCriteria = childCriteriaConstructor(fromCriteria, toCriteria);
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, fromCriteria);
			}
			tableName = null;

			dbColumnName = chartXGroupColumn.COLUMN_NAME;

			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), chartXGroupColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				tableName = smRow.getString("TABLE_NAME");
			}

			chartEventValue = chartColumnDetails.get(chartXGroupColumn.DISPLAY_NAME);
			apiColumnName = getApiName(moduleName, tableName, dbColumnName, chartXGroupColumn.DISPLAY_NAME, columnAPInames, chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria, chartXGroupColumn, chartEventValue, apiColumnName, otherNegate);
		}
		
		// The chart criteria must stay the first element of search_criteria, because the assets
		// branch reads index 0.
		listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(reportChartCriteria);
		ArrayList criteriaDetails = reportDesigner.getCriteriaDetails();
		// The chart criteria is passed in so the report's own criteria can be built alongside it.
		// A null result adds nothing.
		JSONObject searchCriteriaJSON = getSearchCriteria(criteriaDetails, moduleId, reportChartCriteria);
		if (searchCriteriaJSON != null) {
			listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(searchCriteriaJSON);
		}
		String dateFilterType = reportDesigner.getPreDateFilterType();
		if(dateFilterType != null) {
			JSONObject reportDateFilterSerachCriteria = null;
			JSONObject reportToDateFilterCriteria = null;

			ColumnData dateFilterColumnData = (ColumnData) getColumnDetails(moduleId,ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(reportDesigner.getDateFilterColumn());

			String tableName = null;
			String dbColumnName = dateFilterColumnData.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), dateFilterColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				tableName = smRow.getString("TABLE_NAME");
			}
			
			// This overload takes no chart event value, because the date filter comes from the
			// report definition, not the clicked bar.
			String dateFilterColumnApiName = getApiName(moduleName, tableName, dbColumnName, dateFilterColumnData.DISPLAY_NAME, columnAPInames);
			
			JSONArray dateFilterArray = new JSONArray();
			if(dateFilterType.equals("predefined")) {
				ArrayList ht;
				String filter_type = getInstance().getDateFilterTypeName(Integer.parseInt(reportDesigner.getDateFilterType()));
				// The type name is lower-cased and its spaces turned into underscores before
				// lookup, for example This Month becomes this_month.
				filter_type = RegExUtils.replaceAll(filter_type.toLowerCase()," ","_");
				ht = getInstance().getFromToDate(filter_type);
				// getFromToDate returns the from value at index 0 and the to value at index 1,
				// both as epoch longs.
				dateFilterArray.put(Long.parseLong(ht.get(0).toString()));
				dateFilterArray.put(Long.parseLong(ht.get(1).toString()));
				reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,dateFilterArray,Operation.Conditions.BETWEEN.getKey(),andOperator);
			}else {
				String fromDateValue = reportDesigner.getPreFromDate();
				String toDateValue = reportDesigner.getPreToDate();
				boolean isFromDateSet = false;
				// From only gives GTE, to only gives LTE at the to date's DayEnd, and both give
				// BETWEEN from the from value to the to date's DayEnd.
				if(fromDateValue != null && !fromDateValue.isEmpty()) {
					reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,new Long(getDateLongValue(fromDateValue)),Operation.Conditions.GTE.getKey(),andOperator);
					isFromDateSet = true;
				}
				if(toDateValue != null && !toDateValue.isEmpty()) {
					dateFilterArray.put(new Long(getDateLongValue(fromDateValue)));
					dateFilterArray.put(new Long(getDateLongValue(toDateValue,"DayEnd")));
					if(isFromDateSet) {
						reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,dateFilterArray,Operation.Conditions.BETWEEN.getKey(),andOperator);
					}else {
						reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,new Long(getDateLongValue(toDateValue,"DayEnd")),Operation.Conditions.LTE.getKey(),andOperator);
					}
				}
			}
			listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(reportDateFilterSerachCriteria);
		}
		// Modules other than assets get their module criteria as one more array element.
		if(!moduleName.equals("assets")) {
			JSONObject criteria = getModuleCriteriaDetails(getModuleName(moduleId));
			if (criteria != null) {
				listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(criteria);
			}
		}
		else {
			// assets takes a single criteria object: the remaining criteria are nested under the first one
			JSONArray searchArray = listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria);
			// The assets module takes one criteria object, not an array. The first element is
			// always the chart criteria put at 368, so the other filters are nested under it as
			// children, added to any children it already has.
			JSONObject result = searchArray.getJSONObject(0);
			searchArray.remove(0);
			if(!searchArray.isEmpty()) {
				if(result.has(children)) {
					result.getJSONArray(children).putAll(searchArray);
				}
				else {
					result.put(children, searchArray);
				}
			}
		// The array is replaced by the single merged object.
		listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).put(search_criteria, result);
		}
		listInfo.put("title", reportDesigner.getReportName());
		return listInfo;
		
	}
	

}
