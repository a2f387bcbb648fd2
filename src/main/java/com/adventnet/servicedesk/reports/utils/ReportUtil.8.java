package com.adventnet.servicedesk.reports.utils;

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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.JSONUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import net.sf.jasperreports.engine.JasperPrint;
import org.json.JSONObject;

public class ReportUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());
    /**
     * Static, so the running flag is shared by every ReportUtil instance.
     */
    private static boolean isSceduleReportRunning = false;

    /**
     * Returns the NAME of the first matching row, or null. The flag selects whether the null
     * condition applies to QUERYID or to SUBQUERYID.
     */
    public String getCIHistoryColumnName(Long columnId, boolean mainReportColumnOnly) throws Exception {

        String columnName = null;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIQueryFilterColumn"));

        Column column1 = Column.getColumn("CIQueryFilterColumn", "COLUMN_ID");
        Criteria cri = new Criteria(column1, columnId, 0);

        if (mainReportColumnOnly) {
            cri = cri.and(Column.getColumn("CIQueryFilterColumn", "QUERYID"), null, 1);
        } else {
            cri = cri.and(Column.getColumn("CIQueryFilterColumn", "SUBQUERYID"), null, 1);
        }

        sql.setCriteria(cri);

        sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "COLUMN_ID"));
        sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "NAME"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        if (dObject.containsTable("CIQueryFilterColumn")) {

            Iterator it = dObject.getRows("CIQueryFilterColumn");

            if (it.hasNext()) {

                Row userRow = (Row) it.next();
                columnName = (String) userRow.get("NAME");

            }
        }

        return columnName;
    }
    public void setScheduleReportRunningStatus(boolean isSceduleReportRunning) {
        ReportUtil.isSceduleReportRunning = isSceduleReportRunning;
    }

    public boolean getScheduleReportRunningStatus() {
        return isSceduleReportRunning;
    }

    public HashMap getSummaryColumnDetails(Long moduleId, ArrayList columnIds, Locale locale) throws Exception {

	Object[] tmp = (columnIds == null) ? null : columnIds.toArray();
        // LinkedHashMap keeps the ORDERID sort of the query. Keys are COLUMN_ID as Long.
        HashMap hash = new LinkedHashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
        sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
        Column column = Column.getColumn("Report_Modules", "MODULE_ID");
        Criteria cri = new Criteria(column, moduleId, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String parent_id = null;
        if (dObject.containsTable("Report_Modules")) {
            Iterator it = dObject.getRows("Report_Modules");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                Long tmp_id = (Long) userRow.get("PARENT_ID");
                if (tmp_id != null) {
                    parent_id = tmp_id.toString();
                }


            }
        }

        sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
        String bs1[] = {"SUBMODULE_ID"};
        String rf1[] = {"SUBMODULE_ID"};
        Join join1 = new Join("ReportSubModules", "ReportColumnDetails", bs1, rf1, 2);
        sql.addJoin(join1);
        String bs2[] = {"DATA_TYPE"};
        String rf2[] = {"TYPE_ID"};
        Join join2 = new Join("ReportColumnDetails", "RDTDefinition", bs2, rf2, 2);
        sql.addJoin(join2);
        sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
        sql.addSelectColumn(Column.getColumn("RDTDefinition", "*"));
        Column column1 = Column.getColumn("ReportSubModules", "MODULE_ID");
        SortColumn sc = new SortColumn(Column.getColumn("ReportColumnDetails", "ORDERID"), true);
        sql.addSortColumn(sc);
        cri = new Criteria(column1, moduleId, 0);
        // Columns of the parent module are included along with the module's own.
        if (parent_id != null) {
            cri = cri.or(new Criteria(column1, parent_id, 0));
        }

        // A null column list means no column filter.
        if(tmp != null) {
            Column column111 = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
            cri = cri.and(column111, tmp, 8);
        }
        sql.setCriteria(cri);

        dObject = DataAccessUtil.getInstance().get(sql);


        if (dObject.containsTable("ReportColumnDetails")) {
            Iterator it = dObject.getRows("ReportColumnDetails");
            ColumnData cd = null;
            String dt = null;
            Column col = null;
            Criteria c = null;
            SDResourceBundle bnd = new SDResourceBundle(locale);
            int bytesize = getColumnDisplayNameSize();
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                cd = new ColumnData();

                cd.COLUMN_ID = userRow.get("COLUMN_ID").toString();


                cd.SMID = userRow.get("SUBMODULE_ID").toString();

                cd.COLUMN_NAME = userRow.get("COLUMN_NAME").toString();

                cd.DISPLAY_NAME = userRow.get("DISPLAY_NAME").toString();
                // The stored name is tried as a resource key first. If the lookup throws, it is
                // treated as an additional-field name.
                try {
                    cd.DISPLAY_NAME = bnd.getString(cd.DISPLAY_NAME);
                } catch (Exception e) {
                    cd.DISPLAY_NAME = modifyAdditionalField(cd.DISPLAY_NAME);

                }
                if(cd.DISPLAY_NAME.getBytes().length > bytesize) {
                    // This keeps the first bytesize-3 bytes and appends "...". With bytesize 20, a
                    // 25-byte name becomes 17 bytes plus "...", 20 bytes in total for single-byte
                    // text.
                    cd.DISPLAY_NAME = new String(cd.DISPLAY_NAME.getBytes(), 0, (bytesize-3));
                    cd.DISPLAY_NAME = cd.DISPLAY_NAME.concat("...");
                }
                cd.DISPLAY_STATUS = userRow.get("DISPLAY_STATUS").toString();

                cd.MAP2SUBMODULE = userRow.get("MAP2SUBMODULE").toString();


                dt = userRow.get("DATA_TYPE").toString();

                col = Column.getColumn("ReportColumnDetails", "DATA_TYPE");
                c = new Criteria(col, dt, 0);
                // A column whose data type has no matching RDTDefinition row is left out of the
                // result.
                Iterator it1 = dObject.getRows("RDTDefinition", c);
                if (it1.hasNext()) {
                    Row userRow1 = (Row) it1.next();
                    cd.DATA_TYPE = userRow1.get("TYPE_NAME").toString();
                    hash.put(new Long(cd.COLUMN_ID), cd);
                }

            }
        }
        return hash;
    }
    public Properties getProperties(HttpServletRequest req) throws Exception {

        Properties prop = new Properties();

        String userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString();
        prop.setProperty("user_id", userId);

        // The literal string "null" is treated like a missing report_id.
        if(req.getParameter("report_id") != null && !"null".equals(req.getParameter("report_id"))){
            prop.setProperty("reportId", req.getParameter("report_id"));
        }
        if(req.getParameter("file_type") != null) {
            prop.setProperty("report_type", req.getParameter("file_type"));

        }else{
            // With no file_type, the report type defaults to HTML.
            prop.setProperty("report_type", "HTML");
        }
        if(ReportUtil.getInstance().isOrgLogoEnabled()){
            String path = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
            if(path == null){
                // If the logo is enabled but has no path, an empty string is stored so the
                // property still exists.
                path = "";
            }
            prop.setProperty("logo",  path);
        }
        return prop;
	}

    /**
     * reportType is checked first. matrixReportType is looked at only when reportType matches none
     * of the three names, and any other value gives 4.
     */
    public Integer getReportTypeId(String reportType, String matrixReportType) {
        int reportTypeId = -1;
        if ("Tabular Reports".equals(reportType)) {
            reportTypeId = 1;
        } else if ("Summary Reports".equals(reportType)) {
            reportTypeId = 5;
        } else if ("QTabular Reports".equals(reportType)) {
            reportTypeId = 2;
        } else if ("simple".equals(matrixReportType)) {
            reportTypeId = 3;
        } else {
            reportTypeId = 4;
        }
        return new Integer(reportTypeId);
    }

    public void showErrorMessage(HttpServletResponse res, Exception e, boolean showErrorWindow) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
        String msg = "";
        boolean pdf_err = false;

        // error codes whose message is shown to the user as an alert
        List<Long> errorCodes = Arrays.asList(70001L,70002L,70003L,70004L,70005L,70007L,70011L);
        if((e instanceof ReportException) && (errorCodes.contains(((ReportException)e).getErrorCode()))){
            msg = "AlertUser: "+e.getMessage();
            
        } else {
	   	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          	PrintStream print = new PrintStream(bytes);
            if (e.getMessage() != null) {
                print.println(e.getMessage());
            }
    
            print.println(bnd.getString("common.referlogs"));
    
    
            msg = bytes.toString();
    
            // The message holds the exception text followed by the "refer logs" line.
            if (msg.contains("puppeteer") && JSONUtil.isJSONObjectString(msg)) {
                pdf_err = true;
                res.setHeader("Content-disposition", "attachment; filename=pdf_err.json");
                res.setContentType("application/json");
                res.setCharacterEncoding("UTF-8");
                res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            else if (showErrorWindow) {
                msg = "<html><body><table style=\"border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;border-collapse=collapse;background-color:#FAF0E6; padding:2px;\" width=\"100%\" border=\"1px\"><tr width=\"100%\"><td width=\"20%\">" + bnd.getString("sdp.feedback.message") + "</td><td>" + bnd.getString("sdp.reports.exceptionMessage") + "</td></tr> <tr width=\"100%\"><td>" + bnd.getString("sdp.reports.errorTrace") + "</td><td><ol>" + XSSEncoder.getInstance().encodeHTML(bytes.toString()) + "</ol></td></tr> </table></body></html>";
            }
	}

        // Errors other than the PDF JSON case are sent as HTML with status 201. The PDF JSON case
        // was already given status 500 and a JSON attachment above.
        if (!pdf_err) {
            res.setStatus(201);
            res.setContentType("text/html;charset=UTF-8");
        }

        PrintWriter pout = res.getWriter();

        pout.print(pdf_err ? new JSONObject(msg) : msg);
        pout.close();
    }

    public void showErrorMessage(HttpServletResponse res, Exception e) throws Exception {
        showErrorMessage(res, e, true);
    }

    public void writeJasperPrintIntoFile(JasperPrint print, Long userId) throws Exception {
        String jprint_file_path = null;
        String jmap_file_path = null;
        FileOutputStream jprint_file = null;
        ObjectOutputStream jprint_os = null;
        try {
            // There is one print file per user, <reportDir>/<userId>/<userId>.jrprint, overwritten
            // on each write. Write errors are only logged at FINE.
            jprint_file_path = getReportDirectory() + File.separator + userId + File.separator + userId + ".jrprint";
            jprint_file = new FileOutputStream(jprint_file_path);
            jprint_os = new ObjectOutputStream(jprint_file);
            jprint_os.writeObject(print);
            jprint_os.close();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Report :: SDP Report ==> Error writing jprint into file ", e);
        } finally {
            if(jprint_file != null) {
                    jprint_file.close();
            }
            if(jprint_os != null) {
                    jprint_os.close();
            } 
        }           
    }

    /**
     * Returns null when the file is absent or cannot be read. Read errors are logged, not thrown.
     */
    public JasperPrint restoreJasperPrintObjectFromFile(Long userId) throws Exception {

        String fileName = getReportDirectory() + File.separator + userId + File.separator + userId + ".jrprint";
        LOGGER.log(Level.FINE, "Report :: SDP Report ==> gotta file {0}", fileName);

        JasperPrint print = null;

        if (new File(fileName).exists()) {
           FileInputStream fis = null;
           ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(fileName);
                ois = new ObjectInputStream(fis);
                print = (JasperPrint)ois.readObject();
            } catch (Exception e) {


                LOGGER.log(Level.FINE, "Report :: Error reading file ", e);
            } finally {
                if(fis != null) {
                        fis.close();
                }
                if(ois != null) {
                        ois.close();
                } 
            }
        }
        return print;
    }

    public void renameJasper(DataObject dObj, Long userId, boolean editedDuplicateReport) throws Exception {

        String jasper_home = getReportDirectory();
        String jasper_file_old = jasper_home + File.separator + userId + File.separator + "temp.jasper";
        String jasper_file_new = jasper_home + File.separator + userId + File.separator;
        // temp.jasper becomes <reportId>.jasper in the user's folder, taken from the first
        // CustomReport_Details row. Nothing happens if temp.jasper or the table is absent.
        if (new File(jasper_file_old).exists() && dObj.containsTable("CustomReport_Details")) {
            Iterator it = dObj.getRows("CustomReport_Details");
            Long reportId = null;
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                reportId = (Long) userRow.get("REPORTID");
                if(editedDuplicateReport){
                    // An edited duplicate keeps temp.jasper and copies it instead. Files.copy
                    // throws if the target already exists.
                    Files.copy(new File(jasper_file_old).toPath(),new File(jasper_file_new + reportId + ".jasper").toPath());
                }else{
                // Any existing target is deleted first, since File.renameTo may fail onto an
                // existing file.
                new File(jasper_file_new + reportId + ".jasper").delete();
                new File(jasper_file_old).renameTo(new File(jasper_file_new + reportId + ".jasper"));
                }
            }
        }
    }


    public String getReportQuery(Long reportId) throws Exception {
        String query = null;
        SelectQueryImpl sql = APIReportData.getInstance().getBaseTableAsJoinInSQ("CustomReportQuery","REPORTID");

        sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORTID"));
        sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORT_QUERY"));
        sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORT_QUERY_MSSQL"));
        sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORT_QUERY_POSTGRESQL"));



        Column column1 = Column.getColumn("CustomReportQuery", "REPORTID");
        Criteria cri = new Criteria(column1, reportId, 0);

        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        if (dObject.containsTable("CustomReportQuery")) {
            Iterator it = dObject.getRows("CustomReportQuery");
            if (it.hasNext()) {
                // The database-specific query is used when present; otherwise the generic
                // REPORT_QUERY is used.
                String dbserver = getActiveDBServer();
                Row userRow = (Row) it.next();
                if ("mssql".equals(dbserver)) {
                    if (userRow.get("REPORT_QUERY_MSSQL") != null) {
                        query = userRow.get("REPORT_QUERY_MSSQL").toString();
                    }
                    else {
                        query = userRow.get("REPORT_QUERY").toString();
                    }
                }
                else if ("postgres".equals(dbserver)) {
                    if (userRow.get("REPORT_QUERY_POSTGRESQL") != null) {
                        query = userRow.get("REPORT_QUERY_POSTGRESQL").toString();
                    }
                    else {
                        query = userRow.get("REPORT_QUERY").toString();
                    }
                }
                else {
                    query = userRow.get("REPORT_QUERY").toString();
                }
            } else {
                // This throws only when the table is present without rows. If the table is absent,
                // null is returned.
                throw new Exception("Query not found !!!");
            }
        }
        return query;
    }

    public DataObject getReportScheduleMappingDO(Long reportId) throws Exception {
        // A null reportId returns an empty data object, not a query result.
        DataObject reportScheduleMappingDO = ResourcesUtil.getInstance().constructDataObject();
        if (reportId != null) {
            Criteria c = new Criteria(Column.getColumn("ReportScheduleMapping", "REPORTID"), reportId, 0);
            reportScheduleMappingDO = ResourcesUtil.getInstance().get("ReportScheduleMapping", c);
        }

        return reportScheduleMappingDO;
    }
    
    public String changeMSSQLCompatibleSQLQuery(String query) throws Exception{
		try {
			if (isSQLFunctionsAlreadyCreated()){
				// Apply this once per query. \b also matches between the dot and the name in
				// dbo.HOUR, so a second pass would add the prefix again.
				query = query.replaceAll("\\bFROM_UNIXTIME", "dbo.FROM_UNIXTIME");
				query = query.replaceAll("\\bHOUR", "dbo.HOUR");
				query = query.replaceAll("\\bMINUTE", "dbo.MINUTE");
				query = query.replaceAll("\\bDATE_FORMAT", "dbo.DATE_FORMAT");
			}
			// Concat runs before coalesce. Concat turns every comma inside its span into "+",
			// including commas of a nested coalesce, and the coalesce pass turns them back. For
			// example, concat(a, coalesce(b, c)) becomes (a+ coalesce(b+ c)) and then (a+
			// ISNULL_TMP(b, c)).
			while (query.toLowerCase().indexOf("concat") >= 0) {
				query = convertToMSSQLConcat(query, "concat");
			}
			while (query.toLowerCase().indexOf("coalesce") >= 0) {
				query = convertToMSSQLConcat(query, "coalesce");
			}
            
            // ISNULL_TMP stands in for coalesce so the coalesce loop above stops finding matches
            // and ends; it becomes COALESCE only after both loops are done.
            query = query.replace("ISNULL_TMP", "COALESCE");
            // The concat pass also turns the comma before a DATE_FORMAT pattern inside a concat
            // into "+"; this restores it.
            if (query.indexOf("+ '%a %b %d %Y'")>0){
                   query = query.replaceAll("\\+ '%a %b %d %Y'", ", '%a %b %d %Y'");
             }
			return query;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

    // Rewrites the first concat(...) into "+" concatenation, or the first coalesce(...) into a placeholder call
    private String convertToMSSQLConcat(String sql, String replaceStr) throws Exception {
		int concatStartIndex = StringUtil.getInstance().getIndex(sql,
				replaceStr, "first", "start");
		if (concatStartIndex < 0) {
			return sql;
		}
		// Scanning starts just past the keyword: 6 is the length of "concat" and 8 of "coalesce".
		int startIndex = 6;
		String tmp = sql.substring(concatStartIndex, sql.length());
		if ("coalesce".equals(replaceStr)) {
			startIndex = 8;
		}

		int size = tmp.length();
		int open = 0;
		// Spaces are skipped. The span ends at the first non-space character where the parenthesis
		// count is back to zero, so nested calls stay inside it.
		for (int i = startIndex; i < size; i++) {
			if (tmp.charAt(i) == ' ') {
				continue;
			} else if (tmp.charAt(i) == '(') {
				open++;
			} else if (tmp.charAt(i) == ')') {
				open--;
			}
			if (open == 0) {
				String concatStr = sql.substring(concatStartIndex,
						concatStartIndex + i + 1);
				String modifiedStr = concatStr;
				if ("concat".equals(replaceStr)) {
					modifiedStr = modifiedStr.replaceAll("(?i)concat", "")
							.replace(",", "+");
				} else {
					modifiedStr = modifiedStr.replaceAll("(?i)coalesce",
							"ISNULL_TMP").replace("+", ",");
				}
				// String.replace changes every identical copy of the span in the query, not just
				// the first.
				sql = sql.replace(concatStr, modifiedStr);
				return sql;
			}
		}
		return sql;
	}

    public boolean isSQLFunctionsAlreadyCreated() throws Exception {
		// A cached true skips the database. The DB-backed branch below does not add a value to the
		// cache after it creates the functions, so the next call reads the row and caches it.
		Boolean isCreated = (Boolean)CacheManager.getCacheRepository()
                                .getFromCache("MSFUNCTIONCREATED", new ArrayList(),true);
                    
                if(isCreated == null){
			Criteria cri = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), "MSSQLDB", 0);
			cri = cri.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), "FUNCTIONS", 0);
			DataObject dObj = DataAccessUtil.getInstance().get("ReportModuleConfiguration", cri);
			Row reportConfigRow = dObj.getRow("ReportModuleConfiguration");
			Boolean paramValue = ((reportConfigRow != null) ? Boolean.valueOf(reportConfigRow.get("PARAMVALUE").toString())
					: false);
			// When the row is missing or not TRUE, the functions are created first and the row is
			// then written as TRUE. If no row exists it is added, otherwise it is updated. When
			// the cache is empty, every path that does not throw returns true.
			if (paramValue){
	                            isCreated = true;
                                    CacheManager.getCacheRepository().addToCache("MSFUNCTIONCREATED", isCreated, new ArrayList());
                                } else {
	    		createMSSQLFunctions();
				Boolean isAdd = false;
				if (reportConfigRow == null) {
					reportConfigRow = new Row("ReportModuleConfiguration");
					isAdd = true;
				}
				reportConfigRow.set("CATEGORY", "MSSQLDB");
				reportConfigRow.set("PARAMETER", "FUNCTIONS");
				reportConfigRow.set("PARAMVALUE", "TRUE");
				if (isAdd) {
					dObj.addRow(reportConfigRow);
					MDHSettings.getInstance().addAllHelpdeskData(dObj);
				} else {
					dObj.updateRow(reportConfigRow);
					MDHSettings.getInstance().updateAllHelpdeskData(dObj);
				}
                                isCreated=true;
             		}
                }
		return isCreated;
	}
	
}
