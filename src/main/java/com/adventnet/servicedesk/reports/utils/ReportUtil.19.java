package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil {
    private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());

    /**
     * Builds search criteria JSON from the report filter details, converting each
     * filter into a condition for its column's data type.
     */
    private JSONObject getSearchCriteria(ArrayList criteriaDetails, Long moduleId, JSONObject skipChartCriteria) throws Exception {
        SimpleDateFormat jsonDF = null;
        JSONObject searchCriteria = null;
        
        String condition = "";
        String matchType = "";
        
        ArrayList<String> skipFields = new ArrayList<String>();
        JSONArray jsonArray = new JSONArray();
        ArrayList values;
        
        HashMap<String, HashMap<String, String>> columnAPInames = initAPINames();

        if (criteriaDetails.isEmpty()) {
            return null;
        }
        CriteriaDetails cd = null;
        
        Row smRow;
        DataObject submoduleDo;

        // API names listed in the chart criteria are collected here, so filters already applied by
        // the chart are not added a second time.
        if ((skipChartCriteria != null) && (!skipChartCriteria.isEmpty())) {
            getSearchCriteriaFields(skipChartCriteria, skipFields);
        }
        for (int index = 0; index < criteriaDetails.size(); index++) {
            cd = (CriteriaDetails) criteriaDetails.get(index);
            matchType = "and";
            if (index > 0) {
                CriteriaDetails criteriaDetails1 = (CriteriaDetails) criteriaDetails.get(index - 1);
                // The match type stored on a criterion joins it to the one after it, so each
                // criterion takes its predecessor's value. The first criterion, and any
                // predecessor with a missing or "null" match type, falls back to "and".
                matchType = ((criteriaDetails1.matchType != null) && (!("null".equalsIgnoreCase(criteriaDetails1.matchType))) ) ? criteriaDetails1.matchType : "and";
            }
            // Column metadata is looked up in the current user's locale, keyed by the criterion's
            // column id.
            ColumnData columnData = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(cd.columnID);
            String tableName = null;
            String dbColumnName = columnData.COLUMN_NAME;
            String columnApiName = null;
            
            // The table name stays null when the submodule table is absent. The API name lookup
            // then receives a null table name.
            submoduleDo = getReportSubModules();
            if (submoduleDo.containsTable("ReportSubModules")) {
                Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), columnData.SMID, 0);
                smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
                tableName = smRow.getString("TABLE_NAME");
            }
            
            // A criterion whose API name cannot be resolved is logged and left out; the remaining
            // filters are still built.
            try {
                columnApiName = getApiName(getModuleAPIName(moduleId), tableName, dbColumnName, columnData.DISPLAY_NAME, columnAPInames);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Report :: Can't Fetch API column name for Column: {0}, skipping filter criterion", columnData.DISPLAY_NAME);
                continue;
            }
            if (skipFields.contains(columnApiName)) {
                continue;
            }
            if (columnApiName == null || columnApiName.isEmpty()) {
                LOGGER.log(Level.INFO, "Report :: Can't Fetch API column name for Column: {0}", columnData.COLUMN_ID);
                continue;
            }

            condition = "";
            values = new ArrayList();
            // A criterion id that is not a number throws out of the method instead of skipping the
            // criterion.
            int criteriaID = Integer.parseInt(cd.criteriaID);

            if (Boolean.class.getName().equals(columnData.DATA_TYPE)) {

                switch (criteriaID) {
                    case 18:
                        condition = Operation.Conditions.IS.getKey();
                        break;
                    case 19:
                        condition = Operation.Conditions.IS_NOT.getKey();
                        break;
                }

                // The values "0", "no" and "false" (any case), or any value containing "(false)",
                // mean false. Every other value, including null, means true. Criterion ids other
                // than 18 and 19 leave the condition empty.
                JSONObject searchCriteria1 = constructSearchCriteria(
                    columnApiName,
                    ("0".equalsIgnoreCase(cd.value) || "no".equalsIgnoreCase(cd.value) || Boolean.FALSE.toString().equalsIgnoreCase(cd.value) || (cd.value != null && cd.value.contains("(false)"))) ? JSONObject.stringToValue(Boolean.FALSE.toString()) : JSONObject.stringToValue(Boolean.TRUE.toString()),
                    condition, 
                    matchType
                    
                );
                jsonArray.put(searchCriteria1);

            } else if (Integer.class.getName().equals(columnData.DATA_TYPE)
                    || Double.class.getName().equals(columnData.DATA_TYPE)
                    || Long.class.getName().equals(columnData.DATA_TYPE)
                    || Float.class.getName().equals(columnData.DATA_TYPE)
                    || Time.class.getName().equals(columnData.DATA_TYPE)) {

                // A value containing ':' is converted to milliseconds before comparison. cd.value
                // is overwritten, so the caller's criterion object changes too.
                if (cd.value.contains(":")) {
                    cd.value = getInstance().convertToMS(cd.value).toString();
                }

                switch (criteriaID) {
                    case 7:
                        condition = Operation.Conditions.IS.getKey();
                        break;
                    case 8:
                        condition = Operation.Conditions.IS_NOT.getKey();
                        break;
                    case 9:
                        condition = Operation.Conditions.LT.getKey();
                        break;
                    case 10:
                        condition = Operation.Conditions.LTE.getKey();
                        break;
                    case 12:
                        condition = Operation.Conditions.GT.getKey();
                        break;
                    case 13:
                        condition = Operation.Conditions.GTE.getKey();
                        break;

                }
                JSONObject searchCriteria1 = constructSearchCriteria(
                    columnApiName,
                    Time.class.getName().equals(columnData.DATA_TYPE) ? (new JSONArray().put((Object) JSONObject.stringToValue(cd.value))) : JSONObject.stringToValue(cd.value),
                    condition,
                    matchType
                );
                // A plain "is not" on a numeric column would drop rows whose value is empty. The
                // OR "is null" child keeps them in the result.
                if (condition.equals(Operation.Conditions.IS_NOT.getKey())) {
                    searchCriteria1 = childCriteriaConstructor(searchCriteria1, constructSearchCriteria(columnApiName.contains("udf_fields") ? columnApiName : ReportDataUtil.getInstance().getAPINameForNACase(columnApiName), JSONObject.NULL, Operation.Conditions.IS.getKey(), "OR"));
                }
                jsonArray.put(searchCriteria1);

            } 
            else if (Date.class.getName().equals(columnData.DATA_TYPE)) {
                jsonDF = new SimpleDateFormat("yyyy-MM-dd");

                // A value that is not already epoch milliseconds is parsed as yyyy-MM-dd and
                // replaced in cd.value by that day's start. A value in any other format throws out
                // of the method.
                try {
                    Long.parseLong(cd.value);
                } catch (Exception e) {
                    cd.value = getDateLongValue(jsonDF.format(jsonDF.parse(cd.value)), "DayStart");
                }

                Date date = new Date(Long.parseLong(cd.value));

                JSONObject dateCriteria = null;

                switch (criteriaID) {
                    // "On" the day means at or after the day start and before the day end, joined
                    // by "and" as a child of the first condition.
                    case 20:
                        JSONObject fromDate = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayStart")),
                            Operation.Conditions.GTE.getKey(),
                            matchType
                        );

                        JSONObject toDate = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayEnd")),
                            Operation.Conditions.LT.getKey(),
                            "and"
                        );
                        fromDate.put("children", new JSONArray().put(toDate));
                        jsonArray.put(fromDate);
                        break;
                    case 21:
                        fromDate = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayStart")),
                            Operation.Conditions.LT.getKey(),
                            matchType
                        );

                        toDate = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayEnd")),
                            Operation.Conditions.GTE.getKey(),
                            "and"
                        );
                        fromDate.put("children", new JSONArray().put(toDate));
                        jsonArray.put(fromDate);
                        break;
                    // "Before" the day compares against the day start, so the day itself is
                    // excluded.
                    case 22:
                        dateCriteria = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayStart")),
                            Operation.Conditions.LT.getKey(),
                            matchType
                        );
                        jsonArray.put(dateCriteria);
                        break;
                    // "After" the day compares against the day end, so the day itself is excluded.
                    case 23:
                        dateCriteria = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayEnd")),
                            Operation.Conditions.GT.getKey(),
                            matchType
                        );
                        jsonArray.put(dateCriteria);
                        break;
                    // On or before the day: at most the day end.
                    case 24:
                        dateCriteria = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayEnd")),
                            Operation.Conditions.LTE.getKey(),
                            matchType
                        );
                        jsonArray.put(dateCriteria);
                        break;
                    // On or after the day: at least the day start.
                    case 25:
                        dateCriteria = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayStart")),
                            Operation.Conditions.GTE.getKey(),
                            matchType
                        );
                        jsonArray.put(dateCriteria);
                        break;
                }

            } else {
                if (String.class.getName().equals(columnData.DATA_TYPE)
                        || "javax.lang.Text".equals(columnData.DATA_TYPE)) {
                    String noneString = "none";
                    String nullString = "null";
                    String data = cd.value;

                    // A fully quoted value is read as a list of quoted items separated by commas.
                    // For example, "a", "b" becomes the items a and b. A quote that is not
                    // followed by optional blanks and a comma stays inside the item.
                    if (data.startsWith("\"") && data.endsWith("\"")) {
                        data = data.substring(1, data.length() - 1);

                        StringBuffer buffer = new StringBuffer(data);
                        int len = buffer.length();
                        int start = 0;

                        int i = 0;
                        int j = 0;
                        char c;
                        for (i = 0; i < len; i++) {

                            c = buffer.charAt(i);

                            if (c == '\"') {
                                j = i;
                                if (j + 1 < len) {
                                    c = buffer.charAt(++j);
                                }

                                while ((c == ' ' || c == '\t') && j + 1 < len) {
                                    c = buffer.charAt(++j);
                                }

                                c = buffer.charAt(j);

                                // A closing quote followed by a comma ends the current item. The
                                // new start skips past the blanks after the comma and past the
                                // next item's opening quote.
                                if (c == ',') {
                                    // found separation point
                                    // add this to the ArrayList
                                    values.add(data.substring(start, i));
                                    if (j + 1 < len) {
                                        c = buffer.charAt(++j);
                                    }

                                    while ((c == ' ' || c == '\t') && j + 1 < len) {
                                        c = buffer.charAt(++j);
                                    }
                                    start = j + 1;
                                }
                                i = j;
                            }
                        }
                        // add the last item also
                        values.add(data.substring(start, len));

                    } else if (data.indexOf(",") > 0) {
                        String tmp[] = data.split(",");
                        for (int i = 0; i < tmp.length; i++) {
                            values.add(tmp[i].trim());
                        }
                    } else {
                        values.add(data);
                    }

                    JSONObject searchCriteria1 = null;

                    // convert "none" / "null" to JSON null
                    if (values.remove(noneString) || values.remove(nullString)) {
                        values.add(JSONObject.NULL);
                    }
                    
                    // null value search condition
                    String naApiName = columnApiName.contains("udf_fields") ? (columnApiName.endsWith(".name") ? columnApiName.substring(0, columnApiName.lastIndexOf(".name")) : columnApiName) : ReportDataUtil.getInstance().getAPINameForNACase(columnApiName);
                    JSONObject childNACriteria = constructSearchCriteria(naApiName, JSONObject.NULL, Operation.Conditions.IS.name(), "OR");
                    
                    switch (Integer.parseInt(cd.criteriaID)) {
                        // "Is" with several values becomes an IN list. When null was among them,
                        // it is removed from the list and an OR "is null" child is added.
                        case 1:                    // is 
                            if (values.size() > 1) {
                                if (values.remove(JSONObject.NULL)) {
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        new JSONArray(values),
                                        Operation.Conditions.IN.getKey(),
                                        matchType
                                    );
                                     searchCriteria1 = childCriteriaConstructor(searchCriteria1, childNACriteria);
                                }
                                else{
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        new JSONArray(values),
                                        Operation.Conditions.IN.getKey(),
                                        matchType
                                    );
                                }
                            } else {
                                // A lone "none" or "null" becomes an "is null" test on the
                                // empty-value name rather than on the column itself.
                                if(values.get(0).equals(JSONObject.NULL)){
                                   searchCriteria1 = constructSearchCriteria(
                                        naApiName,
                                        values.get(0),
                                        Operation.Conditions.IS.getKey(),
                                        matchType
                                    ); 
                                }
                                else{
                                   searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        values.get(0),
                                        Operation.Conditions.IS.getKey(),
                                        matchType
                                    ); 
                                }
                                
                            }
                            break;
                        case 2:       // is not
                            
                            // For "is not" with several values, a null among them means empty rows
                            // must also be excluded, so an AND "is not null" child is added.
                            // Otherwise an OR "is null" child keeps rows with no value in the
                            // result.
                            if (values.size() > 1) {
                                boolean hasNull = values.remove(JSONObject.NULL);
                                searchCriteria1 = constructSearchCriteria(
                                    columnApiName,
                                    new JSONArray(values),
                                    Operation.Conditions.NOTIN.getKey(),
                                    matchType
                                );
                                JSONObject naCondition = hasNull ?  constructSearchCriteria(naApiName, JSONObject.NULL, Operation.Conditions.IS_NOT.getKey(), "AND") : childNACriteria;
                                searchCriteria1 = childCriteriaConstructor(searchCriteria1, naCondition);
                            } else {
                                Object value = values.get(0);
                                if(JSONObject.NULL.equals(value)){
                                    searchCriteria1 = constructSearchCriteria(naApiName, JSONObject.NULL, Operation.Conditions.IS_NOT.getKey(), matchType);                                    
                                }
                                else{
                                    searchCriteria1 = constructSearchCriteria(columnApiName, value, Operation.Conditions.IS_NOT.getKey(), matchType);
                                    searchCriteria1 = childCriteriaConstructor(searchCriteria1, childNACriteria);
                                }
                                
                            }
                            break;
                        // "Contains" with several values sends all of them as one LIKE array. A
                        // listed null becomes an OR "is null" child.
                        case 3:   // contains
                            if (values.size() > 1) {
                                if (values.remove(JSONObject.NULL)) {
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        new JSONArray(values),
                                        Operation.Conditions.LIKE.getKey(),
                                        matchType
                                    );
                                    searchCriteria1 = childCriteriaConstructor(searchCriteria1, childNACriteria);
                                }
                                else{
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        new JSONArray(values),
                                        Operation.Conditions.LIKE.getKey(),
                                        matchType
                                    );
                                }
                                
                            } else {
                                Object value = values.get(0);
                                if(JSONObject.NULL.equals(value)){
                                    searchCriteria1 = constructSearchCriteria(naApiName, JSONObject.NULL, Operation.Conditions.IS.getKey(), matchType);
                                }
                                else{
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        value,
                                        Operation.Conditions.LIKE.getKey(),
                                        matchType
                                    );
                                }
                            }
                            break;
                        case 4:        // not contains
                            // "Not contains" follows the same null handling as "is not": AND "is
                            // not null" when null was listed, and OR "is null" otherwise.
                            if (values.size() > 1) {
                                if (values.remove(JSONObject.NULL)) {
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        new JSONArray(values),
                                        Operation.Conditions.NOTLIKE.getKey(),
                                        matchType
                                    );
                                    searchCriteria1 = childCriteriaConstructor(searchCriteria1, constructSearchCriteria(naApiName, JSONObject.NULL, Operation.Conditions.IS_NOT.getKey(), "AND"));
                                }
                                else{
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        new JSONArray(values),
                                        Operation.Conditions.NOTLIKE.getKey(),
                                        matchType
                                    );
                                     searchCriteria1 = childCriteriaConstructor(searchCriteria1, childNACriteria);
                                }
                            } else {
                                Object value = values.get(0);
                                if(JSONObject.NULL.equals(value)){
                                    searchCriteria1 = constructSearchCriteria(naApiName, JSONObject.NULL, Operation.Conditions.IS_NOT.getKey(), matchType);
                                }
                                else{
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        value,
                                        Operation.Conditions.NOTLIKE.getKey(),
                                        matchType
                                    );
                                    searchCriteria1 = childCriteriaConstructor(searchCriteria1, childNACriteria);
                                }
                            }
                            break;
                        case 5:        // begins with
                            // Unlike the other string cases, JSON null is left inside the value
                            // array here. The OR "is null" child is added as well.
                            searchCriteria1 = constructSearchCriteria(
                                columnApiName,
                                new JSONArray(values),
                                Operation.Conditions.SW.getKey(),
                                matchType
                            );
                            if(values.contains(JSONObject.NULL)){
                                searchCriteria1 = childCriteriaConstructor(searchCriteria1, childNACriteria);
                            }
                            break;
                        case 6:        // ends with
                            searchCriteria1 = constructSearchCriteria(
                                columnApiName,
                                new JSONArray(values),
                                Operation.Conditions.EW.getKey(),
                                matchType
                            );
                            if(values.contains(JSONObject.NULL)){
                                searchCriteria1 = childCriteriaConstructor(searchCriteria1, childNACriteria);
                            }
                            break;
                    }
                    // An id outside 1 to 6 leaves searchCriteria1 null, and that null is still put
                    // into the array.
                    jsonArray.put(searchCriteria1);
                }
                
            }

        }

        // The first criterion becomes the root and every later one is appended to its "children",
        // after any children it already holds (a date range end or a null check). With no criteria
        // produced the method returns null.
        if (!jsonArray.isEmpty()) {
            searchCriteria = jsonArray.getJSONObject(0);
            jsonArray.remove(0);
            if (!jsonArray.isEmpty()) {
                if (searchCriteria.opt("children") != null) {
                    searchCriteria.getJSONArray("children").putAll(jsonArray);
                } else {
                    searchCriteria.put("children", jsonArray);
                }
            }
        }
        return searchCriteria;
    }
}
