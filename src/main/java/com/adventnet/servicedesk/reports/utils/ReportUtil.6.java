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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());

    /**
     * Returns clones of the visible ReportColumnDetails rows for the module's sub modules, with
     * DISPLAY_NAME replaced by its text for the locale.
     */
    public DataObject getColumnDetails(Long mid, String[] filters, Locale locale,String forPage) throws Exception {
        DataObject dObject = getAllReportColumnDetails(mid);

        Column column = Column.getColumn("ReportColumnDetails", "SUBMODULE_ID");
        DataObject dObj = getSubModules(mid,(ArrayList) null);
        Criteria cri = null;
        if(dObj.containsTable("ReportSubModules")) {
            ArrayList<Long> list = new ArrayList<Long>(dObj.size("ReportSubModules"));
            // only sub modules without a one-to-many relation
            Criteria submc = new Criteria(Column.getColumn("ReportSubModules", "ONE2MANYRELATION"),false,0);
            Iterator it = dObj.getRows("ReportSubModules",submc);
            while(it.hasNext()) {
                list.add((Long)((Row)it.next()).get("SUBMODULE_ID"));
            }
            // Joins one equality term per sub module with OR, so a column matches if it belongs to
            // any of them.
            for(Long tsmid:list){
                if(cri != null) {
                    cri = cri.or(column, tsmid, 0);
                } else {
                    cri = new Criteria(column,tsmid,0);
                }
            }
        }
        if(filters != null) {
            Column column2 = Column.getColumn("ReportColumnDetails", "DATA_TYPE");
            cri = cri.and(column2 , getDataTypeIds(filters).toArray(),8);
        }
        // The DISPLAY_STATUS and MAP2SUBMODULE terms are ANDed after the OR chain, so they apply
        // to every sub module.
        column = Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS");
        cri = cri.and(column, true, 0);

        column = Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE");
        cri = cri.and(column, new Long(-1), 0);

        DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
        Iterator it = dObject.getRows("ReportColumnDetails",cri);
        Row userRow = null;
        String colId = null;
        String disp_name = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        while(it.hasNext()) {
            // Cloned so that renaming DISPLAY_NAME below leaves the rows of dObject unchanged.
            userRow = (Row)((Row)it.next()).clone();
            colId = userRow.get("COLUMN_ID").toString();
            disp_name = userRow.get("DISPLAY_NAME").toString();
            // A name with no bundle entry is handed to modifyAdditionalField instead of failing
            // the whole list.
            try {
                disp_name = bnd.getString(disp_name);
            }catch (Exception e) {
                disp_name = modifyAdditionalField(disp_name);
            }
            userRow.set("DISPLAY_NAME", disp_name);
            filteredCols.addRow(userRow);
        }

        return filteredCols;
    }

    /**
     * Returns COLUMN_ID (as text) mapped to the localized display name, limited to the given
     * column ids. columnIds must not be null. The map keeps no order.
     */
    public HashMap getColumnDetails(Long moduleId, List columnIds, String[] filters, Locale locale) throws Exception {
        DataObject dObject = getAllReportColumnDetails(moduleId);
        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails",
                "COLUMN_ID"), columnIds.toArray(), 8);
        if (filters != null) {
            Column column2 = Column.getColumn("ReportColumnDetails", "DATA_TYPE");
            cri = cri.and(column2, getDataTypeIds(filters).toArray(), 8);
        }
        Column column = Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS");
        cri = cri.and(column, true, 0);

        column = Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE");
        cri = cri.and(column, new Long(-1), 0);

        HashMap filteredCols = new HashMap();
        Iterator it = dObject.getRows("ReportColumnDetails", cri);
        Row userRow = null;
        String colId = null;
        String disp_name = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        while (it.hasNext()) {
            userRow = (Row) ((Row) it.next()).clone();
            colId = userRow.get("COLUMN_ID").toString();
            disp_name = userRow.get("DISPLAY_NAME").toString();
            try {
                disp_name = bnd.getString(disp_name);
            } catch (Exception e) {
                disp_name=modifyAdditionalField(disp_name);
            }
            
            filteredCols.put(colId, disp_name);
        }
        return filteredCols;
    }

    public DataObject getAllDataTypes() throws Exception {
        // RDTDefinition is read in full on the first call and then served from the cache entry
        // "REPORT_DATA_TYPE".
        DataObject dObject = (DataObject)CacheManager.getCacheRepository().getFromCache("REPORT_DATA_TYPE", new ArrayList(), true);
        if(dObject == null) {
            dObject = DataAccessUtil.getInstance().get("RDTDefinition", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATA_TYPE", dObject, new ArrayList());
        }
        return dObject;
    }

    /**
     * With null filters every TYPE_ID in RDTDefinition is returned.
     */
    public ArrayList getDataTypeIds(String[] filters) throws Exception {
        DataObject dObject = getAllDataTypes();
        Criteria cri = null;
        if(filters != null) {
            cri = new Criteria(Column.getColumn("RDTDefinition", "TYPE_NAME"), filters, 8);
        }
        Iterator it = dObject.getRows("RDTDefinition", cri);
        ArrayList list = new ArrayList();
        while(it.hasNext()) {
            list.add((Long)((Row)it.next()).get("TYPE_ID"));
        }
        return list;
    }

    public String getDataType(Long dataTypeId) throws Exception {
        DataObject dObject = getAllDataTypes();
        Row row = dObject.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"), dataTypeId, 0));
        return (String)row.get("TYPE_NAME");
    }

    /**
     * Method to get the default column width for the SQL query report column from the SRColumnSettings table.
     *
     * @param displayName - Display name of the SQL report column
     * @return Integer - Default width of the passed column name, or null if none is set.
     * @throws Exception - If any exception occurs, it will be thrown.
     */
    public Integer getCustomSQLColumnWidth(String displayName) throws Exception {
        DataObject dObject = (DataObject)CacheManager.getCacheRepository().getFromCache("CUSTOM_SQL_COLUMN_WIDTH", new ArrayList(), true);
        if(dObject == null) {
            dObject = DataAccessUtil.getInstance().get("SRColumnSettings", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("CUSTOM_SQL_COLUMN_WIDTH", dObject, new ArrayList());
        }
        Row row = dObject.getRow("SRColumnSettings", new Criteria(Column.getColumn("SRColumnSettings", "DISPLAY_NAME"), displayName, 0, false));
        
        if(row != null) {
            return (Integer)row.get("WIDTH");
        }
        return null;
    }

    /**
     * Reads CustomReportTimeChoice once into the cache entry "REPORT_DATE_FILTER_TYPE", then looks
     * up TIME_CHOICE by id.
     */
    public String getDateFilterTypeName(int dateFilterTypeID) throws Exception {
        DataObject dObject = (DataObject)CacheManager.getCacheRepository().getFromCache("REPORT_DATE_FILTER_TYPE", new ArrayList(), true);
        if(dObject == null) {
            dObject = DataAccessUtil.getInstance().get("CustomReportTimeChoice", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATE_FILTER_TYPE", dObject, new ArrayList());
        }
        Row row = dObject.getRow("CustomReportTimeChoice", new Criteria(Column.getColumn("CustomReportTimeChoice", "TIME_CHOICEID"), dateFilterTypeID, 0));
        return (String)row.get("TIME_CHOICE");
    }

    /**
     * Converts a date and time between the user's time zone and the JVM default zone. On any
     * failure, such as a date without three dash-separated numbers, the error is logged and an
     * empty map is returned.
     */
    public HashMap convertTimeForZone(String date, int hourOfDay, int minute, Long userId , boolean convertToServerTimeZone)
    {
        HashMap modifiedDate = new HashMap();
        try 
        {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
            // gC1 holds the source time zone, gC2 the target one
            GregorianCalendar gC1 = null;
            GregorianCalendar gC2 = null;
            if( convertToServerTimeZone ){
            	gC1 = new GregorianCalendar(stm);                            
                gC2 = new GregorianCalendar();
            }else{
            	gC1 = new GregorianCalendar();
                gC2 = new GregorianCalendar(stm);
            }

            String[] temp= date.split("-");
            int year = Integer.parseInt(temp[0]);
            // Calendar months are zero-based, so the parsed month is lowered by one here and
            // raised again when the result is formatted.
            int month = Integer.parseInt(temp[1])-1;
            int day = Integer.parseInt(temp[2]);
            // This set call leaves seconds and milliseconds at the values taken when the calendar
            // was created.
            gC1.set(year, month, day, hourOfDay, minute);
            gC2.setTimeInMillis(gC1.getTimeInMillis());
            // gC2 now holds the converted time
            modifiedDate.put("modifiedtime", gC2);
            // Month and day are written without zero padding.
            date = gC2.get(Calendar.YEAR)+"-"+(gC2.get(Calendar.MONTH) + 1)+"-"+gC2.get(Calendar.DATE);
            modifiedDate.put("modifieddate",date);
        }
        catch(Exception e) {
          LOGGER.log(Level.INFO,"Report :: Exception while converting time for weekly schedule",e);
        }
        return modifiedDate;
    }

    /**
     * Converts a weekly schedule time and its weekdays between the user's zone and the JVM default
     * zone. The daysOfWeek array is rewritten in place, so the caller's array changes.
     */
    public HashMap convertTimeForWeeklySchedule(int weeklyHours,int weeklyMinutes, String[] daysOfWeek,Long userId, boolean convertToServerTimeZone) throws Exception {
        HashMap convertedWeeklyTime = new HashMap();
        try 
        {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);

            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
            // gC2 holds the source time zone, gC1 the target one
            GregorianCalendar gC1 = null;
            GregorianCalendar gC2 = null;
            if( convertToServerTimeZone ){
                gC1 = new GregorianCalendar();
                gC2 = new GregorianCalendar(stm);
        	}else{
        		gC1 = new GregorianCalendar(stm);
                gC2 = new GregorianCalendar();
        	}
            gC2.set(Calendar.HOUR_OF_DAY,weeklyHours);
            gC2.set(Calendar.MINUTE,weeklyMinutes);
            gC1.setTimeInMillis(gC2.getTimeInMillis());
            // The stored calendar is the same object that the loop below keeps resetting, so after
            // the loop its date follows the last converted day. Its hour and minute stay the
            // converted time.
            convertedWeeklyTime.put("modifiedtime", gC1);

            // converts each selected day of week in place
            for (int i = 0; i < daysOfWeek.length; i++) {
                if(daysOfWeek[i] != null) {
                	// Days are Calendar.DAY_OF_WEEK numbers, 1 for Sunday through 7 for Saturday.
                	// Setting the weekday stays within the current week, and the hour and minute
                	// set above are kept.
                	gC2.set(Calendar.DAY_OF_WEEK,Integer.parseInt(daysOfWeek[i]));
                    gC1.setTimeInMillis(gC2.getTimeInMillis());
                	// A time near midnight can move to the neighbouring weekday. For example,
                	// 01:00 Monday in a zone five hours ahead of the default zone is 20:00 Sunday,
                	// so "2" becomes "1". Null entries are skipped and stay null.
                	daysOfWeek[i] = String.valueOf(gC1.get(Calendar.DAY_OF_WEEK));
                	
                }
            }
            convertedWeeklyTime.put("modifieddays", daysOfWeek);
        }  
        catch(Exception e) {
              LOGGER.log(Level.INFO,"Report :: Exception while converting time for weekly schedule",e);
        }
        return convertedWeeklyTime;
    }

    /**
     * Returns COLUMN_ID mapped to the localized ALIAS, ordered by the localized alias.
     * filterDateColumn keeps only columns of type java.util.Date. colids, when given, narrows the
     * result to those ids.
     */
    public HashMap getFilterColumns(boolean filterDateColumn, String[] colids, Locale locale) throws Exception {
        HashMap hash = new LinkedHashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryFilterColumn"));
        Join join2 = new Join("QueryFilterColumn","RDTDefinition", new String[]{"TYPE_ID"},new String[]{"TYPE_ID"},1);
        sql.addJoin(join2);
        
        Criteria cri = null;
        if(filterDateColumn) {
            Column column1 = Column.getColumn("RDTDefinition", "TYPE_NAME");
            cri=new Criteria(column1, "java.util.Date", 0);
        }
        if(colids != null) {
            Column column1 = Column.getColumn("QueryFilterColumn", "COLUMN_ID");
            if(cri == null) {
                cri = new Criteria(column1, colids, 8);
            }
            else {
                cri = cri.and(column1, colids, 8);
            }
        }
        
        if(cri != null) {
            sql.setCriteria(cri);
        }
        sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "COLUMN_ID"));
        sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "ALIAS"));
        RelationalAPI.getInstance().getSelectSQL(sql);
        
        Row userRow = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String displayColumn = null;
        DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("QueryFilterColumn")) {
            Iterator it = dObject.getRows("QueryFilterColumn");
            while(it.hasNext()) {
                userRow = (Row)it.next();
                displayColumn = userRow.get("ALIAS").toString();
                try{
                    displayColumn = bnd.getString(displayColumn);
                }catch(Exception e) {}
                userRow.set("ALIAS", displayColumn);
                filteredCols.addRow(userRow);
            }
        }
        // Sorting happens after translation, so the order follows the names shown in this locale.
        // The LinkedHashMap keeps that order.
        filteredCols.sortRows("QueryFilterColumn",new SortColumn[] {new SortColumn(new Column("QueryFilterColumn", "ALIAS"),Boolean.TRUE)});

        Iterator it = filteredCols.getRows("QueryFilterColumn");
        while(it.hasNext()) {
            userRow = (Row)it.next();
            hash.put(userRow.get("COLUMN_ID"),userRow.get("ALIAS"));
        }
        return hash;
    }

    /**
     * Same as getFilterColumns, but over CIQueryFilterColumn and always limited to rows whose NAME
     * equals ciQueryFilter.
     */
    public HashMap getCIHistoryFilterColumns(boolean filterDateColumn, String[] colids, Locale locale,String ciQueryFilter) throws Exception {
        HashMap hash = new LinkedHashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIQueryFilterColumn"));
        Join join2 = new Join("CIQueryFilterColumn","RDTDefinition", new String[]{"TYPE_ID"},new String[]{"TYPE_ID"},1);
        sql.addJoin(join2);
        
        Criteria cri = null;
        if(filterDateColumn) {
            Column column1 = Column.getColumn("RDTDefinition", "TYPE_NAME");
            cri=new Criteria(column1, "java.util.Date", 0);
        }
        if(colids != null) {
            Column column1 = Column.getColumn("CIQueryFilterColumn", "COLUMN_ID");
            if(cri == null) {
                cri = new Criteria(column1, colids, 8);
            }
            else {
                cri = cri.and(column1, colids, 8);
            }
        }
        // The NAME term is always added, so the criteria is never null when it is set below.
        if(cri!=null)
        {
        	cri = cri.and(new Criteria(Column.getColumn("CIQueryFilterColumn", "NAME"), ciQueryFilter, 0));
        }else
        {
        	cri = new Criteria(Column.getColumn("CIQueryFilterColumn", "NAME"), ciQueryFilter, 0);
        }
        if(cri != null) {
            sql.setCriteria(cri);
        }
        sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "COLUMN_ID"));
        sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "ALIAS"));
        RelationalAPI.getInstance().getSelectSQL(sql);
        
        Row userRow = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String displayColumn = null;
        DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("CIQueryFilterColumn")) {
            Iterator it = dObject.getRows("CIQueryFilterColumn");
            while(it.hasNext()) {
                userRow = (Row)it.next();
                displayColumn = userRow.get("ALIAS").toString();
                try{
                    displayColumn = bnd.getString(displayColumn);
                }catch(Exception e) {}
                userRow.set("ALIAS", displayColumn);
                filteredCols.addRow(userRow);
            }
        }
        filteredCols.sortRows("CIQueryFilterColumn",new SortColumn[] {new SortColumn(new Column("CIQueryFilterColumn", "ALIAS"),Boolean.TRUE)});

        Iterator it = filteredCols.getRows("CIQueryFilterColumn");
        while(it.hasNext()) {
            userRow = (Row)it.next();
            hash.put(userRow.get("COLUMN_ID"),userRow.get("ALIAS"));
        }
        return hash;
    }

    public HashMap getQuerySummaryReports() throws Exception {
        // LinkedHashMap keeps the rows in the order they were read.
        HashMap hash = new LinkedHashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryReport"));
        sql.addSelectColumn(Column.getColumn("QueryReport", "QUERYID"));
        sql.addSelectColumn(Column.getColumn("QueryReport", "TITLE"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("QueryReport")) {
            Iterator it = dObject.getRows("QueryReport");
            Row userRow = null;
            while(it.hasNext()) {
                userRow = (Row)it.next();
                hash.put(userRow.get("QUERYID"), userRow.get("TITLE"));
            }
        }
        return hash;
    }

    public HashMap getCIQueryReportTitle() throws Exception {
        HashMap hash = new HashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIQueryReport"));
        sql.addSelectColumn(Column.getColumn("CIQueryReport", "QUERYID"));
        sql.addSelectColumn(Column.getColumn("CIQueryReport", "TITLE"));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("CIQueryReport")) {
            Iterator itr = dObj.getRows("CIQueryReport");
            Row row = null;
            while (itr.hasNext()) {
                row = (Row) itr.next();
                hash.put(row.get("QUERYID"), row.get("TITLE"));
            }
        }
        return hash;
    }

    /**
     * Rewrites the date bounds stored for the user into the query text. A null query gives "".
     */
    public String replaceDate(String query, ReportUtil rutil, Long userId) throws Exception {
        if(query == null) {
            return "";
        }
        // Every '{', '}' and '$' turns into '_'. A placeholder written as {P_fromdate} therefore
        // becomes _P_fromdate_, the form matched below.
        query = query.replace('{', '_');
        query = query.replace('}', '_');
        query = query.replace('$', '_');

        String preDateFilterType = (String) rutil.getUserReportProperties(userId+"_preDateFilterType");
        if(preDateFilterType != null) {
            if("predefined".equals(preDateFilterType))
            {
                String filterId = (String) rutil.getUserReportProperties(userId+"_dateFilterType");
                // Filter ids 1 to 8 each map to a pair of named from/to tokens. Any other id
                // leaves the placeholders in place.
                if("1".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_today>");
                    query = query.replaceAll("_P_todate_", "<to_today>");
                } else if("2".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_thisweek>");
                    query = query.replaceAll("_P_todate_", "<to_thisweek>");
                } else if("3".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_lastweek>");
                    query = query.replaceAll("_P_todate_", "<to_lastweek>");
                } else if("4".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_thismonth>");
                    query = query.replaceAll("_P_todate_", "<to_thismonth>");
                } else if("5".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_lastmonth>");
                    query = query.replaceAll("_P_todate_", "<to_lastmonth>");
                } else if("6".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_thisquarter>");
                    query = query.replaceAll("_P_todate_", "<to_thisquarter>");
                } else if("7".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_lastquarter>");
                    query = query.replaceAll("_P_todate_", "<to_lastquarter>");
                } else if("8".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_yesterday>");
                    query = query.replaceAll("_P_todate_", "<to_yesterday>");
                }
            } else
            {
                // For custom dates, the day-start millisecond value of the stored text, with a
                // space before it, is replaced by a datetolong call on that text. If the text does
                // not parse, getDateLongValue returns it unchanged, and that text is what gets
                // searched for.
                if((rutil.getUserReportProperties(userId+"_preFromDate") != null) && (!rutil.getUserReportProperties(userId+"_preFromDate").toString().trim().equals(""))) {
                    query = query.replaceAll(" "+getDateLongValue(rutil.getUserReportProperties(userId+"_preFromDate").toString()) , " datetolong('" + rutil.getUserReportProperties(userId+"_preFromDate") + "')");
                }
                if((rutil.getUserReportProperties(userId+"_preToDate") != null && !rutil.getUserReportProperties(userId+"_preToDate").toString().trim().equals(""))) {
                    query = query.replaceAll(" "+getDateLongValue(rutil.getUserReportProperties(userId+"_preToDate").toString()), " datetolong('" + rutil.getUserReportProperties(userId+"_preToDate") + "')");
                }
            }
        }
        return query;
    }

    public String getDateLongValue(String textDate) throws Exception{
        return getDateLongValue(textDate,"DayStart");
    }

    /**
     * Parses a yyyy-MM-dd date in the time zone of the current ServiceDeskUtil user and returns
     * its epoch milliseconds as text. "DayEnd" gives 23:59:59.999 of that day, and any other type
     * gives midnight. On a parse failure the input text comes back unchanged and only a FINE log
     * is written.
     */
    public String getDateLongValue(String textDate,String type) throws Exception{
        String longValue = textDate;
        try {
            SimpleDateFormat dObj = new SimpleDateFormat("yyyy-MM-dd");
            GregorianCalendar cal = new GregorianCalendar();
            TimeZone tz = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId()));
            cal.setTimeZone(tz);
            dObj.setTimeZone(tz);
            Date d = dObj.parse(textDate);
            d.getTime();
            cal.setTime(d);
            if(type.equals("DayEnd")) {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            }else{
            // Milliseconds are not cleared here. A date parsed from yyyy-MM-dd already has zero
            // milliseconds.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            }
            // On a day without a daylight-saving change, the DayEnd value is the DayStart value
            // plus 86399999.
            longValue = (new Long(cal.getTime().getTime())).toString();
        }catch(Exception e) {
            LOGGER.log(Level.FINE,"Report :: Ignore Error ---> {0}",e.getMessage());
        }
        return longValue;
    }

    public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale) throws Exception {
        return getAvailableModuleDisplayColumns(moduleId, locale, null);
    }

}
