package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.reports.sdpswissql.LongToDateParser;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportUtil {

	private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());

	/**
	 * This method replaces each datetolong('date') in the where part of the
	 * query with the date converted into milliseconds. The date has to be in
	 * one of the formats 'yyyy-MM-dd HH:mm:ss', 'yyyy-MM-dd HH:mm',
	 * 'yyyy-MM-dd HH' or 'yyyy-MM-dd'.
	 * 
	 * Eg:
	 * select * from table where datefield >
	 * datetolong('2003-07-15 15:45:05')
	 * 
	 * @throws Exception
	 */
	public static String parseDateCriteriaColumns(String sqlQuery,String dbVendor) throws Exception {
		StringUtil stUtil = StringUtil.getInstance();
		int index = stUtil.getIndex(sqlQuery, "where", "first", "start");
		if (index < 0) {
			return sqlQuery;
		}
		String beforeWhile = sqlQuery.substring(0, index);
		String afterWhile = sqlQuery.substring(index, sqlQuery.length());
		StringBuffer sql = new StringBuffer(afterWhile);
		index = stUtil.getIndex(sql.toString(), "datetolong", "first", "start");

		while (index > 0) {
			int sindex = sql.indexOf("(", index);
			int eindex = sql.indexOf(")", index);

			if (sindex < 0 && eindex < 0) {
				break; // no need to while loop
			}
			if (sindex > index && index < eindex) {
				// correct parameter
			}
			else {
				throw new Exception("Syntax error : function LONGTODATE not closed properly!");
			}

			/* result example :   datetime > (DATETOLONG('2003-06-31':datetime)) */
			StringBuffer dateString = new StringBuffer(sql.substring(sindex, eindex + 1));
			String date = null;
			try {
				date = dateString.substring(dateString.indexOf("'") + 1, dateString.lastIndexOf("'")).trim();
			} catch (Exception e) {
				throw new Exception("Syntax error : near " + dateString);

			}
			if (date != null) {
				String[] formats = { "yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm","yyyy-MM-dd HH","yyyy-MM-dd"};
				for(int i =0;(i<4);i++ ){
				try {
					SimpleDateFormat dObj = new SimpleDateFormat(formats[i]);
					long longDate = dObj.parse(date).getTime();
					if (longDate >= 0) {
						sql.replace(index, eindex + 1, new Long(longDate).toString());
						break;
					} else {
						throw new Exception(
								"Invalid Date Format : date criteria format should be 'yyyy-MM-dd HH:mm:ss'");
					}
				} catch (ParseException pe) {
					if(i == 3) // none of the formats matched
					{
						throw new Exception(pe.getMessage()
								+" and date criteria format should be \n'yyyy-MM-dd HH:mm:ss' [OR] \n'yyyy-MM-dd HH:mm' [OR] \n'yyyy-MM-dd HH' [OR] \n'yyyy-MM-dd'");
					}
				} catch (Exception e) {
					throw new Exception("Date format error : "
							+ e.getMessage()
							+ " and date criteria format should be 'yyyy-MM-dd HH:mm:ss'");
				}
			} 
		}
		index = stUtil.getIndex(sql.toString(), "datetolong", "first", "start"); // get next index
	}
		return beforeWhile + sql.toString();
	}

	private static String[] mergeDateColumns(String[] columns) throws Exception {
		Vector cols = new Vector();
		int size = columns.length;
		for (int i = 0; i < size; i++) {
			if (columns[i].trim().indexOf("LONGTODATE") >= 0 && columns[i].trim().lastIndexOf(")") == -1) {
				if (++i < size) {
					cols.add(columns[i - 1] + "," + columns[i]);
				}
			} else {
				cols.add(columns[i]);
			}
		}
		size = cols.size();
		String[] tmpCols = new String[size];
		for (int i = 0; i < size; i++) {
			tmpCols[i] = (String) cols.get(i);
		}
		return tmpCols;
	}

	/**
	 * This method parses the sql query and identify the date columns by
	 * identifying the LONGTODATE column and return the parsed column index,
	 * SQL with out LONGTODATE function and the format of the known date column
	 * as Properties. Parse errors are thrown with proper error message if any.
	 * 
	 * @param sql
	 * @return Properties - prop.put("SQL",SQLQuery);
	 * 					  - prop.put("DATE_FUNCTION_CI", date_columns);
	 * 					  - prop.put("DATE_FORMAT", date_formats);
	 * @throws Exception
	 */

	public static Properties parseDateColumns(String sql)  throws Exception {

		SwisSQLAPI transformer = new SwisSQLAPI(sql);

		SelectQueryStatement statement = (SelectQueryStatement)transformer.parse();

		LongToDateParser longToDateParser = new LongToDateParser(statement);
		Vector date_columns = longToDateParser.getDateColumnIndex();
		Hashtable date_formats = longToDateParser.getDateColumnFormat();
		sql = longToDateParser.statement.toString();
		sql = sql.replaceAll("(?i)LONGTODATE", "");

		Properties prop = new Properties();
		prop.put("SQL", sql);
		prop.put("DATE_FUNCTION_CI", date_columns);
		if (!date_formats.isEmpty()) {
			prop.put("DATE_FORMAT", date_formats);
		}

		return prop;
	}

	/**
	 * This method forms a group column from the order by column of the query.
	 * 
	 * @throws Exception
	 */
	public static ColumnData getGroupColumn(String query, ResultSetMetaData rsm) throws Exception {
		ColumnData cd = null;
		if (query == null) {
			return null;
		}
		try {
			String columnName = query.toLowerCase().split(" order ")[1].trim().split("by")[1].trim().split(",")[0]
					.trim();
			int group_column = -1;
			try {
				group_column = Integer.parseInt(columnName.split(" ")[0].trim());
			} catch (Exception e) {
				if (columnName.startsWith("'")) {
					columnName = columnName.substring(1, columnName.length() - 1);
					/** cut the alias name at the next quote **/
					if (columnName.indexOf("'") > 0) {
						columnName = getExactColumnName (columnName);
					}
				}
				int cnt = rsm.getColumnCount();
				String columnNameWithOutKeyWords = columnName.split(" ")[0].trim();
				int columnNameIndex = query.toLowerCase().indexOf(columnNameWithOutKeyWords);
				String columnNames = query.substring(columnNameIndex + columnNameWithOutKeyWords.length());
				columnNames = columnNames.trim().length() > 0 ? columnNames : null;
				String columnToBeCompared = columnNameWithOutKeyWords;
				// drop the table alias prefix
				if(columnNameWithOutKeyWords.contains("."))
				{
					 columnToBeCompared = columnNameWithOutKeyWords.substring(columnNameWithOutKeyWords.indexOf(".") + 1);
				}
				if(columnNames != null && ( !columnNames.startsWith(" limit ") && !(columnNames.startsWith("\"") && !columnNames.startsWith("'") ))){
					String quote = columnNames.contains("\"") ? "\"" : "'";
					String aliasName = columnNames;
					if(columnNames.contains(","))
					{
						aliasName = columnNames.substring(0, columnNames.indexOf(","));
					}
					columnToBeCompared = aliasName.substring(aliasName.indexOf(quote) + 1, StringUtil.getInstance().getIndex(aliasName, quote, "last", "start"));
				}
				for (int i = 1; i <= cnt; i++) {
					if (rsm.getColumnName(i).equals(columnToBeCompared) || rsm.getColumnName(i).toLowerCase().equals(columnToBeCompared)) {
						group_column = i;
						break;
					}
				}
			}
			if (group_column != -1) {
				cd = new ColumnData();
				cd.COLUMN_INDEX = group_column;
				cd.COLUMN_NAME = rsm.getColumnName(group_column);
				cd.DISPLAY_NAME = rsm.getColumnLabel(group_column);
				cd.DATA_TYPE = rsm.getColumnClassName(group_column);
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Report :: NO Group Column Found");
		}
		return cd;
	}


	public  ArrayList getSQLColumnDetails(ResultSetMetaData rsm, ColumnData ignoreColumn) throws Exception {
		ArrayList cols = null;
		ColumnData cd = null;
		try {
			int cnt = rsm.getColumnCount();
			cols = new ArrayList(cnt);
			for (int i = 1; i <= cnt; i++) {
				if (ignoreColumn.COLUMN_INDEX != i) {
					cd = new ColumnData();
					cd.COLUMN_INDEX = i;
					cd.COLUMN_ID = new Integer(i).toString();
					cd.COLUMN_NAME = rsm.getColumnName(i);
					cd.DISPLAY_NAME = rsm.getColumnLabel(i);
					cd.DATA_TYPE = rsm.getColumnClassName(i);
					cols.add(cd);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Report :: NO Group Column Found");
		}
		return cols;
	}
	
	/**
	 * This method cuts the given column name at its first single quote.
	 * 
	 * @throws Exception
	 */
	private static String getExactColumnName (String columnName) throws Exception 
	{
		int length = columnName.length ();
		for (int i=0; i < length; i++)
		{
			if (columnName.charAt (i) == '\'')
			{
				columnName = columnName.substring (0, i);
				break;
			}
		}
		return columnName;
	}
	public static String removeUnwantedEmptySpaces(String query) {
		String splitby = " ";
		String[] sqlWords = query.split(splitby);
		StringBuffer trimmedSQLQuery = new StringBuffer();
		int size = sqlWords.length;
		for (int i = 0; i < size; i++) {
			if (!sqlWords[i].trim().equals("")) {
				trimmedSQLQuery.append(splitby + sqlWords[i].trim());
			}
		}
		return trimmedSQLQuery.toString();
	}

	public static ArrayList getSQLColumns(String query) throws Exception {
		return getSQLColumns(query, true, Locale.US);
	}

	public static ArrayList getSQLColumns(String query, boolean parseDateFunction, Locale locale) throws Exception {
		query = removeUnwantedEmptySpaces(query);
		Vector date_columns = null;
		if (parseDateFunction) {
			Properties sprop = parseDateColumns(query);
			query = (String) sprop.get("SQL");
			date_columns = (Vector) sprop.get("DATE_FUNCTION_CI");
		}
		Connection conn = null;
		Statement stmt = null;
		ResultSet dst = null;
		ArrayList sqlCols = null;

		StringUtil strUtil = StringUtil.getInstance();
		int whereLastIndex = strUtil.getIndex(query, "where", "last", "start");
		int groupByIndex = strUtil.getIndex(query, "group by", "last", "start");
		int orderByIndex = strUtil.getIndex(query, "order by", "last", "start");
		if (whereLastIndex == -1 && (orderByIndex > 0 || groupByIndex > 0)) {
			orderByIndex = (groupByIndex == -1) ? orderByIndex : groupByIndex;
			StringBuffer buff = new StringBuffer(query);
			buff.insert(orderByIndex, ' ');
			buff.insert(orderByIndex + 1, "where (1=0) ");
			query = buff.toString();
		} else if (whereLastIndex == -1 && (query.toLowerCase().indexOf("from") > 0)) {
			query = query + " where 1 = 0";
		}

		if (whereLastIndex > 0) {
			StringBuffer buff = new StringBuffer(query);
			buff.insert(whereLastIndex + 6, ' ');
			buff.insert(whereLastIndex + 7, '(');
			orderByIndex = (groupByIndex == -1) ? orderByIndex : groupByIndex;
			if (orderByIndex == -1) {
				buff.append(") and (1 = 0) ");
			} else {
				buff.insert(orderByIndex, ") and (1 = 0) ");
			}
			query = buff.toString();
		}
		try {
			RelationalAPI.getInstance();
			conn = DBUtilities.getInstance().getConnection("Get SQL columns");
			stmt = conn.createStatement();
			dst = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
			ResultSetMetaData rsm = dst.getMetaData();
			int numberOfColumns = rsm.getColumnCount();
			sqlCols = new ArrayList(numberOfColumns);

			ColumnData cd = null;
			for (int i = 1; i <= numberOfColumns; i++) 
			{
				cd = new ColumnData();
				cd.COLUMN_ID = rsm.getTableName(i) + "." + rsm.getColumnName(i);
				cd.COLUMN_INDEX = i;
				cd.COLUMN_NAME = rsm.getColumnName(i);
				cd.DISPLAY_NAME = rsm.getColumnLabel(i);
				/**
				 * columns wrapped in the LONGTODATE function are treated as date columns
				 **/
				if((date_columns != null) && (date_columns.contains(new Integer(i)))){
					cd.DATA_TYPE = "java.util.Date";
				}
				else{
					cd.DATA_TYPE = rsm.getColumnClassName(i);
				}
				sqlCols.add(cd);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtilities.closeQuietly(dst);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return sqlCols;
	}
	
	//Method to Fetch the Details of All Charts except the given ones
	
	public Iterator getChartTypes(Long[] removeChartIds) throws Exception {

		DataObject dObj =  (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_CHART_TYPES",new ArrayList(),true);
		if (dObj == null) { 
			dObj = DataAccessUtil.getInstance().get("ReportChartTypes", (Criteria) null);
			dObj.sortRows("ReportChartTypes", new SortColumn[] { new SortColumn(Column.getColumn("ReportChartTypes", "CHART_ID"), true), });
			CacheManager.getCacheRepository().addToCache("REPORT_CHART_TYPES", dObj,new ArrayList());
		}
		Criteria cri = null;	
		Long chartId = null;
		if (removeChartIds != null) {
			for(int i=0; i<removeChartIds.length; i++){
			chartId = removeChartIds[i];
			if (cri != null) {
				cri = cri.and(Column.getColumn("ReportChartTypes", "CHART_ID"),
						chartId, 1);
			} else {
				cri = new Criteria(Column.getColumn("ReportChartTypes", "CHART_ID"),
						chartId, 1);
			}
		}
	  }
		return (cri != null) ? dObj.getRows("ReportChartTypes", cri) : dObj.getRows("ReportChartTypes");
	}
	
	//Method to fetch the column details

	
	public synchronized DataObject getAllReportColumnDetails(Long moduleID) throws Exception {
		List tableName = new ArrayList(2);
		tableName.add("ReportColumnDetails");
		tableName.add("ColumnAliases");
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("ADV_REPORT_COLUMNS_" + moduleID,
				tableName, true);
		if (dObj == null) {
			updateAdditionalFields();
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
			sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
			sql.addSortColumn(new SortColumn("ReportColumnDetails", "ORDERID", true));
			
			DataObject dObject = getModuleNames();
			Iterator it;
			Long tempModuleId = moduleID;
			Long parentId;
			ArrayList parentIds = new ArrayList();
			if (dObject.containsTable("Report_Modules")) {
				while (tempModuleId != null) {
					parentId = null;
					Criteria cri = new Criteria(Column.getColumn("Report_Modules",
							"MODULE_ID"), tempModuleId, 0);
					it = dObject.getRows("Report_Modules", cri);
					if (it.hasNext()) {
						Row userRow = (Row) it.next();
						parentId = (Long) userRow.get("PARENT_ID");
						if (parentId != null) {
							parentIds.add(parentId);
						}
					}
					tempModuleId = parentId == null ? null : parentId;
				}
			}
			DataObject tmpObj = getSubModules(moduleID, parentIds);
			ArrayList subids = new ArrayList(tmpObj.size("ReportSubModules"));
			it = tmpObj.getRows("ReportSubModules");
			while (it.hasNext()) {
				subids.add(((Row) it.next()).get("SUBMODULE_ID"));
			}
			
			Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subids.toArray(),
					8);
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("ADV_REPORT_COLUMNS_" + moduleID, dObj, tableName);
		}
		return dObj;
	}
	
	
	public Row getSubModule(Long moduleId, Long subModuleId) throws Exception {
		return getSubModules(moduleId, null).getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, 0));
	}
	
	//Methods to Get the SubModules , Modules
	
	public DataObject getSubModules(Long moduleId, ArrayList<Long> parentModuleIds) throws Exception {
		List tableName = new ArrayList(1);
		tableName.add("ReportSubModules");
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_SUB_MODULES_" + moduleId,tableName, true);
		
		if (dObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
			sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
			sql.addSortColumn(new SortColumn("ReportSubModules", "SUBMODULE_ID", true));
			Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0);
			
			cri = modifySubModuleCriteria(cri);
			
			//added to add criteria for parent ids.
			if (parentModuleIds != null && parentModuleIds.size() > 0) {
				Criteria parentCrit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), parentModuleIds.toArray(), 8);
				// For the request metrics module only the allowed parent aliases are taken
				if (moduleId.equals(ReportUtil.getInstance().getModuleIdByName("request.metrics.report"))) {
					ArrayList<String> allowedAliases = getAllowedParentAliasesForRequestMetrics();
					parentCrit = parentCrit.and(new Criteria(Column.getColumn("ReportSubModules", "TABLE_ALIAS"), allowedAliases.toArray(), 8));
				}
				cri = cri.or(parentCrit);
			}
			
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
			
			CacheManager.getCacheRepository().addToCache("REPORT_SUB_MODULES_" + moduleId, dObj, tableName);
		}
		return dObj;

	}
	private ArrayList<String> getAllowedParentAliasesForRequestMetrics(){
		ArrayList<String> allowedAliases = new ArrayList<String>();
		allowedAliases.add("wo");
		allowedAliases.add("wos");
		allowedAliases.add("cd");
		allowedAliases.add("scd");
		allowedAliases.add("std");
		allowedAliases.add("lvd");
		allowedAliases.add("sdu");
		allowedAliases.add("mdd");
		allowedAliases.add("dpt");
		allowedAliases.add("td");
		allowedAliases.add("ti");
		allowedAliases.add("slad");
		allowedAliases.add("slade");
		allowedAliases.add("woq");
		allowedAliases.add("qd");
		allowedAliases.add("siteDef");
		allowedAliases.add("pd");
		allowedAliases.add("aau");
		allowedAliases.add("ci");
		allowedAliases.add("urgdef");
		allowedAliases.add("impdef");
		allowedAliases.add("icd");
		allowedAliases.add("wo_tag");
		allowedAliases.add("tag");
		allowedAliases.add("tagcrsdu");
		allowedAliases.add("tagcraaau");
		if(ServiceDeskUtil.isMSPOrSCP()){
			MSPFactory.getMSPDeskUtil().handleAllowedParentAliasesForRequestMetricsForMSP(allowedAliases);
		}
		return allowedAliases;
		
	}
	
	// Return the list of Configuration Item type names which should be hidden from Reports.
	// Currently no type is hidden, so the list is always empty.
	
	public List getHiddenCITypeNames() throws Exception {
		final String REPORT_CI_TYPES = "REPORT_CI_TYPES";
		List hiddenCITypes = (List) CacheUtil.getFromCache(REPORT_CI_TYPES);
		return new ArrayList();
	}
	
	public DataObject getModuleNamesList(Boolean isALL) throws Exception {
		return null; 
	}
	public DataObject getModuleNames() throws Exception {

		List tableName = new ArrayList(2);
		tableName.add("Report_Modules");
		tableName.add("ReportSubModule_Mapping");
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("ADV_REPORT_MODULES", tableName,
				true);
		if (dObj == null) {

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
			sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping", "*"));
			sql.addSortColumn(new SortColumn("Report_Modules", "PARENT_ID", false, false, true));
			sql.addSortColumn(new SortColumn("Report_Modules", "ORDERID", true));
			sql.addSortColumn(new SortColumn("Report_Modules", "MODULE_ID", true));
			sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String[] { "MODULE_ID" },
					new String[] { "MODULE_ID" }, 1));
			
			List hiddenCITypeNames = getHiddenCITypeNames();
			Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"),hiddenCITypeNames.toArray(), 9);
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);

			CacheManager.getCacheRepository().addToCache("ADV_REPORT_MODULES", dObj, tableName);
		}
		return dObj;
	}

}
