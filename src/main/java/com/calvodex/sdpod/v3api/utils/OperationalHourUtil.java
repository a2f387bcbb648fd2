/*
 * Computes business-time arithmetic over operational hours. A schedule holds a weekly pattern of
 * days with breaks, week-of-month exception days, and dated special schedules that replace the
 * base schedule within their range. Configuration rows are read into DayOH, BreakConf and
 * globalStandardOH values, grouped into an OperationalHour, paired with its special schedules in
 * an OHConf, and cached by schedule ID. findTime walks day by day to add or subtract working time
 * from an instant; getWorkingHoursDeltaTime measures working time between two instants by counting
 * whole weeks and trimming the edge days; checkOperationalTime tests a single instant. A schedule
 * is resolved from the group mapping, then the site, then the site's region, then the base
 * schedule.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance methods are reached through getInstance, while static helpers build and resolve the
 * schedule objects. Several instance lookups lock on the instance only around their cache-miss
 * queries, so callers using different instances do not share those locks.
 */
public class OperationalHourUtil {

    private static final Logger LOGGER = Logger.getLogger(OperationalHourUtil.class.getName());

    /**
     * Maps upper-case day names, as read from DaysOfOperation.WEEKDAY, to the numbers
     * Calendar.DAY_OF_WEEK uses: Sunday 1 through Saturday 7. A Calendar week day can therefore
     * index dayData directly.
     */
    public static Map<String, Integer> weekDayMap = new HashMap<String, Integer>();
    /**
     * Lower-case day names mapped to i18n message keys.
     */
    public static Map<String, String> weekDaysI18NKeys = new HashMap<String, String>();
    /**
     * One day, 86,400,000 ms. It shifts closing times and break times onto the following date for
     * shifts that run past midnight. It also serves as the work time of a whole day when weekends
     * or operational hours are overridden.
     */
    public static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Transient key findTime sets on the request in context: false at the start of each call, and
     * true when the 500-day search limit stops the walk.
     */
    public static final String IS_SLA_LIMIT_REACHED = "is_sla_limit_reached";
    
    static {
        weekDayMap.put("SUNDAY", 1);
        weekDayMap.put("MONDAY", 2);
        weekDayMap.put("TUESDAY", 3);
        weekDayMap.put("WEDNESDAY", 4);
        weekDayMap.put("THURSDAY", 5);
        weekDayMap.put("FRIDAY", 6);
        weekDayMap.put("SATURDAY", 7);
        // Replaced by an unmodifiable view once filled, so later writes through this field throw
        // UnsupportedOperationException.
        weekDayMap = Collections.unmodifiableMap(weekDayMap);

        weekDaysI18NKeys.put("sunday", "sdp.days.sun");
        weekDaysI18NKeys.put("monday", "sdp.days.mon");
        weekDaysI18NKeys.put("tuesday", "sdp.days.tue");
        weekDaysI18NKeys.put("wednesday", "sdp.days.wed");
        weekDaysI18NKeys.put("thursday", "sdp.days.thu");
        weekDaysI18NKeys.put("friday", "sdp.days.fri");
        weekDaysI18NKeys.put("saturday", "sdp.days.sat");
    }

    /**
     * Instance handed out by getInstance; null until the first call stores one.
     */
    private static OperationalHourUtil operHrUtil = null;
    
    /**
     * On first call, asks ServiceDeskUtil.getUtilClassInstance for the object registered as
     * OperationalHourUtil. When that lookup throws or yields null, a plain new instance is used
     * instead, so the method always returns a non-null object. Later calls reuse the stored field
     * without another lookup.
     */
    public static OperationalHourUtil getInstance() throws Exception {
        if(operHrUtil == null) {
            try {
                operHrUtil = ((OperationalHourUtil)ServiceDeskUtil.getUtilClassInstance("OperationalHourUtil", (String)null));
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Error in OperationalHourUtil getInstance() :: "+ex.getMessage());
            }
            if(operHrUtil == null) {               
                operHrUtil = new OperationalHourUtil();
            }
        }
        return operHrUtil;
    }


    /**
     * Class to store operational hour data
     */
    public static class OperationalHour {

        /**
         * ID of the OperationalHoursDef row this schedule was built from; it is also the cache key
         * and the ID used for version lookups in findTime.
         */
        Long ohID = null;
        /**
         * When two DayOH values share a week day, the later one in daysList replaces the earlier.
         * A week day missing from daysList makes getDayData return null.
         */
        HashMap<Integer, DayOH> dayData = null; //Stores details of every day with respective week day as the key
        /**
         * Example: five 8-hour days and two non-working days give 5 × 28,800,000 = 144,000,000.
         */
        long weekWorkTimeMillis = 0L; //Total work time millis in a week
        /**
         * Starts true and is cleared when a working day flagged standard is not a full 00:00–23:59
         * day. A schedule with no working days, or whose working days are all non-standard, keeps
         * true.
         */
        boolean isRoundTheClock = true;
        /**
         * Count of days in dayData flagged working.
         */
        int workingDays = 0;
        /**
         * Calendar week-day numbers of non-working days. getWorkingHoursDeltaTime skips holidays
         * that fall on these days unless weekends are overridden.
         */
        List<Integer> weekEnds = new ArrayList<Integer>();
        /**
         * Exception days keyed "weekNumber:weekDay", as built by getExceptionRules. The private
         * getActualDayOH consults this map before dayData.
         */
        HashMap<String,DayOH> exceptionMap =  new HashMap<String,DayOH>();
        /**
         * Week day of the first standard DayOH in daysList order, or 0 when no day is standard.
         * getStandardWorkTimeInSecs reads the day stored under it.
         */
        int standardDay = 0;
        /**
         * Start and end of a special schedule's date range; both are null for a base schedule.
         * OHConf.getActualOperationalHour tests calendar dates against them.
         */
        LocalDate startDate = null;
        LocalDate endDate = null;
        /**
         * When true, the range repeats every year. checkGivenDateIsInRange moves it into the year
         * of the date being checked, and getActualDayOH moves biweekly anchors into that year.
         */
        boolean isRecurring = false;
        /**
         * Standard hours row of the schedule. getStandardWorkTimeInMillis and
         * getStandardWorkTimeInMinutes read it, so both need it to be non-null.
         */
        globalStandardOH standardOH = null;
        
        //Constructor to initialize values
        public OperationalHour(Long ohID, List<DayOH> daysList, HashMap<String,DayOH> exceptionMap,globalStandardOH standardOH) {
            // daysList must be non-null. The exception map and standard hours are stored as given,
            // then dayData and standardDay are filled and the weekly totals derived.
            this.ohID = ohID;
            this.exceptionMap = exceptionMap;
            this.standardOH = standardOH;
            dayData = new HashMap<Integer,DayOH>();
            //Store data(DayOH) for each day with the week day as the key        
            for(DayOH eachDay : daysList) {
                // Days are keyed by their own dayOfWeek, so the order of daysList only decides
                // which standard day becomes standardDay.
                dayData.put(eachDay.dayOfWeek(), eachDay);
                // The standardDay == 0 test keeps the first standard day found; later standard
                // days do not replace it.
                if(eachDay.isStandard() && standardDay==0) {
                    standardDay = eachDay.dayOfWeek();
                }
            }
            //Compute work time millis of each week 
            calculateWeekWorkTimeMillis();         
        }

        //Constructor to initialize values for special operational hours
        public OperationalHour(Long ohID, List<DayOH> daysList, HashMap<String,DayOH> exceptionMap, Date startDate, Date endDate,globalStandardOH standardOH,boolean isRecurring) {
            // Used for special schedules. It runs the base constructor, then converts the SQL
            // dates to LocalDate, so both dates must be non-null.
            this(ohID,daysList,exceptionMap,standardOH);
            this.startDate = startDate.toLocalDate();
            this.endDate = endDate.toLocalDate();
            this.isRecurring = isRecurring;
        }
        
        //Utility Function to compute work time millis for all days
        private void calculateWeekWorkTimeMillis() {
            // Visits each stored day once. A working day raises workingDays and may clear
            // isRoundTheClock; a non-working day is added to weekEnds. The method is private and
            // called only from the constructor, so the totals are summed once.
            for (Map.Entry<Integer, DayOH> mapElement : dayData.entrySet()) { 
                int key = (int)mapElement.getKey(); 
                DayOH day = dayData.get(key);
                weekWorkTimeMillis += day.getWorkTimeInMillis();
                if(day.getIsWorking()) {
                    workingDays++;
                    // Only working days flagged standard decide 24x7. A DayOH is a full day only
                    // at 00:00–23:59 with no breaks and the standard flag, which is how its
                    // constructor sets isFullDay.
                    if(isRoundTheClock && !day.getIsFullDay() && day.isStandard()) {
                        isRoundTheClock = false;
                    }
                } else {
                    weekEnds.add(key);    
                }
            }    
        }
        
        //Check if operational hour is 24x7 - before entering this method, the operational hours has to be processed to get the correct operational hour
        public boolean isRoundTheClock() {
            return isRoundTheClock;
        }
       
        //Get operational hour id
        public Long getOhID() {
            return ohID;
        }
        
        //Set operational hour id
        public void setOhID(Long ohID) {
            this.ohID = ohID;
        }
       
        //Get week ends
        public List<Integer> getWeekEnds() {
            return weekEnds;
        }
       
        //Get specific day data 
        public DayOH getDayData(int dayOfWeek) {
            return dayData.get(dayOfWeek);
        }
        
        //Get start date of special operational hour
        public LocalDate getStartDate() {
            return startDate;
        }
        //Get end date of special operational hour
        public LocalDate getEndDate() {
            return endDate;
        }
        
        //Get the standard work time in millis
        public long getStandardWorkTimeInMillis() {
            // Reads standardOH rather than dayData, so it reflects the standard hours row even
            // when no day in the week uses it.
            return standardOH.getWorkTimeInMillis();
        }
        
        //Get the standard work time in Seconds
        public long getStandardWorkTimeInSecs() {
            // Needs a standard day in daysList. With standardDay left at 0, getDayData finds no
            // entry.
            return getDayData(standardDay).getWorkTimeInSecs();
        }
        //Get the standard work time in Minutes
        public long getStandardWorkTimeInMinutes() {
            // Reads globalStandardOH's private field directly, which Java allows because both
            // classes are nested in the same outer class.
            return standardOH.workTimeInMinutes;
        }
        
        //Returns if the OH is recurring
        public boolean getIsRecurring() {
            return isRecurring;
        }
    }

    /**
     * Class to store the OH configuration data
     */
    public static class OHConf {
        /**
         * Schedule used on every date that no special schedule covers.
         */
        private OperationalHour baseOperationalHours = null;
        /**
         * Special schedules in the order given. getSpecialOperationalHoursData sorts them by start
         * date, and the first one covering a date is the one returned.
         */
        private ArrayList<OperationalHour> specialOH = null;
        
        //Constructor to consolidate all the operational hours information
        public OHConf(OperationalHour base,ArrayList<OperationalHour> specialOH) {
            baseOperationalHours = base;
            this.specialOH = specialOH;
        }
        
        public OperationalHour getBaseOperationalHours() {
            return baseOperationalHours;
        }
        
        public ArrayList<OperationalHour> getSpecialOH() {
            return specialOH;
        }
        
        /**
         * Returns the special operational if available for the date passed or the base operational hour
         */
        public OperationalHour getActualOperationalHour(Calendar calendar) {
            // The date comes from the calendar's own fields, so the calendar's time zone decides
            // which day is tested. The month is shifted by one because Calendar months start at 0.
            LocalDate curDate = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
            // List order decides among overlapping ranges. specialOH must be non-null; an empty
            // list returns the base schedule.
            for(OperationalHour soh : specialOH) {
                if(checkGivenDateIsInRange(soh.getStartDate(),soh.getEndDate(),curDate,soh.getIsRecurring())) {
                    return soh;
                }
            }
            return baseOperationalHours;            
        }
    }
    
    
    /**
     * Method to check if the current date lies in the range of special operational hour
     */
    private static boolean checkGivenDateIsInRange(LocalDate startDate, LocalDate endDate,LocalDate curDate, boolean isRecurring) {
        // Delegates with no output map, so only the boolean result is produced.
        return checkGivenDateIsInRange(startDate,endDate,curDate,isRecurring,null);
    }
    
    /**
     * Method to check if the current date lies in the range of special operational hour
     * and modify the passed start and end date based on current calculation
     * This function only returns boolean value of date is in range and the modification will be done based on available modifiedDates Object
     */
    private static boolean checkGivenDateIsInRange(LocalDate startDate, LocalDate endDate,LocalDate curDate, boolean isRecurring, HashMap<String,LocalDate> modifedDates) {
        // A direct hit in the stored range returns at once and leaves modifedDates untouched,
        // whether or not the range recurs.
        if(curDate.compareTo(startDate)>=0 && curDate.compareTo(endDate)<=0) {
            //same year date and month comparison
            return true;
        }
        // Recurring ranges are moved into curDate's year and tested again. A non-recurring range
        // that missed ends with false.
        if(isRecurring) {
            boolean isMatchAvailable = false;
            //FEB 29th correction
            if(startDate.getMonth() == Month.FEBRUARY && startDate.getDayOfMonth() == 29 && !curDate.isLeapYear()) {
                startDate = startDate.plusDays(1);
            }
            if(endDate.getMonth() == Month.FEBRUARY && endDate.getDayOfMonth() == 29 && !curDate.isLeapYear()) {
                endDate = endDate.minusDays(1);
            }
            // Only the month and day are kept; the year becomes curDate's year.
            startDate = LocalDate.of(curDate.getYear(), startDate.getMonth(), startDate.getDayOfMonth());
            endDate = LocalDate.of(curDate.getYear(), endDate.getMonth(), endDate.getDayOfMonth());
            // An end before the start means the range crosses New Year, e.g. 20 Dec to 5 Jan. It
            // is first tried from 20 Dec of curDate's year to 5 Jan of the next, which catches a
            // curDate of 25 Dec. On a miss both ends move back a year, which catches a curDate of
            // 2 Jan.
            if(endDate.isBefore(startDate)) {
                //Add one year for check
                endDate = endDate.plusYears(1);
                if(curDate.compareTo(startDate)>=0 && curDate.compareTo(endDate)<=0) {
                    isMatchAvailable = true;
                } else {
                    //Subtract one year for current year check
                    endDate = endDate.minusYears(1);
                    startDate = startDate.minusYears(1);
                }
            }
            // Tests ranges that sit inside one year, and the cross-year range after it was moved
            // back a year.
            if(!isMatchAvailable) {
                if(curDate.compareTo(startDate)>=0 && curDate.compareTo(endDate)<=0) {
                    isMatchAvailable = true;
                }
            }
            // Reports the year-adjusted bounds last tested, whether or not they matched.
            // getWorkingHoursDeltaTime uses them as the range for curDate's year.
            if(modifedDates!=null) {
                modifedDates.put("start_date", startDate);
                modifedDates.put("end_date", endDate);
            }
            LOGGER.log(Level.FINE,"checkDatesInRange for {0} and {1} is {2}",new Object[] {startDate, endDate, isMatchAvailable });
            return isMatchAvailable;
        }
        return false;
    }
    
    /*
     * Class to store standard working hours for the operational hour 
     */
    
    public static class globalStandardOH {
        /**
         * Opening and closing time of the standard hours row, parsed from the hour and minute
         * parts of its time strings.
         */
        private Integer startTimeHr = 0;
        private Integer startTimeMn = 0;
        private Integer endTimeHr = 0;
        private Integer endTimeMn = 0;
        /**
         * Work time of the day after breaks, set once by calculateWorkTimeInMillis.
         */
        private long workTimeInMillis = 0L;
        private long breakTimeInMillis = 0L;
        private long workTimeInSecs = 0L;
        /**
         * Whole minutes of workTimeInMillis; OperationalHour.getStandardWorkTimeInMinutes reads it
         * directly.
         */
        private long workTimeInMinutes = 0L;
        private boolean isFullDay = false;
        private boolean isStandard = false;
        /**
         * True when closing is earlier in the clock than opening, so the hours run past midnight
         * into the next date.
         */
        private boolean isOverflow = false;
        private ArrayList<BreakConf> breakDetails = new ArrayList<BreakConf>();
        
        //Initialize data for a particular day
        public globalStandardOH(int startTimeHr, int startTimeMn, int endTimeHr, int endTimeMn, ArrayList<BreakConf> breakDetails, boolean isStandard) {
            // breakDetails must be non-null, because the calculation run at the end of the
            // constructor calls isEmpty on it.
            this.startTimeHr = startTimeHr;
            this.startTimeMn = startTimeMn;
            this.endTimeHr = endTimeHr;
            this.endTimeMn = endTimeMn;
            this.breakDetails = breakDetails;
            this.isStandard = isStandard;
            //compute work time millis for the particular day
            calculateWorkTimeInMillis();
        }
        
        //Calculate work time millis
        private void calculateWorkTimeInMillis() {
            // The computation works in minutes first. When closing is before opening the shift
            // runs past midnight, so 1440 minutes are added: 22:00 to 06:00 gives 1440 + 360 -
            // 1320 = 480 minutes and sets isOverflow.
            if((endTimeHr*60)+endTimeMn < (startTimeHr*60)+startTimeMn) {
                this.workTimeInMillis = (24*60)+(endTimeHr*60)+endTimeMn - ((startTimeHr*60)+startTimeMn);
                this.isOverflow = true;
            } else {
                this.workTimeInMillis = (endTimeHr*60)+endTimeMn - ((startTimeHr*60)+startTimeMn);
            }
            // Break lengths are summed in milliseconds, since each BreakConf already stores its
            // length scaled.
            if(!breakDetails.isEmpty()){
                for(BreakConf breakConf : breakDetails) {
                    breakTimeInMillis += breakConf.getBreakTimeInMillis();
                }
            }
            // 00:00 to 23:59 is 1439 minutes, and adding one makes a full 1440-minute day. This
            // applies only to a standard row with no breaks, which is also what marks isFullDay.
            if(startTimeHr.equals(0) && startTimeMn.equals(0) && endTimeHr.equals(23) && endTimeMn.equals(59) && breakDetails.isEmpty() && this.isStandard) {
                this.workTimeInMillis+=1;
                this.isFullDay = true;
            }
            // Minutes become milliseconds before breaks are deducted. Example: 09:00–18:00 with a
            // 13:00–14:00 break is 540 minutes, or 32,400,000 ms; minus 3,600,000 gives 28,800,000
            // ms, which is 480 minutes and 28,800 seconds.
            this.workTimeInMillis *= (60*1000);
            this.workTimeInMillis -= breakTimeInMillis;
            this.workTimeInMinutes = this.workTimeInMillis / (60*1000);
            this.workTimeInSecs = this.workTimeInMillis / 1000;
        }
        
        public long getWorkTimeInMillis() {
            return workTimeInMillis;
        }
        
        public long getBreakTimeInMillis() {
            return breakTimeInMillis;
        }
        
        public boolean getIsFullDay() {
            return isFullDay;
        }
        
        public Integer getStartTimeHr() {
            return startTimeHr;
        }
        
        public Integer getStartTimeMn() {
            return startTimeMn;
        }
        
        public Integer getEndTimeHr() {
            return endTimeHr;
        }
        
        public Integer getEndTimeMn() {
            return endTimeMn;
        }
        
        public boolean isStandard() {
            return isStandard;
        }
        
        public boolean isOverflow() {
            return isOverflow;
        }
        
        public ArrayList<BreakConf> getBreakDetails() {
            return breakDetails;
        }
        
        public boolean hasBreak() {
            return breakDetails != null && breakDetails.size()>0;
        }
    }

    /**
     * Class to store specific day data
     */
    public static class DayOH {
        /**
         * False for non-working days and for exception days that have no hours row; such days keep
         * every work total at 0.
         */
        private boolean isWorking = false;
        /**
         * Opening and closing time of day. All four stay 0 for a DayOH built by the short
         * constructor.
         */
        private Integer startTimeHr = 0;
        private Integer startTimeMn = 0;
        private Integer endTimeHr = 0;
        private Integer endTimeMn = 0;
        /**
         * Work time after breaks for this day, in milliseconds. It is summed into
         * OperationalHour.weekWorkTimeMillis and used by getWorkingHoursDeltaTime for whole days.
         */
        private long workTimeInMillis = 0L;
        /**
         * Total length of all breaks. getWorkingHoursDeltaTime adds it to the work time to find
         * how much clock time the day's window spans.
         */
        private long breakTimeInMillis = 0L;
        private long workTimeInSecs = 0L;
        private long workTimeInMinutes = 0L;
        /**
         * Set only for a standard working day from 00:00 to 23:59 with no breaks. findTime,
         * formatAsJSON and checkOperationalTime then treat the day as open all 24 hours.
         */
        private boolean isFullDay = false;
        private boolean isStandard = false;
        /**
         * True when closing is earlier in the clock than opening. Callers then add DAY_IN_MILLIS
         * to the closing instant, and check the previous day's tail for times just after midnight.
         */
        private boolean isOverflow = false;
        /**
         * Kept sorted by order once constructed. The overflow handling in findTime,
         * getWorkingHoursDeltaTime and isOutsideBreakHours walks breaks in this order.
         */
        private ArrayList<BreakConf> breakDetails = new ArrayList<BreakConf>();
        /**
         * Calendar week-day number, Sunday 1. Exception days built by getExceptionRules carry 0.
         */
        private int dayOfWeek = 0;
        /**
         * Anchor date of an exception rule; the private getActualDayOH counts fortnights from it
         * for biweekly rules.
         */
        private LocalDate startDate = null;
        /**
         * Instant and yyyy-MM-dd string of the date that a copy made by getOh belongs to.
         * constructDayWiseHoldData keys its totals by the instant, and canIncreaseCal parses the
         * string.
         */
        private Long dateInMilliSeconds = null;
        private String dateInStr = null;
        
