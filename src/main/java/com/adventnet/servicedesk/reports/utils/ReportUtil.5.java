package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

public class ReportUtil {

	public String getModuleName( Long moduleId ) throws Exception
  	{
    	DataObject dObj = getModuleNames() ;
        return (String) dObj.getValue("Report_Modules", "MODULE_NAME",new Criteria(new Column("Report_Modules", "MODULE_ID"),moduleId,0));
    }

    /**
     * Returns the parent module ID for a given module ID.
     *
     * @param moduleId The module ID for which the parent module ID needs to be retrieved.
     * @return The parent module ID for the given module ID.
     * @throws Exception If there is an error retrieving the parent module ID.
     */
    public Long getParentReportModuleIdByModuleId( Long moduleId ) throws Exception{
    	DataObject dObj = getModuleNames() ;
    	return (Long) dObj.getValue("Report_Modules", "PARENT_ID",new Criteria(new Column("Report_Modules", "MODULE_ID"),moduleId,0));

    }
  /**
   * Returns a two-element list: index 0 is the inclusive start and index 1 the inclusive end, both
   * in epoch milliseconds, computed on the user's personalised calendar. A null period returns
   * null. An unrecognised period returns a list holding 0 and 0.
   */
  public ArrayList getFromToDate(String period)throws Exception
    {
      if(period == null)
          return null;

      ArrayList htab = new ArrayList(2);

      long date1_inLong = 0;
      long date2_inLong = 0;
      Long userId = ServiceDeskUtil.getInstance().getUserId();

      	if(period.equals("today"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		// The six-argument set leaves MILLISECOND untouched, so it is zeroed first. Otherwise
      		// the current millisecond would leak into the range start.
      		cal1.set(Calendar.MILLISECOND, 0);
      		cal1.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),cal.get(Calendar.DATE), 0, 0, 0);
      		date1_inLong = cal1.getTime().getTime();

      		cal1.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),cal.get(Calendar.DATE), 23, 59, 59);
      		cal1.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal1.getTime().getTime();
      	}
      	else if(period.equals("yesterday"))
      	{
      		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0;  int year = 0; int date = 0;
      		month = cal1.get(Calendar.MONTH);
      		year = cal1.get(Calendar.YEAR);
      		// This can reach 0 or below on the first day of a month. The calendar normalises it
      		// when fields are read, so March 1 gives day 0, which becomes the last day of
      		// February.
      		date  = cal1.get(Calendar.DATE) - 1;

      		Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal2.set(Calendar.MILLISECOND, 0);
      		cal2.set(year, month, date, 0, 0, 0);
      		date1_inLong = cal2.getTime().getTime();

      		// Reads the normalised date back from cal2 so the end falls on the same day as the
      		// start, even after a month or year rollover.
      		cal2.set(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DATE), 23, 59, 59);
      		cal2.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal2.getTime().getTime();
      	}
      	else if(period.equals("this_week"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized( Locale.US , userId );

      		String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
      		// Throws NumberFormatException if the configured week start is null or not numeric.
      		int startDayIndex = new Integer(weekStartDay);
      		// The stored week start is a zero-based index, while Calendar numbers SUNDAY as 1, so
      		// adding 1 maps index 0 to SUNDAY and 1 to MONDAY. Making it the first day of the week
      		// lets the DAY_OF_WEEK set below pick the start of the week that contains today. For
      		// example, a MONDAY start on a Wednesday gives the Monday two days earlier.
      		cal.setFirstDayOfWeek( startDayIndex + 1 );
      		cal.set(Calendar.DAY_OF_WEEK , startDayIndex+1);
      		cal.set(Calendar.HOUR_OF_DAY, 0);
      		cal.set(Calendar.MINUTE, 0);
      		cal.set(Calendar.SECOND, 0);
      		cal.set(Calendar.MILLISECOND, 0);

      		date1_inLong = cal.getTimeInMillis();

      		cal.add(Calendar.DATE , 6 );
      		cal.set(Calendar.HOUR_OF_DAY, 23);
      		cal.set(Calendar.MINUTE, 59);
      		cal.set(Calendar.SECOND, 59);
      		cal.set(Calendar.MILLISECOND, 999);

      		date2_inLong = cal.getTimeInMillis();
      	}
      	else if(period.equals("last_week"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);

      		String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
      		int startDayIndex = new Integer(weekStartDay);
      		cal.setFirstDayOfWeek( startDayIndex + 1 );
      		cal.set(Calendar.DAY_OF_WEEK , startDayIndex+1);
      		cal.set(Calendar.HOUR_OF_DAY, 0);
      		cal.set(Calendar.MINUTE, 0);
      		cal.set(Calendar.SECOND, 0);
      		cal.set(Calendar.MILLISECOND, 0);
      		// Applied after the start day is pinned, so the whole range shifts back exactly seven
      		// days.
      		cal.add(Calendar.WEEK_OF_YEAR, -1);

      		date1_inLong = cal.getTimeInMillis();

      		cal.add(Calendar.DATE , 6 );
      		cal.set(Calendar.HOUR_OF_DAY, 23);
      		cal.set(Calendar.MINUTE, 59);
      		cal.set(Calendar.SECOND, 59);
      		cal.set(Calendar.MILLISECOND, 999);

      		date2_inLong = cal.getTimeInMillis();
      	}
      	else if(period.equals("next_week"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);

      		String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
      		int startDayIndex = new Integer(weekStartDay);
      		cal.setFirstDayOfWeek(startDayIndex + 1);
      		cal.set(Calendar.DAY_OF_WEEK , startDayIndex+1);
      		cal.set(Calendar.HOUR_OF_DAY, 0);
      		cal.set(Calendar.MINUTE, 0);
      		cal.set(Calendar.SECOND, 0);
      		cal.set(Calendar.MILLISECOND, 0);
      		cal.add(Calendar.WEEK_OF_YEAR, 1);

      		date1_inLong = cal.getTimeInMillis();

      		cal.add(Calendar.DATE , 6 );
      		cal.set(Calendar.HOUR_OF_DAY, 23);
      		cal.set(Calendar.MINUTE, 59);
      		cal.set(Calendar.SECOND, 59);
      		cal.set(Calendar.MILLISECOND, 999);

      		date2_inLong = cal.getTimeInMillis();
      	}
      	else if(period.equals("this_month") || period.equals("current_month"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; Calendar cal_firstDay = null;
      		month = cal.get(Calendar.MONTH);
      		year = cal.get(Calendar.YEAR);
      		cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal_firstDay.set(Calendar.MILLISECOND, 0);
      		cal_firstDay.set(year, month, 1, 0, 0, 0);
      		date1_inLong = cal_firstDay.getTime().getTime();

      		// cal_firstDay still points into the target month, so getActualMaximum gives that
      		// month's length, e.g. 29 for February 2024.
      		cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
      		cal_firstDay.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal_firstDay.getTime().getTime();
      	}
      	else if(period.equals("last_month"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; Calendar cal_firstDay = null;
      		month = cal.get(Calendar.MONTH);
      		year = cal.get(Calendar.YEAR);

      		cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal_firstDay.set(Calendar.MILLISECOND, 0);
      		cal_firstDay.set(year, month, 1, 0, 0, 0);

      		// The day is pinned to 1 before the month is stepped, so the result is the first of
      		// the previous month and is never clamped from a day such as the 31st.
      		cal_firstDay.add(Calendar.MONTH , -1);

      		date1_inLong = cal_firstDay.getTime().getTime();

      		cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
      		cal_firstDay.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal_firstDay.getTime().getTime();
      	}
      	else if(period.equals("next_month"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; Calendar cal_firstDay = null;
      		month = cal.get(Calendar.MONTH);
      		year = cal.get(Calendar.YEAR);

      		cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal_firstDay.set(Calendar.MILLISECOND, 0);
      		cal_firstDay.set(year, month, 1, 0, 0, 0);

      		cal_firstDay.add(Calendar.MONTH, 1);

      		date1_inLong = cal_firstDay.getTime().getTime();

      		cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
      		cal_firstDay.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal_firstDay.getTime().getTime();
      	}
      	else if(period.equals("current_quater"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; int quater = 0; Calendar cal_firstDay = null;
      		month = cal.get(Calendar.MONTH);
      		year = cal.get(Calendar.YEAR);
      		// The quarter index runs 0 to 3. May (month 4) gives quarter 1 and start month April
      		// (3), and the range then ends on June 30.
      		quater = month/3;
      		int start_month = quater *3;

      		cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal_firstDay.set(Calendar.MILLISECOND, 0);
      		cal_firstDay.set(year, start_month, 1, 0, 0, 0);

      		date1_inLong = cal_firstDay.getTime().getTime();

      		// Moving to day 1 of the quarter's last month first makes getActualMaximum below
      		// return that month's length, not the start month's.
      		cal_firstDay.set(year, start_month + 2, 1, 0, 0, 0);
      		cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
      		cal_firstDay.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal_firstDay.getTime().getTime();
      	}
      	else if(period.equals("last_quater"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; int quater = 0; Calendar cal_firstDay = null;
      		month = cal.get(Calendar.MONTH);
      		year = cal.get(Calendar.YEAR);
      		quater = month/3;
      		// From January to March, the previous quarter is October to December of the year
      		// before.
      		if(quater == 0)
      		{//first quater of the year
      			year = year -1;
      			quater = 3;
      		}
      		else
      		{
      			quater = quater -1;
      		}
      		int start_month = quater *3;

      		cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal_firstDay.set(Calendar.MILLISECOND, 0);
      		cal_firstDay.set(year, start_month, 1, 0, 0, 0);

      		date1_inLong = cal_firstDay.getTime().getTime();

      		cal_firstDay.set(year, start_month + 2, 1, 0, 0, 0);
      		cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
      		cal_firstDay.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal_firstDay.getTime().getTime();
      	}
      	else if(period.equals("this_year"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; Calendar cal_firstDay = null;
      		month = 0;
      		year = cal.get(Calendar.YEAR);

      		cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal_firstDay.set(Calendar.MILLISECOND, 0);
      		cal_firstDay.set(year, month, 1, 0, 0, 0);

      		date1_inLong = cal_firstDay.getTime().getTime();

      		month = Calendar.DECEMBER;
      		cal_firstDay.set(year, month, 31, 23, 59, 59);
      		cal_firstDay.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal_firstDay.getTime().getTime();
      	}
      	else if(period.equals("last_year"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; Calendar cal_firstDay = null;
      		month = 0;
      		year = cal.get(Calendar.YEAR);
      		year = year-1;

      		cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal_firstDay.set(Calendar.MILLISECOND, 0);
      		cal_firstDay.set(year, month, 1, 0, 0, 0);

      		date1_inLong = cal_firstDay.getTime().getTime();

      		month = Calendar.DECEMBER;
      		cal_firstDay.set(year, month, 31, 23, 59, 59);
      		cal_firstDay.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal_firstDay.getTime().getTime();
      	}

      	else if(period.equals("last_7_days"))
      	{
      		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0;  int year = 0; int date = 0;
      		month = cal1.get(Calendar.MONTH);
      		year = cal1.get(Calendar.YEAR);
      		// The range covers N full days ending yesterday and leaves out today. For example, on
      		// the 10th with N = 7 it runs from the 3rd at 00:00 to the 9th at 23:59:59.999.
      		// Negative days roll back into the previous month.
      		date  = cal1.get(Calendar.DATE) - 7;

      		Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal2.set(Calendar.MILLISECOND, 0);
      		cal2.set(year, month, date, 0, 0, 0);

      		date1_inLong = cal2.getTime().getTime();

      		// Takes today's fields from cal1, not cal2, so the end is always yesterday whatever
      		// the start normalised to.
      		cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE)-1, 23, 59, 59);
      		cal2.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal2.getTime().getTime();
      	}
    	else if(period.equals("last_15_days"))
    	{
    		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
    		int month =0;  int year = 0; int date = 0;
      		month = cal1.get(Calendar.MONTH);
      		year = cal1.get(Calendar.YEAR);
      		date  = cal1.get(Calendar.DATE) - 15;

    		Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
    		cal2.set(Calendar.MILLISECOND, 0);
    		cal2.set(year, month, date, 0, 0, 0);

    		date1_inLong = cal2.getTime().getTime();

    		cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE)-1, 23, 59, 59);
    		cal2.set(Calendar.MILLISECOND, 999);
    		date2_inLong = cal2.getTime().getTime();
    	}
      	else if(period.equals("last_30_days"))
      	{
      		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; int date = 0;
      		month = cal1.get(Calendar.MONTH);
      		year = cal1.get(Calendar.YEAR);
	  		date  = cal1.get(Calendar.DATE) - 30;

	  		Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal2.set(Calendar.MILLISECOND, 0);
      		cal2.set(year, month, date, 0, 0, 0);

      		date1_inLong = cal2.getTime().getTime();

      		cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE)-1, 23, 59, 59);
      		cal2.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal2.getTime().getTime();

    	}

      	else if(period.equals("next_7_days"))
      	{
      		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0;  int year = 0; int date = 0;
      		month = cal1.get(Calendar.MONTH);
      		year = cal1.get(Calendar.YEAR);
      		// Forward ranges start tomorrow and end N days after today. For example, next_7_days
      		// on the 10th covers the 11th through the 17th. Days past the month end roll into the
      		// next month.
      		date  = cal1.get(Calendar.DATE) + 1;

      		Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal2.set(Calendar.MILLISECOND, 0);
      		cal2.set(year, month, date, 0, 0, 0);

      		date1_inLong = cal2.getTime().getTime();

      		cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE)+7, 23, 59, 59);
      		cal2.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal2.getTime().getTime();
      	}
      	else if(period.equals("next_15_days"))
      	{
      		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0;  int year = 0; int date = 0;
      		month = cal1.get(Calendar.MONTH);
      		year = cal1.get(Calendar.YEAR);
      		date  = cal1.get(Calendar.DATE) + 1;

      		Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal2.set(Calendar.MILLISECOND, 0);
      		cal2.set(year, month, date, 0, 0, 0);

      		date1_inLong = cal2.getTime().getTime();

      		cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE)+15, 23, 59, 59);
      		cal2.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal2.getTime().getTime();
      	}
      	else if(period.equals("next_30_days"))
      	{
      		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; int date = 0;
      		month = cal1.get(Calendar.MONTH);
      		year = cal1.get(Calendar.YEAR);
	  		date  = cal1.get(Calendar.DATE) + 1;

	  		Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal2.set(Calendar.MILLISECOND, 0);
      		cal2.set(year, month, date, 0, 0, 0);

      		date1_inLong = cal2.getTime().getTime();

      		cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE)+30, 23, 59, 59);
      		cal2.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal2.getTime().getTime();
      	}

      htab.add(0,new Long(date1_inLong));
      htab.add(1,new Long(date2_inLong));

      return htab;
    }
  public ArrayList getColumnData(Long moduleId, Long columnId, Locale locale)throws Exception
   {
     	ArrayList<String> list = null;
     	
     	DataObject dObj = getAvailableModuleDisplayColumns( moduleId , locale );
     	Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"), columnId, 0));
     	if(row == null)
    	{
        	// Falls back to reading the column straight from ReportColumnDetails when it is not
        	// among the module's available display columns.
        	row = DataAccessUtil.getInstance().get("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"), columnId, 0)).getFirstRow("ReportColumnDetails");
    	}

    	DataObject dObject = getSubModules( moduleId , null );
    	String table = dObject.getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), row.get("SUBMODULE_ID"), 0)).get("TABLE_NAME").toString();

    	String columnName = row.get("COLUMN_NAME").toString();

    	if(table != null && columnName != null)
    	{
    		try
    		{
    			SelectQueryImpl sql = new SelectQueryImpl( Table.getTable(table) );
    			sql.addSelectColumn(Column.getColumn(table,columnName,columnName).distinct());
    			// Adds the table's first primary key column under the alias "id". Only the first
    			// selected column is read back below.
    			sql.addSelectColumn(Column.getColumn(table,(String) MetaDataUtil.getTableDefinitionByName(table).getPrimaryKey().getColumnList().get(0),"id"));
    			sql.addSortColumn(new SortColumn(table,columnName,true));

                // Must run before getSelectSQL so the helpdesk criteria it adds become part of the
                // generated SQL.
                MDHSettings.getInstance().updateHelpdeskCriteria( sql );

    			list = SDQueryExecutor.execQuery( RelationalAPI.getInstance().getSelectSQL( sql ), (SDQueryExecutor.SDDataSetTransformer<ArrayList<String>>) dbDataSet -> {
                    String tmp;
                    ArrayList<String> columnData = new ArrayList<>();
                    while(dbDataSet.next()){
                        tmp = dbDataSet.getAsString(1);
                        // Null values are skipped, so the list can be shorter than the number of
                        // rows returned.
                        if( tmp != null )
                        {
                            columnData.add(tmp);
                        }
                    }
                    return columnData;
                } );

    		}
			catch(Exception e)
    		{
				// On any query failure the error is printed and the method returns null instead of
				// a list.
				e.printStackTrace();
    		}
    	}
    	
    	return list;
    }
  	public Criteria getReportColumnScopingCriteria(Long moduleId,Criteria criteria) throws Exception
	{
  		// Access is refused only in MSP or SCP mode, and only when no module name exists for the
  		// ID. Otherwise the criteria passes through unchanged, so a null argument stays null.
  		if( ServiceDeskUtil.isMSPOrSCP() && getModuleName( moduleId ) == null )
		{
			throw new SDPAPIException("sdp.common.noprivilege",4002);
		}
		return criteria;
	}
    public HashMap getColumnDetails( Long moduleId , Locale locale ) throws Exception
    {
      // LinkedHashMap keeps the column rows in the order the data object returns them. Keys are
      // column IDs as Long.
      HashMap hash = new LinkedHashMap();

      DataObject dObject = getAllReportColumnDetails( moduleId );
      Iterator it = dObject.getRows("ReportColumnDetails", getReportColumnScopingCriteria( moduleId , (Criteria)null ));
      ColumnData cd = null;
      Row userRow=null;
      SDResourceBundle bnd = new SDResourceBundle( locale );
      int bytesize = getColumnDisplayNameSize();

      while(it.hasNext())
        {
          userRow = (Row)it.next();
          cd = new ColumnData();
          cd.COLUMN_ID = userRow.get("COLUMN_ID").toString();
          cd.SMID = userRow.get("SUBMODULE_ID").toString();
          cd.COLUMN_NAME = userRow.get("COLUMN_NAME").toString();
          cd.DISPLAY_NAME = userRow.get("DISPLAY_NAME").toString();
          try{
             	// A display name that is not a resource key makes the lookup throw. The raw name
             	// is then passed through modifyAdditionalField and stripped of double quotes and
             	// dollar signs.
             	cd.DISPLAY_NAME = bnd.getString(cd.DISPLAY_NAME);
          }catch(Exception e)
          {
        	 	cd.DISPLAY_NAME = modifyAdditionalField( cd.DISPLAY_NAME );
          		cd.DISPLAY_NAME = cd.DISPLAY_NAME.replaceAll("\"","");
          		cd.DISPLAY_NAME = cd.DISPLAY_NAME.replaceAll("\\$","");
          }
          // Lengths are measured in bytes of the platform default charset. A longer name keeps
          // bytesize - 3 bytes plus "...", so a 25-byte name with bytesize 20 becomes 17 bytes and
          // "...", 20 in all. For this to work, bytesize must be at least 3.
          if(cd.DISPLAY_NAME.getBytes().length > bytesize)
      	  {
      		cd.DISPLAY_NAME = new String(cd.DISPLAY_NAME.getBytes(),0,(bytesize-3));
      		cd.DISPLAY_NAME=cd.DISPLAY_NAME.concat("...");
      	  }

          cd.DISPLAY_STATUS = userRow.get("DISPLAY_STATUS").toString();
          cd.MAP2SUBMODULE = userRow.get("MAP2SUBMODULE").toString();
          cd.DATA_TYPE = getDataType((Long)userRow.get("DATA_TYPE"));
          cd.URL = getLinkURL((Long)userRow.get("HREFID"));

          hash.put(new Long(cd.COLUMN_ID), cd);
        }
      return hash;
    }
    public DataObject getColumnDetails( Object[] columnIds , Locale locale ) throws Exception
   {
		DataObject dObject = DataAccessUtil.getInstance().get("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"), columnIds, 8));
	    Iterator it = dObject.getRows("ReportColumnDetails");
	    
	    String colId = null;
	    String disp_name = null;

	    Row userRow=null;
	    SDResourceBundle bnd = new SDResourceBundle( locale );
	    while(it.hasNext())
	    {
	      userRow = (Row)it.next();
	      colId = userRow.get("COLUMN_ID").toString();
	      disp_name = userRow.get("DISPLAY_NAME").toString();
	      try
	      {
	         	// Same lookup fallback as the map version, but without stripping quotes or dollar
	         	// signs and without truncation.
	         	disp_name = bnd.getString(disp_name);
	      }
	      catch(Exception e)
	      {
	         	disp_name = modifyAdditionalField( disp_name );
	      }
	      // The translated name is written into the row of the returned data object.
	      userRow.set("DISPLAY_NAME",disp_name);
	      dObject.updateRow(userRow);
	    }
	    
	    // Sorting runs after translation, so rows come back in ascending order of the localized
	    // display names.
	    dObject.sortRows("ReportColumnDetails",new SortColumn[] {new SortColumn(new Column("ReportColumnDetails","DISPLAY_NAME"), Boolean.TRUE.booleanValue())});

	    return dObject;
   }
}
