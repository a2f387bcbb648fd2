package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HashDSTransformer;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

public class ReportUtil
{	
	public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale, String forPage) throws Exception
	{
		
		return getColumnDetails(moduleId,null,locale,forPage);
		
	}	
	public void updateAdditionalFields() throws Exception {		

		HashMap hMap = new HashMap();
		hMap.put("orguserid", SDModuleUtil.getEntityID("orguser"));
		hMap.put("userid", SDModuleUtil.getEntityID("user"));
		hMap.put("technicianid", SDModuleUtil.getEntityID("technician"));
	
		// Account ids and the HELPDESKID column are only included for MSP or SCP setups.
		if(ServiceDeskUtil.isMSPOrSCP()) {
			hMap.put("accountid", SDModuleUtil.getEntityID("account"));
		}
		
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		// Select Columns
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID", "id"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ADMINLABEL"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "CATEGORY_ID"));

		if(ServiceDeskUtil.isMSPOrSCP()) {
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "HELPDESKID"));
		}
		
		//Criteria
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"), false, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "STATUS"), new Long[]{Long.valueOf(AdditionalFieldUtil.getFieldStatusId("published")), Long.valueOf(AdditionalFieldUtil.getFieldStatusId("suspended"))},8));
		criteria = criteria.and(Column.getColumn("ColumnAliases", "FIELD_TYPE"), new String[] {"Attachment", "Html"}, 9);
		selectQuery.setCriteria(criteria);
		// This runs after setCriteria so the helpdesk step sees the finished criteria.
		MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);
		LinkedHashMap<Long, RowMap<String, Object>> dynamicColumnDetails = (LinkedHashMap<Long, RowMap<String, Object>>) SDQueryExecutor.execQuery(selectQuery, HashDSTransformer.getTransformer(), true);	

		LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetails = (LinkedHashMap<Long, RowMap<String,Object>>) SDQueryExecutor.execQuery(ReportDataUtil.getInstance().getQuery("ReportColumnDetails"), HashDSTransformer.getTransformer(), false);

		SelectQueryImpl reportColumnDetailsQuery  = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
		Join reportSubModuleJoin = new Join("ReportColumnDetails", "ReportSubModules",new String[]{"SUBMODULE_ID"},new String[]{"SUBMODULE_ID"}, 1);
		reportColumnDetailsQuery.addJoin(reportSubModuleJoin);
		// Highest ORDERID per module, keyed by MODULE_ID under the alias "id", is handed to
		// addORUpdate together with the existing report columns.
		Column  maxOrderId = Column.getColumn("ReportColumnDetails","ORDERID").maximum();
		maxOrderId.setColumnAlias("MAX_ORDER_ID");
		reportColumnDetailsQuery.addSelectColumn(maxOrderId);
		reportColumnDetailsQuery.addSelectColumn(Column.getColumn("ReportSubModules","MODULE_ID","id"));
		reportColumnDetailsQuery.addGroupByColumn(Column.getColumn("ReportSubModules","MODULE_ID"));
		LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetailsOrder = (LinkedHashMap<Long, RowMap<String,Object>>) SDQueryExecutor.execQuery(reportColumnDetailsQuery, HashDSTransformer.getTransformer(), false);
		
		if(dynamicColumnDetails != null && !dynamicColumnDetails.isEmpty()){

			Iterator<Map.Entry<Long, RowMap<String, Object>>> it = dynamicColumnDetails.entrySet().iterator();

			while(it.hasNext()){
				Map.Entry<Long, RowMap<String, Object>>	entry = it.next();															
				HashMap<String, Object> userRow = entry.getValue();
				ReportDataUtil.getInstance().addORUpdate(userRow, hMap, reportColumnDetails, reportColumnDetailsOrder);
				
			}
		}
		// This runs even when no dynamic columns were found. Stale report columns are then still
		// removed from the fixed table list.
		updateRemovedAdditionalFields(dynamicColumnDetails);
	}

	private void updateRemovedAdditionalFields(LinkedHashMap<Long, RowMap<String, Object>> hashMap) throws Exception {

		// Builds the request field table names, each with its Arc_ twin: ten
		// Request_Additional_Fields and five each of Request_Multi_Fields and
		// Request_Heavy_Fields, which makes 40 names. These, along with Project_Fields, go through
		// getDynamicTableName. The fixed tables below are added as they are.
		ArrayList tables = new ArrayList();
		HashMap<String, Integer> udfFieldsInfoMap = new HashMap<String, Integer>();
		udfFieldsInfoMap.put("Request_Additional_Fields",10);
		udfFieldsInfoMap.put("Request_Multi_Fields",5);
		udfFieldsInfoMap.put("Request_Heavy_Fields",5);
		List<String> udfTableKeys = new ArrayList<String>(udfFieldsInfoMap.keySet());
		Iterator itr = udfTableKeys.iterator();

		while(itr.hasNext()){
			String tableName = (String) itr.next();
			Integer maxTableCount = udfFieldsInfoMap.get(tableName);
			for(int i=1 ;i<=maxTableCount ;i++){
				String dynamicTableName = tableName + "_" + i;
				tables.add(MDHSettings.getInstance().getDynamicTableName(dynamicTableName));
				tables.add(MDHSettings.getInstance().getDynamicTableName("Arc_"+dynamicTableName));
			}
		}
		tables.add(MDHSettings.getInstance().getDynamicTableName("Project_Fields"));
		tables.add("UserAdditionalFields");
		tables.add("Problem_Fields");
		tables.add("Change_Fields");
		tables.add("PurchaseOrder_Fields");
		tables.add("Contract_Fields");

		if(ServiceDeskUtil.isMSPOrSCP()){
			tables.add("AccountAdditionalFields");
		}

		if(hashMap != null){
			Iterator<Map.Entry<Long, RowMap<String, Object>>>	it = hashMap.entrySet().iterator();			
			String tableName = null;

			while(it.hasNext()){
				Map.Entry<Long, RowMap<String, Object>>	entry = it.next();																					
				tableName = entry.getValue().get("TABLENAME").toString();
				// Table names from the current aliases are added only when absent, so no table is
				// scanned twice.
				if(!tables.contains(tableName)) {
					tables.add(tableName);
				}
			}
		}

		int size = tables.size();

		if(size > 0) {
			String tableName = null;
			for(int i=0; i< size; i++) {
				tableName = (String)tables.get(i);
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
				sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
				sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
				
				String[] subModuleKeys = {"SUBMODULE_ID"};
				Join join1 = new Join("ReportColumnDetails", "ReportSubModules",subModuleKeys,subModuleKeys, 2);
				sql.addJoin(join1);
				
				Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0);
				sql.setCriteria(cri);
				DataObject dObject = DataAccessUtil.getInstance().get(sql);
				
				if(dObject.containsTable("ReportColumnDetails")) {
					Iterator it = dObject.getRows("ReportColumnDetails");
					Row userRow = null;	
					while(it.hasNext()) {				
						 userRow = (Row)it.next();
						 // A report column is deleted as soon as its name has no alias entry for
						 // this table. This runs once per listed table.
						 if(isColumnRemoved(tableName, (String)userRow.get("COLUMN_NAME"))) {
							 DataAccess.delete(userRow);
						 }
					}
				}
			}				
		}

	}
	
	private boolean isColumnRemoved(String tableName, String columnName) throws Exception {

		List<String> tableList = new ArrayList<String>();
		tableList.add("ColumnAliases");
		final String REPORTS_COLUMNALIASES_CACHE = "REPORTS_COLUMNALIASES_CACHE";
		HashMap<String,HashMap<String,Row>> columnAliases = (HashMap<String,HashMap<String,Row>>)CacheUtil.getFromCache(REPORTS_COLUMNALIASES_CACHE);

		// The cache holds every ColumnAliases row, not only the unencrypted, published or
		// suspended UDF rows selected in updateAdditionalFields. A column that still has any alias
		// row is therefore never treated as removed here.
		if(columnAliases == null){
			columnAliases = new HashMap<String,HashMap<String,Row>>();
			DataObject dataObject = DataAccessUtil.getInstance().get("ColumnAliases",(Criteria)null);

			if(dataObject.size("ColumnAliases") > 0){
				Iterator iterator = dataObject.getRows("ColumnAliases");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					String table = (String)row.get("TABLENAME");
					String column = (String)row.get("COLUMNNAME");
					// Rows without a table or column name are left out of the cache, so columns
					// that would match them count as removed.
					if(table!=null && column!=null){
						table = table.toLowerCase();
						column = column.toLowerCase();
						if(columnAliases.get(table)!=null){
							columnAliases.get(table).put(column, row);
						}else{
							HashMap<String,Row> columnRow = new HashMap<String,Row>();
							columnRow.put(column, row);
							columnAliases.put(table, columnRow);
						}
					}
				}
			}
			CacheUtil.addToCache(REPORTS_COLUMNALIASES_CACHE,columnAliases,tableList);
		}

		// Archive request tables are checked against the aliases of their live table, so
		// "Arc_Request_Multi_Fields_3" is looked up as "Request_Multi_Fields_3".
		if(tableName.startsWith("Arc_Request_")){
			tableName = StringUtils.replace(tableName, "Arc_", "");
		}
		// Table and column names are matched in lower case, the same way the cache keys were
		// built.
		if(columnAliases.get(tableName.toLowerCase())!=null){
			return columnAliases.get(tableName.toLowerCase()).get(columnName.toLowerCase())==null;
		}else{
			// A table with no alias rows at all counts every one of its columns as removed.
			return true;
		}
	}
	
	private Criteria getSubModuleCriteriaForField(Long columnAliasId) throws Exception {
		Criteria moduleCrit = null;
		ArrayList<Long> reportIds = CustomModuleUtil.getReportModulesForField(columnAliasId);
		// Returns null when the field belongs to no report module, so callers must handle a
		// missing criteria.
		if(!reportIds.isEmpty()) {
			moduleCrit =  new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), reportIds.toArray(), 8);
		}
		return moduleCrit;
	}

	public HashMap getLongColumns(Long moduleId,Locale locale) throws Exception
	{
		DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);	
		// LinkedHashMap keeps the columns in the row order of the DataObject.
		HashMap cols = new LinkedHashMap();
		Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails","DATA_TYPE"),new Long(2),0);
		Iterator it = dObj.getRows("ReportColumnDetails",cri);
		Row row = null;
		while(it.hasNext())
		{
			row = (Row) it.next();
			cols.put(row.get("COLUMN_ID"),row.get("DISPLAY_NAME"));
		}
		return cols;
	}

	public HashMap getDateColumns(Long moduleId,Locale locale) throws Exception
	{
		DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);	
		HashMap cols = new LinkedHashMap();
		Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails","DATA_TYPE"),new Long(6),0);
		Iterator it = dObj.getRows("ReportColumnDetails",cri);
		Row row = null;
		while(it.hasNext())
		{
			row = (Row) it.next();
			cols.put(row.get("COLUMN_ID"),row.get("DISPLAY_NAME"));
		}
		return cols;
	}


	public HashMap getColumnDateFormats() throws Exception
	{
		HashMap formats = new LinkedHashMap();
		formats.put("-1","common.none");
		formats.put("Year","sdp.reports.customReport.year");
		formats.put("Month","sdp.reports.customReport.month");
		formats.put("Day","sdp.reports.customReport.day");
		formats.put("Week","sdp.reports.customReport.week");
		formats.put("Time","sdp.reports.customReport.time");
		formats.put("Year,Month","sdp.reports.customReport.yearmonth");
		formats.put("Year,Month,Week","reports.dateformat.yearmonthweek");
		formats.put("Year,Month,Day","sdp.reports.customReport.yearmonthday");
		return formats;
	}

	public HashMap getGroupingColumns(Long moduleId,Locale locale) throws Exception
	{
		DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale,"group");	
		HashMap cols = new LinkedHashMap();
		Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails","DATA_TYPE"),new Long(4),0);
		cri = cri.or(Column.getColumn("ReportColumnDetails","DATA_TYPE"),new Long(5),0);
		cri = cri.or(Column.getColumn("ReportColumnDetails","DATA_TYPE"),new Long(6),0);
		cri = cri.or(Column.getColumn("ReportColumnDetails","DATA_TYPE"),new Long(10),0);
		cri = cri.or(Column.getColumn("ReportColumnDetails","DATA_TYPE"),Long.valueOf(3),0);
		cri = cri.or(Column.getColumn("ReportColumnDetails","DATA_TYPE"),new Long(2),0);

		// Submodules from getRequestUDFFieldsSubModuleIDs for "multiselect" are combined with the
		// data type alternatives using and, so it applies to all of them.
		ArrayList subModuleIDs = getRequestUDFFieldsSubModuleIDs("multiselect", moduleId);
		Criteria excludeMultiUDFCriteria = new Criteria(Column.getColumn("ReportColumnDetails","SUBMODULE_ID"),subModuleIDs.toArray(),9);
		cri = cri.and(excludeMultiUDFCriteria);

		Iterator it = dObj.getRows("ReportColumnDetails",cri);
		Row row = null;
		while(it.hasNext())
		{
			row = (Row) it.next();
			cols.put(row.get("COLUMN_ID"),row.get("DISPLAY_NAME"));
		}
		return cols;
	}

	public ArrayList getSubModulesIdArr(Long moduleId,String tableName) throws Exception{
		DataObject subModuleDO = null;
		// A null module id searches the submodules of all report modules.
		if(moduleId == null){
			subModuleDO = getReportSubModules();
		}else{
			subModuleDO = getSubModules(moduleId, null);
		}
		return getSubModulesIdArr(subModuleDO,tableName);
	}

	public ArrayList getSubModulesIdArr(DataObject subModuleDO,String tableName) throws Exception{
		ArrayList subModuleIdArr = new ArrayList();
		// The trailing "*" makes this a prefix match, so "Request_Additional_Fields" matches
		// "Request_Additional_Fields_1" through "_10".
		Criteria cri = new Criteria(Column.getColumn("ReportSubModules","TABLE_NAME"),tableName+"*",2);
		Iterator subModuleItr = subModuleDO.getRows("ReportSubModules", cri);
		while(subModuleItr.hasNext()){
			Row subModuleRow = (Row)subModuleItr.next();
			subModuleIdArr.add((Long)subModuleRow.get("SUBMODULE_ID"));
		}
		return subModuleIdArr;
	}

	public QueryReport getQueryReportDetails(Long queryId) throws Exception
	{
		return getQueryReportDetails(queryId, null);
	}

	public QueryReport getQueryReportDetails(Long queryId, Long[] siteIds) throws Exception
	{
		QueryReport qr = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryReport"));
		sql.addSelectColumn(Column.getColumn("QueryReport", "*"));
		Criteria cri = new Criteria(Column.getColumn("QueryReport", "QUERYID"), (Object) queryId, 0);
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		// Returns null when no QueryReport row matches. Only the first row is used. HEADERCOLUMN
		// and TITLE must be non-null.
		if(dObject.containsTable("QueryReport"))
		{
			Iterator it = dObject.getRows("QueryReport");	
			qr = new QueryReport();
			if(it.hasNext())
			{					
				Row userRow = (Row)it.next();

				qr.QUERYID = userRow.get("QUERYID").toString();
				// With null siteIds the stored query is used unchanged.
				if(siteIds != null){
					qr.QUERY = addSiteCriteria(userRow.get("QUERY").toString(), siteIds);
				}else{
					qr.QUERY = userRow.get("QUERY").toString();
				}
				if(userRow.get("PARAMCOLUMN")!=null)
				{
					qr.PARAMCOLUMN = userRow.get("PARAMCOLUMN").toString();
				}
				if(userRow.get("ICON_FILE")!=null)
				{
					qr.ICON_FILE = userRow.get("ICON_FILE").toString();
				}
				qr.HEADERCOLUMN = userRow.get("HEADERCOLUMN").toString();
				qr.TITLE = userRow.get("TITLE").toString();
			}
		}
		return qr;
	}

	//To get SubQueryReport details
	public ArrayList getSubQueryReportDetails(Long queryId) throws Exception
	{
		return getSubQueryReportDetails(queryId, null);
	}

	public ArrayList getSubQueryReportDetails(Long queryId, Long[] siteIds) throws Exception
	{
		ArrayList data = new ArrayList();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubQueryReport"));
		sql.addSelectColumn(Column.getColumn("SubQueryReport", "*"));
		Criteria cri = new Criteria(Column.getColumn("SubQueryReport", "QUERYID"), (Object) queryId, 0);
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		if(dObject.containsTable("SubQueryReport"))
		{
			SubQueryReport qr = null;
			Iterator it = dObject.getRows("SubQueryReport");	
			while(it.hasNext())
			{
				qr = new SubQueryReport();
				Row userRow = (Row)it.next();
				qr.SUBQUERYID = userRow.get("SUBQUERYID").toString();
				qr.QUERYID = userRow.get("QUERYID").toString();
				
				// Site ids are applied to every sub query in the same way as the main query.
				if(siteIds != null){
					qr.QUERY = addSiteCriteria(userRow.get("QUERY").toString(), siteIds);
				}else{
					qr.QUERY = userRow.get("QUERY").toString();
				}
				
				if(userRow.get("MAP2")!=null)
				{
					qr.MAP2 = userRow.get("MAP2").toString();
				}
				// TITLE must be non-null, while MAP2, GROUPBY and ORDERBY may be absent.
				qr.TITLE = userRow.get("TITLE").toString();
				if(userRow.get("GROUPBY")!=null)
				{
					qr.GROUPBY = userRow.get("GROUPBY").toString();
				}					
				if(userRow.get("ORDERBY")!=null)
				{
					qr.ORDERBY = userRow.get("ORDERBY").toString();
				}
				data.add(qr);
			}
		}
		return data;
	}

	// Replaces the last "##" placeholder in the query with the comma-separated site ids
	private String addSiteCriteria(String query, Long[] siteIds) throws Exception {
		// Only the last "##" is replaced, so any earlier "##" in the query stays as it is. With
		// site ids {3, 7} the placeholder becomes "3,7".
		int ixHash = query.lastIndexOf("##");
		if(ixHash == -1){
			return query;
		}
		StringBuffer tmpQuery = new StringBuffer(query);
		StringBuffer sitesBuffer = new StringBuffer();
		for (int i=0;i<siteIds.length;i++) {
			sitesBuffer.append("" + siteIds[i]);
			sitesBuffer.append(",");
		}
		// An empty siteIds array leaves the buffer empty, so deleteCharAt(-1) throws and the
		// placeholder becomes "-1" instead of an empty list.
		try{
			sitesBuffer = sitesBuffer.deleteCharAt(sitesBuffer.length() - 1);
		}
		catch(StringIndexOutOfBoundsException si){
			sitesBuffer.append("-1");
		}

		tmpQuery.replace(ixHash,ixHash+2,sitesBuffer.toString());
		return tmpQuery.toString();
	}

	public String modifyAdditionalField(String column) {
		column = column.trim();
		column = column.replace('}',' ');
		// Replaces '?' with '-' in every character but the last, so "a?b?" becomes "a-b?". The
		// trimmed input must have at least one character.
		column = column.substring(0,column.length()- 1).replace('?','-') + column.substring(column.length() - 1);
		return column;
	}

	public String getColumnName(Long columnId, boolean mainReportColumnOnly) throws Exception {
		String columnName = null;

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryFilterColumn"));
		Column column1 = Column.getColumn("QueryFilterColumn", "COLUMN_ID");
		Criteria cri = new Criteria(column1, (Object) columnId, 0);

		// The flag decides whether QUERYID or SUBQUERYID is the column compared against null. With
		// no match the result is null, and only the first matching row's NAME is used.
		if(mainReportColumnOnly){
			cri = cri.and(Column.getColumn("QueryFilterColumn", "QUERYID"),null,1);
		}
		else{
			cri = cri.and(Column.getColumn("QueryFilterColumn", "SUBQUERYID"),null,1);
		}

		sql.setCriteria(cri);

		sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "NAME"));

		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		if(dObject.containsTable("QueryFilterColumn")) {
			Iterator it = dObject.getRows("QueryFilterColumn");	
			if(it.hasNext()) {					
				Row userRow = (Row)it.next();
				columnName = (String)userRow.get("NAME");
			}
		}
		return columnName;
	}
	
}