        //Initialize data for a particular day
        public DayOH(int day, int startTimeHr, int startTimeMn, int endTimeHr, int endTimeMn, boolean isWorking,boolean isStandard,Date startDate, ArrayList<BreakConf> breakDetails, Long dateInMilliSeconds, String dateInStr) {
            this.startTimeHr = startTimeHr;
            this.startTimeMn = startTimeMn;
            this.endTimeHr = endTimeHr;
            this.endTimeMn = endTimeMn;
            this.isWorking = isWorking;
            this.dayOfWeek = day;
            this.isStandard = isStandard;
            this.breakDetails = breakDetails;
            if(startDate!=null) {
                this.startDate = startDate.toLocalDate();
            }
            // Null breaks become an empty list, which the calculation below needs. A list that was
            // passed in is sorted in place by order, so the caller's list is reordered as well.
            if(this.breakDetails == null) {
                this.breakDetails = new ArrayList<BreakConf>();
            } else {
                this.breakDetails.sort((first, second) -> Integer.compare(first.getOrder(), second.getOrder()));
            }
            this.dateInMilliSeconds = dateInMilliSeconds;
            this.dateInStr = dateInStr;
            //compute work time millis for the particular day
            calculateWorkTimeInMillis();
        }
        
        //Initialize data for a particular holiday or business exception day
        public DayOH(int day, boolean isWorking,Date startDate) {
            // All times stay 0 and the break list stays empty, so the day has no work time.
            // getDaysOHData uses this form for non-working days, and getExceptionRules for rules
            // with no hours row.
            this.dayOfWeek = day;
            if(startDate!=null) {
                this.startDate = startDate.toLocalDate();
            }
            this.isWorking = isWorking;
            //compute work time millis for the particular day
            calculateWorkTimeInMillis();
        }
        
        //Calculate work time millis
        private void calculateWorkTimeInMillis() {
            // Non-working days skip the calculation, leaving every total at 0.
            if(isWorking) {
                if((endTimeHr*60)+endTimeMn < (startTimeHr*60)+startTimeMn) {
                    this.workTimeInMillis = (24*60)+(endTimeHr*60)+endTimeMn - ((startTimeHr*60)+startTimeMn);
                    this.isOverflow = true;
                } else {
                    this.workTimeInMillis = (endTimeHr*60)+endTimeMn - ((startTimeHr*60)+startTimeMn);
                }
                if(!breakDetails.isEmpty()){
                    for(BreakConf breakConf : breakDetails) {
                        breakTimeInMillis += breakConf.getBreakTimeInMillis();
                    }
                }
                // Same full-day rule as globalStandardOH. A non-standard or exception day set to
                // 00:00–23:59 keeps 1439 minutes and is not a full day.
                if(startTimeHr.equals(0) && startTimeMn.equals(0) && endTimeHr.equals(23) && endTimeMn.equals(59) && breakDetails.isEmpty() && this.isStandard) {
                    this.workTimeInMillis+=1;
                    this.isFullDay = true;
                }
                // Minutes become milliseconds, then breaks are deducted. Example: 22:00–06:00 with
                // a 02:00–02:30 break is 480 minutes, or 28,800,000 ms; minus 1,800,000 gives
                // 27,000,000 ms, which is 450 minutes.
                this.workTimeInMillis *= (60*1000);
                this.workTimeInMillis -= breakTimeInMillis;
                this.workTimeInMinutes = this.workTimeInMillis / (60*1000);
                this.workTimeInSecs = this.workTimeInMillis / 1000;
            }
        }
        
        public long getWorkTimeInMillis() {
            return workTimeInMillis;
        }
        
        public long getBreakTimeInMillis() {
            return breakTimeInMillis;
        }
        
        public long getWorkTimeInSecs() {
            return workTimeInSecs;
        }
        
        public long getWorkTimeInMinutes() {
            return workTimeInMinutes;
        }
        
        public boolean getIsWorking() {
            return isWorking;
        }
        
        public boolean getIsFullDay() {
            return isFullDay;
        }
        
        public Integer dayOfWeek() {
            return dayOfWeek;
        }
        
        public Integer getStartTimeHr() {
            return startTimeHr;
        }
        
        public Integer getStartTimeMn() {
            return startTimeMn;
        }
        
        public int getDayOfWeek() {
            return dayOfWeek;
        }
        
        public Integer getEndTimeHr() {
            return endTimeHr;
        }
        
        public Integer getEndTimeMn() {
            return endTimeMn;
        }
        
        public boolean isStandard() {
            return isStandard;
        }
        
        public boolean isOverflow() {
            return isOverflow;
        }
        
        public ArrayList<BreakConf> getBreakDetails() {
            return breakDetails;
        }
        
        public LocalDate getStartDate() {
            return startDate;
        }
        
        public boolean hasBreak() {
            return breakDetails != null && breakDetails.size()>0;
        }
        
        public Long getDateInMilliSeconds() {
            return dateInMilliSeconds;
        }
        
        /**
         * Also filled through the constructor; getOh passes the date values to the copy it builds.
         */
        public void setDateInMilliSeconds(Long date) {
            this.dateInMilliSeconds = date;
        }
        
        public String getDateInStr() {
            return dateInStr;
        }

        public void setDateInStr(String date) {
            this.dateInStr = date;
        }
    }
    
    /**
     * Class to store break details for a particular day
     */
    public static class BreakConf {
        /**
         * Break start and end, as hour and minute parts of the stored time strings.
         */
        private Integer breakStartTimeHr = 0;
        private Integer breakStartTimeMn = 0;
        private Integer breakEndTimeHr = 0;
        private Integer breakEndTimeMn = 0;
        /**
         * Break length in milliseconds, derived once by calculateBreakTimeInMillis.
         */
        private long breakTimeInMillis = 0L;
        /**
         * ORDERID of the break row; DayOH sorts its break list by this value.
         */
        private Integer order = 0;
        /**
         * True when the break ends earlier in the clock than it starts, so it runs past midnight.
         */
        private boolean isOverflow = false;
        
        //Initialize data for a particular break
        public BreakConf(Integer breakStartHr, Integer breakStartMn, Integer breakEndHr, Integer breakEndMn, Integer order) {
            // Every argument is unboxed by the calculation, so none may be null. The length is
            // derived as soon as the fields are set.
            this.breakStartTimeHr = breakStartHr;
            this.breakStartTimeMn = breakStartMn;
            this.breakEndTimeHr = breakEndHr;
            this.breakEndTimeMn = breakEndMn;
            this.order = order;
            //compute break time millis for the particular break
            calculateBreakTimeInMillis();
        }
     
        //Calculate break time millis
        private void calculateBreakTimeInMillis() {
            // Same wrap rule as for the day: 23:30 to 00:30 gives 1440 + 30 - 1410 = 60 minutes
            // and sets isOverflow, while 13:00 to 14:00 gives 60 minutes directly.
            if((breakEndTimeHr*60)+breakEndTimeMn < (breakStartTimeHr*60)+breakStartTimeMn) {
                this.breakTimeInMillis = (24*60)+(breakEndTimeHr*60)+breakEndTimeMn - ((breakStartTimeHr*60)+breakStartTimeMn);
                this.isOverflow = true;
            } else {
                this.breakTimeInMillis = (breakEndTimeHr*60)+breakEndTimeMn - ((breakStartTimeHr*60)+breakStartTimeMn);
            }
            // Scales minutes to milliseconds, so 60 minutes becomes 3,600,000.
            this.breakTimeInMillis *= (60*1000);
        }
        
        public Integer getBreakStartTimeHr() {
            return breakStartTimeHr;
        }
        
        public Integer getBreakStartTimeMn() {
            return breakStartTimeMn;
        }
        
        public Integer getBreakEndTimeHr() {
            return breakEndTimeHr;
        }
        
        public Integer getBreakEndTimeMn() {
            return breakEndTimeMn;
        }
        
        public long getBreakTimeInMillis() {
            return breakTimeInMillis;
        }
        
        public Integer getOrder() {
            return order;
        }
        
        public boolean isOverflow() {
            return isOverflow;
        }
    }
    
    /**
     * Resolves the schedule for the group or site through getOperationalHoursID, then loads the
     * special schedules mapped to it. The base lookup must return a schedule, because its ID is
     * read straight away.
     */
    public static OHConf getAllOperationalHourData(Long siteId, Long groupID) throws Exception {
        OperationalHour baseOH = getOperationalHoursData(siteId,groupID);

        ArrayList<OperationalHour> specialOHList = getSpecialOperationalHoursData(baseOH.getOhID());
        
        return new OHConf(baseOH,specialOHList);
    }
    
    /**
     * Returns the cached OperationalHour for the resolved ID when there is one. Otherwise it
     * builds one from the full configuration DataObject and caches it. When that DataObject has no
     * OperationalHoursDef rows, it returns null and caches nothing.
     */
    private static OperationalHour getOperationalHoursData(Long siteId, Long groupID) throws Exception { 
        Long ohID = getInstance().getOperationalHoursID(groupID,siteId);
        OperationalHour oh = (OperationalHour) CacheUtil.getFromLRUCache("OPERATIONAL_HOURS_COMPLETE_OBJ", ohID);
        if (oh == null) {
            DataObject operationalHoursDO = getInstance().getOperationalHoursDOBasedOnID(ohID);
            if (operationalHoursDO != null && operationalHoursDO.containsTable("OperationalHoursDef")) {
                // The cache entry is registered together with the five tables the object is built
                // from.
                List<String> tableNames = new ArrayList<String>(5);
                tableNames.add("HoursOfOperation");
                tableNames.add("DaysOfOperation");
                tableNames.add("OperationalHoursDef");
                tableNames.add("OHExceptionRules");
                tableNames.add("BreakHoursConfiguration");
                // Weekly days, exception rules and standard hours are all read from the same
                // DataObject, filtered by ohID where the table has that column.
                List<DayOH> daysList = getDaysOHData(operationalHoursDO,ohID);
                HashMap<String,DayOH> exceptionMap = getExceptionRules(operationalHoursDO,ohID);
                globalStandardOH standardOH = getGlobalStandardOHData(operationalHoursDO);
                oh = new OperationalHour(ohID,daysList,exceptionMap,standardOH);
                CacheUtil.addToLRUCache("OPERATIONAL_HOURS_COMPLETE_OBJ", ohID, oh, tableNames);
                return oh;
            }
        }
        return oh;
    }
    
    /**
     * Reads the first HoursOfOperation row flagged standard, together with its breaks. Returns
     * null when no row is flagged. Only the first two colon-separated parts of each time are used,
     * so "09:30:00" gives hour 9 and minute 30.
     */
    public static globalStandardOH getGlobalStandardOHData(DataObject operationalHoursDO) throws Exception {
        Criteria standardHrsCri = new Criteria(Column.getColumn("HoursOfOperation", "ISSTANDARD"), true, 0);
        Row standardHrsRow = operationalHoursDO.getRow("HoursOfOperation",standardHrsCri);
        if (standardHrsRow != null) {
            String[] operStartTime = ((String) standardHrsRow.get("STARTTIME")).split(":");
            Integer startTimeHr = Integer.parseInt(operStartTime[0]);
            Integer startTimeMn = Integer.parseInt(operStartTime[1]);
            String[] operEndTime = ((String) standardHrsRow.get("ENDTIME")).split(":");
            Integer endTimeHr = Integer.parseInt(operEndTime[0]);
            Integer endTimeMn = Integer.parseInt(operEndTime[1]);
            
            ArrayList<BreakConf> breaks = new ArrayList<BreakConf>();
            
            // Breaks belong to an hours row through HOURSOFOPERATIONID, so only the standard row's
            // breaks are collected.
            Iterator<Row> breakItr = operationalHoursDO.getRows("BreakHoursConfiguration", new Criteria(Column.getColumn("BreakHoursConfiguration", "HOURSOFOPERATIONID"), standardHrsRow.getLong("HOURSOFOPERATIONID"), 0));
            while(breakItr.hasNext()){
                Row breakRow = breakItr.next();
                String[] breakStartTime = ((String) breakRow.get("BREAKSTARTTIME")).split(":");
                Integer breakStartHr = Integer.parseInt(breakStartTime[0]);
                Integer breakStartMn = Integer.parseInt(breakStartTime[1]);
                String[] breakEndTime = ((String) breakRow.get("BREAKENDTIME")).split(":");
                Integer breakEndHr = Integer.parseInt(breakEndTime[0]);     
                Integer breakEndMn = Integer.parseInt(breakEndTime[1]);
                Integer order = (Integer) breakRow.get("ORDERID");
                BreakConf breakConf = new BreakConf(breakStartHr,breakStartMn,breakEndHr,breakEndMn,order);
                breaks.add(breakConf);
            }
            
            // Passes true for the standard flag, so a 00:00–23:59 row with no breaks counts as a
            // full day.
            return new globalStandardOH(startTimeHr,startTimeMn,endTimeHr,endTimeMn,breaks,true);
        }
        return null;
    }

    /**
     * Builds one DayOH per DaysOfOperation row of ohID, turning week-day names into Calendar
     * numbers through weekDayMap. Working days with an hours row take times from HoursOfOperation
     * and breaks from BreakHoursConfiguration; every other day becomes a DayOH with no work time.
     */
    public static List<DayOH> getDaysOHData(DataObject operationalHoursDO, Long ohID) throws Exception {
        List<DayOH> daysList = new ArrayList<DayOH>();
        Iterator<Row> dayIterator = operationalHoursDO.getRows("DaysOfOperation", new Criteria(Column.getColumn("DaysOfOperation", "OPERATIONALHOURSDEFID"), ohID, 0));
            while (dayIterator.hasNext()) {
                Row dayRow = dayIterator.next();
                Long hourRowId = (Long) dayRow.get("HOURSOFOPERATIONID");
                String dayName = (String) dayRow.get("WEEKDAY");
                // weekDayMap keys are upper-case, so any other spelling gives null here.
                Integer dayOfWeek = weekDayMap.get(dayName);
                Boolean isWorking = (Boolean) dayRow.get("ISWORKING");
                DayOH day = null;
                // A row flagged working that has no hours row falls to the short constructor. It
                // keeps isWorking true but gets zero work time.
                if (isWorking && hourRowId != null) {
                    Row hoursRow = operationalHoursDO.getRow("HoursOfOperation", new Criteria(Column.getColumn("HoursOfOperation", "HOURSOFOPERATIONID"), hourRowId, 0));
                    String[] operStartTime = ((String) hoursRow.get("STARTTIME")).split(":");
                    Integer startTimeHr = Integer.parseInt(operStartTime[0]);
                    Integer startTimeMn = Integer.parseInt(operStartTime[1]);
                    String[] operEndTime = ((String) hoursRow.get("ENDTIME")).split(":");
                    Integer endTimeHr = Integer.parseInt(operEndTime[0]);
                    Integer endTimeMn = Integer.parseInt(operEndTime[1]);
                    ArrayList<BreakConf> breaks = new ArrayList<BreakConf>();
                    Iterator<Row> breakItr = operationalHoursDO.getRows("BreakHoursConfiguration", new Criteria(Column.getColumn("BreakHoursConfiguration", "HOURSOFOPERATIONID"), hourRowId, 0));
                    while(breakItr.hasNext()){
                        Row breakRow = breakItr.next();
                        String[] breakStartTime = ((String) breakRow.get("BREAKSTARTTIME")).split(":");
                        Integer breakStartHr = Integer.parseInt(breakStartTime[0]);
                        Integer breakStartMn = Integer.parseInt(breakStartTime[1]);
                        String[] breakEndTime = ((String) breakRow.get("BREAKENDTIME")).split(":");
                        Integer breakEndHr = Integer.parseInt(breakEndTime[0]);     
                        Integer breakEndMn = Integer.parseInt(breakEndTime[1]);
                        Integer order = (Integer) breakRow.get("ORDERID");
                        BreakConf breakConf = new BreakConf(breakStartHr,breakStartMn,breakEndHr,breakEndMn,order);
                        breaks.add(breakConf);
                    }
                    // The standard flag comes from the hours row. Only days whose hours row is
                    // flagged standard can be full days or clear isRoundTheClock.
                    Boolean isStandard = hoursRow.getBoolean("ISSTANDARD");
                    day = new DayOH(dayOfWeek, startTimeHr, startTimeMn, endTimeHr, endTimeMn, isWorking, isStandard, null, breaks, null, null);
                } else {
                    day = new DayOH(dayOfWeek, isWorking,null);
                }
                daysList.add(day);
            }
        return daysList;
    }

    /**
     * Builds exception days for ohID from OHExceptionRules. A rule with an hours row becomes a
     * working DayOH with its own times and breaks, flagged non-standard; a rule without one
     * becomes a non-working day. Each rule is stored once for every week number it lists.
     */
    public static HashMap<String,DayOH> getExceptionRules(DataObject operationalHoursDO, Long ohID) throws Exception {
        HashMap<String,DayOH> exceptionMap = new HashMap<String,DayOH>();
        Iterator<Row> exIterator = operationalHoursDO.getRows("OHExceptionRules", new Criteria(Column.getColumn("OHExceptionRules", "OPERATIONALHOURID"), ohID, 0));
            while (exIterator.hasNext()) {
                Row exRow = exIterator.next();
                Integer weekDay = (Integer) exRow.get("WEEKDAY");
                // Week numbers come from a comma list; a null value gives an empty list, so that
                // rule adds nothing to the map.
                ArrayList<Integer> weekNumbers = uncompressData((String) exRow.get("WEEKNUMBER"), false);
                Date startDate = (Date) exRow.get("STARTDATE");
                DayOH day = null;
                if (exRow.get("HOURSOFOPERATIONID") != null) {
                    Long hourRowId = (Long) exRow.get("HOURSOFOPERATIONID");
                    Row hoursRow = operationalHoursDO.getRow("HoursOfOperation", new Criteria(Column.getColumn("HoursOfOperation", "HOURSOFOPERATIONID"), hourRowId, 0));
                    String[] operStartTime = ((String) hoursRow.get("STARTTIME")).split(":");
                    Integer startTimeHr = Integer.parseInt(operStartTime[0]);
                    Integer startTimeMn = Integer.parseInt(operStartTime[1]);
                    String[] operEndTime = ((String) hoursRow.get("ENDTIME")).split(":");
                    Integer endTimeHr = Integer.parseInt(operEndTime[0]);
                    Integer endTimeMn = Integer.parseInt(operEndTime[1]);
                    ArrayList<BreakConf> breaks = new ArrayList<BreakConf>();
                    Iterator<Row> breakItr = operationalHoursDO.getRows("BreakHoursConfiguration", new Criteria(Column.getColumn("BreakHoursConfiguration", "HOURSOFOPERATIONID"), hourRowId, 0));
                    while(breakItr.hasNext()){
                        Row breakRow = breakItr.next();
                        String[] breakStartTime = ((String) breakRow.get("BREAKSTARTTIME")).split(":");
                        Integer breakStartHr = Integer.parseInt(breakStartTime[0]);
                        Integer breakStartMn = Integer.parseInt(breakStartTime[1]);
                        String[] breakEndTime = ((String) breakRow.get("BREAKENDTIME")).split(":");
                        Integer breakEndHr = Integer.parseInt(breakEndTime[0]);     
                        Integer breakEndMn = Integer.parseInt(breakEndTime[1]);
                        Integer order = (Integer) breakRow.get("ORDERID");
                        BreakConf breakConf = new BreakConf(breakStartHr,breakStartMn,breakEndHr,breakEndMn,order);
                        breaks.add(breakConf);
                    }
                    // Day 0 and a false standard flag mean exception days are never full days,
                    // even at 00:00–23:59. They carry the rule's STARTDATE as their anchor.
                    day = new DayOH(0, startTimeHr, startTimeMn, endTimeHr, endTimeMn, true, false,startDate, breaks, null, null);
                } else {
                    day = new DayOH(0, false,startDate);
                }
                // All keys of one rule point at the same DayOH, and a later rule with the same
                // week number and day replaces the earlier one. The day is mapped as (weekDay % 7)
                // + 1: a stored 7 becomes 1 and a stored 1 becomes 2.
                for(Integer i:weekNumbers) {
                    //As 1st in the represented week days is Sunday and 7th is Saturday
                    exceptionMap.put(i + ":" + ((weekDay % 7) + 1), day);
                }
            }
        return exceptionMap;
    }

    /**
     * Splits a comma list into integers, e.g. "1,3,6" gives [1, 3, 6]; null gives an empty list,
     * and a non-number throws NumberFormatException. With validate true, a value outside 1..7 or a
     * repeated value raises SDPAPIException 4001. validate is unboxed, so it must not be null.
     */
    public static ArrayList<Integer> uncompressData(String data, Boolean validate) throws SDPAPIException {
        ArrayList<Integer> result = new ArrayList<Integer>();
        if(data==null) {
            return result;
        }
        String[] dataArr = data.split(",");
        for (int i = 0; i < dataArr.length; i++) {
            Integer weekType = Integer.parseInt(dataArr[i]);
            if (validate && (weekType > 7 || result.contains(weekType)||weekType<1)) {
                throw new SDPAPIException(4001);
            }
            result.add(weekType);
        }
        return result;
    }

