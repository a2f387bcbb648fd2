package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultEntityHandler extends PreDefaultEntityHandler {
	//maps v3api field names to history diff db columns
    protected Map<String,String> historyDiffColumns;
	
	/**
	 * Returns null when there is no search rule or no criterion is built.
	 */
	public Criteria getHistoryFilterCriteria(ListInfo listInfo, Long entityID, NavigationInfo navigationInfo) throws Exception
	{
		Criteria historyFilterCriteria = null;
		if (listInfo.getSearchRule() != null) {
			JSONArray searchCriterias = new JSONArray();
			// search_criteria may be one object or an array. A single object is wrapped so the
			// loop handles both.
			Object search = listInfo.getListInfo().get("search_criteria");
			if (search instanceof JSONArray) {
				searchCriterias = (JSONArray) search;
			} else {
				JSONObject searchJSON = (JSONObject) search;
				searchCriterias = new JSONArray();
				searchCriterias.put(searchJSON);
			}
			
			for (int index =0; index < searchCriterias.length(); index++)
			{
				JSONObject searchJSON = searchCriterias.getJSONObject(index);
				String field = searchJSON.getString("field");
				
				Column searchColumn = null;
				String searchColumnName = null;
				// Lookup order is history columns, then diff columns, then the literal "value".
				// Any other field fails with 4001.
				if(historyColumns.get(field) != null) {
					searchColumnName = (String) historyColumns.get(field);
					searchColumn = new Column(entity.getHistoryTable(), searchColumnName);
				}
				else if(historyDiffColumns.get(field) != null){
					searchColumnName = historyDiffColumns.get(field);
					searchColumn = new Column(entity.getHistoryDiffTable(), searchColumnName);
				}
				else if("value".equals(field)){
					searchColumnName = "VALUE";
				}
				else{
                    throw new SDPAPIException(4001, "list_info.search_criteria");
				}
				
				if(searchColumnName != null)
				{
					Criteria fieldCriteria = null;
					
					String condition = searchJSON.getString("condition");
					Object value = null;
					int queryConditioinValue = 0;
					switch (condition) {
					case "is":
						queryConditioinValue = 0;
						break;
					case "is not":
						queryConditioinValue = 1;
						break;
					case "in":
						queryConditioinValue = 8;
						value = convertJsonArrayToObjectArray(searchJSON.getJSONArray("values"));
						break;
					case "like":
						queryConditioinValue = 2;
						break;
					case "contains":
						queryConditioinValue = 12;
						break;
					case "between":
                        queryConditioinValue = 14;
						value = convertJsonArrayToObjectArray(searchJSON.getJSONArray("values"));
						break;
					default:
						throw new SDPAPIException(4001, "list_info.search_criteria.condition");
					}
					
					// "in" and "between" already took their values from the "values" array. "by"
					// always reads "values". Every other field reads a single "value" string.
					if(value == null)
					{
						if("by".equals(field))
						{
							value = convertJsonArrayToObjectArray(searchJSON.getJSONArray("values"));
						}
						else
						{
							value = searchJSON.getString("value");
							// For site_id on the history table, "-1" becomes null, so the
							// criterion compares the column with null.
							if("-1".equals(value))
							{
								if(historyColumns.get(field) != null && field.equals("site_id"))
								{
									value = null;
								}
							}
						}
					}
					
					if(searchColumn != null) {
						// "by" always uses code 8, whatever the condition, because its value is
						// always read as an array.
						if (field.equals("by")) {
							fieldCriteria = new Criteria(searchColumn, value, 8);
						}
						else {
							fieldCriteria = new Criteria(searchColumn, value, queryConditioinValue);
						}
						
						Row historyDiffRow = new Row(entity.getHistoryDiffTable());
						// This Row is built only to learn whether the diff table has encrypted
						// value columns. When it does, a match on either the plain or the
						// encrypted column counts.
						if(searchColumnName.equals("PREV_VALUE") && (historyDiffRow.getColumns().contains("PREV_ENCRYPTED_VALUE"))){
							Criteria prevEncryptedValueCriteria = new Criteria(Column.getColumn(entity.getHistoryDiffTable(),"PREV_ENCRYPTED_VALUE"), value, queryConditioinValue);
							fieldCriteria=fieldCriteria.or(prevEncryptedValueCriteria);
						}else if(searchColumnName.equals("CURRENT_VALUE") && historyDiffRow.getColumns().contains("CURRENT_ENCRYPTED_VALUE")){
							Criteria newEncryptedValueCriteria =new Criteria(Column.getColumn(entity.getHistoryDiffTable(),"CURRENT_ENCRYPTED_VALUE"), value, queryConditioinValue);
							fieldCriteria=fieldCriteria.or(newEncryptedValueCriteria);
						}
					}
					else {
						Criteria prevValCrit =  new Criteria(Column.getColumn(entity.getHistoryDiffTable(),"PREV_VALUE"), value, queryConditioinValue);
						Criteria currValCrit =  new Criteria(Column.getColumn(entity.getHistoryDiffTable(),"CURRENT_VALUE"), value, queryConditioinValue);
						Row historyDiffRow = new Row(entity.getHistoryDiffTable());
						if(historyDiffRow.getColumns().contains("PREV_ENCRYPTED_VALUE") && historyDiffRow.getColumns().contains("CURRENT_ENCRYPTED_VALUE"))
						{
						Criteria prevEncryptValCrit=new Criteria(Column.getColumn(entity.getHistoryDiffTable(),"PREV_ENCRYPTED_VALUE"), value, queryConditioinValue);
						Criteria currEncryptValCrit=new Criteria(Column.getColumn(entity.getHistoryDiffTable(),"CURRENT_ENCRYPTED_VALUE"), value, queryConditioinValue);
						fieldCriteria = prevValCrit.or(currValCrit).or(prevEncryptValCrit).or(currEncryptValCrit);
						}else{
						fieldCriteria = prevValCrit.or(currValCrit);
						}
					}
					
					// The first criterion ignores logical_operator. Later ones must carry it, or
					// getString throws. A value other than "and" or "or" leaves that criterion
					// out.
					if(historyFilterCriteria == null) {
						historyFilterCriteria = fieldCriteria;
					}
					else {
				    	String logical_operator = searchJSON.getString("logical_operator");
				    	if (logical_operator.equals("and")) {
				    		historyFilterCriteria = historyFilterCriteria.and(fieldCriteria);
				    	}
				    	else if(logical_operator.equals("or")) {
				    		historyFilterCriteria = historyFilterCriteria.or(fieldCriteria);
				    	}
					}
				}
			}
		}
		
		return historyFilterCriteria;
	}
	
	/**
	 * sort_fields takes precedence over sort_field. An unknown field fails with 4001. The order is
	 * ascending when it is "asc" or absent, otherwise descending. Unless time is sorted
	 * explicitly, a descending time sort is appended. For example, sort_field "status" desc gives
	 * [status desc, time desc].
	 */
	protected List<SortColumn> getHistorySortColumn(ListInfo listInfo, SelectQuery selectQuery) throws Exception {
		List<SortColumn> sortColumn = new ArrayList<SortColumn>();
		JSONArray sortFields =new JSONArray();
		boolean isSortByTime = false;
		if (listInfo.getSortFields() != null) {
			sortFields = listInfo.getSortFields();
		}
		else if(listInfo.getSortField() != null) {
			JSONObject sortJSON = new JSONObject();
			sortJSON.put("field", listInfo.getSortField());
			sortJSON.put("order", listInfo.isAscending()? "asc" : "desc");			
			sortFields.put(sortJSON);
		}
		
		for (int index = 0; index < sortFields.length(); index++) {
			JSONObject sortJson = sortFields.getJSONObject(index);
			String field = sortJson.getString("field");
			// "time" skips the check below, so historyColumns must map "time" for this to work.
			if(field.equals("time")){
				isSortByTime = true;
			}else if(historyColumns.get(field)==null)
			{
				throw new SDPAPIException(4001, "list_info.sort_field");
			}
			
			String order = sortJson.optString("order");
			SortColumn sortCol = new SortColumn(Column.getColumn(entity.getHistoryTable(),(String) historyColumns.get(field)), order.equals("asc") || order.isEmpty());
			sortColumn.add(sortCol);
			// Each sort column is also added to the select list.
			selectQuery.addSelectColumn(sortCol.getColumn());				
		}

		if(!isSortByTime){
			//sort the output by most recent first, unless explicitly mentioned otherwise
			SortColumn sortCol = new SortColumn(Column.getColumn(entity.getHistoryTable(),(String) historyColumns.get("time")), false);
			sortColumn.add(sortCol);
			selectQuery.addSelectColumn(sortCol.getColumn());
		}
		
		return sortColumn;
	}
	
    /**
     * Callers get null here and must handle it.
     */
    protected List<SortColumn> getHistoryDiffSortColumn(ListInfo listInfo, SelectQuery selectQuery, List<SortColumn> sortColumn) throws Exception {
    	//return null bcoz i dont expect sort on history diff.
    	//Implement in sub class if needed.
    	return null;
    }
    
	protected SelectQuery buildHistorySelectQuery(List<String> sdTables, NavigationInfo navigationInfo) throws Exception {
		return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(sdTables);
    }
    
	protected Object transformHistoryDiffRow(final Row historyDiffRowData, final String operationName, final String colName, Object prevVal, Object currVal, boolean isFieldEncrypted) throws Exception
	{
		// When both plain values are null and the row has both encrypted columns, the encrypted
		// values are used and marked as encrypted.
		if(prevVal==null && currVal==null && historyDiffRowData.getColumns().containsAll(Arrays.asList("PREV_ENCRYPTED_VALUE", "CURRENT_ENCRYPTED_VALUE"))) {
			prevVal = historyDiffRowData.get("PREV_ENCRYPTED_VALUE");
			currVal = historyDiffRowData.get("CURRENT_ENCRYPTED_VALUE");
			isFieldEncrypted=true;
		}
		return transformHistoryDiffRow(operationName, colName, prevVal, currVal, isFieldEncrypted);
	}
    
    @Override
    protected JSONObject getJSONForDiffRow(String colName, Object curVal, Object prevVal) throws Exception
    {
    	/**
    	 * Multi-select values are stored in the history diff as JSON array strings.
    	 * They are converted to lists here (numeric entries as Long) before building the diff JSON.
    	*/
    	Field field=null;
    	// Depending on the entity, the diff stores either field names or column names. An
    	// unmatched name falls back to a dynamic field.
    	if(entity.isFieldNameInHistoryDiff())
    	{
    		field = EntityFields.getFieldByName(entity, colName);
    	}else {
    		field = EntityFields.getFieldByColumnName(entity, colName);
    	}
    	if(field==null) {
    		//check for udf
    		field=APIFrameworkUtil.getDynamicField(colName, entity);
    	}
    		
    	if(field!=null && field.isCollection()) {
    		//convert the diff to a list for udf multi select/ multi select. 
    		if(prevVal!=null && prevVal.toString().startsWith("[")) {
    			List<Object> prevDetails = new ArrayList<>();
    			new JSONArray(prevVal.toString()).forEach(obj -> {
    				try{
    					prevDetails.add(Long.parseLong(obj.toString()));
    				}catch(NumberFormatException ex) {
    					prevDetails.add(obj);
    				}
    			});
    			prevVal = prevDetails;
    		}
    		if(curVal!=null && curVal.toString().startsWith("[")) {
    			List<Object> currDetails = new ArrayList<>();
    			new JSONArray(curVal.toString()).forEach(obj -> {
    				try{
    					currDetails.add(Long.parseLong(obj.toString()));
    				}catch(NumberFormatException ex) {
    					currDetails.add(obj);
    				}
    			});
    			curVal = currDetails;
    		}
    	}
        return transformHistoryDiffJson(super.getJSONForDiffRow(colName, curVal, prevVal));
    }

    /**
     * Replaces the plain field name with an object holding the name and any display name and type.
     */
    protected JSONObject transformHistoryDiffJson(JSONObject diffJO) throws Exception
    {
        JSONObject fieldJO = new JSONObject();
        String name = diffJO.getString("field");
        Field field = EntityFields.getFieldByName(entity, name);
        if(field!=null){
            if(field.getDisplayValue() != null) {
                fieldJO.put("display_name", field.getDisplayValue());
            }
            if(field.getDisplayType() != null) {
                fieldJO.put("display_type", field.getDisplayType());
            }

            // Dynamic boolean fields show localized yes or no. A null value stays null.
            if(field.isDynamicField() && field.getFieldType().equals(FieldType.BOOLEAN)){
                diffJO.put("previous_value", diffJO.isNull("previous_value") ? null : diffJO.getBoolean("previous_value")?SDPAPIUtil.getI18NString("common.yes"):SDPAPIUtil.getI18NString("common.no"));
                diffJO.put("current_value", diffJO.isNull("current_value") ? null : diffJO.getBoolean("current_value")?SDPAPIUtil.getI18NString("common.yes"):SDPAPIUtil.getI18NString("common.no"));
            }
        }

        fieldJO.put("name", name);
        diffJO.put("field", fieldJO);
        
        return diffJO;
    }

    /**
     * Elements whose base value is a JSON object are replaced by its "id" string, and others are
     * kept. For example, [{"id":"5"}, 7] becomes ["5", 7]. An empty array gives an empty result.
     */
    private Object[] convertJsonArrayToObjectArray(JSONArray jsonArray)
    {
        Object[] objArray = new Object[jsonArray.length()];
    	for (int inc =0; inc<jsonArray.length(); inc++)
    	{
    		Object valueCheck = BaseType.getBaseType(jsonArray.get(inc)).getValue(); 
    		if ( valueCheck instanceof JSONObject)
    		{
                objArray[inc] = ((JSONObject) valueCheck).getString("id");
    		}
    		else
    		{
                objArray[inc] = valueCheck;
    		}
    	}
    	return  objArray;
    }

}
