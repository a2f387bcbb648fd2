package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.jasperreports.engine.util.JRStringUtil;

public class ReportUtil
{
	private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());

	private static final String DEFAULT_TIME_FORMAT = "MM-dd-yyyy HH:mm";
	private static final int PLACEHOLDER_TIMEOUT = 60000;

	/**
	 * This method is used to generate the report
	 * @param reportId       - report id
	 * @param userId         - current loggedin user id
	 * @param reportFormat   - report export format
	 * @throws Exception     - throws Exception
	 * @return outPutStream  - this holds the downloadable content
	 */
	private ByteArrayOutputStream generateReport(Long reportId, Long userId, String reportFormat, Long accountId, Long siteId) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = null;
		Locale locale = ResourcesUtil.getInstance().getLocale(userId);
		Properties prop = new Properties();
		// The locale was taken from the requesting user above. From here on, the report runs as
		// the system user.
		userId = ServiceDeskUtil.getInstance().getSystemUser();
		prop.setProperty("user_id", ""+userId);
		prop.setProperty("reportId", ""+reportId);
		prop.setProperty("report_type",reportFormat);
		if(getInstance().isOrgLogoEnabled()){
			String icon = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
			prop.setProperty("logo", icon);
		}
		
		String fpath = SDDataManager.getInstance().getRootDir() +"integration"+File.separator+"custom_schedule_reports";
		if(!(new File(fpath).isDirectory())){
			new File(fpath).mkdir();
		}
		String reportFile = null;
		HashMap<String, Object> report = (HashMap)ReportDataUtil.getInstance().getReports().get(reportId);
		Long helpdeskId = MDHThreadLocal.getHelpdesk();

		if(report != null) {

			// These characters are replaced before the title is used as a resource key. If the
			// lookup fails, the replaced title is kept.
			String reportTitle = (String)report.get("REPORT_TITLE");
			reportTitle = reportTitle.replace(',','_');
			reportTitle = reportTitle.replace('\'','_');
			reportTitle = reportTitle.replace('"','_');
			reportTitle = reportTitle.replace('&','_');

			// The graph file name includes the helpdesk id, so reports in different helpdesks do
			// not overwrite each other's image.
			prop.setProperty("graph_path",fpath+File.separator+reportId+"_"+helpdeskId+"_csh.png") ;
			SDResourceBundle bnd = new SDResourceBundle(locale);
			try{
				reportTitle = bnd.getString(reportTitle);
			}catch(Exception e){}
			Long reportType = (Long)report.get("REPORTTYPE_ID");
			LOGGER.log(Level.FINE, "Report :: REPORT_TYPE = {0}",reportType);
			// Designer properties are cleared before generation and again after it, so values from
			// one run do not carry into the next.
			getInstance().clearUserProperties(userId);
			CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
				Properties crdProp = crd.getProperties();
				if(crdProp == null){
					crdProp = new Properties();
					crd.setProperties(crdProp);
				}
				// Under MSP a missing account becomes 0. A null siteId is written as the text
				// "null".
				if(accountId==null){
					accountId = new Long(0); 
				}
				crdProp.setProperty("account_id",""+accountId);
				crdProp.setProperty("site_id",""+siteId);
				prop.setProperty("account_id",""+accountId);
				prop.setProperty("site_id",""+siteId);
			}
			
			if(reportType.equals(new Long(3)) || reportType.equals(new Long(4)))
			{ // matrix reports
				byteArrayOutputStream = crd.generateMatrixReportCompiledJasper(null, prop);
			}
			else if(reportType.equals(new Long(1)))
			{
				byteArrayOutputStream = crd.generateReportCompiledJasper(null, prop);
			}
			else if(reportType.equals(new Long(5)))
			{ //for summary reports
				byteArrayOutputStream = crd.generateCompiledSummaryReport(null, prop);
			}
			else if(reportType.equals(new Long(6)))
			{
				AuditReportUtil autil = new AuditReportUtil(userId);
				byteArrayOutputStream = autil.generateCompiledReport(null, prop);
			}
			else{
				// Every other report type goes through the SQL report path, which exports all
				// pages.
				prop.setProperty("EXPORT_ALL_PAGES","true");
				byteArrayOutputStream = DesignerObject.getDesignerObject(userId).generateSQLReport(null,reportTitle,true,prop,new DefaultReportCustomizer(),true);
			}
		}
		// Returns null when the report id is not found.
		getInstance().clearUserProperties(userId);
				return byteArrayOutputStream;
	}
	
	public DataObject getReportSubModules() throws Exception{
		ArrayList table = new ArrayList();
		table.add(new String("ReportSubModules"));
		
		// The DataObject is cached on first load and reused by later calls until the cache drops
		// it.
		DataObject subModuleDO = (DataObject)CacheUtil.getFromCache("ReportSubModules", table, false);
		
		if(subModuleDO==null){
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
			sql.addSelectColumn(Column.getColumn("ReportSubModules","*"));
			subModuleDO = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("ReportSubModules", subModuleDO, table);
		}
		
		return subModuleDO;
	}
	
	
	public Boolean isTextAreaColumn(String columnName,String submoduleID) throws Exception{
		
		// A null submodule never counts as a text-area column.
		if(submoduleID==null)
			return false;
		
		DataObject subModulesDO = getReportSubModules();
		Row submoduleRow = subModulesDO.getRow("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), submoduleID,0));
		String tableName = (String)submoduleRow.get("TABLE_NAME");
		
		ArrayList escapeColumns = ResourcesUtil.getInstance().getEscapeColumns();
		
		// Checks for the key "TABLE_NAME.columnName" in the escape list.
		Boolean isTextAreaColumn = escapeColumns.contains(tableName+"."+columnName);
		
		return isTextAreaColumn;
	}

	/**
	 * Replaces each decrypt call with its column argument: pgp_sym_decrypt(T.C, x) becomes T.C. On
	 * MSSQL the third argument is used, and the ") " after it is consumed. On any failure the
	 * whole query is replaced by a localized error message.
	 */
	public String replaceEncryptionMethods(String reportQuery) throws Exception{
		
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		
		SDResourceBundle bnd = new SDResourceBundle(getLocale(userID));
		
		try {
			int columnPosition = 0;
			String endChar = ")" ;
			String encryptionMethod = "pgp_sym_decrypt(";
			String dbserver = getInstance().getActiveDBServer();
			
			if("mssql".equalsIgnoreCase(dbserver)) {
				encryptionMethod = "decryptbykeyautocert(";
				columnPosition =2;
				endChar = ") " ;
			}
			
			while(reportQuery.contains(encryptionMethod)) {
				
				// split takes a regex, so "(" is escaped here and restored before the literal
				// replace below.
				encryptionMethod = encryptionMethod.replace("(", "\\(");
				String[] splitQuery = reportQuery.split(encryptionMethod);
				String functionContent = splitQuery[1];
				
				int endIndex = functionContent.indexOf(endChar);
				functionContent = functionContent.substring(0,endIndex);
				String[] params = functionContent.split(",");
				String columnName = params[columnPosition];
				
				LOGGER.log(Level.FINE, "Report :: Decrypted columns {0}",columnName);
				encryptionMethod = encryptionMethod.replace("\\(", "(");
				// String.replace rewrites every identical call at once. Each pass handles only the
				// first call found.
				reportQuery=reportQuery.replace(encryptionMethod+functionContent+endChar,columnName);
			}
			
			if(reportQuery.contains(encryptionMethod)){
				reportQuery = bnd.getString("sdp.reports.query.replacementerror");
			}
		}catch (Exception e) {
			reportQuery = bnd.getString("sdp.reports.query.replacementerror");
			e.printStackTrace();
		}
		
		return reportQuery;
		
	}

	public String getNoDataMessage()
	{
		return this.getNoDataMessage(Boolean.FALSE);
	}
	/**
	 * Falls back to the English text when the bundle or the key cannot be read.
	 */
	public String getNoDataMessage(boolean isWidget)
	{
	
		String noDataMessage = "No data to display";
		try
		{
			ResourcesUtil rsUtil = ResourcesUtil.getInstance();
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil.getLocale(userId));
			if (isWidget){
				noDataMessage = bnd.getString("sdp.common.nodata");
			}
			else{
				noDataMessage = bnd.getString("sdp.report.nodatamessage");
			}
				
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Report :: Exception in getting no data message key: {0} ",e.getMessage());
			noDataMessage = "No data to display";
		}
		return noDataMessage;
		
	}
	
	
	public SelectQueryImpl getBaseTableAsJoininSQ(String childTableName, String childPKColumnName) throws Exception 
	{
		String reportsBaseTable = "CustomReport_Details";
		String reportsBaseTablePKColumn  = "REPORTID";

		SelectQueryImpl sql =  new SelectQueryImpl(Table.getTable(reportsBaseTable));
		String[] bs1 = {reportsBaseTablePKColumn};
		String[] rf1 = {childPKColumnName};
		Join join1 = new Join(reportsBaseTable,childTableName, bs1, rf1, 2);
		sql.addJoin(join1);
		return sql;
	}

	public static Long getReportModuleId(String internalCiType){
		// Returns 0 when no module row matches or the lookup throws.
		Long moduleId = 0L;
		try{
			String moduleName = getReportModuleNameFromInternalCiType(internalCiType);
			DataObject reportDataObject = DataAccessUtil.getInstance().get("Report_Modules",
					new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, 0));
			if (reportDataObject != null && !reportDataObject.isEmpty()){
				Row reportRow = reportDataObject.getFirstRow("Report_Modules");
				moduleId = (Long) reportRow.get("MODULE_ID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return moduleId;
	}

	/**
	 * Returns an empty list when no submodule uses UserAdditionalFields.
	 */
	public ArrayList<Long> getUserSubModuleIds() throws Exception{
		ArrayList<Long> subModuleIDs = new ArrayList<Long>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), "UserAdditionalFields", 0);
		sql.setCriteria(subModuleCriteria);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if (dObject.containsTable("ReportSubModules")) {
			Iterator it = dObject.getRows("ReportSubModules");
			Row subModuleRow = null;
			while (it.hasNext()){
				subModuleRow = (Row) it.next();
				subModuleIDs.add((Long) subModuleRow.get("SUBMODULE_ID"));
			}
		}
		return subModuleIDs;
	}

	/**
	 * Renames report columns whose display name is oldcolumnName, or that name with the User_ or
	 * technician prefix, within the given submodules. All changes are written by the single update
	 * at the end.
	 */
	public void updateUserRelatedRCDetails(String oldcolumnName,String newColumnName, ArrayList<Long> subModuleids) throws Exception{

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		sql.addJoin(new Join("ReportSubModules","ReportColumnDetails",new String[]{"SUBMODULE_ID"},new String[]{"SUBMODULE_ID"},1));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
		// The technician prefix depends on the license, so the match and the rename use the same
		// prefix.
		String techPrefix = "Tech_";
		if(ServiceDeskUtil.isSCPLicense()) {
		  techPrefix = "SupportRep_";			
		}
		Criteria encryptedCriteria = new Criteria(Column.getColumn("ReportColumnDetails","SUBMODULE_ID"), subModuleids.toArray(), 8);
		Criteria displayCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), oldcolumnName, 2);
		displayCriteria = displayCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "User_"+oldcolumnName, 2));
		displayCriteria = displayCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), techPrefix+oldcolumnName, 2));
		encryptedCriteria = encryptedCriteria.and(displayCriteria);
		sql.setCriteria(encryptedCriteria);
		Long userReportModuleId = getReportModuleId("User");
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("ReportSubModules")){
			Iterator submoduleit = dObject.getRows("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"),userReportModuleId,1));
			while(submoduleit.hasNext()){
				Row subModuleRow = (Row)submoduleit.next();
				Long subModuleId = (Long)subModuleRow.get("SUBMODULE_ID");
				Iterator colIterator = dObject.getRows("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"),subModuleId,0));
				while(colIterator.hasNext()){
					String newColumnNameTemp ="";
					Row reportColRow = null;
					reportColRow =(Row) colIterator.next();
					String reportColumnName = (String) reportColRow.get("DISPLAY_NAME");
					// Outside the user module, the existing prefix is kept on the new name.
					if(reportColumnName.startsWith("User_")){
						newColumnNameTemp = "User_"+newColumnName;
					}else if(reportColumnName.startsWith(techPrefix)){
						newColumnNameTemp = techPrefix+newColumnName;
					}
					reportColRow.set("DISPLAY_NAME", newColumnNameTemp);
					dObject.updateRow(reportColRow);
					
				}
			}
			
			Iterator usersubmoduleit = dObject.getRows("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"),userReportModuleId,0));
			while(usersubmoduleit.hasNext()){
				Row subModuleRow = (Row)usersubmoduleit.next();
				Long subModuleId = (Long)subModuleRow.get("SUBMODULE_ID");
				Iterator colIterator = dObject.getRows("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"),subModuleId,0));
				while(colIterator.hasNext()){
					Row reportColRow = null;
					reportColRow =(Row) colIterator.next();
					// Inside the user module, the bare new name is stored without a prefix.
					reportColRow.set("DISPLAY_NAME", newColumnName);
					dObject.updateRow(reportColRow);
					
				}
			}
			DataAccessUtil.getInstance().update(dObject);
		}

	 }

	/*
	 * No mapping is defined; always returns null.
	 */
    public static String getReportModuleNameFromInternalCiType(String ciTypeName) throws Exception{
    	return null;
    }

    public String revertSpecialCharacters(String text) {
        if (text != null) {
        	// "&amp;" is decoded after the others, so "&amp;lt;" becomes "&lt;", not "<". "&nbsp;"
        	// is removed rather than turned into a space.
        	text = text.replace("&lt;","<");
			text = text.replace("&gt;",">");
			text = text.replace("&quot;","\"");
			text = text.replace("&amp;","&");
			text = text.replace("&nbsp;","");
			text = text.replace("&#39;","'");
        }
        return text;
    }

	static ResultSet executeReportQuery(String query, Connection connection) throws SQLException {
		int timeout = 0;
		ResultSet resultSet = null;
		try {
			timeout = connection.getNetworkTimeout();
			// The report timeout is multiplied by 60000, so a setting of 5 gives 300000 ms for the
			// network timeout.
			connection.setNetworkTimeout(null,
					ReportStabilityUtil.getInstance().getReportTimeOut().intValue() * PLACEHOLDER_TIMEOUT);
			resultSet = connection.createStatement().executeQuery(query);
		}
		finally {
			if (!connection.isClosed()) {
				connection.setNetworkTimeout(null, timeout);
			}
		}
		return resultSet;
	}

	static ResultSet executeReportQuery(String query, Statement statement) throws SQLException {
		// Query timeouts are in seconds, so a setting of 5 gives 300 seconds.
		statement.setQueryTimeout(ReportStabilityUtil.getInstance().getReportTimeOut().intValue() * 60);
		return statement.executeQuery(query);
	}

	String removeNonPrintableCharacters(String string) {
		return string;
	}
	
    public static String sanitizeDateFormat(String fmt, String defaultFmt) {
        if (fmt == null || fmt.trim().isEmpty()) return defaultFmt;
        // Remove Unicode escape sequences (backslash, 'u' and four hex digits)
        char[] raw = fmt.toCharArray();
        StringBuilder cleaned = new StringBuilder(raw.length);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '\\' && i + 5 < raw.length && raw[i + 1] == 'u') {
                boolean hex = true;
                for (int k = i + 2; k < i + 6; k++) {
                    int c = raw[k];
                    if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
                        hex = false;
                        break;
                    }
                }
                if (hex) {
                    i += 5; // skip whole sequence
                    continue;
                }
            }
            cleaned.append(raw[i]);
        }
        char[] chars = cleaned.toString().toCharArray();
        for (char ch : chars) {
            int ascii = (int) ch;
            // The single quote is allowed so that date-format literals such as 'T' survive.
            boolean allowed = (ascii >= 65 && ascii <= 90)    // A-Z
                           || (ascii >= 97 && ascii <= 122)   // a-z
                           || (ascii >= 48 && ascii <= 57)    // 0-9
                           || ascii == 32   // space
                           || ascii == 45   // -
                           || ascii == 58   // :
                           || ascii == 46   // .
                           || ascii == 44   // ,
                           || ascii == 47   // /
                           || ascii == 43   // +
                           || ascii == 95   // _
                           || ascii == 39;  // '
            if (!allowed) {
                return defaultFmt; // fallback to safe default
            }
        }
        return cleaned.toString();
    }

	String getExpressionTextTimeZoneBased(String element,String nullValue,String dateFormat) throws Exception
	{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			if(userId== null)
			{
				userId = ServiceDeskUtil.getInstance().getSystemUser();
			}
			String safeDateFormat = sanitizeDateFormat(dateFormat, DEFAULT_TIME_FORMAT);
			// The format is escaped after sanitizing because it is placed inside a double-quoted
			// literal in the generated expression.
			safeDateFormat = JRStringUtil.escapeJavaStringLiteral(safeDateFormat);
			// Builds expression text, not a value. For element "$F{D}" and nullValue "-", it
			// yields $F{D} != null ? ( $F{D}.longValue() <= 0 ? "-" : ...getDatePersonalized( new
			// Long($F{D}) ,"MM-dd-yyyy HH:mm",Long.valueOf(5))) : "-". Null or non-positive times
			// print nullValue.
			return new StringBuilder().append(element).append(" != null ? ( ").append(element).append(".longValue() <= 0 ? \"").append(nullValue).append("\" : com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new Long(").append(element).append(") ,\"").append(safeDateFormat).append("\",Long.valueOf(").append(userId).append("))) : \"").append(nullValue).append("\"").toString();
    }

    String getExpressionTextTimeZoneBased(String element,String nullValue,String dateFormat, boolean isDate) throws Exception
	{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			String safeDateFormat = sanitizeDateFormat(dateFormat, DEFAULT_TIME_FORMAT);
			safeDateFormat = JRStringUtil.escapeJavaStringLiteral(safeDateFormat);
			// Same shape as the numeric variant, but element must offer getTime(). This variant
			// does not fall back to the system user.
			return new StringBuilder().append(element).append(" != null ? ( new Long(").append(element).append(".getTime()) <= 0 ? \"").append(nullValue).append("\" : com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new Long(").append(element).append(".getTime()) ,\"").append(safeDateFormat).append("\",Long.valueOf(").append(userId).append("))) : \"").append(nullValue).append("\"").toString();
    }
}