    /**
     * Loads each special schedule mapped to ohID from the cache, or builds it from its DataObject
     * using the definition row's range and recurrence. IDs whose DataObject has no
     * OperationalHoursDef rows are skipped and not cached.
     */
    private static ArrayList<OperationalHour> getSpecialOperationalHoursData(Long ohID) throws Exception {
        ArrayList<OperationalHour> sohList = new ArrayList<OperationalHour>();
        HashSet<Long> sohIDs = getInstance().getSpecialOperationalHoursMapping(ohID);
        for (Long sohID : sohIDs) {
            OperationalHour sohData = (OperationalHour) CacheUtil.getFromLRUCache("OPERATIONAL_HOURS_COMPLETE_OBJ", sohID);
            if (sohData == null) {
                DataObject specialOHDO = getInstance().getOperationalHoursDOBasedOnID(sohID);
                if (specialOHDO != null && specialOHDO.containsTable("OperationalHoursDef")) {
                    List<String> tableNames = new ArrayList<String>(5);
                    tableNames.add("HoursOfOperation");
                    tableNames.add("DaysOfOperation");
                    tableNames.add("OperationalHoursDef");
                    tableNames.add("OHExceptionRules");
                    tableNames.add("BreakHoursConfiguration");
                    Row sohRow = specialOHDO.getRow("OperationalHoursDef");
                    Date startDate = sohRow.getDate("SCHEDULEDSTART");
                    Date endDate = sohRow.getDate("SCHEDULEDEND");
                    boolean isRecurring = sohRow.getBoolean("ISRECURRING");
                    List<DayOH> daysList = getDaysOHData(specialOHDO, sohID);
                    HashMap<String,DayOH> exceptionMap = getExceptionRules(specialOHDO, sohID);
                    globalStandardOH standardOH = getGlobalStandardOHData(specialOHDO);
                    sohData = new OperationalHour(sohID, daysList, exceptionMap, startDate, endDate, standardOH, isRecurring);
                    CacheUtil.addToLRUCache("OPERATIONAL_HOURS_COMPLETE_OBJ", sohID, sohData, tableNames);
                }
            }
            if (sohData != null) {
                sohList.add(sohData);
            }
        }
        if(!sohList.isEmpty()) {
            // Sorting by stored start date decides which schedule OHConf.getActualOperationalHour
            // returns when several ranges cover a date: the one with the earliest start wins.
            sohList.sort((soh1, soh2) -> soh1.getStartDate().compareTo(soh2.getStartDate()));
        }
        return sohList;
    }
    
