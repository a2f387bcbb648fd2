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
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportUtil {

    /**
     * Returns the active database server name, cached after the first lookup.
     */
    public String getActiveDBServer() throws Exception {
        // This entry is stored with an empty table list, unlike the CustomReportSettings entries
        // below, so it is not tied to any table's data.
        String dbserver = (String)CacheManager.getCacheRepository().getFromCache("ACTIVEDBSERVER", new java.util.ArrayList(),true);
        if(dbserver == null)
        {
            dbserver = getActiveDBName();
            CacheManager.getCacheRepository().addToCache("ACTIVEDBSERVER", (Object)dbserver,new java.util.ArrayList());
        }
        return dbserver;
    }

    public String getActiveDBName() throws Exception
    {
        return ConnectionUtil.getActiveDBServer();
    }


    /**
     * Returns the request handler class configured in CustomReportSettings,
     * cached; "NA" when none is set.
     */
    public String getRequestHandlerClass() throws Exception
            {
        List tableName = new ArrayList(1);
        tableName.add("CustomReportSettings");
        // A null here means a cache miss. "NA" is cached when no class is configured, so a missing
        // setting is not queried again on each call.
        String handleClass = (String)CacheManager.getCacheRepository().getFromCache("REQUESTHANDLER", tableName,true);
        if(handleClass == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
            sql.addSelectColumn(Column.getColumn("CustomReportSettings","*"));
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            if(dObject.containsTable("CustomReportSettings")){
                // Only the first CustomReportSettings row is read; any further rows are ignored.
                Row row = dObject.getFirstRow("CustomReportSettings");
                handleClass = (String)row.get("REQUESTHANDLERCLASS");
            }
            if(handleClass == null)
            {
                handleClass = "NA";
            }
            CacheManager.getCacheRepository().addToCache("REQUESTHANDLER", (Object)handleClass,tableName);
        }
        return handleClass;
            }

    /**
     * Returns the report modules under the given parent that have a sub module mapping.
     */
    public Iterator getModuleNamesBasedOnParentId(String parentid)throws Exception{

        SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Report_Modules"));
        // Both joins use type 1 as passed here; the criteria below read ReportSubModule_Mapping,
        // so this join must stay in place for BASE_SMID to resolve.
        sql.addJoin(new Join("Report_Modules","ReportSubModule_Mapping",new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" },1));
        Criteria criteria= new Criteria(Column.getColumn("Report_Modules","PARENT_ID"), parentid ,0);
        Criteria criteria1=new Criteria(Column.getColumn("ReportSubModule_Mapping","BASE_SMID"),null,1);
        Criteria crr=criteria.and(criteria1);

        sql.setCriteria(crr);
        sql.addSelectColumn(Column.getColumn("Report_Modules","MODULE_ID"));
        sql.addSelectColumn(Column.getColumn("Report_Modules","MODULE_NAME"));
        sql.addSortColumn(new SortColumn("Report_Modules","MODULE_ID",true));
        // Only the Report_Modules rows are returned, in MODULE_ID order as set above.
        return DataAccessUtil.getInstance().get(sql).getRows("Report_Modules");
    }

    /**
     * Returns the report util class configured in CustomReportSettings,
     * cached; "NA" when none is set.
     */

    protected static String getReportUtilClass() throws Exception{
        List tableName = new ArrayList(1);
        tableName.add("CustomReportSettings");
        // Same caching pattern as getRequestHandlerClass, under its own key "REPORTUTIL" but tied
        // to the same table.
        String handleClass = (String)CacheManager.getCacheRepository().getFromCache("REPORTUTIL", tableName,true);
        if(handleClass == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
            sql.addSelectColumn(Column.getColumn("CustomReportSettings","*"));
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            if(dObject.containsTable("CustomReportSettings")){
                Row row = dObject.getFirstRow("CustomReportSettings");
                handleClass = (String)row.get("REPORTUTILCLASS");
            }
            if(handleClass == null)
            {
                handleClass = "NA";
            }
            CacheManager.getCacheRepository().addToCache("REPORTUTIL", (Object)handleClass,tableName);
        }
        return handleClass;
    }
    /**
    *  Replaces the from/to placeholders of the current and last
    *  day/week/month/quarter/year in the query with the period's dates.
    *
    */

    public  String fillDate(String query) throws Exception{
        ArrayList fromToDates =null;
        // Each block runs only when one of its placeholders occurs, so getFromToDate is called
        // only for the periods the query uses. Element 0 of the result fills the "from"
        // placeholder and element 1 fills the "to" placeholder.
        if(query.indexOf("<from_today>") > 0 || query.contains("<to_today>"))
        {
            fromToDates = getFromToDate("today");
            query = query.replaceAll("<from_today>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_today>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_thisweek>") > 0 || query.contains("<to_thisweek>"))
        {
            fromToDates = getFromToDate("this_week");
            query = query.replaceAll("<from_thisweek>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_thisweek>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_lastweek>") > 0 || query.contains("<to_lastweek>"))
        {
            fromToDates = getFromToDate("last_week");
            query = query.replaceAll("<from_lastweek>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_lastweek>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_thismonth>") > 0 || query.contains("<to_thismonth>"))
        {
            fromToDates = getFromToDate("this_month");
            query = query.replaceAll("<from_thismonth>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_thismonth>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_lastmonth>") > 0 || query.contains("<to_lastmonth>"))
        {
            fromToDates = getFromToDate("last_month");
            query = query.replaceAll("<from_lastmonth>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_lastmonth>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_thisquarter>") > 0 || query.contains("<to_thisquarter>"))
        {
            // The period keys passed to getFromToDate do not always match the placeholder names:
            // "<from_thisquarter>" is filled from "current_quater".
            fromToDates = getFromToDate("current_quater");
            query = query.replaceAll("<from_thisquarter>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_thisquarter>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_lastquarter>") > 0 || query.contains("<to_lastquarter>"))
        {
            // "<from_lastquarter>" is filled from the "last_quater" period.
            fromToDates = getFromToDate("last_quater");
            query = query.replaceAll("<from_lastquarter>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_lastquarter>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_yesterday>") > 0 || query.contains("<to_yesterday>"))
        {
            fromToDates = getFromToDate("yesterday");
            query = query.replaceAll("<from_yesterday>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_yesterday>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_thisyear>") > 0 || query.contains("<to_thisyear>"))
        {
            fromToDates = getFromToDate("this_year");
            query = query.replaceAll("<from_thisyear>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_thisyear>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_lastyear>") > 0 || query.contains("<to_lastyear>"))
        {
            fromToDates = getFromToDate("last_year");
            query = query.replaceAll("<from_lastyear>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_lastyear>",fromToDates.get(1).toString());
        }
        return query;
    }
    /**
     * Stores the report permissions of the given user.
     */
    public void setUserRole(Long userId,Boolean canView, Boolean canCreate, Boolean canModify,Boolean canDelete, Boolean showCustomSettings,Boolean showQueryReport, Boolean showManageFolder)throws Exception
    {
        // Each flag is stored under the user id joined with a suffix. For example, user 42 gives
        // "42_canview"; a null userId gives "null_canview".
        ReportUtil.getInstance().setUserReportProperties(userId+"_canview",canView);
        ReportUtil.getInstance().setUserReportProperties(userId+"_cancreate",canCreate);
        ReportUtil.getInstance().setUserReportProperties(userId+"_canmodify",canModify);
        ReportUtil.getInstance().setUserReportProperties(userId+"_candelete",canDelete);
        ReportUtil.getInstance().setUserReportProperties(userId+"_showcustomsettings",showCustomSettings);
        ReportUtil.getInstance().setUserReportProperties(userId+"_showqueryreport",showQueryReport);
        ReportUtil.getInstance().setUserReportProperties(userId+"_showmanagefolder",showManageFolder);
    }

    /**
     * Returns the report scheduler class configured in CustomReportSettings,
     * cached; "NA" when none is set.
     */

    public String getRequestSchedulerClass() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("CustomReportSettings");
        // Shares the CustomReportSettings table list with the other settings entries; this lookup
        // goes through ResourcesUtil rather than DataAccessUtil.
        String handleClass = (String)CacheManager.getCacheRepository().getFromCache("REPORTSCHEDULER",tableName,true);
        if(handleClass == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("CustomReportSettings"));
            sql.addSelectColumn(new Column("CustomReportSettings","*"));
            DataObject dObject = ResourcesUtil.getInstance().get(sql);
            if(dObject.containsTable("CustomReportSettings")){
                Row row = dObject.getFirstRow("CustomReportSettings");
                handleClass = (String)row.get("REPORTSCHEDULERCLASS");
            }
            if(handleClass == null)
            {
                handleClass = "NA";
            }
            CacheManager.getCacheRepository().addToCache("REPORTSCHEDULER",(Object)handleClass,tableName);
        }
        return handleClass;

    }
    /**
     * Builds and runs the grouped work order count query for a drill-down report.
     */
    public LinkedHashMap getData4DrillDownRpt(String identifier, String filter) {
        // If any step throws, the exception is printed and this empty map is returned in place of
        // the data.
        LinkedHashMap mapToBeReturned = new LinkedHashMap();
        try {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
            // Every drill-down report starts from work orders whose ISPARENT is true; the filter
            // criteria are ANDed onto this.
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0);
            // The steps run in order: criteria, then joins, then the select and sort columns, then
            // grouping. getModifiedData receives the fully built query.
            sqlImpl = getCriteriaforSelectQuery(sqlImpl, crit, filter);
            sqlImpl = getSelectQueryJoin(sqlImpl);
            sqlImpl = getSelectandSortColumn(sqlImpl);
            sqlImpl = getGroupByClause(sqlImpl, identifier);
            mapToBeReturned = getModifiedData(sqlImpl, identifier);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return mapToBeReturned;
    }

    /**
     * Copies the map into a LinkedHashMap keyed by the keys' string form.
     */
    private LinkedHashMap convertMap(HashMap map) {

        Set set = map.keySet();
        Iterator itr = set.iterator();
        LinkedHashMap mapToReturn = new LinkedHashMap();
        // The result's order follows the HashMap's iteration order. Keys whose toString values are
        // equal collapse into one entry, and the last one iterated wins. A null key throws
        // NullPointerException on toString.
        while (itr.hasNext()) {

            Object obj = itr.next();
            String key = obj.toString();
            mapToReturn.put(key , map.get(obj));

        }
        return mapToReturn;
    }

    /**
     * Adds the criteria given in the filter ("key=value" pairs joined by "&")
     * to the query, plus the site criteria for restricted users.
     */
    private SelectQueryImpl getCriteriaforSelectQuery(SelectQueryImpl sqlImpl, Criteria crit, String filter) throws Exception {
        String[] crit1 = null;
        String[] crit2 = null;
        String[] crit3 = null;
        Object nullObj = null;
        Column dtCol = null;
        Criteria criter = null;
        //to get details of filter
        if (filter != null) {
            // For example, "TECH=5&STAT=2" gives two pairs. A pair without "=" is split on "@"
            // instead. Unrecognised keys are ignored, and a repeated key adds its criterion again.
            crit1 = filter.split("&");
            for (int k = 0; k < crit1.length; k++) {
                crit2 = crit1[k].split("=");
                if (crit2.length <= 1) {
                    crit2 = crit1[k].split("@");
                }
                if (crit2[0].equals("dateCrit")) {
                    Map map = new LinkedHashMap();
                    // The dateCrit value has the form "code;from;to", with the dates written as
                    // yyyy/MM/dd. A code of "-1" adds no date criterion.
                    crit3 = crit2[1].split(";");
                    if (!crit3[0].equals("-1")) {
                        try {
                            // The bounds are set only when both dates are present. The from date
                            // is widened to 00:00:00 and the to date to 23:59:59, so both end days
                            // are covered. A parse failure is printed and leaves the bounds unset.
                            if (crit3.length == 3) {
                                String dateStr_1 = crit3[1] + " " + "00:00:00";
                                String dateStr_2 = crit3[2] + " " + "23:59:59";
                                new Long(DateTime.dateInLong(dateStr_1, "yyyy/MM/dd hh:mm:ss"));
                                new Long(DateTime.dateInLong(dateStr_2, "yyyy/MM/dd hh:mm:ss"));
                                map.put("fromdate", new Long(DateTime.dateInLong(dateStr_1, "yyyy/MM/dd hh:mm:ss")));
                                map.put("todate", new Long(DateTime.dateInLong(dateStr_2, "yyyy/MM/dd hh:mm:ss")));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (crit3[0].equals("2")) {
                            //Responded
                            dtCol = Column.getColumn("WorkOrder", "RESPONDEDTIME");
                        } else if (crit3[0].equals("1")) {
                            //WO Created
                            dtCol = Column.getColumn("WorkOrder", "CREATEDTIME");
                        } else if (crit3[0].equals("3")) {
                            //SLA Due
                            dtCol = Column.getColumn("WorkOrder", "DUEBYTIME");
                        } else if (crit3[0].equals("4")) {
                            //Completed
                            dtCol = Column.getColumn("WorkOrder", "COMPLETEDTIME");
                        } else if (crit3[0].equals("5")) {
                            //resolved
                            dtCol = Column.getColumn("WorkOrder", "RESOLVEDTIME");
                        }
                        // The lower bound uses operator 4 and the upper bound operator 6 on the
                        // column chosen by the code above.
                        criter = (new Criteria(dtCol,((Long)map.get("fromdate")),4));
                        criter = (criter.and(new Criteria(dtCol,((Long)map.get("todate")),6)));
                        crit = crit.and(criter);
                    }
                }
                if (crit2[0].equals("TECH")) {
                    // The literal text "null" builds the criterion with a null value. Any other
                    // value is parsed as a number, and a non-numeric value throws
                    // NumberFormatException to the caller.
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),new Long(crit2[1]),0));
                    crit = crit.and(criter);
                }
                if (crit2[0].equals("LVL")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),new Long(crit2[1]),0));
                    crit = crit.and(criter);
                }
                if (crit2[0].equals("CAT")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),new Long(crit2[1]),0));

                    crit = crit.and(criter);
                }
                if (crit2[0].equals("PRIO")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),new Long(crit2[1]),0));

                    crit = crit.and(criter);
                }
                if (crit2[0].equals("STAT")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),new Integer(crit2[1]),0));

                    crit = crit.and(criter);
                }
                if (crit2[0].equals("MODE")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrder","MODEID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrder","MODEID"),new Long(crit2[1]),0));

                    crit = crit.and(criter);
                }
                if (crit2[0].equals("IMP")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),new Long(crit2[1]),0));

                    crit = crit.and(criter);
                }
                if (crit2[0].equals("URG")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),new Long(crit2[1]),0));

                    crit = crit.and(criter);
                }
                if (crit2[0].equals("TYPE")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),new Long(crit2[1]),0));

                    crit = crit.and(criter);
                }
                if (crit2[0].equals("SLA")) {
                    // Boolean.valueOf yields true only for "true", ignoring case; any other text
                    // gives false.
                    criter = (new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),Boolean.valueOf(crit2[1]),0));
                    crit = crit.and(criter);
                }

                if (crit2[0].equals("SITE")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrder","SITEID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrder","SITEID"),new Long(crit2[1]),0));

                    crit = crit.and(criter);
                }
            }
        }

        // The filter criteria are set first, and the site restriction for restricted users is
        // added to the query after that.
        sqlImpl.setCriteria(crit);
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            CustomReportDesigner custReportDes = new CustomReportDesigner();
            custReportDes.addSiteCriteria(sqlImpl,null,ServiceDeskUtil.getInstance().getUserId(),"WorkOrder","WorkOrder",false);
        }
        return sqlImpl;

    }

    /**
     * Adds the joins from WorkOrder to its state, owner and definition tables.
     */
    private SelectQueryImpl getSelectQueryJoin(SelectQueryImpl sqlImpl) {
        // These joins bring in WorkOrderStates and the definition tables that the filter criteria
        // and grouping refer to.
        Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1);
        sqlImpl.addJoin(join1);
        Join join2 = new Join("WorkOrderStates", "SDUser", new String[] {"OWNERID"}, new String[] {"USERID"}, 1);
        sqlImpl.addJoin(join2);
        // This join starts from SDUser, so it comes after join2, which brings SDUser into the
        // query.
        Join join3 = new Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, 1);
        sqlImpl.addJoin(join3);
        Join join4 = new Join("WorkOrderStates", "CategoryDefinition", new String[] {"CATEGORYID"}, new String[] {"CATEGORYID"}, 1);
        sqlImpl.addJoin(join4);
        Join join5 = new Join("WorkOrderStates", "PriorityDefinition", new String[] {"PRIORITYID"}, new String[] {"PRIORITYID"}, 1);
        sqlImpl.addJoin(join5);
        Join join6 = new Join("WorkOrderStates", "LevelDefinition", new String[] {"LEVELID"}, new String[] {"LEVELID"}, 1);
        sqlImpl.addJoin(join6);
        Join join7 = new Join("WorkOrderStates", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, 1);
        sqlImpl.addJoin(join7);
        Join join8 = new Join("WorkOrder", "ModeDefinition", new String[] {"MODEID"}, new String[] {"MODEID"}, 1);
        sqlImpl.addJoin(join8);
        Join join9 = new Join("WorkOrderStates", "ImpactDefinition", new String[] {"IMPACTID"}, new String[] {"IMPACTID"}, 1);
        sqlImpl.addJoin(join9);
        Join join10 = new Join("WorkOrderStates", "UrgencyDefinition", new String[] {"URGENCYID"}, new String[] {"URGENCYID"}, 1);
        sqlImpl.addJoin(join10);
        Join join11 = new Join("WorkOrderStates", "RequestTypeDefinition",  new String[] {"REQUESTTYPEID"}, new String[] {"REQUESTTYPEID"}, 1);
        sqlImpl.addJoin(join11);
        Join join12 = new Join("WorkOrder", "SiteDefinition", new String[] {"SITEID"}, new String[] {"SITEID"}, 1);
        sqlImpl.addJoin(join12);

        // SiteDefinition links to SDOrganization through SITEID matching ORG_ID.
        Join join13 = new Join("SiteDefinition", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, 1);
        sqlImpl.addJoin(join13);
        return sqlImpl;
    }

    /**
     * Adds the work order count columns and sorts by the count, descending.
     */
    private SelectQueryImpl getSelectandSortColumn(SelectQueryImpl sqlImpl) {
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID").count());
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID").count());
        // A separate count column carrying the TEMP alias is built here, and the sort below refers
        // to this aliased column.
        Column woCnt = Column.getColumn("WorkOrder", "WORKORDERID").count();
        woCnt.setTableAlias("TEMP");
        Column count = woCnt;
        sqlImpl.addSelectColumn(count);
        SortColumn sc = new SortColumn(count, false);
        sqlImpl.addSortColumn(sc);


        return sqlImpl;
    }





}