    /**
     * Returns the IDs of special schedules mapped to ohID, cached per ohID. An empty set is cached
     * too, so a schedule without mappings is not queried on every call.
     */
    public HashSet<Long> getSpecialOperationalHoursMapping(Long ohID) throws Exception {
        HashSet<Long> sohIDs = (HashSet<Long>) CacheUtil.getFromLRUCache("SPECIAL_OPERATIONAL_HOURS_MAP", ohID);
        if (sohIDs == null) {
            // Threads that missed the cache run the query one at a time, and each one stores the
            // set it built.
            synchronized (this) {
                sohIDs = new HashSet<Long>();
                SelectQuery sql = new SelectQueryImpl(Table.getTable("SpecialOperationalHoursMapping"));
                sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "*"));
                sql.setCriteria(new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"), ohID, 0));
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj != null && dObj.containsTable("SpecialOperationalHoursMapping")) {
                    Iterator<Row> itr = dObj.getRows("SpecialOperationalHoursMapping");
                    while (itr.hasNext()) {
                        Row row = itr.next();
                        Long sohID = row.getLong("SPECIALOPERATIONALHOURID");
                        sohIDs.add(sohID);
                    }
                }
                CacheUtil.addToLRUCache("SPECIAL_OPERATIONAL_HOURS_MAP", ohID, sohIDs, Arrays.asList("SpecialOperationalHoursMapping"));
            }
            
        }
        return sohIDs;
    }
    
    /**
     * Builds the query for a whole schedule: the definition row plus its days, hours, exception
     * rules and the breaks of those hours, in one DataObject. Callers add the criteria.
     * getDaysOHData, getExceptionRules and getGlobalStandardOHData then filter the result in
     * memory.
     */
    private SelectQuery getOperationalHourSelectQuery() {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
        sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "*"));
        sql.addSelectColumn(Column.getColumn("DaysOfOperation", "*"));
        sql.addSelectColumn(Column.getColumn("HoursOfOperation", "*"));
        sql.addSelectColumn(Column.getColumn("OHExceptionRules", "*"));
        sql.addSelectColumn(Column.getColumn("BreakHoursConfiguration", "*"));
        sql.addJoin(new Join("OperationalHoursDef", "DaysOfOperation", new String[] { "OPERATIONALHOURSDEFID" }, new String[] { "OPERATIONALHOURSDEFID" }, 1));
        sql.addJoin(new Join("OperationalHoursDef", "OHExceptionRules", new String[] { "OPERATIONALHOURSDEFID" }, new String[] { "OPERATIONALHOURID" }, 1));
        sql.addJoin(new Join("OperationalHoursDef", "HoursOfOperation", new String[] { "OPERATIONALHOURSDEFID" }, new String[] { "OPERATIONALHOURSDEFID" }, 1));
        sql.addJoin(new Join("HoursOfOperation", "BreakHoursConfiguration", new String[] { "HOURSOFOPERATIONID" }, new String[] { "HOURSOFOPERATIONID" }, 1));
        return sql;
    }
    
    /**
     * Makes apiRequest.entityId the base OH and drops its site, group and region mappings in one
     * transaction. Afterwards the previous base OH, when it is another OH, is deleted, or flagged as
     * not base and deleted when the delete fails. That step runs after the commit, so its failure
     * does not undo the new default. Both OHs get an audit entry.
     */
    public APIResult markAsDefault(APIRequest apiRequest) throws Exception {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("operational_hour");
        EntityMessages em = new EntityMessages();
        if (apiRequest == null) {
            return new APIResult(er);
        }
        try {
            // Read before any change, so it holds the previous base ID. Its name is kept for the
            // audit entry written if that schedule is deleted.
            Long prevBaseOH = getBaseOperationalHoursID();
            DataObject prevOHDO =  getOperationalHoursDOBasedOnID(prevBaseOH);
            Row prevOHRow = prevOHDO.getRow("OperationalHoursDef");
            String prevOHName = prevOHRow.getString("NAME");
            LOGGER.log(Level.INFO,"Going to delete previous base OH : {0} as {1} is marked as default",new Object[] {prevBaseOH,apiRequest.entityId});
            // The flag update and the three mapping deletions commit together. A failure in any of
            // them skips the commit and goes to the outer catch.
            apiRequest.beginTxn();
            UpdateQuery uql = new UpdateQueryImpl("OperationalHoursDef");
            uql.setUpdateColumn("ISBASE", true);
            uql.setCriteria(new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), apiRequest.entityId, 0));
            DataAccessUtil.getInstance().update(uql);
            DeleteQuery assoDelQuery = new DeleteQueryImpl("OperationalHourSiteMapping");
            assoDelQuery.setCriteria(new Criteria(Column.getColumn("OperationalHourSiteMapping", "OPERATIONALHOURID"), apiRequest.entityId, 0));
            DataAccessUtil.getInstance().delete(assoDelQuery);
            assoDelQuery = new DeleteQueryImpl("OperationalHourGroupMapping");
            assoDelQuery.setCriteria(new Criteria(Column.getColumn("OperationalHourGroupMapping", "OPERATIONALHOURID"), apiRequest.entityId, 0));
            DataAccessUtil.getInstance().delete(assoDelQuery);
            assoDelQuery = new DeleteQueryImpl(Table.getTable("OperationalHourRegionMapping"));
            assoDelQuery.setCriteria(new Criteria(Column.getColumn("OperationalHourRegionMapping", "OPERATIONALHOURID"), apiRequest.entityId, 0));
            DataAccessUtil.getInstance().delete(assoDelQuery);
            apiRequest.commitTxn();
            boolean isDeleteSuccessful = true;
            try {
                DeleteQuery dql = new DeleteQueryImpl("OperationalHoursDef");
                // The delete also requires ISBASE to be still true on the previous row. It is
                // skipped when the new default is the same schedule, which would otherwise delete
                // the schedule just marked.
                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISBASE"), true, 0);
                crit = crit.and(new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), prevBaseOH, 0));
                dql.setCriteria(crit);
                if (!prevBaseOH.equals(apiRequest.entityId)) { DataAccessUtil.getInstance().delete(dql); }
            } catch (Exception e) {
                // Used when the delete throws: the previous row is unflagged as base and flagged
                // deleted instead, and its audit entry records an edit rather than a delete.
                LOGGER.log(Level.INFO,"Unable to delete previous base OH. Hence marking it as inactive");
                uql = new UpdateQueryImpl("OperationalHoursDef");
                uql.setUpdateColumn("ISBASE", false);
                uql.setUpdateColumn("ISDELETED",true);
                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISBASE"), true, 0);
                crit = crit.and(new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), prevBaseOH, 0));
                uql.setCriteria(crit);
                DataAccessUtil.getInstance().update(uql);
                isDeleteSuccessful = false;
            }
            String logMessage = "Operational Hour : "+apiRequest.entityId+" is marked as default. Previous OH : "+prevBaseOH+" got deleted/Updated";
            ServiceDeskUtil.getInstance().populateSystemLog("Operational Hour", "", logMessage, "", 2, 2);
            LOGGER.log(Level.INFO,logMessage);
            em.addLocalizedMesasge(MessageType.SUCCESS, "common.set.as.default", new Object[] {SDPAPIUtil.getI18NString("sdp.common.operationalhours")});
            er.addMessages(em);
            HashMap<String, Object> paramMap = new HashMap<String, Object>();
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
            paramMap.put("entityId", prevBaseOH);
            paramMap.put("module", "operational_hour");
            // The previous schedule's audit entry is either a delete carrying its name, or an edit
            // listing the two flag changes when the update fallback ran.
            paramMap.put("operation", (isDeleteSuccessful)?"delete":"edit");
            if(!isDeleteSuccessful) {
                fieldDiffArrayList.add(new FieldDiff(IS_BASE, "true", "false"));
                fieldDiffArrayList.add(new FieldDiff(DELETED, "false", "true"));
            } else {
                paramMap.put("previousValue", prevOHName);
            }
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            fieldDiffArrayList =  new ArrayList<FieldDiff>();
            // The same paramMap is reused for the new default's audit entry, with entityId, module
            // and operation overwritten.
            paramMap.put("entityId", apiRequest.entityId);
            paramMap.put("module", "operational_hour");
            paramMap.put("operation", "edit");
            fieldDiffArrayList.add(new FieldDiff(IS_BASE, "false", "true"));
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            LOGGER.log(Level.INFO,"Mark as default operation completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while marking operational hour of id : {0} as default",new Object[] {apiRequest.entityId});
            e.printStackTrace();
            em.addLocalizedMesasge(MessageType.FAILED, e.getMessage());
            er.addMessages(em);
        } finally {
            // Runs both after a commit and after a failure.
            apiRequest.endTxn();
        }
        return new APIResult(er);
    }
    
    /**
     * Returns one operational-hour record per requested site, each with a site object holding the
     * ID, and skips sites a restricted user may not see. When no record is collected, the base
     * schedule is returned once with an empty site object. Any failure becomes a FAILED message on
     * the response.
     */
    public APIResult getOHDataForSites(APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.FINE, "Going to fetch operational hour for the sites given in api call");
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("operational_hours");
        EntityMessages em = new EntityMessages();
        if (apiRequest == null) {
            return new APIResult(er);
        }
        try {
            JSONObject inputJson = (apiRequest.inputData != null) ? apiRequest.inputData.getInputJSON() : null;
            // JSONObject.NULL.equals is true for a null reference, so a request without input
            // returns an empty result.
            if (JSONObject.NULL.equals(inputJson)) {
                return new APIResult(er);
            } else {
                // A missing, null or empty sites array raises error 4001, which the catch below
                // turns into a message.
                if (inputJson.isNull("sites") || inputJson.optJSONArray("sites").length() == 0) {
                    throw new SDPAPIException(4001);
                }
                // Filtering applies only to users without the SDAdmin role who have restricted
                // access to requests.
                boolean isRestrictedAccess = !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", apiRequest.userId);
                Map<Long, String> userPermittedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId(), "SDP_REQUEST");
                JSONArray siteIds = inputJson.optJSONArray("sites");
                List<JSONObject> ohList = new ArrayList<>();
                for(int i = 0; i < siteIds.length(); i++) {
                    Long siteId = siteIds.optLong(i);
                    // -1 stands for no site; getOperationalHoursID then resolves the schedule for
                    // a null site.
                    if(siteId == -1) {
                        siteId = null;
                    }
                    // Sites outside the permitted map are skipped silently. A null map or a null
                    // site is never filtered.
                    if(isRestrictedAccess && userPermittedSites != null && siteId != null && (!userPermittedSites.containsKey(siteId))) {
                        LOGGER.log(Level.FINE, "Technician : {0} trying to get OH for unauthorized site Id : {1}", new Object[] { apiRequest.userId, siteId });
                        continue;
                    }
                    Long ohId = getOperationalHoursID(null, siteId);
                    // Each schedule is fetched through the operational_hour GET API, so every
                    // record has that API's shape. Failed calls are dropped.
                    APIRequest ohRequest = SDPAPIUtil.invokeGetAPI("operational_hour", ohId, null, apiRequest.userId, false, true, false, null);
                    if(SDPAPIUtil.isAPICallSuccessfull(ohRequest)) {
                        JSONObject ohObj = ohRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("operational_hour");
                        ohObj.put("site", new JSONObject().put("id", siteId));
                        ohList.add(ohObj);
                    }
                }
                // Reached when every site was filtered out or every fetch failed.
                if(ohList.isEmpty()) {
                    Long baseOH = getBaseOperationalHoursID();
                    APIRequest ohRequest = SDPAPIUtil.invokeGetAPI("operational_hour", baseOH, null, apiRequest.userId, false, true, false, null);
                    if(SDPAPIUtil.isAPICallSuccessfull(ohRequest)) {
                        JSONObject ohObj = ohRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("operational_hour");
                        ohObj.put("site", new JSONObject());
                        ohList.add(ohObj);
                    }
                }
                JSONObject[] ohArray = ohList.toArray(new JSONObject[0]);
                er.setData(ohArray);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while trying to fetch operational hours data for sites",e);
            em.addLocalizedMesasge(MessageType.FAILED, e.getMessage());
            er.addMessages(em);           
        }
        return new APIResult(er);
    }    
   
    /**
     * Turns one DayOH into the JSON used for current_working_hours. Null or non-working gives only
     * is_working false, and a full day gives is24x7 true with no times. Otherwise it adds
     * zero-padded hours and minutes and a break_hours array in the DayOH's break order.
     */
    public static JSONObject formatAsJSON(DayOH dayOH) {
        JSONObject job = new JSONObject();
        if(dayOH==null || !dayOH.getIsWorking()) {
            job.put(OperationalHourUtil.IS_WORKING, false);
        } else {
            job.put(OperationalHourUtil.IS_WORKING, true);
            if(dayOH.getIsFullDay()) {
                job.put("is24x7", true);
            } else {
                job.put("is24x7", false);
                job.put(OperationalHourUtil.START_HOURS, formatTime(dayOH.getStartTimeHr()));
                job.put("start_mins", formatTime(dayOH.getStartTimeMn()));
                job.put(OperationalHourUtil.END_HOURS, formatTime(dayOH.getEndTimeHr()));
                job.put("end_mins", formatTime(dayOH.getEndTimeMn()));
                JSONArray jar = new JSONArray();
                for(BreakConf breakConf : dayOH.getBreakDetails()) {
                    JSONObject brk = new JSONObject();
                    brk.put(OperationalHourUtil.START_HOURS, formatTime(breakConf.getBreakStartTimeHr()));
                    brk.put("start_mins", formatTime(breakConf.getBreakStartTimeMn()));
                    brk.put(OperationalHourUtil.END_HOURS, formatTime(breakConf.getBreakEndTimeHr()));
                    brk.put("end_mins", formatTime(breakConf.getBreakEndTimeMn()));
                    jar.put(brk);
                }
                job.put(OperationalHourUtil.BREAK_HOURS, jar);
            }
        }
        return job;
    }
    
    /**
     * Pads to two digits, e.g. 5 gives "05" and 12 gives "12"; a char plus a String concatenates.
     * time must be non-null.
     */
    public static String formatTime(Integer time) {
        if(time < 10) {
            return '0'+time.toString();
        }
        return time.toString();
    }
    
    /**
     * Picks the DayOH for the calendar's date. A biweekly rule for this week day (key 7) decides
     * on its own; otherwise a last-week rule (key 6) applies in the month's last week, then a rule
     * for the exact week of month, else the weekly day. Week day and week of month follow the
     * calendar's own zone and week settings.
     */
    private static DayOH getActualDayOH(Calendar calendar, OperationalHour siteData) {
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        int weekNumber = calendar.get(Calendar.WEEK_OF_MONTH);
        if (siteData.exceptionMap.containsKey("7:" + weekDay)) {
            //Getting details if Biweekly case occurs
            LocalDate curDate = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
            // Exception DayOHs carry their rule's STARTDATE, which anchors the fortnight count, so
            // it must be non-null.
            LocalDate exDate = siteData.exceptionMap.get("7:" + weekDay).getStartDate();
            //Biweekly REcurring case - Date change correction required
            if(siteData.getIsRecurring() && curDate.getYear()!=exDate.getYear()) {
                // 29 February becomes the 28th when curDate's year is not a leap year, since
                // LocalDate.of below would throw for it.
                if(exDate.getMonth() == Month.FEBRUARY && exDate.getDayOfMonth() == 29 && !curDate.isLeapYear()) {
                    exDate = exDate.minusDays(1);
                }
                LocalDate modifiedStartDate = LocalDate.of(curDate.getYear(),exDate.getMonth(),exDate.getDayOfMonth());
                // When the anchor's month and day in curDate's year fall on another week day, the
                // anchor becomes this week day within that date's Sunday-to-Saturday week. For
                // example, if the moved date is a Wednesday and weekDay is 2, the anchor becomes
                // that week's Monday.
                if (DayOfWeek.SUNDAY.plus(weekDay - 1).compareTo(modifiedStartDate.getDayOfWeek()) != 0) {
                    //Move to the same week day within the week of the modified date
                    LocalDate firstDayOfWeek = modifiedStartDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
                    firstDayOfWeek = firstDayOfWeek.plusDays(weekDay - 1);
                    exDate = firstDayOfWeek;
                }
            }
            // A date an exact multiple of 14 days from the anchor, before or after it, uses the
            // exception. An anchor two weeks before curDate matches; one week before gives the
            // weekly day.
            long daysBetween = ChronoUnit.DAYS.between(curDate, exDate);
            if (Math.abs(daysBetween) % 14 == 0) {
                return siteData.exceptionMap.get("7:" + weekDay);
            } else {
                return siteData.getDayData(weekDay);
            }
        } else {
            // getActualMaximum gives how many weeks this month has under the calendar's rules, so
            // key 6 applies only in the last of them. If key 6 is missing there, the exact
            // week-number key is still tried.
            int maxWeek = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
            if (maxWeek == weekNumber && siteData.exceptionMap.containsKey("6:" + weekDay)) {
                return siteData.exceptionMap.get("6:" + weekDay);
            } else if (siteData.exceptionMap.containsKey(weekNumber + ":" + weekDay)) {
                return siteData.exceptionMap.get(weekNumber + ":" + weekDay);
            }
        }
        return siteData.getDayData(weekDay);
    }
    
    /**
     * Picks the special or base schedule for the calendar's date first, then the DayOH within that
     * schedule.
     */
    public static DayOH getActualDayOH(Calendar calendar, OHConf ohData) {
        OperationalHour oh = ohData.getActualOperationalHour(calendar);
        return getActualDayOH(calendar,oh);
    }

    /**
     * Convenience form with no preloaded schedule and no step log. It moves forward for a positive
     * amount and backward for a negative one.
     */
    public Long findTime(Long startTime, Long timeToMoveInMillis, Long siteId,Long groupID, boolean overRideOH, boolean overRideHolidays, boolean overRideWeekends) throws Exception  {
        return findTime(startTime,timeToMoveInMillis,siteId,groupID,overRideOH,overRideHolidays,overRideWeekends,false,null,null);
    }
    
    /**
     * Moves from startTime by timeToMoveInMillis of working time and returns the instant reached.
     * Each loop pass handles one date: it finds that date's working window and deducts breaks. It
     * then either uses up the window and steps to the next or previous date, or finishes inside
     * it. Non-working dates are stepped over. When dueByTimeLog is given, it receives a per-day
     * trace.
     */
    public Long findTime(Long startTime, Long timeToMoveInMillis, Long siteId,Long groupID, boolean overRideOH, boolean overRideHolidays, boolean overRideWeekends, boolean handleBeforeTime, OHConf ohData, JSONObject dueByTimeLog) throws Exception  {
        boolean canCalculateTimeLog = (dueByTimeLog != null);
        
        // 0 and -1 both mean no site; the time zone and holiday list are then looked up for null.
        if(siteId != null && (siteId == -1 || siteId==0)) {
            siteId = null;
        }
        
        if(ohData == null) {
            ohData = getAllOperationalHourData(siteId,groupID);
        }
        
        Long methodStartTime = System.currentTimeMillis();
        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() : start : {0}", new java.util.Date(methodStartTime));
        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() : startTime : " + startTime + ", timeToMoveInMs : " + timeToMoveInMillis + ", siteId : " + siteId + ", overrideOH : " 
                + overRideOH + ", overrideHolidays : " + overRideHolidays + ", overrideWeekends : " + overRideWeekends);
        Long dueByTime = 0L;
        
        GregorianCalendar cal = null;
        // A null zone makes Calendar.getInstance(Locale) use the JVM default zone.
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);

        // Same value as the class constant, held in a local.
        long DAY_IN_MILLIS = (24 * 60 * 60 * 1000);
        LOGGER.log(Level.FINE, "SLAUtil.findTime() : time zone for site : {0}",timeZone);
        if (timeZone != null) {
            cal = (GregorianCalendar) Calendar.getInstance(timeZone, Locale.US);
        } else {
            cal = (GregorianCalendar) Calendar.getInstance(Locale.US);
        }
        cal.setTimeInMillis(startTime);
        TimeZone appliedTimeZone = cal.getTimeZone();
        LOGGER.log(Level.FINE, "SLAUtil.findTime() : time zone applied for calculation(could be either the site's time zone OR timezone of server) : {0}", appliedTimeZone);
        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() : calculation start time in cal : " + cal);
        boolean beforeTime = false;
        if(timeToMoveInMillis<0) {
            // A negative time to move gives a resulting time behind the start time instead of ahead of it.
            handleBeforeTime = true;
        }
        // beforeTime is set only for a negative amount, so handleBeforeTime true with a positive
        // amount still moves forward. The magnitude then becomes a positive remainder.
        if(handleBeforeTime && timeToMoveInMillis<0) {
            beforeTime = true;
            timeToMoveInMillis *= -1; 
        }
        // deltaTime is the working time still to cover, and responseTime is the instant reached so
        // far. The loop ends once deltaTime is 0 or below.
        Long deltaTime = timeToMoveInMillis;
        Long responseTime = cal.getTimeInMillis();

        Boolean considerPrevDay = false;
        // Looks at yesterday first. After a 22:00–06:00 shift, a start at 03:00 still belongs to
        // yesterday's window, because yesterday's 06:00 closing placed on the start date is later
        // than 03:00.
        cal.add(Calendar.DATE, -1);
        DayOH prevDay = getActualDayOH(cal,ohData);
        if (prevDay.isOverflow() && !overRideOH) {
            long prevDayEndTime = getStartEndTimeInMillis(startTime, prevDay.getEndTimeHr(), prevDay.getEndTimeMn(), 0, timeZone);
            OperationalHour siteData = ohData.getActualOperationalHour(cal);
            // Yesterday's tail counts only when yesterday was itself a working day.
            if (prevDayEndTime > responseTime && checkIsWorking(siteData, cal, null, siteId, overRideHolidays, overRideWeekends)) {
                considerPrevDay = true;
            }
        }

        // The limit flag on the request in context, if any, is reset for this call.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null) {
            apiRequest.setTransientValue(IS_SLA_LIMIT_REACHED, false);
        }
        
        // Returns the calendar to the start date after the look back.
        cal.add(Calendar.DATE, 1);
        // Passes with counterdays 0 through 500 are allowed, so at most 501 date steps run before
        // giving up.
        int counterdays = 0; // for avoiding infinite loop. (If all days are non working days, it will go only for 500 days from
        // const day).
        JSONArray dayWiseSteps = new JSONArray();
        while (deltaTime > 0) {
            JSONObject currentDay = new JSONObject();
            currentDay.put("Remaining_hours", convertMillisecondsToTime(deltaTime));
            // The special or base schedule for the calendar's date. is24X7 only shapes the window
            // used to step over non-working dates.
            OperationalHour siteData = ohData.getActualOperationalHour(cal);
            boolean is24X7 = siteData.isRoundTheClock();
            if (counterdays <= 500) {
                /*************************************
                 * Checking for working day check start***************************************
                 */
                boolean isWorkingDay = checkIsWorking(siteData, cal, null, siteId, overRideHolidays, overRideWeekends);
                
                // A start inside yesterday's overflow tail is handled as a working pass even when
                // today is not a working day.
                if (considerPrevDay||isWorkingDay) {
                    DayOH dayOH = null;
                    // The calendar moves back to yesterday here and stays there, so the later
                    // one-day move forward lands on today again.
                    if (considerPrevDay) {
                        cal.add(Calendar.DATE, -1);
                        dayOH = getActualDayOH(cal,ohData);
                    } else {
                        // Uses the schedule already chosen for this date.
                        dayOH = getActualDayOH(cal,siteData);
                    }
                    int startTimeHrs,startTimeMins,endTimeHrs,endTimeMins,endTimeSecs;
                    // Overridden hours or a full day use 00:00:00 to 23:59:59, which
                    // getStartEndTimeInMillis turns into the day's last millisecond.
                    if(overRideOH || dayOH.getIsFullDay()) {
                        startTimeHrs = 0;
                        startTimeMins = 0;
                        endTimeHrs = 23;
                        endTimeMins = 59;
                        endTimeSecs = 59;
                    } else {
                        startTimeHrs = dayOH.getStartTimeHr();
                        startTimeMins = dayOH.getStartTimeMn();
                        endTimeHrs = dayOH.getEndTimeHr();
                        endTimeMins = dayOH.getEndTimeMn();
                        endTimeSecs = 0;
                    }
                    // Forward, the window is placed on responseTime's date, one day earlier for
                    // yesterday's tail; backward, it is placed on the calendar's date. Example:
                    // 09:00–18:00 with responseTime at 10:30 gives a window from 09:00 to 18:00 on
                    // that date.
                    long cur_day_sTime = getStartEndTimeInMillis(beforeTime? cal.getTimeInMillis() : (responseTime - (considerPrevDay ? DAY_IN_MILLIS : 0)), startTimeHrs, startTimeMins, 0, timeZone);
                    long cur_day_eTime = getStartEndTimeInMillis(beforeTime? cal.getTimeInMillis() : (responseTime - (considerPrevDay ? DAY_IN_MILLIS : 0)), endTimeHrs, endTimeMins, endTimeSecs, timeZone);
                    // An overflow window closes on the next date, e.g. 22:00 to 06:00 the
                    // following morning.
                    if (dayOH.isOverflow() && !overRideOH) {
                        cur_day_eTime += DAY_IN_MILLIS;
                    }
                    considerPrevDay = false;
                    // Backward mode checks the previous date. If that date's shift runs past
                    // midnight, today's window start is raised to its closing, so its tail is not
                    // counted as today's time. In both branches the calendar ends on today again.
                    if(beforeTime) {
                        //moving to previous day
                        moveAndSetTimeInCalendar(cal, -1, endTimeHrs, endTimeMins, endTimeSecs);
                        DayOH preDayOhData = getActualDayOH(cal,ohData);
                        
                        //Previous day overlapping in overflow case
                        if(!overRideOH && preDayOhData.isOverflow()) {
                            moveAndSetTimeInCalendar(cal, 1, preDayOhData.getEndTimeHr(), preDayOhData.getEndTimeMn(), endTimeSecs);
                            if(cur_day_sTime < cal.getTimeInMillis()) {
                                cur_day_sTime = cal.getTimeInMillis();
                            }
                        } else {
                            cal.add(Calendar.DATE, 1);
                        }
                    }
                    currentDay.put("Current_day", cal.getTimeInMillis());
                
                    // responseTime is past today's closing. Backward, the walk starts from the
                    // closing. Forward, nothing is left today, so the walk jumps to the next
                    // date's opening, never earlier than today's closing, and the date is logged
                    // with no available time.
                    if (responseTime > cur_day_eTime) {
                        if(beforeTime) {
                            responseTime = cur_day_eTime;
                        } else {
                            // The next date's own opening replaces today's times unless hours are
                            // overridden.
                            moveAndSetTimeInCalendar(cal, 1, startTimeHrs, startTimeMins, 0);
                            DayOH nextDayOhData = getActualDayOH(cal,ohData);
                            if(!overRideOH) {
                                setTimeInCalendar(cal, nextDayOhData.getStartTimeHr(), nextDayOhData.getStartTimeMn(), 0);
                            }
                            responseTime = cal.getTimeInMillis();
                            if (responseTime < cur_day_eTime) {
                                responseTime = cur_day_eTime;
                            }
                            //Adding zero time for available working hours as the time is not falling under the operational hours
                            currentDay.put("Available_hours", "00:00:00");
                            currentDay.put("Remaining_hours", convertMillisecondsToTime(deltaTime));
                            dayWiseSteps.put(currentDay);
                        }
                    } else {
                        // responseTime is before today's opening. Forward, the walk starts at the
                        // opening. Backward, nothing lies before it today, so the walk moves to
                        // the previous date's closing, and that date's opening becomes the window
                        // start.
                        if (responseTime < cur_day_sTime) {
                            if(beforeTime) {
                                //moving to previous day
                                moveAndSetTimeInCalendar(cal, -1, endTimeHrs, endTimeMins, endTimeSecs);
                                DayOH preDayOhData = getActualDayOH(cal,ohData);
                                if(!overRideOH) {
                                    setTimeInCalendar(cal, preDayOhData.getEndTimeHr(), preDayOhData.getEndTimeMn(), (preDayOhData.isFullDay?59:0));
                                }
                                responseTime = cal.getTimeInMillis();
                                cur_day_sTime = getStartEndTimeInMillis(cal.getTimeInMillis(), preDayOhData.getStartTimeHr(), preDayOhData.getStartTimeMn(), 0, timeZone);
                            } else {
                                responseTime = cur_day_sTime;
                            }
                        }
                        // Working time left in the window before breaks: forward from responseTime
                        // to closing, backward from opening to responseTime.
                        long cur_oper_time = beforeTime?(responseTime - cur_day_sTime) : (cur_day_eTime - responseTime);
                        // Adjusting the operational time for break hours
                        int dayStartTime = dayOH.getStartTimeHr()*60+dayOH.getStartTimeMn();
                        boolean nextDay = false;
                        if(!overRideOH){
                            // Places each break on the window's date, in break order. Once one
                            // break is pushed to the next date, all later ones follow. A break
                            // crossing midnight ends on the next date. In an overflow day, a break
                            // starting earlier in the clock than the opening lies wholly on the
                            // next date, e.g. 02:00 in a 22:00–06:00 day.
                            for(BreakConf breakConf : dayOH.breakDetails){
                                long breakStartTime = getStartEndTimeInMillis(beforeTime? cal.getTimeInMillis():responseTime, breakConf.getBreakStartTimeHr(), breakConf.getBreakStartTimeMn(), 0, timeZone);
                                long breakEndTime = getStartEndTimeInMillis(beforeTime? cal.getTimeInMillis():responseTime, breakConf.getBreakEndTimeHr(), breakConf.getBreakEndTimeMn(), 0, timeZone);
                                long currBrStartTime = breakConf.getBreakStartTimeHr()*60+breakConf.getBreakStartTimeMn();
                                if (nextDay) {
                                    //if previous break falls in next day. This break will also fall in next day
                                    breakStartTime += DAY_IN_MILLIS;
                                    breakEndTime += DAY_IN_MILLIS;
                                } else if(dayOH.isOverflow() && breakConf.isOverflow()) {
                                    //Case where both day is overflow and break hours are overflow
                                    breakEndTime += DAY_IN_MILLIS;
                                    nextDay = true;
                                } else if(dayOH.isOverflow() && dayStartTime>currBrStartTime) {
                                    //Case where only day is overflow
                                    breakStartTime += DAY_IN_MILLIS;
                                    breakEndTime += DAY_IN_MILLIS;
                                    nextDay = true;
                                }
                                // Backward, a break that starts before the window is ignored. A
                                // break wholly before responseTime is deducted in full, and a
                                // break containing responseTime only up to it.
                                if(beforeTime) {
                                    if(breakStartTime < cur_day_sTime) {
                                        //break is before the day start time
                                        continue;
                                    } else if (responseTime >= breakEndTime) {
                                        // Current time falls after break hours
                                        cur_oper_time -= breakConf.getBreakTimeInMillis();
                                    } else if (responseTime > breakStartTime && responseTime < breakEndTime) {
                                        // Current time falls within the break hours
                                        cur_oper_time -= (responseTime-breakStartTime);
                                    }
                                } else {
                                    // Forward, a break still ahead is deducted in full, and a
                                    // break containing responseTime only for its remaining part.
                                    // For example, responseTime 13:20 inside a 13:00–14:00 break
                                    // deducts 40 minutes.
                                    if (responseTime <= breakStartTime) {
                                        // Current time falls before break hours
                                        cur_oper_time -= breakConf.getBreakTimeInMillis();
                                    } else if (responseTime > breakStartTime && responseTime < breakEndTime) {
                                        // Current time falls within the break hours
                                        cur_oper_time -= (breakEndTime-responseTime);
                                    }
                                }
                            }
                        }
                        // More remains than today offers, so today's available time is used up and
                        // the walk steps one date.
                        if (deltaTime > cur_oper_time) {
                            // Enter next day
                            deltaTime = deltaTime - cur_oper_time;
                            if(beforeTime) {
                                //moving to previous day
                                moveAndSetTimeInCalendar(cal, -1, endTimeHrs, endTimeMins, endTimeSecs);
                                DayOH preDayOhData = getActualDayOH(cal,ohData);
                                if(!overRideOH) {
                                    setTimeInCalendar(cal, preDayOhData.getEndTimeHr(), preDayOhData.getEndTimeMn(), (preDayOhData.isFullDay?59:0));
                                }
                                responseTime = cal.getTimeInMillis();
                                // An overflow shift of the previous date closes on today's date,
                                // so one day is added to its closing.
                                if(!overRideOH && preDayOhData.isOverflow()) {
                                    responseTime = responseTime + DAY_IN_MILLIS;
                                }
                            } else {
                                //moving to next day
                                moveAndSetTimeInCalendar(cal, 1, startTimeHrs, startTimeMins, 0);
                                DayOH nextDayOhData = getActualDayOH(cal,ohData);
                                if(!overRideOH) {
                                    setTimeInCalendar(cal, nextDayOhData.getStartTimeHr(), nextDayOhData.getStartTimeMn(), 0);
                                }
                                responseTime = cal.getTimeInMillis();
                                // Keeps the walk from going backward when today's overflow closing
                                // is later than the next date's opening.
                                if (responseTime < cur_day_eTime) {
                                    responseTime = cur_day_eTime;
                                }
                            }
                            currentDay.put("Available_hours", convertMillisecondsToTime(cur_oper_time));
                            dayWiseSteps.put(currentDay);
                            
                        } else {
                            // This is the day where the current time falls and required time is within the same day
                            nextDay = false;
                            // Finishing today. Instead of shrinking the window, deltaTime is
                            // stretched by each break the target would cross, so the end lands
                            // after those breaks. Example: responseTime 12:00, two hours left and
                            // a 13:00–14:00 break; 14:00 passes 13:00, so deltaTime grows to three
                            // hours and the result is 15:00.
                            if(!overRideOH){
                                for(BreakConf breakConf : dayOH.breakDetails){
                                    long breakStartTime = getStartEndTimeInMillis(beforeTime? cal.getTimeInMillis():responseTime, breakConf.getBreakStartTimeHr(), breakConf.getBreakStartTimeMn(), 0, timeZone);
                                    long breakEndTime = getStartEndTimeInMillis(beforeTime? cal.getTimeInMillis():responseTime, breakConf.getBreakEndTimeHr(), breakConf.getBreakEndTimeMn(), 0, timeZone);
                                    long currBrStartTime = breakConf.getBreakStartTimeHr()*60+breakConf.getBreakStartTimeMn();
                                    if (nextDay) {
                                        //if previous break falls in next day. This break will also fall in next day
                                        breakStartTime += DAY_IN_MILLIS;
                                        breakEndTime += DAY_IN_MILLIS;
                                    } else if(dayOH.isOverflow() && breakConf.isOverflow()) {
                                        //Case where both day is overflow and break hours are overflow
                                        breakEndTime += DAY_IN_MILLIS;
                                        nextDay = true;
                                    } else if(dayOH.isOverflow() && dayStartTime>currBrStartTime) {
                                        //Case where only day is overflow
                                        breakStartTime += DAY_IN_MILLIS;
                                        breakEndTime += DAY_IN_MILLIS;
                                        nextDay = true;
                                    }
                                    // Backward, a break between the target and responseTime
                                    // stretches deltaTime by its full length; a break containing
                                    // responseTime stretches it by the part already elapsed.
                                    if(beforeTime) {
                                        if (responseTime >= breakEndTime && ((responseTime - deltaTime) < breakEndTime)) {
                                            // Current time falls after break hours
                                            deltaTime = deltaTime + breakConf.getBreakTimeInMillis();
                                        } else if (responseTime<breakEndTime && responseTime > breakStartTime) {
                                            deltaTime = deltaTime + (responseTime-breakStartTime);
                                        }
                                    } else {
                                        // The crossing test uses deltaTime as already stretched by
                                        // earlier breaks, so consecutive breaks in one afternoon
                                        // are each counted.
                                        if (responseTime <= breakStartTime && (responseTime + deltaTime) > breakStartTime) {
                                            // Current time falls before break hours
                                            deltaTime = deltaTime + breakConf.getBreakTimeInMillis();
                                        } else if (responseTime > breakStartTime && responseTime < breakEndTime) {
                                            // Current time falls within the break hours
                                            deltaTime = deltaTime + (breakEndTime-responseTime);
                                        }
                                    }
                                }
                            }
                            // Final instant; setting deltaTime to -1 ends the loop.
                            responseTime = beforeTime?responseTime-deltaTime:responseTime+deltaTime;
                            currentDay.put("Available_hours", convertMillisecondsToTime(cur_oper_time));
                            dayWiseSteps.put(currentDay);
                            deltaTime = -1L;
                        }
                    }
                } else {
                    //Non working day case, then directly moving to the adjacent day
                    int startTimeHrs,startTimeMins,endTimeHrs,endTimeMins,endTimeSecs;
                    // Stepping over a non-working date. The window here only positions the
                    // calendar, and no working time is used up.
                    if(!overRideOH && !is24X7) {
                        DayOH dayOH = getActualDayOH(cal,siteData);
                        startTimeHrs = dayOH.getStartTimeHr();
                        startTimeMins = dayOH.getStartTimeMn();
                        endTimeHrs = dayOH.getEndTimeHr();
                        endTimeMins = dayOH.getEndTimeMn();
                        endTimeSecs = dayOH.getIsFullDay() ? 59 : 0;
                    } else {
                        startTimeHrs = 0;
                        startTimeMins = 0;
                        endTimeHrs = 23;
                        endTimeMins = 59;
                        endTimeSecs = 59;
                    }
                    // Backward, the walk lands on the previous date's closing, one day later for
                    // an overflow shift.
                    if(beforeTime) {
                        //moving to previous day
                        moveAndSetTimeInCalendar(cal, -1, endTimeHrs, endTimeMins, endTimeSecs);
                        DayOH preDayOhData = getActualDayOH(cal,ohData);
                        if(!overRideOH) {
                            setTimeInCalendar(cal, preDayOhData.getEndTimeHr(), preDayOhData.getEndTimeMn(), (preDayOhData.isFullDay?59:0));
                        }
                        responseTime = cal.getTimeInMillis();
                        if(!overRideOH && preDayOhData.isOverflow()) {
                            responseTime = responseTime + DAY_IN_MILLIS;
                        }
                    } else {
                        // Forward, the date is logged as non-working and the walk moves to the
                        // next date's opening.
                        currentDay.put("Current_day", cal.getTimeInMillis());
                        currentDay.put("is_non_working", true);
                        dayWiseSteps.put(currentDay);
                        //moving to next day
                        moveAndSetTimeInCalendar(cal, 1, startTimeHrs, startTimeMins, 0);
                        DayOH nextDayOhData = getActualDayOH(cal,ohData);
                        if(!overRideOH) {
                            setTimeInCalendar(cal, nextDayOhData.getStartTimeHr(), nextDayOhData.getStartTimeMn(), 0);
                        }
                        responseTime = cal.getTimeInMillis();
                    }
                }
                // Forward mode keeps the calendar on responseTime. Backward mode positions the
                // calendar itself inside each branch.
                if(!beforeTime) {
                    cal.setTimeInMillis(responseTime);
                }
                counterdays++;
            } else {
                LOGGER.log(Level.SEVERE, "Unable to find response time -counter crossed 500. DueBy time obtained so far is {0}", dueByTime);
                // Limit reached. The flag tells later code on this request that the value below is
                // the point reached so far, not a finished target.
                if (apiRequest != null) {
                    apiRequest.setTransientValue(IS_SLA_LIMIT_REACHED, true);
                }
                break;

            }
        }
        // Also reached when the date limit stopped the walk, in which case the instant reached so
        // far is returned.
        dueByTime = responseTime;
        
        LOGGER.log(Level.INFO, "OperationalHourUtil.findTime() : after final adjustment... Calculated Date(final) : " + new java.util.Date(cal.getTimeInMillis()));
        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() : final time : " + cal);
        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() end : " + System.currentTimeMillis() + "\nDuration for SLAUtil.addTime() : " 
                + (System.currentTimeMillis() - methodStartTime));
        
        // The trace lists each date's step, the site ID (-1 for none) with the zone used, and the
        // current version IDs of every special schedule in ohData, whether or not a pass used it.
        if (canCalculateTimeLog) {
            dueByTimeLog.put("day_wise_calculations", dayWiseSteps);
            dueByTimeLog.put("site_details", new JSONObject().put("id",siteId!=null?siteId:-1).put("time_zone", appliedTimeZone.getID()));
            JSONArray specialOHVersionID = new JSONArray();
            if(!ohData.getSpecialOH().isEmpty()) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHourVersions"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "IS_CURRENT_VERSION"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "VERSIONID"));
                // Selects version rows of the listed special schedules that are flagged current,
                // giving one ID for each schedule that has such a row.
                Criteria sohCriteria = new Criteria(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"),
                    ohData.getSpecialOH().stream().map(oh -> oh.getOhID()).toArray(), 8);
                Criteria currentVerionsCriteria = new Criteria(Column.getColumn("OperationalHourVersions", "IS_CURRENT_VERSION"), true, 0);
                sql.setCriteria(sohCriteria.and(currentVerionsCriteria));
                DataObject associationDO = DataAccessUtil.getInstance().get(sql);
                if (associationDO.containsTable("OperationalHourVersions")) {
                    Iterator itr = associationDO.getRows("OperationalHourVersions");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long versionId = row.getLong("VERSIONID");
                        specialOHVersionID.put(versionId);
                    }
                }
            }
            dueByTimeLog.put("special_operational_hour_versionIds",specialOHVersionID);
        }
        
        return dueByTime;
    }
    
    /**
     * Shifts the calendar by whole dates, then sets the time of day.
     */
    private void moveAndSetTimeInCalendar(Calendar calendar, int noDaysToMove, int timeHrs, int timeMin, int timeSec) {
        calendar.add(Calendar.DATE, noDaysToMove);
        setTimeInCalendar(calendar, timeHrs, timeMin, timeSec);
    }
    
    /**
     * 23:59:59 gets 999 ms, so a day window ends on its last millisecond; every other time gets 0
     * ms.
     */
    private void setTimeInCalendar(Calendar calendar, int timeHrs, int timeMin, int timeSec) {
        calendar.set(Calendar.HOUR_OF_DAY, timeHrs);
        calendar.set(Calendar.MINUTE, timeMin);
        calendar.set(Calendar.SECOND, timeSec);
        if(timeHrs==23 && timeMin==59 && timeSec==59) {
            calendar.set(Calendar.MILLISECOND, 999);
        } else {
            calendar.set(Calendar.MILLISECOND, 0);
        }
    }
    
    /**
     * Form that never overrides weekends.
     */
    public boolean checkIsWorking(OperationalHour oh, Calendar dateToCheck, DataObject holidayDO, Long siteId, boolean overrideHolidays) throws Exception {
        return checkIsWorking(oh,dateToCheck,holidayDO,siteId,overrideHolidays,false);        
    }
    
    /**
     * Loads the site's holiday DataObject when none is passed, then applies the week-day and
     * holiday rules of isCurrentDayWorkingDay to the calendar's date.
     */
    public boolean checkIsWorking(OperationalHour oh, Calendar dateToCheck, DataObject holidayDO, Long siteId, boolean overrideHolidays, boolean overrideWeekends) throws Exception {
        if(holidayDO==null) {
            holidayDO = ServiceDeskUtil.getInstance().getHolidayDO(siteId);
        }
        return isCurrentDayWorkingDay(dateToCheck,holidayDO,oh,overrideHolidays,overrideWeekends);
    }

    /**
     * Returns the instant of the given time of day on the date calTime falls on in tz, or in the
     * JVM default zone when tz is null. For example, calTime at 15:20 on a given date with 9:00:00
     * gives 09:00:00.000 on that date.
     */
    public long getStartEndTimeInMillis(long calTime, int timeHrs, int timeMin, int timeSec, TimeZone tz) throws Exception {
        Calendar cal = null;
        if (tz != null) {
            cal = (GregorianCalendar) Calendar.getInstance(tz, Locale.US);
        } else {
            cal = (GregorianCalendar) Calendar.getInstance(Locale.US);
        }
        cal.setTimeInMillis(calTime);
        cal.set(Calendar.HOUR_OF_DAY, timeHrs);
        cal.set(Calendar.MINUTE, timeMin);
        cal.set(Calendar.SECOND, timeSec);
        if(timeHrs==23 && timeMin==59 && timeSec==59) {
            cal.set(Calendar.MILLISECOND, 999);
        } else {
            cal.set(Calendar.MILLISECOND, 0);
        }
        return cal.getTimeInMillis();
    }
    
    /**
     * Same as the zone form, but sets the fields on the calendar passed in, which is left changed.
     */
    public static long getStartEndTimeInMillis(Calendar cal, int timeHrs, int timeMin, int timeSec) {
        cal.set(Calendar.HOUR_OF_DAY, timeHrs);
        cal.set(Calendar.MINUTE, timeMin);
        cal.set(Calendar.SECOND, timeSec);
        if(timeHrs==23 && timeMin==59 && timeSec==59) {
            cal.set(Calendar.MILLISECOND, 999);
        } else {
            cal.set(Calendar.MILLISECOND, 0);
        }
        return cal.getTimeInMillis();
    }
    
    /**
     * Form without the per-segment log.
     */
    public long getWorkingHoursDeltaTime(long createdTime, long completedTime, Long siteId, Long groupID, boolean overrideOH, boolean overrideWeekends, boolean overrideHoliday, OHConf ohData) throws Exception {
        return getWorkingHoursDeltaTime(createdTime,completedTime,siteId,groupID,overrideOH,overrideWeekends,overrideHoliday,ohData,null);
    }
    
    /**
     * Measures working time between createdTime and completedTime. With special schedules, the
     * span is cut into segments by walking the sorted list, and each segment is measured with one
     * schedule. Otherwise the whole span uses the base schedule. When onHoldCalculation is given,
     * one entry with both ends and the total as HH:MM:SS is appended.
     */
    public long getWorkingHoursDeltaTime(long createdTime, long completedTime, Long siteId, Long groupID, boolean overrideOH, boolean overrideWeekends, boolean overrideHoliday, OHConf ohData, JSONArray onHoldCalculation)
            throws Exception {
        LOGGER.log(Level.FINE, "Inside getWorkingHoursDeltaTime - startTime : {0} endTime : {1} site : {2} group : {3}", new Object[] { createdTime, completedTime, siteId, groupID });
        if (siteId != null && (siteId == -1 || siteId == 0)) {
            siteId = null;
        }
        if (ohData == null) {
            ohData = getAllOperationalHourData(siteId, groupID);
        }
        JSONObject onHoldObject = new JSONObject();
        if(onHoldCalculation != null) {
            onHoldObject.put(START_TIME, convertEpochToDateTime(createdTime));
            onHoldObject.put(END_TIME, convertEpochToDateTime(completedTime));
        }
        if (ohData.getSpecialOH() != null && !ohData.getSpecialOH().isEmpty()) {
            long diff = 0;
            TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
            Calendar calendar = DateTime.getCalendarInstance(timeZone);
            //Convert millis to local date
            calendar.setTimeInMillis(createdTime);
            // curDate is the date on which the next segment starts, in the site's zone.
            LocalDate curDate = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
            Boolean checkStartPrev = false;
            Boolean processed = false;
            long startTime = createdTime;
            int index = 0;
            // Each pass ends one segment at endTime and starts the next one there, so segments
            // never overlap.
            while (startTime < completedTime) {
                long endTime = 0;
                OperationalHour siteOH = null;
                if (index < ohData.getSpecialOH().size()) {
                    siteOH = ohData.getSpecialOH().get(index);
                    //soh data available
                    LocalDate startDate = siteOH.getStartDate();
                    LocalDate endDate = siteOH.getEndDate();
                    HashMap<String,LocalDate> modifiedDates = new HashMap<String,LocalDate>();
                    // When reported, the recurrence-adjusted bounds for curDate's year replace the
                    // stored ones.
                    boolean isDateInRange = checkGivenDateIsInRange(startDate, endDate, curDate,siteOH.getIsRecurring(),modifiedDates);
                    //fetching the month and day correction to get actual date for the year to avoid leap year and date changes found earlier
                    if(modifiedDates!=null && modifiedDates.containsKey("start_date") && modifiedDates.containsKey("end_date")) {
                        startDate = modifiedDates.get("start_date");
                        endDate = modifiedDates.get("end_date");
                    }
                    //Processing for the case where soh is unavailable for the day or it in startdate or in the middle
                    if (isDateInRange) {
                        //If date in range then set the day as end of day
                        calendar.set(endDate.getYear(), endDate.getMonthValue() - 1, endDate.getDayOfMonth());
                        // curDate lies inside this special range, so the segment runs with this
                        // schedule up to the closing of its end date. For an overflow shift that
                        // closing is on the next date. A day that is neither overflow nor full day
                        // is passed through DateTime.getDayEndTime.
                        DayOH endDay = getActualDayOH(calendar, siteOH);
                        //if not having overflow, will use startend
                        endTime = getStartEndTimeInMillis(calendar, endDay.getEndTimeHr(), endDay.getEndTimeMn(), endDay.getIsFullDay() ? 59 : 0);
                        if (endDay.isOverflow()) {
                            endTime += DAY_IN_MILLIS;
                        } else if (!endDay.getIsFullDay()) {
                            endTime = DateTime.getDayEndTime(endTime, timeZone);
                        }
                        // The next segment starts the day after the range, and its start may sit
                        // in this range's last overflow shift, so checkStartPrev is set.
                        index++;
                        curDate = endDate.plusDays(1);
                        //All SOH start date will fall in previous day
                        checkStartPrev = true;
                        processed = true;
                    } else if (curDate.compareTo(startDate) < 0) {
                        // curDate is before this range. The gap up to the range's first opening is
                        // measured with the base schedule. The index stays the same, so the next
                        // pass enters the range.
                        calendar.set(startDate.getYear(), startDate.getMonthValue() - 1, startDate.getDayOfMonth());
                        DayOH startDay = getActualDayOH(calendar, siteOH);
                        endTime = getStartEndTimeInMillis(calendar, startDay.getStartTimeHr(), startDay.getStartTimeMn(), startDay.getIsFullDay() ? 59 : 0);
                        curDate = startDate.plusDays(1);
                        siteOH = ohData.getBaseOperationalHours();
                        // The first segment checks the previous day's overflow tail; later gap
                        // segments do so only while no range has been processed.
                        checkStartPrev = !processed;
                    } else {
                        // A range already past for curDate is skipped.
                        index++;
                        continue;
                    }
                } else {
                    //soh data not available
                    checkStartPrev = !processed;
                    // After the last special range, the rest of the span uses the base schedule.
                    endTime = completedTime;
                    siteOH = ohData.getBaseOperationalHours();
                }
                // Segments are clipped to completedTime.
                if (endTime > completedTime) {
                    endTime = completedTime;
                }
                diff += getWorkingHoursDeltaTime(startTime, endTime, siteId, groupID,checkStartPrev, overrideOH, overrideWeekends, overrideHoliday, siteOH, ohData);
                startTime = endTime;
            }
            if(onHoldCalculation != null) {
                onHoldObject.put(OPERATIONAL_HOURS, convertMillisecondsToTime(diff));
                onHoldCalculation.put(onHoldObject);
            }
            return diff;
        } else {
            //not soh case. Using regular way
            long diffTime = getWorkingHoursDeltaTime(createdTime, completedTime, siteId, groupID, true, overrideOH, overrideWeekends, overrideHoliday, ohData.getBaseOperationalHours(), ohData);
            if(onHoldCalculation != null) {
                onHoldObject.put(OPERATIONAL_HOURS, convertMillisecondsToTime(diffTime));
                onHoldCalculation.put(onHoldObject);
            }
            return diffTime;
        }
    }
    
    /**
     * Working time in one segment under appliedOH. It counts every date from the created date's
     * opening to the completed date's closing and sums each date's work time. It then removes the
     * part of the first date before createdTime and of the last date after completedTime, and
     * subtracts holidays. The result is never negative and is cut to whole seconds, e.g. 1,234,567
     * becomes 1,234,000.
     */
    private long getWorkingHoursDeltaTime(long createdTime, long completedTime, Long siteId,Long groupID, Boolean checkStartPreviousDay, boolean overrideOH, boolean overrideWeekends, boolean overrideHolidays, OperationalHour appliedOH, OHConf ohData) throws Exception {
        LOGGER.log(Level.INFO, "in getNewWorkingTimeDifference >>> completedTime : {0}| createdTime : {1}| site : {2} ", new Object[] {
                new java.util.Date(completedTime), new java.util.Date(createdTime), siteId });
        long diff = 0L;
        boolean createdTimePrevDay = false;
        boolean completedTimePrevDay = false;
        // An empty or reversed span yields 0.
        if (completedTime > createdTime) {
            //checking if all the override rules are applied then normal calendar diff logic is used
            if(overrideOH && overrideWeekends && overrideHolidays) {
                LOGGER.log(Level.FINE, "All overriding rules are enabled. Hence it will be calendar subtract");
                diff = (completedTime - createdTime);
            } else {
                TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
                Calendar cal = DateTime.getCalendarInstance(timeZone);
                
                cal.setTimeInMillis(createdTime);
                int weekDay = cal.get(Calendar.DAY_OF_WEEK);
                
                // Weekly template of the created date; exception rules and special schedules are
                // not applied to this first placement.
                DayOH day = appliedOH.getDayData(weekDay);
                long createdDayStartTime = 0L;
                long createdDayStartHours = 0L;
                // A created time inside yesterday's overflow tail starts the span at yesterday's
                // opening. For example, Tue 03:00 after a Mon 22:00–06:00 shift gives Mon 22:00.
                if(!overrideOH && checkStartPreviousDay){
                    cal.add(Calendar.DATE, -1);
                    DayOH prevDay = getActualDayOH(cal,ohData);
                    if (prevDay.isOverflow()) {
                        long prevDayEndTime = getStartEndTimeInMillis(createdTime, prevDay.getEndTimeHr(), prevDay.getEndTimeMn(), 0, timeZone);
                        if (prevDayEndTime > createdTime) {
                            LOGGER.log(Level.FINE, "Overflow case : Created time falls within previous day end time");
                            createdDayStartTime = getStartEndTimeInMillis(createdTime, prevDay.getStartTimeHr(), prevDay.getStartTimeMn(), 0, timeZone);
                            createdDayStartTime -= DAY_IN_MILLIS;
                            // Opening time of day in milliseconds, compared later with the closing
                            // time of day to correct the date count.
                            createdDayStartHours = (prevDay.getStartTimeHr()*60*60*1000)+(prevDay.getStartTimeMn() * 60 * 1000);
                            createdTimePrevDay = true;
                        }
                    }
                }
                
                // Otherwise the span starts at the created date's opening, or at midnight with
                // overridden hours.
                if (createdDayStartTime == 0) {
                    createdDayStartTime = getStartEndTimeInMillis(createdTime, overrideOH ? 0 : day.getStartTimeHr(), overrideOH ? 0 : day.getStartTimeMn(), 0, timeZone);
                    createdDayStartHours = (day.getStartTimeHr()*60*60*1000) + (day.getStartTimeMn() * 60 * 1000); //Converting the day start time in milliseconds
                }
                
                cal.setTimeInMillis(completedTime);
                weekDay = cal.get(Calendar.DAY_OF_WEEK);
                day = appliedOH.getDayData(weekDay);
                
                long completedDayEndTime = 0L;
                long completedDayEndHours = 0L;
                // A completed time inside yesterday's overflow tail, up to and including its
                // closing, ends the span at that closing and uses yesterday's DayOH for the last
                // date.
                if(!overrideOH) {
                    cal.add(Calendar.DATE, -1);
                    DayOH prevDay = getActualDayOH(cal,ohData);
                    if (prevDay.isOverflow()) {
                        long prevDayEndTime = getStartEndTimeInMillis(completedTime, prevDay.getEndTimeHr(), prevDay.getEndTimeMn(), 0, timeZone);
                        if (prevDayEndTime >= completedTime) {
                            LOGGER.log(Level.FINE, "Overflow case : Completed time falls within previous day end time");
                            completedDayEndTime = prevDayEndTime;
                            completedDayEndHours = (prevDay.getEndTimeHr() * 60 * 60 * 1000) + (prevDay.getEndTimeMn() * 60 * 1000);
                            completedTimePrevDay = true;
                            day = prevDay;
                        }
                    }
                }
                
                // Otherwise the span ends at the completed date's closing: 23:59:59.999 for
                // overridden hours or a full day, the closing minute otherwise, and one day later
                // for an overflow shift.
                if (completedDayEndTime == 0) {
                    completedDayEndTime = getStartEndTimeInMillis(completedTime, overrideOH ? 23 : day.getEndTimeHr(), overrideOH ? 59 : day.getEndTimeMn(), (!overrideOH&&!day.getIsFullDay())?0:59, timeZone);
                    if(day.isOverflow() && !overrideOH) {
                        completedDayEndTime += DAY_IN_MILLIS;
                    }
                    completedDayEndHours = (day.getEndTimeHr() * 60 * 60 * 1000) + (day.getEndTimeMn() * 60 * 1000);
                }
                
                // Number of dates spanned. For example, Mon 09:00 to Wed 18:00 is 57 hours: floor
                // 2 plus 1 gives 3 dates. These are then split into whole weeks and leftover
                // dates.
                long diffInDays = ((completedDayEndTime - createdDayStartTime) / DAY_IN_MILLIS) + 1;
                long weeks = diffInDays / 7;
                int balDays = (int) (diffInDays % 7);
                LOGGER.log(Level.FINE, "Key factors : diffInDays : {0} , weeks : {1} , balDays : {2}", new Object[] {diffInDays, weeks, balDays });
                
                // When the last date closes earlier in the clock than the first one opens, the
                // floor loses a date. For example, Mon 09:00 to Wed 06:00 is 45 hours and gives 2,
                // while Mon, Tue and Wed are 3.
                if(!overrideOH && !day.isOverflow() && (completedDayEndHours<createdDayStartHours)) {
                    balDays++;
                }
                
                // An overflow last date already reaches into the following date. For example, Mon
                // 01:00 to the end of Tue's 22:00–05:00 shift on Wed 05:00 is 52 hours and gives
                // 3, while only Mon and Tue are meant.
                if(!overrideOH && day.isOverflow() && (completedDayEndHours>createdDayStartHours)) {
                    //Reduce balDays as it counts 1 extra for this
                    balDays--;
                }
                
                //Fetching the holiday data in a particular time frame
                long holidayTimeInMillis = 0;
                DataObject holidayDO = null;
                // Holidays come from the site's list between the span's first and last dates.
                if (!overrideHolidays) {
                    Calendar startCal = DateTime.getCalendarInstance(timeZone);
                    Calendar endCal = DateTime.getCalendarInstance(timeZone);
                    startCal.setTimeInMillis(createdDayStartTime);
                    endCal.setTimeInMillis(completedDayEndTime);
                    DataObject baseHolidayDO = ServiceDeskUtil.getInstance().getHolidayDO(siteId);
                    if(baseHolidayDO.containsTable("HolidayDefinition")) {
                        holidayDO = getHolidaysBetweenDate(siteId, groupID,startCal, endCal, baseHolidayDO);
                        if (holidayDO != null && holidayDO.containsTable("HolidayDefinition")) {
                            LOGGER.log(Level.FINE, "Holiday DO within date range for diff calculation is {0}", new Object[] { holidayDO });
                            Iterator<Row> iter = holidayDO.getRows("HolidayDefinition");
                            while (iter.hasNext()) {
                                Row r = iter.next();
                                // The column at index 2 is read as a Date and placed in a
                                // default-zone calendar to find its week day and DayOH.
                                Date dt = ((Date) r.get(2));
                                Calendar holidayCal = Calendar.getInstance();
                                holidayCal.setTimeInMillis(dt.getTime());
                                int dayOfWeek = holidayCal.get(Calendar.DAY_OF_WEEK);
                                
                                //Holiday on weekend then continue
                                if(appliedOH.getWeekEnds().contains(dayOfWeek) && !overrideWeekends) {
                                    continue;
                                }
                                if(!overrideOH && !overrideWeekends) {
                                    // A holiday removes that date's own work time, or a whole day
                                    // when hours or weekends are overridden, matching what the
                                    // weekly sum added for that date.
                                    holidayTimeInMillis += getActualDayOH(holidayCal,ohData).getWorkTimeInMillis();
                                } else {
                                    //Adding full day time in override weekends as it should be 24Hrs instead of normal operation time
                                    holidayTimeInMillis += DAY_IN_MILLIS;
                                }
                            }
                            LOGGER.log(Level.FINE, "Total holiday time in millis : {0}", new Object[] { holidayTimeInMillis });
                        }
                    }
                }
                
                //Calculate diff time for complete weeks
                long[] wk_count = { weeks, weeks, weeks, weeks, weeks, weeks, weeks };
                // Every week day occurs weeks times, and each leftover date adds one more, counted
                // from the first date's week day. For example, weeks 1 with 3 leftovers from a
                // Monday gives Mon, Tue and Wed 2 and the other days 1. The index is the Calendar
                // week day minus 1.
                cal.setTimeInMillis(createdDayStartTime);
                for (int i = 0; i < balDays; i++) {
                    wk_count[cal.get(Calendar.DAY_OF_WEEK) - 1] += 1;
                    cal.add(Calendar.DATE, 1);
                }
                LOGGER.log(Level.FINE, "Final week count array object after within time frame : {0}", new Object[] { Arrays.toString(wk_count) });
                // For each of the seven dates from the first date, the occurrences are visited 7
                // days apart. Each counted date's own DayOH, with special schedules and exceptions
                // applied, supplies its work time.
                for (int i = 1; i < 8; i++) {
                    cal.setTimeInMillis(createdDayStartTime);
                    if (i > 1) {
                        cal.add(Calendar.DATE, i - 1);
                    }
                    int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                    for (long j = wk_count[dayOfWeek - 1]; j > 0; j--) {
                        DayOH dayOH = getActualDayOH(cal,ohData);
                        //Adding only work days to the diff
                        long oneDayTimeInAweek = ((!overrideOH && !overrideWeekends) ? dayOH.getWorkTimeInMillis() : DAY_IN_MILLIS);
                        // Non-working dates add nothing unless weekends are overridden; in that
                        // case every date adds a whole day.
                        if(dayOH.getIsWorking() || overrideWeekends){
                            diff += oneDayTimeInAweek;
                        }
                        cal.add(Calendar.DATE, 7);
                    }
                }
                LOGGER.log(Level.FINE, "Diff time after complete week calculation : {0}", new Object[] { diff });

                //Adjustment for created day  time
                boolean isWorkingDay = false;
                // Removes the part of the first date before createdTime, measured from that date's
                // opening, or from yesterday's opening when the start sits in its overflow tail.
                cal.setTimeInMillis(createdTime-(createdTimePrevDay?DAY_IN_MILLIS:0));
                day = getActualDayOH(cal,ohData);
                createdDayStartTime = getStartEndTimeInMillis(createdTime-(createdTimePrevDay?DAY_IN_MILLIS:0), overrideOH ? 0 : day.getStartTimeHr(), overrideOH ? 0 : day.getStartTimeMn(), 0, timeZone);
                if (createdTime > createdDayStartTime) {
                    cal.setTimeInMillis(createdDayStartTime);
                    isWorkingDay = true;
                    // With both holidays and weekends overridden, the date counts as working
                    // without a check.
                    if(!overrideHolidays || !overrideWeekends) { //to avoid calling function when both overrideHolidays and overrideWeekends are true
                        isWorkingDay = isCurrentDayWorkingDay(cal, holidayDO, (createdTimePrevDay?ohData.getActualOperationalHour(cal):appliedOH), overrideHolidays, overrideWeekends);
                    }
                    if (isWorkingDay) {
                        long workTimePerDay = ((!overrideOH && !overrideWeekends) ? day.getWorkTimeInMillis() : DAY_IN_MILLIS);
                        long breakTimePerDay = ((!overrideOH && !overrideWeekends) ? day.getBreakTimeInMillis() : 0);
                        // createdTime is past the date's whole span of work plus breaks, so the
                        // date's full work time is removed.
                        if (createdTime >= (createdDayStartTime + workTimePerDay + breakTimePerDay)) {
                            diff -= workTimePerDay;                        
                        } else {
                            if(!overrideOH) {
                                boolean nextDay = false;
                                int dayStartTime = day.getStartTimeHr()*60+day.getStartTimeMn();
                                // Breaks already over at createdTime are added back in full, and a
                                // break containing it in part, because the elapsed clock time
                                // included them. Example: 09:00–18:00 with a 13:00–14:00 break and
                                // createdTime at 15:00 removes 6 hours minus 1, leaving 3 of the
                                // day's 8.
                                for(BreakConf breakConf : day.breakDetails){
                                    long createdDayBreakStartTime = getStartEndTimeInMillis(createdTime-(createdTimePrevDay?DAY_IN_MILLIS:0), breakConf.getBreakStartTimeHr(), breakConf.getBreakStartTimeMn(), 0, timeZone);
                                    long createdDayBreakEndTime = getStartEndTimeInMillis(createdTime-(createdTimePrevDay?DAY_IN_MILLIS:0), breakConf.getBreakEndTimeHr(), breakConf.getBreakEndTimeMn(), 0, timeZone);
                                    long currBrStartTime = breakConf.getBreakStartTimeHr()*60+breakConf.getBreakStartTimeMn();
                                    if (nextDay) {
                                        //if previous break falls in next day. This break will also fall in next day
                                        createdDayBreakStartTime += DAY_IN_MILLIS;
                                        createdDayBreakEndTime += DAY_IN_MILLIS;
                                    } else if(day.isOverflow() && breakConf.isOverflow()) {
                                        //Case where both day is overflow and break hours are overflow
                                        createdDayBreakEndTime += DAY_IN_MILLIS;
                                        nextDay = true;
                                    } else if(day.isOverflow() && dayStartTime>currBrStartTime) {
                                        //Case where only day is overflow
                                        createdDayBreakStartTime += DAY_IN_MILLIS;
                                        createdDayBreakEndTime += DAY_IN_MILLIS;
                                        nextDay = true;
                                    }
                                    if(createdTime >= createdDayBreakEndTime) {
                                        diff += breakConf.getBreakTimeInMillis();
                                    } else if (createdTime > createdDayBreakStartTime && createdTime < createdDayBreakEndTime) {
                                        diff += (createdTime-createdDayBreakStartTime);
                                    }
                                }
                            }
                            diff -= (createdTime - createdDayStartTime);
                        }
                    }
                }
                LOGGER.log(Level.FINE, "Diff after final adjustments with created time : {0}", new Object[] {diff });
                // Same trimming for the last date: the part after completedTime is removed.
                cal.setTimeInMillis(completedTime-(completedTimePrevDay?DAY_IN_MILLIS:0));
                day = getActualDayOH(cal,ohData);
                completedDayEndTime = getStartEndTimeInMillis(completedTime-(completedTimePrevDay?DAY_IN_MILLIS:0), overrideOH ? 23 : day.getEndTimeHr(), overrideOH ? 59 : day.getEndTimeMn(), (!overrideOH&&!day.getIsFullDay())?0:59, timeZone);
                if(day.isOverflow() && !overrideOH) {
                    completedDayEndTime += DAY_IN_MILLIS;
                }
                if (completedTime < completedDayEndTime) {
                    isWorkingDay = true;
                    if(!overrideOH) { //the working day check for end day is not done for override OH case as it is not needed
                        // The working-day test must look at the date the shift starts on. So an
                        // overflow closing is moved back one day for the test and restored
                        // afterwards.
                        if(day.isOverflow()) {
                            completedDayEndTime-=DAY_IN_MILLIS;
                        }
                        cal.setTimeInMillis(completedDayEndTime);
                        isWorkingDay = isCurrentDayWorkingDay(cal, holidayDO,(completedTimePrevDay?ohData.getActualOperationalHour(cal):appliedOH), overrideHolidays,overrideWeekends);
                        if(day.isOverflow()) {
                            completedDayEndTime+=DAY_IN_MILLIS;
                        }
                    }
                    if(isWorkingDay) {
                        long workTimePerDay = ((!overrideOH && !overrideWeekends) ? day.getWorkTimeInMillis() : DAY_IN_MILLIS);
                        long breakTimePerDay = ((!overrideOH && !overrideWeekends) ? day.getBreakTimeInMillis() : 0);
                        // completedTime is before the date's whole span of work plus breaks, so
                        // the entire date is removed.
                        if (completedTime <= (completedDayEndTime - workTimePerDay - breakTimePerDay)) {
                            diff -= workTimePerDay;
                        } else {
                            if(!overrideOH) {
                                boolean nextDay = false;
                                int dayStartTime = day.getStartTimeHr()*60+day.getStartTimeMn();
                                // Breaks still ahead of completedTime are added back in full, and
                                // a break containing it in part. Example: completedTime at 12:00
                                // with a 13:00–14:00 break removes 6 hours minus 1, leaving 3 of
                                // the day's 8.
                                for(BreakConf breakConf : day.breakDetails){
                                    long completedDayBreakStartTime = getStartEndTimeInMillis(completedTime-(completedTimePrevDay?DAY_IN_MILLIS:0), breakConf.getBreakStartTimeHr(), breakConf.getBreakStartTimeMn(), 0, timeZone);
                                    long completedDayBreakEndTime = getStartEndTimeInMillis(completedTime-(completedTimePrevDay?DAY_IN_MILLIS:0), breakConf.getBreakEndTimeHr(), breakConf.getBreakEndTimeMn(), 0, timeZone);
                                    long currBrStartTime = breakConf.getBreakStartTimeHr()*60+breakConf.getBreakStartTimeMn();
                                    if (nextDay) {
                                        //if previous break falls in next day. This break will also fall in next day
                                        completedDayBreakStartTime += DAY_IN_MILLIS;
                                        completedDayBreakEndTime += DAY_IN_MILLIS;
                                    } else if(day.isOverflow() && breakConf.isOverflow()) {
                                        //Case where both day is overflow and break hours are overflow
                                        completedDayBreakEndTime += DAY_IN_MILLIS;
                                        nextDay = true;
                                    } else if(day.isOverflow() && dayStartTime>currBrStartTime) {
                                        //Case where only day is overflow
                                        completedDayBreakStartTime += DAY_IN_MILLIS;
                                        completedDayBreakEndTime += DAY_IN_MILLIS;
                                        nextDay = true;
                                    }
                                    if(completedTime <= completedDayBreakStartTime) {
                                        diff += breakConf.getBreakTimeInMillis();
                                    } else if (completedTime > completedDayBreakStartTime && completedTime < completedDayBreakEndTime) {
                                        diff += (completedDayBreakEndTime-completedTime);
                                    }
                                }
                            }
                            diff -= (completedDayEndTime - completedTime);
                        }
                    }
                }
                LOGGER.log(Level.FINE, "Diff after final adjustments with completed time : {0}", new Object[] {diff });
                // Holiday time is removed last, after both edge adjustments.
                diff -= holidayTimeInMillis;
                LOGGER.log(Level.FINE, "Diff after final adjustments with holiday time : {0}", new Object[] {diff });
            }
        }
        //Lets dump completedTime time is less than createdTime time diff condition.
        if (diff < 0) {
            diff = 0;
            LOGGER.log(Level.FINE, " completedTime time is less than createdTime. Hence timeSpent : {0} ", new Object[] {diff });
        }
        /*For avoiding millisecond sugar coating, we will set zero to milliseconds in a second*/
        diff = diff/1000*1000;
        LOGGER.log(Level.FINE, " timeSpent : {0} ", new Object[] {diff });
        return diff;
    }  

    /**
     * Filters the given holiday DataObject in memory, with no new query, to rows for the site
     * resolved through getReferedSiteID, dated from the start calendar's date to the end
     * calendar's date. The bounds are rebuilt in a default-zone calendar from the other calendars'
     * year, month and day. A calendar at or before the epoch adds no bound.
     */
    public DataObject getHolidaysBetweenDate(Long siteID, Long groupID, Calendar startCal, Calendar endCal, DataObject holidayDO) throws Exception {
        Calendar c = Calendar.getInstance();
        Long resolvedSiteID = null;
        if(siteID != null) {
            resolvedSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID,2);
        }
        Criteria cri = new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), resolvedSiteID, 0);
        if (startCal.getTimeInMillis() > 0) {
            c.set(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DATE), 0, 0, 0);
            c.set(Calendar.MILLISECOND, 0);
            Date dt = new Date(c.getTimeInMillis());
            cri = cri.and(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), dt, 4));
        }
        if (endCal.getTimeInMillis() > 0) {
            c.set(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DATE), 23, 59, 59);
            c.set(Calendar.MILLISECOND, 999);
            Date dt = new Date(c.getTimeInMillis());
            cri = cri.and(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), dt, 6));
        }
        return holidayDO.getDataObject("HolidayDefinition", cri);
    }
    
    /**
     * A date counts as working when its DayOH, with special and exception rules applied, is
     * working; overriding weekends skips that test. Then a holiday row on the same date makes it
     * non-working, unless holidays are overridden or no holiday list was given.
     */
    public static boolean isCurrentDayWorkingDay(Calendar cal, DataObject holidayDO, OperationalHour siteData, boolean overrideHolidays, boolean overrideWeekends) throws Exception {
        boolean isWorkingDay = true;
        if(!overrideWeekends) {
            isWorkingDay = getActualDayOH(cal,siteData).getIsWorking();
        }
        if (holidayDO != null && holidayDO.containsTable("HolidayDefinition") && !overrideHolidays) {
            Calendar c = Calendar.getInstance();
            // The date is rebuilt at midnight in the JVM default zone from the calendar's fields,
            // then compared with HOLIDAYDATE.
            c.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
            c.set(Calendar.MILLISECOND, 0);
            Date dt = new Date(c.getTimeInMillis());
            Criteria cr = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), dt, 0);
            Long id = (Long) holidayDO.getValue("HolidayDefinition", "HOLIDAYDEFINITIONID", cr);
            if (id != null) {
                isWorkingDay = false;
            }
        }
        return isWorkingDay;
    }
    
    
    /**
     * Method to check if OH is working with actual oh data for the site or group
     */
    public boolean checkOperationalTime(long givenTime, Long siteId, Long groupId, boolean checkForHoliday) throws Exception {
        // If Site is null, default site will be taken
        if (siteId == null) {
            siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
        }
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        LOGGER.log(Level.FINE, "checkOperationalTime : timezone for siteId : {0} is {1}", new Object[] { siteId, timeZone });
        Calendar calendar = DateTime.getCalendarInstance(timeZone);
        OHConf oh = getAllOperationalHourData(siteId, groupId);
        
        // Yesterday is checked first, because a time after midnight may sit in yesterday's
        // overflow shift.
        long prevDayTime = givenTime - OperationalHourUtil.DAY_IN_MILLIS;
        calendar.setTimeInMillis(prevDayTime);
        DayOH prevDayOh = OperationalHourUtil.getActualDayOH(calendar, oh);
        LOGGER.log(Level.FINE, "Checking for previous day cases if available. Current time in calendar object : {0}", new Object[] { calendar.getTime() });
        
        // Previous Day
        if (checkIsWorking(oh.getActualOperationalHour(calendar), calendar, null, siteId, !checkForHoliday) && prevDayOh.isOverflow()) {
            //Checking if previous day time is overflow
            LOGGER.log(Level.FINE, "Previous day is working day and it is overflow");
            // Yesterday's closing placed on the given date, e.g. 06:00 for a 22:00–06:00 shift.
            // Breaks are then placed relative to yesterday's date.
            long dayClosureTime = getStartEndTimeInMillis(givenTime, prevDayOh.getEndTimeHr(), prevDayOh.getEndTimeMn(), 0, timeZone);
            if(givenTime <= dayClosureTime) {
                return isOutsideBreakHours(givenTime,prevDayTime,timeZone,prevDayOh);
            }
        }

        // Now
        calendar.setTimeInMillis(givenTime);
        // checkForHoliday false is passed as overrideHolidays true, so holidays are ignored;
        // weekends are never overridden in this method.
        if (checkIsWorking(oh.getActualOperationalHour(calendar), calendar, null, siteId, !checkForHoliday)) {
            LOGGER.log(Level.FINE, "Current day is working day. Current time in calendar object : {0}", new Object[] { calendar.getTime() });
            //Checking actual day time gap
            DayOH dayOh = OperationalHourUtil.getActualDayOH(calendar, oh);
            // A full day is open at every instant and has no breaks to check.
            if(!dayOh.getIsFullDay()) {
                long dayStartTime = getStartEndTimeInMillis(givenTime, dayOh.getStartTimeHr(), dayOh.getStartTimeMn(), 0, timeZone);
                long dayClosureTime = getStartEndTimeInMillis(givenTime, dayOh.getEndTimeHr(), dayOh.getEndTimeMn(), 0, timeZone);
                if(dayOh.isOverflow()) {
                    dayClosureTime += OperationalHourUtil.DAY_IN_MILLIS;
                }
                // Both window ends are inclusive.
                if(dayStartTime<= givenTime && givenTime <= dayClosureTime) {
                    LOGGER.log(Level.FINE,"Given time is in working hours of the day. Need to check for break hours");
                    return isOutsideBreakHours(givenTime,givenTime,timeZone,dayOh);
                } else {
                    LOGGER.log(Level.FINE,"Given day is working but time lies outside operational time");
                    return false;
                }
            }else {
                LOGGER.log(Level.FINE, "Given day is full day. Hence it lies in operational time");
                return true;
            }
        }
        LOGGER.log(Level.FINE, "Given day is not an working day.Hence it lies in outside operational time");
        return false;
    }
    
    /**
     * Returns false when timeToCheck lies within a break, ends included, and true otherwise.
     * Breaks are placed on dayTime's date in list order. A break crossing midnight ends on the
     * next date, and a break starting earlier in the clock than the opening lies on the next date.
     * Every break after a moved one moves too. The loop returns true at the first break still
     * ahead, relying on the list's order.
     */
    public boolean isOutsideBreakHours(Long timeToCheck,Long dayTime,TimeZone timeZone,DayOH dayOh) throws Exception {
        LOGGER.log(Level.FINE, "isOutsideBreakHours scenarios check");
        if(dayOh.hasBreak()) {
            Boolean nextDay = false;
            int dayStart = dayOh.getStartTimeHr()*60+dayOh.getStartTimeMn();
            for(BreakConf breakConf : dayOh.getBreakDetails()) {
                int brStartTimeHrs = breakConf.getBreakStartTimeHr();
                int brStartTimeMins = breakConf.getBreakStartTimeMn();
                int brEndTimeHrs = breakConf.getBreakEndTimeHr();
                int brEndTimeMins = breakConf.getBreakEndTimeMn();
                long breakStartTime = getStartEndTimeInMillis(dayTime, brStartTimeHrs, brStartTimeMins, 0,timeZone);
                long breakEndTime = getStartEndTimeInMillis(dayTime, brEndTimeHrs, brEndTimeMins, 0,timeZone);
                long currBrStartTime = breakConf.getBreakStartTimeHr()*60+breakConf.getBreakStartTimeMn();
                if (nextDay) {
                    //if previous break falls in next day. This break will also fall in next day
                    breakStartTime += OperationalHourUtil.DAY_IN_MILLIS;
                    breakEndTime += OperationalHourUtil.DAY_IN_MILLIS;
                } else if(breakConf.isOverflow()) {
                    //Case where break hours are overflow
                    breakEndTime += OperationalHourUtil.DAY_IN_MILLIS;
                    nextDay = true;
                } else if(dayStart>currBrStartTime) {
                    //Case where only day is overflow
                    breakStartTime += OperationalHourUtil.DAY_IN_MILLIS;
                    breakEndTime += OperationalHourUtil.DAY_IN_MILLIS;
                    nextDay = true;
                }
                if(breakStartTime<=timeToCheck && timeToCheck<=breakEndTime) {
                    LOGGER.log(Level.FINE,"Given time is in the range of break hours. Hence it lies outside operational time");
                    return false;
                } else if(timeToCheck<breakStartTime){
                    LOGGER.log(Level.FINE,"Given time is less than start time of break hours. Hence lies in operational time");
                    return true;
                }
            }
        } else {
            LOGGER.log(Level.FINE, "No breaks available. Hence it lies in operational time");
            return true;
        }
        LOGGER.log(Level.FINE, "Given time lies in operational time");
        return true;
    }

    /**
     * Method to get fields on demand for opertaional hour get request
     */
    public void appendCustomDataOnDemand(List<String> fieldsRequired, ArrayList<Long> ids, APIRequest apiRequest) throws Exception {
        // Nothing is done, and no summary is set, when any input is missing or empty.
        if(fieldsRequired == null || fieldsRequired.isEmpty() || ids == null || ids.isEmpty() || apiRequest == null) {
            return;
        }
        
        // Removing master OH Id from the list for SOH calculations
        ids.remove(0);
        
        // Set once current_working_hours has filled the special-schedule counts, so the separate
        // count query is skipped.
        Boolean sohCountProcessed = false;
        // Fields are handled in this fixed order whatever order they were requested in, so
        // current_working_hours runs before the count it can fill.
        List<String> order = new ArrayList<>(Arrays.asList(new String[] { CURRENT_WORKING_HOURS, 
                SPECIAL_OPERATIONAL_HOURS_COUNT,OPERATIONAL_HOURS_COUNT}));
        // Requested names are compared in lower case.
        Set<String> fieldNames = fieldsRequired.stream().map(e -> e.toLowerCase()).collect(Collectors.toSet());
        Map<Long, JSONObject> result = new HashMap<>();

        for (String field : order) {
            if (fieldNames.contains(field)) {
                if (CURRENT_WORKING_HOURS.equals(field)) {
                    // Getting special OH for the OH ids
                    SelectQuery dql = new SelectQueryImpl(Table.getTable("SpecialOperationalHoursMapping"));
                    dql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "SPECIALOPERATIONALHOURID"));
                    dql.setCriteria(new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"), ids.toArray(), 8));
                    // Sub-query of the special schedule IDs mapped to the requested IDs. The main
                    // query loads the requested schedules plus those mapped ones flagged special,
                    // with full configuration, into one DataObject.
                    DerivedColumn dq = new DerivedColumn("SPECIALOPERATIONALHOURID", dql);
                    SelectQuery sql = this.getOperationalHourSelectQuery();
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "*"));
                    sql.addJoin(new Join("OperationalHoursDef", "SpecialOperationalHoursMapping", new String[] { "OPERATIONALHOURSDEFID" }, new String[] { "OPERATIONALHOURID" }, 1));
                    Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), ids.toArray(), 8);
                    Criteria spCrit = new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), dq, 8);
                    spCrit = spCrit.and(new Criteria(Column.getColumn("OperationalHoursDef", "ISSPECIAL"), true, 0));
                    crit = crit.or(spCrit);
                    sql.setCriteria(crit);
                    DataObject dob = DataAccessUtil.getInstance().get(sql);
                    if (dob.containsTable("OperationalHoursDef")) {
                        //Continue calculation only if OHID available else empty date will be encoded
                        Calendar cal = Calendar.getInstance();
                        // For each requested ID, the schedule and its special schedules are
                        // rebuilt from the shared DataObject without using the caches. Today's
                        // DayOH at the current moment, in the JVM default zone, is then formatted.
                        for(Long ohID : ids) {
                            List<DayOH> daysList = getDaysOHData(dob,ohID);
                            HashMap<String,DayOH> exceptionMap = getExceptionRules(dob,ohID);
                            globalStandardOH standardOH = getGlobalStandardOHData(dob);
                            OperationalHour oh = new OperationalHour(ohID,daysList,exceptionMap,standardOH);

                            ArrayList<OperationalHour> sohList = new ArrayList<OperationalHour>();

                            // Mapping rows for this ID give its special schedule IDs, and each
                            // definition row supplies that schedule's range and recurrence.
                            Iterator<Row> iter = dob.getRows("SpecialOperationalHoursMapping", new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), ohID, 0));
                            while (iter.hasNext()) {
                                Row sMapRow = iter.next();
                                Long sohID = sMapRow.getLong("SPECIALOPERATIONALHOURID");
                                Row sohRow = dob.getRow("OperationalHoursDef", new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), sohID, 0));
                                Date startDate = sohRow.getDate("SCHEDULEDSTART");
                                Date endDate = sohRow.getDate("SCHEDULEDEND");
                                boolean isRecurring = sohRow.getBoolean("ISRECURRING");
                                List<DayOH> sDaysList = getDaysOHData(dob, sohID);
                                HashMap<String, DayOH> sExceptionMap = getExceptionRules(dob, sohID);
                                getGlobalStandardOHData(dob);
                                OperationalHour soh = new OperationalHour(sohID, sDaysList, sExceptionMap, startDate, endDate, standardOH, isRecurring);
                                sohList.add(soh);
                            }
                            //sort list based on start date
                            sohList.sort((soh1, soh2) -> soh1.getStartDate().compareTo(soh2.getStartDate()));

                            //Continued further as we have all data
                            OHConf ohConf = new OHConf(oh,sohList);
                            cal.setTimeInMillis(System.currentTimeMillis());
                            JSONObject dayDetails = formatAsJSON(getActualDayOH(cal,ohConf));
                            insertIntoJSON(ohID, field, dayDetails, result);
                            // The special count is the number of mapping rows found for this ID.
                            if (fieldNames.contains(SPECIAL_OPERATIONAL_HOURS_COUNT)) {
                                insertIntoJSON(ohID, SPECIAL_OPERATIONAL_HOURS_COUNT, sohList.size(), result);
                                sohCountProcessed = true;
                            }
                        }
                    }
                } else if (SPECIAL_OPERATIONAL_HOURS_COUNT.equals(field) && !sohCountProcessed) {
                    // Counts mapping rows for each requested ID; IDs without any get 0.
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("SpecialOperationalHoursMapping"));
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURMAPPINGID"));
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"));
                    sql.setCriteria(new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"), ids.toArray(), 8));
                    DataObject dob = DataAccessUtil.getInstance().get(sql);
                    if (dob.containsTable("SpecialOperationalHoursMapping")) {
                        for (Long ohID : ids) {
                            DataObject opDob = dob.getDataObject("SpecialOperationalHoursMapping", new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"), ohID, 0));
                            insertIntoJSON(ohID, SPECIAL_OPERATIONAL_HOURS_COUNT, opDob.containsTable("SpecialOperationalHoursMapping") ? opDob.size("SpecialOperationalHoursMapping") : 0, result);
                        }
                    } else {
                        for (Long ohID : ids) {
                            // If no special operational hour is found here, will add empty key and values
                            insertIntoJSON(ohID, SPECIAL_OPERATIONAL_HOURS_COUNT, 0, result);
                        }
                    }
                } else if (OPERATIONAL_HOURS_COUNT.equals(field)) {
                    // Here the requested IDs are treated as special schedule IDs, and the count is
                    // how many mapping rows name each one.
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("SpecialOperationalHoursMapping"));
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURMAPPINGID"));
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "SPECIALOPERATIONALHOURID"));
                    sql.setCriteria(new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "SPECIALOPERATIONALHOURID"), ids.toArray(), 8));
                    DataObject dob = DataAccessUtil.getInstance().get(sql);
                    if (dob.containsTable("SpecialOperationalHoursMapping")) {
                        for (Long ohID : ids) {
                            DataObject opDob = dob.getDataObject("SpecialOperationalHoursMapping", new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "SPECIALOPERATIONALHOURID"), ohID, 0));
                            insertIntoJSON(ohID, OPERATIONAL_HOURS_COUNT, opDob.containsTable("SpecialOperationalHoursMapping") ? opDob.size("SpecialOperationalHoursMapping") : 0, result);
                        }
                    } else {
                        for (Long ohID : ids) {
                            // If no master operational hour is found here, will add empty key and values
                            insertIntoJSON(ohID, OPERATIONAL_HOURS_COUNT, 0, result);
                        }
                    }
                }
            }
        }
        // Map from ID to the JSON of its requested fields, stored as a transient value named
        // summary_details.
        apiRequest.setTransientValue("summary_details", result);
    }
    
    /**
     * Adds the field to the JSON for id, creating that JSON on first use.
     */
    private void insertIntoJSON(Long id, String field, Object val, Map<Long, JSONObject> result) {
        if (result.get(id) == null) {
            JSONObject res = new JSONObject();
            res.put(field, val);
            result.put(id, res);
        } else {
            result.get(id).put(field, val);
        }
    }
    
    /**
     * Splits milliseconds into hours, minutes and seconds, e.g. 3,723,000 gives 01:02:03. Hours
     * are not capped at 24, so 90,000,000 gives 25:00:00, and leftover milliseconds are dropped.
     */
    public String convertMillisecondsToTime(long milliseconds) {
        // 1 hour = 60 minutes = 60*60 = 3600 seconds = 3600 * 1000 milliseconds
        long hours = milliseconds / (3600 * 1000);
        milliseconds %= (3600 * 1000);
        // 1 minute = 60 seconds = 60 * 1000 milliseconds
        long minutes = milliseconds / (60 * 1000);
        milliseconds %= (60 * 1000);
        // 1 second = 1000 milliseconds
        long seconds = milliseconds / 1000;
        // Format the time as HH:MM:SS
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
    
    /**
     * Formats in the JVM default zone as yyyy-MM-dd HH:mm:ss, with a new formatter for each call.
     */
    public String convertEpochToDateTime(long epochMilliseconds) {
        // Create a Calendar instance
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(epochMilliseconds);
        // Define the date format you want
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Format the date and time
        return formatter.format(calendar.getTime());
    }
    
    /**
     * Method to insert operational hour data for version tracking
     */
    public void insertVersionData(EntityEvent event) throws Exception {
        // A delete carries no new bean, so the old one supplies the ID.
        EntityBeanObject ohBean = EventType.DELETE.equals(event.getType()) ? (event.old_ro_beanobj) : event.new_beanobj;
        LOGGER.log(Level.INFO, "Inserting version data for event : {0} for OHID : {1}",new Object[] {event.getType(),ohBean.getId()});
        
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHourVersions"));
        sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"),ohBean.getId(),0));
        
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // For updates and deletes, the current version row stops being current. If that row holds
        // no JSON yet, the cleaned old bean is written into it before the change.
        if((EventType.UPDATE.equals(event.getType()) || EventType.DELETE.equals(event.getType())) && dObj.containsTable("OperationalHourVersions")) {
            Row prevRow = dObj.getRow("OperationalHourVersions",new Criteria(Column.getColumn("OperationalHourVersions", "IS_CURRENT_VERSION"),true,0));
            if (prevRow != null) {
                prevRow.set("IS_CURRENT_VERSION", false);
                if (StringUtil.getInstance().isNullOrEmpty(prevRow.getString("VERSION_JSON"))) {
                    // If version json not exist, use old bean object and store it in VERSION_JSON key - case for first update done in OH
                    EntityBeanObject oldBean = event.old_ro_beanobj;
                    handleDataBeforePersist(oldBean);
                    prevRow.set("VERSION_JSON", oldBean);
                }
                dObj.updateRow(prevRow);
            }
        }
        
        // Every event except a delete adds a new current version holding the cleaned bean as a
        // JSON string.
        if (!EventType.DELETE.equals(event.getType())) {
            handleDataBeforePersist(ohBean);
            Row newVersionRow = new Row("OperationalHourVersions");
            newVersionRow.set("OPERATIONALHOURSDEFID", ohBean.getId());
            newVersionRow.set("VERSION_JSON", ohBean.toString());
            newVersionRow.set("IS_CURRENT_VERSION", true);
            newVersionRow.set("ADDEDTIME", System.currentTimeMillis());
            dObj.addRow(newVersionRow);
        }
        // One write applies both the flag change and the new row.
        DataAccessUtil.getInstance().update(dObj);
    }
    
    /**
     * Changes the bean in place. It removes the creator, updater and time keys, then records the
     * current version ID of each listed special schedule under soh_version_data. Entries of
     * special_operational_hours must be EntityBeanObject values.
     */
    private void handleDataBeforePersist(EntityBeanObject ohBean) throws Exception {
        if (ohBean != null) {
            ohBean.remove("created_by");
            ohBean.remove("last_updated_by");
            ohBean.remove("created_time");
            ohBean.remove("last_updated_time");
            JSONArray specialOhArr = ohBean.optJSONArray("special_operational_hours");
            if (specialOhArr != null && specialOhArr.length() > 0) {
                HashSet<Long> sohIds = new HashSet<>(Collection.class.cast(StreamSupport.stream(ohBean.optJSONArray("special_operational_hours")
                    .spliterator(), false).map(obj -> ((EntityBeanObject) obj).getId()).collect(Collectors.toList())));
                JSONArray sohVersionDetails = new JSONArray();
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHourVersions"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "VERSIONID"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"));
                Criteria crit = new Criteria(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"),
                    sohIds.toArray(), 8);
                crit = crit.and(new Criteria(Column.getColumn("OperationalHourVersions", "IS_CURRENT_VERSION"), true,
                    0));
                sql.setCriteria(crit);
                DataObject associationDO = DataAccessUtil.getInstance().get(sql);
                if (associationDO.containsTable("OperationalHourVersions")) {
                    Iterator<Row> itr = associationDO.getRows("OperationalHourVersions");
                    while (itr.hasNext()) {
                        Row versionRow = itr.next();
                        JSONObject detailObj = new JSONObject();
                        detailObj.put("soh_id", versionRow.getLong("OPERATIONALHOURSDEFID"));
                        detailObj.put("latest_version_id", versionRow.getLong("VERSIONID"));
                        sohVersionDetails.put(detailObj);
                    }
                    // Added only when at least one current version row is found.
                    ohBean.put("soh_version_data", sohVersionDetails);
                }
            }
        }
    }
    
    /**
     * Date part only, yyyy-MM-dd, in the JVM default zone. getOh and canIncreaseCal compare dates
     * through this string.
     */
    public String convertEpochToDate(long epochMilliseconds) {
        // Create a Calendar instance
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(epochMilliseconds);
        // Define the date format you want
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Format the date and time
        return formatter.format(calendar.getTime());
    }
    
    /**
     * Splits startTime to endTime into chunks, one per operational day. Each chunk's working time
     * is measured with getWorkingHoursDeltaTime and added into onHoldData under the start-of-day
     * epoch of the day it belongs to. A non-overflow day runs on to the next midnight, and time
     * after midnight within an overflow shift is credited to the day the shift began.
     */
    public void constructDayWiseHoldData(Long startTime, Long endTime, JSONObject onHoldData, Long siteId, Long groupId, Boolean overRideOH, boolean overRideWeekends, boolean overRideHolidays) throws Exception {
        OHConf ohData = getAllOperationalHourData(siteId, groupId);
        
        GregorianCalendar startTimeCal = new GregorianCalendar();
        startTimeCal.setTimeInMillis(startTime);

        GregorianCalendar endTimeCal = new GregorianCalendar();
        endTimeCal.setTimeInMillis(endTime);

        GregorianCalendar tempCal = null;
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);

        if (timeZone != null) {
            tempCal = (GregorianCalendar) Calendar.getInstance(timeZone, Locale.US);
        } else {
            tempCal = (GregorianCalendar) Calendar.getInstance(Locale.US);
        }
        tempCal.setTimeInMillis(startTime);

        boolean minusOneMinStart = false;
        boolean addOneMinEnd = false;

        // tempCal is in the site's zone and endTimeCal in the default zone; before compares
        // instants, so the zones do not change the test.
        while (tempCal.before(endTimeCal)) {
            boolean conisderOverFlow = true;
            addOneMinEnd = false;
            DayOH oh = getActualDayOH(tempCal, ohData);
            GregorianCalendar cal = (GregorianCalendar) tempCal.clone();

            // Takes yesterday's DayOH when tempCal sits in its overflow tail; cal then points at
            // yesterday.
            oh = getOh(oh, cal, ohData, overRideOH);

            // The chunk end is the day's closing on cal's date. Hour and minute are set, while
            // seconds are kept from tempCal.
            cal.set(Calendar.HOUR_OF_DAY, oh.getEndTimeHr());
            cal.set(Calendar.MINUTE, oh.getEndTimeMn());

            long calculatingStartTime = 0;
            long calculatingEndTime = 0;

            calculatingStartTime = tempCal.getTimeInMillis();

            // An overflow shift closes on the next date.
            if (oh.isOverflow && !overRideOH) {
                cal.add(Calendar.DATE, 1);
            }

            calculatingEndTime = cal.getTimeInMillis();

            // The last chunk is clipped to endTime.
            if (calculatingEndTime >= endTime) {
                calculatingEndTime = endTime;
            } else if (oh.isOverflow && !overRideOH) {
                // An overflow chunk ends exactly at its closing.
                calculatingEndTime = cal.getTimeInMillis();
                conisderOverFlow = false;
            } else {
                // Setting End Time to 11:59
                cal.set(Calendar.HOUR_OF_DAY, 23);
                // A normal day's chunk runs to 23:59, plus one minute through addOneMinEnd when
                // endTime is later, so the evening after closing belongs to this day.
                cal.set(Calendar.MINUTE, 59);
                calculatingEndTime = cal.getTimeInMillis();
                if (calculatingEndTime >= endTime) {
                    // Giving End Time as last thing
                    calculatingEndTime = endTime;
                } else {
                    // Adding One minute to get existing day daltatime
                    addOneMinEnd = true;
                }
            }

            // A chunk that starts at 00:01, or one minute after an overflow closing, is moved back
            // by that minute, so consecutive chunks meet without a gap.
            if (minusOneMinStart) {
                // avoid two day calculation
                calculatingStartTime -= 60000;
            }

            if (addOneMinEnd) {
                // adding oneminute to get actual day data
                calculatingEndTime += 60000;
            }

            long totalOnHoldTime = getWorkingHoursDeltaTime(calculatingStartTime, calculatingEndTime, siteId, groupId, overRideOH.booleanValue(),overRideWeekends,overRideHolidays, null);
            Long date = oh.getDateInMilliSeconds();
            // Keyed by midnight of the DayOH copy's date in the JVM default zone; a repeated key
            // adds to the stored total.
            Long startOfDay = getStartOfDayEpoch(date);
            if (onHoldData.opt(String.valueOf(startOfDay)) != null) {
                long prevTotalOnHoldTime = onHoldData.getLong(String.valueOf(startOfDay));
                onHoldData.put(String.valueOf(startOfDay), prevTotalOnHoldTime + totalOnHoldTime);
            } else {
                onHoldData.put(String.valueOf(startOfDay), totalOnHoldTime);
            }

            // For an overflow DayOH, the date advances only when the chunk belonged to tempCal's
            // own date. For yesterday's tail it stays, so today's own shift is handled next.
            if(canIncreaseCal(oh, tempCal.getTimeInMillis(), overRideOH)) {
                tempCal.add(Calendar.DATE, 1);
            }

            // If OH is overflow, we have to check to either temp cal to 0:00 or forward by a day
            if (overRideOH) {
                // Next chunk start: 00:01 of the next date for overridden hours, one minute past
                // the overflow closing, or the opening of the new date.
                tempCal.set(Calendar.HOUR_OF_DAY, 0);
                tempCal.set(Calendar.MINUTE, 1);
                minusOneMinStart = true;
            } else if (oh.isOverflow) {
                // Example: Mon 22:00–06:00 with tempCal at Mon 23:00 gives a chunk from Mon 23:00
                // to Tue 06:00 keyed Mon. tempCal then becomes Tue 06:01, and the next chunk
                // starts at Tue 06:00.
                tempCal.set(Calendar.HOUR_OF_DAY, oh.getEndTimeHr());
                tempCal.set(Calendar.MINUTE, oh.getEndTimeMn() + 1);
                minusOneMinStart = true;
            } else {
                oh = getActualDayOH(tempCal, ohData);
                tempCal.set(Calendar.HOUR_OF_DAY, oh.getStartTimeHr());
                tempCal.set(Calendar.MINUTE, oh.getStartTimeMn());
                minusOneMinStart = false;
            }
        }
    }
    
    /**
     * Returns the DayOH that owns the calendar's time. That is yesterday's DayOH when the time is
     * before today's opening and before yesterday's overflow close. The date fields are set on a
     * copy of that DayOH, which is returned; the instance held in ohData is not changed. The
     * calendar is left on the returned day's date.
     */
    public DayOH getOh(DayOH oh, GregorianCalendar calendar, OHConf ohData, boolean overRideOh) {
        //There might be the case where we need to go for previous day 
        //If its a overflow day and time is between prev days endtime to current days start time
        // So checking if we have these scenarios
        
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMin = calendar.get(Calendar.MINUTE);
        
        int dayStartHour = oh.getStartTimeHr();
        int dayStartMin = oh.getStartTimeMn();

        int currentStartHourInMin = currentHour * 60 + currentMin;
        int dayStartHourInMin = dayStartHour * 60 + dayStartMin;
        
        // Example: Tue 03:00, with Tue opening at 09:00 and Mon at 22:00–06:00. 180 minutes is
        // before 540, Mon overflows, and 180 is before its 360 closing, so a copy of Mon's DayOH
        // dated Mon is returned.
        if(!overRideOh) {
            if(Integer.compare(currentStartHourInMin, dayStartHourInMin) == -1 ) {
                calendar.add(Calendar.DATE, -1);
                DayOH prevDayOh = OperationalHourUtil.getActualDayOH(calendar, ohData);
                if (prevDayOh.isOverflow) {

                    int prevDayEndHour = prevDayOh.getEndTimeHr();
                    int prevDayEndMin = prevDayOh.getEndTimeMn();

                    int dayEndHourInMin = prevDayEndHour * 60 + prevDayEndMin;

                    if (Integer.compare(currentStartHourInMin , dayEndHourInMin) == -1) {
                        long currentDay = calendar.getTimeInMillis();
                        String date = convertEpochToDate(currentDay);
                        return copyWithDate(prevDayOh, currentDay, date);
                   } 
                }
                // Not in yesterday's tail, so the calendar returns to its own date.
                calendar.add(Calendar.DATE, 1);
            }
        }

        long currentDay = calendar.getTimeInMillis();
        String date = convertEpochToDate(currentDay);
        return copyWithDate(oh, currentDay, date);
    }

    /**
     * Builds a new DayOH through the full constructor, so totals are recomputed. The break list is
     * a new list holding the same BreakConf objects. A non-working source still gives a
     * non-working copy with no work time.
     */
    private static DayOH copyWithDate(DayOH src, long dateInMillis, String dateInStr) {
        return new DayOH(src.getDayOfWeek(), src.getStartTimeHr(), src.getStartTimeMn(), src.getEndTimeHr(), src.getEndTimeMn(),
                src.getIsWorking(), src.isStandard(), src.getStartDate() != null ? Date.valueOf(src.getStartDate()) : null,
                new ArrayList<BreakConf>(src.getBreakDetails()), dateInMillis, dateInStr);
    }
    
    /**
     * Tells constructDayWiseHoldData whether tempCal may move to the next date. For overflow days
     * the DayOH must carry a date string, as copies made by getOh do.
     */
    public boolean canIncreaseCal(DayOH oh, long startTime, boolean overRideOH) {
        // No need to check if its override 24*7
        if(overRideOH) {
            return true;
        } else if (oh.isOverflow) {
            String startDate = convertEpochToDate(startTime);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            LocalDate date1 = LocalDate.parse(oh.getDateInStr(), formatter);
            LocalDate date2 = LocalDate.parse(startDate, formatter);

            // Compare the dates
            return date1.equals(date2);
        }
        return true;
    }
    
    /**
     * Midnight of the epoch's date in the JVM default zone.
     */
    public Long getStartOfDayEpoch(Long epochValue) {
        // Create a GregorianCalendar instance
        GregorianCalendar calendar = new GregorianCalendar();

        // Set the time to the start of the day
        calendar.setTimeInMillis(epochValue);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Return the epoch value corresponding to the start of the day
        return calendar.getTimeInMillis();
    }
    
    /**
     * The first non-null ID wins, tried in this order: the group's schedule, the site's, the site
     * region's, then the base schedule. -1 and 0 both mean no site.
     */
    public Long getOperationalHoursID(Long groupID, Long siteID) throws Exception {
        Long ohID = null;
        if(siteID!=null && (siteID == -1 || siteID==0)) {
            siteID=null;
        }
        if(groupID!=null) {
            ohID = getGroupBasedOHID(groupID);
        }
        if(ohID==null) {
            // A null site still looks up the mapping stored for no site, under the DEFAULT_SITE
            // key.
            ohID = getSiteBasedOHID(siteID);
        }
        
        if (ohID == null && siteID != null) {
            ohID = getRegionBasedOHIDFromSite(siteID);
        }
        
        if(ohID==null) {
            ohID = getBaseOperationalHoursID();
        }
        LOGGER.log(Level.INFO,"Operational hour ID for site : {0} and group : {1} is {2}",new Object[] {siteID, groupID,ohID});
        return ohID;
    }

    /**
     * Group-to-schedule mapping among non-deleted schedules, cached per group. A miss is cached as
     * -1, so it is not queried again, and is returned as null. When several mappings exist, the
     * first row is used.
     */
    private Long getGroupBasedOHID(Long groupID) throws Exception {
        if(groupID==null) {
            return null;
        }
        Long ohId = (Long) CacheUtil.getFromLRUCache("GROUP_OH_MAP", groupID);
        LOGGER.log(Level.FINE, "OHID fetched from cache for the group Id : {0} is {1}", new Object[] { groupID, ohId });
        if (ohId == null) {
            synchronized (this) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISDELETED"));
  
                sql.addJoin(new Join("OperationalHoursDef", "OperationalHourGroupMapping", new String[] { "OPERATIONALHOURSDEFID" }, new String[] { "OPERATIONALHOURID" }, 2));
                sql.addSelectColumn(Column.getColumn("OperationalHourGroupMapping", "*"));
      
                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISDELETED"), false, 0);
                crit = crit.and(new Criteria(Column.getColumn("OperationalHourGroupMapping", "QUEUEID"), groupID, 0));
                sql.setCriteria(crit);
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj.containsTable("OperationalHourGroupMapping")) {
                    Row groupAsso = dObj.getFirstRow("OperationalHourGroupMapping");
                    ohId = groupAsso.getLong("OPERATIONALHOURID");
                } else {
                    ohId = -1l;
                }
                CacheUtil.addToLRUCache("GROUP_OH_MAP", groupID, ohId, Arrays.asList("OperationalHourGroupMapping","OperationalHoursDef"));
            }
        }
        LOGGER.log(Level.FINE, "Operational hour Id for group - {0} is {1}", new Object[] { groupID, ohId });
        return (ohId == -1l) ? null : ohId;
    }

    /**
     * Same pattern keyed by site: null and -1 are both stored under DEFAULT_SITE, and other sites
     * under their ID as a string.
     */
    public Long getSiteBasedOHID(Long siteID) throws Exception {
        Long siteToCheck = (siteID == null || siteID == -1l) ? null : siteID;
        String dynamicKey = siteToCheck==null?"DEFAULT_SITE":siteToCheck.toString();
        Long ohID = (Long) CacheUtil.getFromLRUCache("SITE_OH_MAP", dynamicKey);
        LOGGER.log(Level.FINE, "OHID fetched from cache for the site Id : {0} is {1}", new Object[] { siteID, ohID });
        if (ohID == null) {
            synchronized (this) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISDELETED"));

                sql.addJoin(new Join("OperationalHoursDef", "OperationalHourSiteMapping", new String[] { "OPERATIONALHOURSDEFID" }, new String[] { "OPERATIONALHOURID" }, 2));
                sql.addSelectColumn(Column.getColumn("OperationalHourSiteMapping", "*"));

                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISDELETED"), false, 0);
                crit = crit.and(new Criteria(Column.getColumn("OperationalHourSiteMapping", "SITEID"), siteToCheck, 0));
                sql.setCriteria(crit);
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj.containsTable("OperationalHourSiteMapping")) {
                    Row siteAsso = dObj.getFirstRow("OperationalHourSiteMapping");
                    ohID = siteAsso.getLong("OPERATIONALHOURID");
                } else {
                    ohID = -1l;
                }
                CacheUtil.addToLRUCache("SITE_OH_MAP", dynamicKey, ohID, Arrays.asList("OperationalHourSiteMapping","OperationalHoursDef"));
            }
        }
        LOGGER.log(Level.FINE, "Operational hour Id for site - {0} is {1}", new Object[] { siteToCheck, ohID });
        return (ohID == -1l) ? null : ohID;
    }
    
    //Method to get the OH based on region id specified
    private Long getRegionBasedOHID(Long regionId) throws Exception {
        // Same caching pattern keyed by region; both callers pass a non-null region.
        Long ohID = null;
        if (regionId != null) {
            ohID = (Long) CacheUtil.getFromLRUCache("REGION_OH_MAP", regionId);
            LOGGER.log(Level.FINE, "OHID fetched from cache for the corresponding region : {0} is {1}", new Object[] { regionId, ohID });
            if (ohID == null) {
                synchronized (this) {
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
                    sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
                    sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISDELETED"));
                    
                    sql.addJoin(new Join("OperationalHoursDef", "OperationalHourRegionMapping", new String[] { "OPERATIONALHOURSDEFID" }, new String[] { "OPERATIONALHOURID" }, 2));
                    sql.addSelectColumn(Column.getColumn("OperationalHourRegionMapping", "*"));
                    
                    Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISDELETED"), false, 0);
                    crit = crit.and(new Criteria(Column.getColumn("OperationalHourRegionMapping", "REGIONID"), regionId, 0));
                    sql.setCriteria(crit);
                    DataObject dObj = DataAccessUtil.getInstance().get(sql);
                    if (dObj.containsTable("OperationalHourRegionMapping")) {
                        Row regionAsso = dObj.getFirstRow("OperationalHourRegionMapping");
                        ohID = regionAsso.getLong("OPERATIONALHOURID");
                    } else {
                        ohID = -1l;
                    }
                    CacheUtil.addToLRUCache("REGION_OH_MAP", regionId, ohID, Arrays.asList("OperationalHourRegionMapping","OperationalHoursDef"));
                }
            }
        }
        return (ohID == -1l) ? null : ohID;
    }

    //Method to get the respective region id of site for checking the OH of the region
    private Long getRegionBasedOHIDFromSite(Long siteID) throws Exception {
        // Finds the site's region in the cached site list, then that region's schedule; null when
        // the site has no region.
        Long regionId = getRegionIdFromSite(siteID);
        Long ohID = null;
        if (regionId != null) {
            ohID = getRegionBasedOHID(regionId);
            LOGGER.log(Level.FINE, "Operational hour Id for Region - {0} is {1}", new Object[] { regionId, ohID });
        }
        return ohID;
    }

    //Method to get region id based on given site id
    public Long getRegionIdFromSite(Long siteId) throws Exception {
        // Looks the site up in the cached site DataObject; returns null when the site row or its
        // REGIONID is absent.
        DataObject siteDo = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
        if (siteDo != null && siteDo.containsTable("SiteDefinition")) {
            Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0);
            Row r = siteDo.getRow("SiteDefinition", c);
            if (r != null) {
                return (Long) r.get("REGIONID");
            }
        }
        return null;
    }
    
    //Get all sites associated with the given region ID
    public ArrayList<Long> getAssociatedSitesForRegion(Long regionId) throws Exception {
        // Site IDs of the region; empty when the region has no row.
        DataObject dob = getAllSiteForRegionDO(regionId);
        ArrayList<Long> siteIds = new ArrayList<>();
        if(dob!=null && dob.containsTable("RegionDefinition")) {
            Iterator<Row> itr = dob.getRows("SiteDefinition");
            while (itr.hasNext()) {
                Row siteRow = itr.next();
                siteIds.add(siteRow.getLong("SITEID"));
            }
        }
        return siteIds;
    }

    //Get all site -region data object for the given region ID
    public DataObject getAllSiteForRegionDO(Long regionId) throws Exception {
        // Region row joined to its sites and their organization rows, cached per region with the
        // three tables it reads.
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("SiteDefinition");
        tableNames.add("SDOrganization");
        tableNames.add("RegionDefinition");
        DataObject dataObj = (DataObject) CacheUtil.getFromLRUCache("SITE_REGION_DO", regionId);
        if (dataObj == null) {
            synchronized (this) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("RegionDefinition"));
                sq.addJoin(new Join("RegionDefinition", "SiteDefinition", new String[] { "REGIONID" }, new String[] { "REGIONID" }, 2));
                sq.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" }, 2));
                sq.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
                sq.addSelectColumn(Column.getColumn("SiteDefinition", "REGIONID"));
                sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
                sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
                sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));
                sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME"));
                sq.setCriteria(new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), regionId, 0));

                dataObj = DataAccessUtil.getInstance().get(sq);
                CacheUtil.addToLRUCache("SITE_REGION_DO", regionId, dataObj, tableNames);
            }
        }
        LOGGER.log(Level.FINE, "DataObject for region : {0} is : {1}", new Object[] { regionId, dataObj });
        return dataObj;
    }
    
    /**
     * Base schedule ID: flagged base and not special, taken from the first matching row and kept
     * in the plain cache. Nothing is cached when no row matches, so a null result queries again on
     * each call.
     */
    public Long getBaseOperationalHoursID() throws Exception {
        List<String> tableNames = new ArrayList<>(1);
        tableNames.add("OperationalHoursDef");
        Long ohID = (Long)CacheUtil.getFromCache("BASE_OH_ID");
        if(ohID==null) {
            synchronized (this) {
                SelectQuery sql  = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISBASE"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISSPECIAL"));
                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISBASE"), true, 0);
                crit = crit.and(new Criteria(Column.getColumn("OperationalHoursDef", "ISSPECIAL"), false, 0));
                sql.setCriteria(crit);
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if(dObj.containsTable("OperationalHoursDef")) {
                    Row row = dObj.getRow("OperationalHoursDef");
                    ohID = row.getLong("OPERATIONALHOURSDEFID");
                    LOGGER.log(Level.INFO,"Base operational hour Id is {0}",new Object[] {ohID});
                    CacheUtil.addToCache("BASE_OH_ID", ohID, tableNames);
                }
            }
        }
        return ohID;
    }

    /**
     * Full configuration of one schedule, from the LRU cache or queried through
     * getOperationalHourSelectQuery and cached with the five tables it covers.
     */
    public DataObject getOperationalHoursDOBasedOnID(Long ohID) throws Exception {
        List<String> tableNames = new ArrayList<>(5);
        tableNames.add("HoursOfOperation");
        tableNames.add("DaysOfOperation");
        tableNames.add("OperationalHoursDef");
        tableNames.add("OHExceptionRules");
        tableNames.add("BreakHoursConfiguration");
        DataObject operDO = (DataObject)CacheUtil.getFromLRUCache("OPERATIONAL_HOURS", ohID);
        if (operDO == null) {
            synchronized (this) {
                SelectQuery sql = this.getOperationalHourSelectQuery();
                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), ohID, 0);
                sql.setCriteria(crit);
                operDO = DataAccessUtil.getInstance().get(sql);
                if (operDO != null) {
                    CacheUtil.addToLRUCache("OPERATIONAL_HOURS", ohID, operDO, tableNames);
                }
            }
        }
        LOGGER.log(Level.FINE, "operational hours data for ohID : {0} is {1}", new Object[]{ ohID, operDO });
        return operDO;
    }
    
    /**
     * Only the definition row and days of the site's resolved schedule, cached under
     * OPERATIONAL_DAYS by schedule ID.
     */
    public DataObject getOperationalDaysDO (Long siteID) throws Exception {
        Long ohId = getOperationalHoursID(null,siteID);
        DataObject operDO = (DataObject)CacheUtil.getFromLRUCache("OPERATIONAL_DAYS", ohId);
        if (operDO == null) {
            synchronized (this) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
                query.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
                query.addJoin(new Join("OperationalHoursDef", "DaysOfOperation", new String[] { "OPERATIONALHOURSDEFID" }, new String[] { "OPERATIONALHOURSDEFID" }, 1));
                query.addSelectColumn(Column.getColumn("DaysOfOperation", "*"));
                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), ohId, 0);
                query.setCriteria(crit);
                operDO = DataAccessUtil.getInstance().get(query);
                if (operDO != null) {
                    List<String> tableNames = new ArrayList<String>(2);
                    tableNames.add("DaysOfOperation");
                    tableNames.add("OperationalHoursDef");
                    CacheUtil.addToLRUCache("OPERATIONAL_DAYS", ohId, operDO, tableNames);
                }
            }
        }
        LOGGER.log(Level.FINE, "Operational days DO for site : {0} is {1}", new Object[] { siteID, operDO });
        return operDO;
    }
    
    /**
     * When listing an operational_hour's associated regions, groups or sites, attaches to each
     * entity the ID and name of the schedule mapped to it. Entities with no mapping get nothing.
     */
    public void getOHDataForAssociationBasedOnType(NavigationInfo navInfo, Long entityId, EntityBeanObject entityJSON) throws Exception {
        if(entityJSON == null || navInfo == null || entityId == null) {
            return;
        }
        if (navInfo.getParentEntity() != null && "operational_hour".equals(navInfo.getParentEntity().getName()) && navInfo.getRefField() != null) {
            Long ohId = null;
            switch (navInfo.getRefField().getName()) {
                case OperationalHourUtil.ASSOCIATED_REGIONS:
                    ohId = getRegionBasedOHID(entityId);
                    break;
                case OperationalHourUtil.ASSOCIATED_GROUPS:
                    ohId = getGroupBasedOHID(entityId);
                    break;
                case OperationalHourUtil.ASSOCIATED_SITES:
                    ohId = getSiteBasedOHID(entityId);
                    break;
                default:break;
            }
            if (ohId != null) {
                JSONObject ohData = new JSONObject();
                ohData.put("id", ohId);
                DataObject ohObj = getOperationalHoursDOBasedOnID(ohId);
                if (ohObj.containsTable("OperationalHoursDef")) {
                    Row ohRow = ohObj.getRow("OperationalHoursDef");
                    ohData.put(NAME,ohRow.getString("NAME"));
                }
                
                entityJSON.put("operational_hour", ohData);
            }
        }
    }
    
    /**
     * Date of the epoch in the JVM default zone; null stays null.
     */
    private LocalDate getLongAsDate(Long timeValue) {
        if(timeValue!=null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeValue);
            return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
        }
        return null;
    }
    
    /**
     * Compares every pair of special OHs and fails on the first overlap, naming both. Two ranges
     * overlap when either end of one lies within the other. Each check uses the recurrence flag of
     * the SOH whose range it tests. A list with a single entry returns without checking
     * its dates.
     */
    public void checkAndThrowErrorOnScheduleConflicts(ArrayList<EntityBeanObject> sohList) throws Exception {
        if(sohList != null) {
            // The outer loop stops one before the end, so the last entry's dates are null-checked
            // only as the inner entry.
            for(int j = 0; j < (sohList.size()-1); j++){
                EntityBeanObject currentSOH = sohList.get(j);
                LocalDate currentStartDate = (getLongAsDate(currentSOH.getDateTimeValue("start_date")));
                LocalDate currentEndDate = (getLongAsDate(currentSOH.getDateTimeValue("end_date")));
                if(currentStartDate==null || currentEndDate==null) {
                    throw new SDPAPIException("mandatory.specialoh.dates",4001);
                }
                for(int k = j + 1; k < sohList.size(); k++) {
                    EntityBeanObject nextSOH = sohList.get(k);
                    LocalDate nextStartDate = (getLongAsDate(nextSOH.getDateTimeValue("start_date")));
                    LocalDate nextEndDate = (getLongAsDate(nextSOH.getDateTimeValue("end_date")));
                    if(nextStartDate==null || nextEndDate==null) {
                        throw new SDPAPIException("mandatory.specialoh.dates",4001);
                    }
                    // Example: a recurring 20 Dec–5 Jan range and a one-off 1 Jan–10 Jan range
                    // conflict, because 1 Jan falls inside the first range once it is moved into
                    // that year.
                    if (checkGivenDateIsInRange(currentStartDate, currentEndDate, nextStartDate, currentSOH.optBoolean("is_recurring"))
                        || checkGivenDateIsInRange(currentStartDate, currentEndDate, nextEndDate, currentSOH.optBoolean("is_recurring"))
                        || checkGivenDateIsInRange(nextStartDate, nextEndDate, currentStartDate, nextSOH.optBoolean("is_recurring"))
                        || checkGivenDateIsInRange(nextStartDate, nextEndDate, currentEndDate, nextSOH.optBoolean("is_recurring"))) {
                        String currentSOHName = currentSOH.optString("name");
                        String nextSOHName = nextSOH.optString("name");
                        // Names are HTML-encoded before going into the message, and the error
                        // points at start_date.
                        throw new SDPAPIException("operationalhour.api.error.overlap.soh", new Object[]{IAMEncoder.encodeHTML(currentSOHName), IAMEncoder.encodeHTML(nextSOHName)}, 4001,"start_date");
                    }
                }
            }
        }
    }
    
    /**
     * Checks hours-of-operation IDs and their break IDs sent for schedule ohId. A query over the
     * given hours IDs, combined with a criterion on ohId, raises 4022 for hours when any row comes
     * back. Then each break-ID set has the breaks stored under its hours row removed; any ID left
     * over raises 4022 for break_hours. The caller's sets are changed in place.
     */
    public void checkForInvalidHOPData(Long ohId, HashMap<Long,HashSet> hopvsBreak) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("HoursOfOperation"));
        sql.addSelectColumn(Column.getColumn("HoursOfOperation", "HOURSOFOPERATIONID"));
        sql.addSelectColumn(Column.getColumn("HoursOfOperation", "OPERATIONALHOURSDEFID"));
        sql.addJoin(new Join("HoursOfOperation", "BreakHoursConfiguration", new String[] { "HOURSOFOPERATIONID" }, new String[] { "HOURSOFOPERATIONID" }, 1));
        sql.addSelectColumn(Column.getColumn("BreakHoursConfiguration", "BREAKHOURSID"));
        Criteria crit = new Criteria(Column.getColumn("HoursOfOperation", "HOURSOFOPERATIONID"), hopvsBreak.keySet().toArray(), 8);
        Criteria baseCrit = new Criteria(Column.getColumn("HoursOfOperation", "OPERATIONALHOURSDEFID"), ohId, 1);
        sql.setCriteria(baseCrit.and(crit));
        DataObject hopDobj = DataAccessUtil.getInstance().get(sql);
        if(hopDobj.containsTable("HoursOfOperation")) {
            throw new SDPAPIException(4022,"hours");
        }
        
        DataObject ohDO = getOperationalHoursDOBasedOnID(ohId);
        if(ohDO.containsTable("OperationalHoursDef")) {
            Iterator<Long> itr = hopvsBreak.keySet().iterator();
            while (itr.hasNext()) {
                Long hopId = itr.next();
                if(hopvsBreak.get(hopId)!=null && !hopvsBreak.get(hopId).isEmpty()) {
                    HashSet breakIds = hopvsBreak.get(hopId);
                    Iterator<Row> breakItr = ohDO.getRows("BreakHoursConfiguration", new Criteria(Column.getColumn("BreakHoursConfiguration", "HOURSOFOPERATIONID"), hopId, 0));
                    while(breakItr.hasNext()){
                        Row breakRow = breakItr.next();
                        breakIds.remove(breakRow.get("BREAKHOURSID"));
                    }
                    if(!breakIds.isEmpty()) {
                        throw new SDPAPIException(4022,"break_hours");
                    }
                }
            }
        }
    }
    
    /**
     * Hour part of a colon-separated time, e.g. "09:30:00" gives 9.
     */
    public int getHours(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]);
    }

    /**
     * Minute part, e.g. "09:30:00" gives 30.
     */
    public int getMinutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[1]);
    }
    
    /**
     * Inverse of the two above, with seconds fixed at 00, e.g. 9 and 5 give "09:05:00".
     */
    public String getTime(int hours,int minutes) {
        return String.format("%02d:%02d:00", hours, minutes);
    }
    
    // Keys
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String OPERATIONAL_HOURS = "operational_hours";
    public static final String START_HOURS = "start_hours";
    public static final String START_MINUTES = "start_minutes";
    public static final String END_HOURS = "end_hours";
    public static final String END_MINUTES = "end_minutes";
    public static final String BREAK_START_HOURS = "break_start_hours";
    public static final String BREAK_START_MINUTES = "break_start_minutes";
    public static final String BREAK_END_HOURS = "break_end_hours";
    public static final String BREAK_END_MINUTES = "break_end_minutes";
    public static final String BREAK_START_TIME = "break_start_time";
    public static final String WEEK_NUMBER = "week_number";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String BREAK_END_TIME = "break_end_time";
    public static final String IS_SPECIAL = "is_special";
    /**
     * IS_BASE and DELETED name the fields recorded in markAsDefault's audit entries.
     */
    public static final String IS_BASE = "is_base";
    public static final String IS_RECURRING = "is_recurring";
    public static final String SPECIAL_OPERATIONAL_HOURS = "special_operational_hours";
    public static final String ASSOCIATED_OPERATIONAL_HOURS = "associated_operational_hours";
    public static final String EXCEPTION_RULES = "exception_rules";
    public static final String ASSOCIATED_SITES = "associated_sites";
    public static final String ASSOCIATED_GROUPS = "associated_groups";
    public static final String ASSOCIATED_REGIONS = "associated_regions";
    public static final String DELETED = "deleted";
    public static final String IS_STANDARD = "is_standard";
    public static final String BREAK_HOURS = "break_hours";
    public static final String HOURS = "hours";
    public static final String MINUTES = "minutes";
    public static final String ORDER = "order";
    public static final String DAYS = "days";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String SITE = "site";
    public static final String IS_WORKING = "is_working";
    public static final String WEEK_DAY = "week_day";
    /**
     * The three summary fields that appendCustomDataOnDemand handles, in its fixed order.
     */
    public static final String CURRENT_WORKING_HOURS = "current_working_hours";
    public static final String OPERATIONAL_HOURS_COUNT = "operational_hours_count";
    public static final String SPECIAL_OPERATIONAL_HOURS_COUNT = "special_operational_hours_count";
    public static final Integer MAX_SOH_OH_ASSOCIATION = 6;
}
