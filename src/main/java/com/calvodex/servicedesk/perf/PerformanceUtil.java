/*
 * Static helpers for a performance and health module: they register recurring tasks with the
 * Scheduler bean, read the connection-pool size from a config file, and scan log files newest line
 * first for a recent OutOfMemoryError or "No ManagedConnections" entry. They also read
 * UpdateDBStatistics settings and the latest related ErrorLog rows, decide banner visibility,
 * reindex a Postgres database, and gather notification recipients with their email addresses. The
 * methods share no mutable state; the log scans share the precompiled patterns below. Both scans
 * compare a found entry against a "cleared" timestamp held in stability config, so an incident
 * stops being reported once it is cleared. Several methods print exceptions and return defaults
 * rather than throw.
 */
package com.calvodex.servicedesk.perf;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.perf.servlet.ConfigurePerformance;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The PerformanceUtil class is a utility class for the Performance Module
 */
public class PerformanceUtil {

    /**
     * Used with matches(), so the whole file name must start with "cd" and end with "txt"; the dot
     * matches any character, so "cdtxt" also qualifies.
     */
    static final Pattern FILE_PATTERN_FOR_NMC = Pattern.compile("cd.*txt");
    /**
     * Time field of a cd log line after its brackets are removed: four two- or three-digit groups
     * joined by colons, the last holding milliseconds.
     */
    static final Pattern TIME_PATTERN_FOR_NMC = Pattern.compile("\\d{2}:\\d{2}:\\d{2}:\\d{3}");
    /**
     * Date field of a cd log line in month-day-year order, matching the MM-dd-yyyy format used to
     * parse it.
     */
    static final Pattern DATE_PATTERN_FOR_NMC = Pattern.compile("\\d{2}-\\d{2}-\\d{4}");
    /**
     * Matched against one whole " | "-separated field of a wrapper.log line, so a field carrying
     * extra text around the timestamp is skipped.
     */
    static final Pattern DATE_PATTERN_FOR_OOM = Pattern.compile("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}");
    private static final Logger LOGGER = Logger.getLogger(ConfigurePerformance.class.getName());

    /**
     * This method creates a schedule if it does not exists and updates the given task details.
     *
     * @param frequency  the frequency.
     * @param time       the time.
     * @param dayOfTheWeek the selected day of the week.
     * @throws Exception when creation of schedule fails.
     */
	public static void scheduleUpdateDBStatisticsTask(String frequency, Long time, int dayOfTheWeek) throws Exception {
		Persistence p = (Persistence) BeanUtil.lookup("Persistence");
		// Loads the schedule named UpdateDBStatisticsSchedule together with its related
		// personality tables.
		DataObject scheduleDO = p.getForPersonality("Schedule_Pers", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "UpdateDBStatisticsSchedule", QueryConstants.EQUAL));
		// The calendar is changed only when the schedule already exists with a Calendar row;
		// otherwise the new frequency, time and day are not applied here.
		if (scheduleDO.containsTable("Calendar")) {
			Row calendarRow = scheduleDO.getFirstRow("Calendar");
			calendarRow.set("REPEAT_FREQUENCY", frequency);
			calendarRow.set("TIME_OF_DAY", time);
			calendarRow.set("DAY_OF_WEEK",dayOfTheWeek);
			scheduleDO.updateRow(calendarRow);
			Scheduler s1 = (Scheduler) BeanUtil.lookup("Scheduler");
			// The admin status is set before updateSchedule, and both calls name the same schedule
			// and template pair.
			s1.setScheduledTaskAdminStatus("UpdateDBStatisticsSchedule", "UpdateDBStatisticsTemplate", Integer.valueOf(3));
			s1.updateSchedule(scheduleDO);
		}
		// An empty DataObject means the template has no task yet; only then is a task created, so
		// repeated calls do not create duplicate tasks.
		DataObject schTaskDO = AdminUtil.getInstance().getExistingTask("UpdateDBStatisticsTemplate");
		if (schTaskDO.isEmpty()) {
			// The task is created with a single empty Task_Input row.
			Row taskInputRow = new Row("Task_Input");
			schTaskDO.addRow(taskInputRow);
			Scheduler s = (Scheduler) BeanUtil.lookup("Scheduler");
			s.scheduleTask("UpdateDBStatisticsSchedule", "UpdateDBStatisticsTemplate", schTaskDO, Integer.valueOf(2), Integer.valueOf(100), Integer.valueOf(-1));
		}
	}

   /**
     * This method creates a schedule if it does not exists and updates the given task details.
     */
	public static void scheduleDiskSpaceLogFileSizeNotification() throws Exception {
		// Same create-once pattern as above: a task is scheduled only when none exists for this
		// template.
		DataObject schTaskDO = AdminUtil.getInstance().getExistingTask("DiskSpaceLogFileSizeNotificationTemplate");
		if (schTaskDO.isEmpty()) {
			Row taskInputRow = new Row("Task_Input");
			schTaskDO.addRow(taskInputRow);
			Scheduler s = (Scheduler) BeanUtil.lookup("Scheduler");
			s.scheduleTask("DiskSpaceLogFileSizeNotificationSchedule", "DiskSpaceLogFileSizeNotificationTemplate", schTaskDO);
		}
	}

    /**
     * This method fetches the Maxsize of the Database Connection Pool from database_params.conf file.
     *
     * @throws Exception when access to database_params.conf file fails.
     */
    public static String getCPMaxSize() throws Exception {
        // If server.home is unset, concatenation yields a path starting with "null" and the file
        // open fails.
        String home = System.getProperty("server.home");
        String dbParamsPath = home + File.separator + "conf" + File.separator + "database_params.conf";
        Properties dbParamProps = new Properties();
        File dbParamFile = new File(dbParamsPath);
        // try-with-resources closes the stream; a missing file throws FileNotFoundException to the
        // caller.
        try (FileInputStream dbParamStream = new FileInputStream(dbParamFile)) {
            dbParamProps.load(dbParamStream);
        }
        // Returns null when the file has no maxsize key; the value is returned as raw text, not
        // parsed.
        String maxConnections = dbParamProps.getProperty("maxsize");
        return maxConnections;
    }

    /**
     *Finds OutofMemeoryError in the wrapper.log file.
     *
     */
    public static Boolean findOOMinWrapper(){
        Boolean outOfMemoryError = false;
        Boolean lastOccurrenceChecked = false;
        // wrapper.log is resolved from user.dir's parent logs directory; ReversedLinesFileReader
        // yields the last line first, so the first match is the most recent entry.
        try(ReversedLinesFileReader txtfile = new ReversedLinesFileReader(new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "logs" + File.separator + "wrapper.log"))) {
            Date currentDate = new Date();
            if(txtfile != null){
                SimpleDateFormat  wrappersdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                SimpleDateFormat entrysdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                String str;
                while((str = txtfile.readLine()) != null){
                    // OutOfMemoryError lines that also mention glowroot are ignored.
                    if(str.indexOf("OutOfMemoryError") != -1 && !str.contains("glowroot")){
                        // Fields are split on " | "; the loop stops before the last field, so only
                        // leading columns are tested as timestamps.
                        String[] a = str.split(" \\| ");
                        for (int i=0;i<a.length-1;i++) {
                            if(DATE_PATTERN_FOR_OOM.matcher(a[i]).matches()){
                                Date dateOfOOM = wrappersdf.parse(a[i]);
                                // Set as soon as a dated OOM line is parsed, so only the newest
                                // such line is judged, even when it is too old or already cleared.
                                lastOccurrenceChecked = true;
                                // toDays truncates, so an OOM 89.9 days old counts as 89 and is
                                // still recent, while one 90.2 days old counts as 90 and is
                                // ignored.
                                if(TimeUnit.MILLISECONDS.toDays(currentDate.getTime() - dateOfOOM.getTime()) < 90){
                                    // An empty stored value means the OOM was never cleared; a
                                    // non-empty one is parsed as MM-dd-yyyy HH:mm:ss, a different
                                    // format from wrapper.log.
                                    String clearedOOM = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("OOMClearedDateTime", "HealthMeter");
                                    Date dateOfClearedOOM = !clearedOOM.isEmpty() ? entrysdf.parse(clearedOOM) : null;
                                    // An OOM at exactly the cleared instant is not after it, so it
                                    // stays cleared.
                                    if (dateOfClearedOOM == null || dateOfOOM.after(dateOfClearedOOM)) {
                                        outOfMemoryError = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // Ends the scan of the whole file after the newest dated OOM line,
                        // whatever its outcome.
                        if(lastOccurrenceChecked){
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception  e) {
            // A missing file or an unparsable date lands here, and the method returns whatever was
            // found so far, false if nothing.
            e.printStackTrace();
        }
        return outOfMemoryError;
    }

    /**
     *Checks for NoManagedConnection in the cd*txt log files.
     *
     */
    public static Boolean findNMCinCD() {
        Boolean noManagedConnection  = false;
        File[] files = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "logs" + File.separator).listFiles();
        // Every matching cd file is scanned; a true result from one file is never reset by later
        // files, so the result is true if any file has a recent uncleared entry.
        for(int numberOfFile = 0; numberOfFile < files.length; numberOfFile ++) {
            if (FILE_PATTERN_FOR_NMC.matcher(files[numberOfFile].getName()).matches()) {
                try(ReversedLinesFileReader txtfile = new ReversedLinesFileReader(files[numberOfFile])) {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                    Date currentDate = new Date();
                    String str;
                    // Reset for each file so each file's newest dated entry is judged on its own.
                    Boolean lastOccurrenceChecked = false;
                    while((str = txtfile.readLine()) != null){
                        // The match needs the leading space before "No ManagedConnections".
                        if(str.indexOf(" No ManagedConnections") != -1){
                            String sdate = null;
                            String time = null;
                            // Expects lines shaped like "[time]|[date]|...": the first two fields
                            // have their brackets removed before validation.
                            String[] a = str.split("\\|");
                            a[0] = a[0].replace("[", "").replace("]", "");
                            // A matching line without any "|" makes a[1] throw; the catch below
                            // then ends the scan of that file only.
                            a[1] = a[1].replace("[", "").replace("]", "");
                            if (TIME_PATTERN_FOR_NMC.matcher(a[0]).matches() && DATE_PATTERN_FOR_NMC.matcher(a[1]).matches()) {
                                time = a[0];
                                sdate = a[1];
                            }
                            if (sdate != null && time != null) {
                                String datetime = sdate + " " + time;
                                // The parse format stops at seconds, and parse(String) ignores
                                // trailing text, so time "10:15:30:250" is read as 10:15:30 and
                                // the milliseconds are dropped.
                                Date nmcDate = sdf.parse(datetime);
                                // Only the newest line with a valid date and time is judged in
                                // each file; lines that fail the patterns are passed over.
                                lastOccurrenceChecked = true;
                                // NMC entries count as recent for 60 days, unlike the 90-day
                                // window for OOM.
                                if(TimeUnit.MILLISECONDS.toDays(currentDate.getTime() - nmcDate.getTime()) < 60){
                                    String clearedNMC = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("NMCClearedDateTime", "HealthMeter");
                                    // The stored NMC cleared time is parsed with the same
                                    // MM-dd-yyyy HH:mm:ss format as the log entry.
                                    Date dateOfClearedNMC = !clearedNMC.isEmpty() ? sdf.parse(clearedNMC) : null;
                                    if (dateOfClearedNMC == null || nmcDate.after(dateOfClearedNMC)) {
                                        noManagedConnection = true;
                                        // Leaves only this file's line loop; the outer loop
                                        // continues with the remaining files.
                                        break;
                                    }
                                }
                            }
                        }
                        if(lastOccurrenceChecked){
                            break;
                        }
                    }
                }
                catch (Exception  e) {
                    e.printStackTrace();
                }
            }
        }
        return noManagedConnection;
    }

    /**
     * This method fetches the Schedule and Time of UpdateDBStatistics
     */
    public static String[] getUpdateDBStatisticsDetails(){
        // Stays OFF for database servers other than postgres and mssql, and for unrecognised
        // config values.
        String schedule = "OFF";
        // Element 0 holds the schedule label and element 1 the schedule time; element 1 stays null
        // when the label is OFF.
        String[] scheduleOccurance = new String[2];
        try{
            String dbName = ConnectionUtil.getActiveDBServer();
            if("postgres".equalsIgnoreCase(dbName)){
                String params = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Postgres", "UpdateDBStatistics");
                // Postgres config "A" maps to ANALYZE and "VA" to VACUUM ANALYZE,
                // case-insensitively; any other value leaves OFF.
                if(params.equalsIgnoreCase("A")){
                    schedule = "ANALYZE";
                }
                else if (params.equalsIgnoreCase("VA")){
                    schedule = "VACUUM ANALYZE";
                }
            }
            else if("mssql".equalsIgnoreCase(dbName)){
                String params = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MSSQL", "UpdateDBStatistics");
                // For MSSQL only the value "on" enables the schedule, labelled with the procedure
                // name sp_updatestats.
                if(params.equalsIgnoreCase("on")){
                    schedule = "sp_updatestats";
                }
            }
            scheduleOccurance[0] = schedule;
            // The schedule time is read only when statistics updates are enabled.
            if(!schedule.equals("OFF")) {
                String scheduleTime = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Schedule", "UpdateDBStatistics");
                scheduleOccurance[1] = scheduleTime;
            }
        } catch(Exception e){
            // If a config read throws before element 0 is set, both elements are returned as null.
            e.printStackTrace();
        }
        return scheduleOccurance;
    }

    /**
     * This method fetches if UpdateDBStatistics has failed
     */
    public static  Integer[]  getUpdateDbStatisticsError(){
        // Element 0 is a 0/1 failure flag; element 1 is the count of failing indices, left null
        // unless a REINDEX error message lists them.
        Integer[] UpdateDBStatsError = new Integer[2];
        UpdateDBStatsError[0]= 0;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ErrorLog"));
        sqImpl.addSelectColumn(Column.getColumn("ErrorLog","OCCURREDTIME"));
        sqImpl.addSelectColumn(Column.getColumn("ErrorLog","ERRORLOGID"));
        sqImpl.addSelectColumn(Column.getColumn("ErrorLog","TYPE"));
        Criteria crit = new Criteria(Column.getColumn("ErrorLog","ERRORMODULE"),"Performance",QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ErrorLog","SUBERRORMODULE"),"UpdateDBStatistics",QueryConstants.EQUAL));
        sqImpl.setCriteria(crit);
        // Sorting by OCCURREDTIME descending with a range of one row fetches only the newest
        // UpdateDBStatistics entry.
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"), false));
        sqImpl.setRange(new Range(0, 1));
        // A second query fetches the newest REINDEX entry, this time also selecting MESSAGE to
        // count the failed indices.
        SelectQueryImpl sqImp = new SelectQueryImpl(Table.getTable("ErrorLog"));
        sqImp.addSelectColumn(Column.getColumn("ErrorLog","OCCURREDTIME"));
        sqImp.addSelectColumn(Column.getColumn("ErrorLog","ERRORLOGID"));
        sqImp.addSelectColumn(Column.getColumn("ErrorLog","TYPE"));
        sqImp.addSelectColumn(Column.getColumn("ErrorLog","MESSAGE"));
        Criteria criteria = new Criteria(Column.getColumn("ErrorLog","ERRORMODULE"),"Performance",QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ErrorLog","SUBERRORMODULE"),"REINDEX",QueryConstants.EQUAL));
        sqImp.setCriteria(criteria);
        sqImp.addSortColumn(new SortColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"), false));
        sqImp.setRange(new Range(0, 1));
        try{
            DataObject dob = DataAccessUtil.getInstance().get(sqImpl);
            Iterator it = dob.getRows("ErrorLog");
            if(it.hasNext()) {
                Row r = (Row) it.next();
                String errorType = (String)r.get("TYPE");
                // Only the newest entry matters: an older Error followed by a newer non-Error row
                // leaves the flag at 0.
                if(errorType.equals("Error")){
                    UpdateDBStatsError[0] = 1;//true for updateDbstatistics failure
                }
            }
            // The REINDEX result is checked independently, so either query alone can set the flag.
            dob = DataAccessUtil.getInstance().get(sqImp);
            it = dob.getRows("ErrorLog");
            if(it.hasNext()) {
                Row r = (Row) it.next();

                String errorType = (String)r.get("TYPE");
                if(errorType.equals("Error")){
                    UpdateDBStatsError[0] = 1;
                    String message = (String)r.get("MESSAGE");
                    // Lookbehind and lookahead capture the text inside the first bracket pair;
                    // "failed [idx_a,idx_b,idx_c]" gives "idx_a,idx_b,idx_c".
                    Matcher failed_indices = Pattern.compile("(?<=\\[)(.*?)(?=\\])").matcher(message);
                    if(failed_indices.find()){
                        // Counted by commas, so three names give 3, and empty brackets give 1
                        // because splitting an empty string returns one empty element.
                        String[] indices = failed_indices.group(0).split(",");
                        UpdateDBStatsError[1] = indices.length;//number of indices failing to reorganize
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return UpdateDBStatsError;
    }

    /**
     * This method hides the Banner for have different Schedule Options.
     *
     * @throws Exception when getStabilityConfigValueFromCache method fails.
     */
	public static boolean showUpdateDBStatisticsBanner() throws Exception {
		boolean showBanner = false;
		String DBServer = ConnectionUtil.getActiveDBServer();
		// Postgres never shows this banner, whatever the config holds.
		if ("postgres".equalsIgnoreCase(DBServer)) {
			return showBanner;
		}
		String banner = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("ShowUpdateDBStatisticsBanner", "Banner");
		// A stored "false", in any case, turns the banner off before the schedule is checked.
		if (banner.equalsIgnoreCase("false")) {
			return showBanner;
		}
		// The config key is the active server name itself, so the lookup follows whatever
		// getActiveDBServer returns.
		String scheduleType = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache(DBServer, "UpdateDBStatistics");
		// The banner shows when statistics updates are OFF or set to "A"; any other value hides
		// it.
		if (scheduleType.equalsIgnoreCase("OFF") || scheduleType.equalsIgnoreCase("A")) {
			showBanner = true;
		}
		return showBanner;
	}

	/**
     * This method shows the antivirus banner.
     *
     * @throws Exception when getStabilityConfigValueFromCache method fails.
     */
	public static boolean showAntiVirusCustomizationBanner() throws Exception {
		boolean showBanner = true;
		String antiVirusBanner = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("ShowAntiVirusBanner", "Banner");
		// The banner shows unless the cached value is "false", compared case-insensitively.
		if (antiVirusBanner.equalsIgnoreCase("false")) {
			showBanner = false;
		}
		return showBanner;
	}

    /**
     * This method REINDEXES TABLES in Postgres DataBase.
     *
     * @throws Exception when reindex table operation fails.
     */
	public static void reindexDataBase() throws Exception{
		String query = null;
		String dbName = ConnectionUtil.getActiveDBServer();
		// On any server other than postgres the method does nothing.
		if (dbName.equalsIgnoreCase("postgres")) {
			// The database name comes from the adapter's DBName property and is appended to the
			// statement text as is.
			query = "REINDEX DATABASE " + RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("DBName");
			SDQueryExecutor.execUpdate(query);
		}
	}


    /**
     * This method schedules PgBackUp(DailyPGBackupTemplate) for every 1 day.
     *
     * @throws Exception when scheduling of PgBackUp task fails.
     */
	public static void scheduleDailyPgBackUp() throws Exception {
		DataObject schTaskDO = AdminUtil.getInstance().getExistingTask("DailyPGBackupTemplate");
		if (schTaskDO.isEmpty()) {
			Row taskInputRow = new Row("Task_Input");
			schTaskDO.addRow(taskInputRow);
			Scheduler s = (Scheduler) BeanUtil.lookup("Scheduler");
			// Create-once like the other schedulers, with an extra "CommonActivities" argument
			// added to the scheduleTask call.
			s.scheduleTask("DailyPGBackupSchedule", "DailyPGBackupTemplate", schTaskDO, Integer.valueOf(3), Integer.valueOf(500), Integer.valueOf(-1), "CommonActivities");
		}
	}

    /**
     * This method fetches the Schedule Time of a particular Schedule.
     * @param scheduleName scheduleName
     * @throws Exception when fetching the schedule time fails.
     */

	public static Date getScheduleTime(String scheduleName) throws Exception {
		Timestamp dateData = null;
		Date date = null;
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
		sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
		String[] base = { "SCHEDULE_ID" };
		// Task_Input is joined to Schedule on SCHEDULE_ID so the task can be found by schedule
		// name.
		Join j1 = new Join("Task_Input", "Schedule", base, base, 2);
		sqi.addJoin(j1);
		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
		sqi.setCriteria(c);
		DataObject dObject = DataAccessUtil.getInstance().get(sqi);
		Iterator it = dObject.getRows("Task_Input");
		// Only the first matching row is used; null is returned when no schedule has the given
		// name.
		if (it.hasNext()) {
			Row row = (Row) it.next();
			dateData = (Timestamp) row.get("SCHEDULE_TIME");
			// Copies the Timestamp's milliseconds into a plain Date.
			date = new Date((dateData).getTime());
		}
		return date;
	}

    /**
     * This method fetches the Connection to Database.
     */
    public static Connection getConnection(){
        Connection con = null;
        try {
            Properties dbProps = RelationalAPI.getInstance().getDBAdapter().getDBProps();
            String url = dbProps.getProperty("url");
            String username = dbProps.getProperty("username");
            String password = dbProps.getProperty("password");
            // Opens a new connection through DriverManager using the adapter's url, username and
            // password; the caller owns it and must close it. Returns null when opening fails.
            con = DriverManager.getConnection(url, username, password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return con;
    }

    /**
     * This method checks the user's organisation role in both in technician and requester portal
     * @param orgRole for which the notification is to be sent
     * @return ArrayList users for which the notification mail is to be sent
     */
    public static ArrayList getallUserForOrgRole(String[] orgRole) {
        ArrayList orgRoleUsers = new ArrayList();
        try {
            JSONObject search_criteria = new JSONObject();
            search_criteria.put("field", "associated_roles");
            search_criteria.put("condition", "in");
            // The role ids go into an "in" condition on associated_roles.
            search_criteria.put("values", orgRole);
            JSONObject listInfo = new JSONObject().put("search_criteria", search_criteria);
            // Under an SCP license with MDH set up, lookup is handed over entirely to the MSP desk
            // utility and its result returned as is.
            if (ServiceDeskUtil.isSCPLicense() && MDHSettings.getInstance().isMDHSetup()) {
                return MSPFactory.getMSPDeskUtil().getallUserForOrgRolePerformanceSettingsSCP(orgRole, listInfo);
            }
            // MSP or SCP setups query the technician entity; other setups query the user entity.
            String entityName = ServiceDeskUtil.isMSPOrSCP()? "technician":"user";
            JSONArray usersJSON = SDPAPIUtil.getJSONArrayForEntity(entityName, listInfo, null, false, false);
            for(int i=0; i < usersJSON.length(); i++) {
                JSONObject user = (JSONObject) usersJSON.get(i);
                if (user.get("id") != null) {
                    // Ids are stored as Long so they deduplicate with the Long ids added in
                    // getTechToNofity.
                    orgRoleUsers.add(Long.parseLong(user.get("id").toString()));
                }
            }
        } catch (Exception ex) {
            // On failure the users collected so far are returned instead of an exception.
            ex.printStackTrace();
        }
        return orgRoleUsers;
    }

    /**
     * This method fetches the To addresses, for which the perforamnce analyser notification is to be sent.
     *
     * @throws ServiceDeskException
     */
    public static Hashtable getTechToNofity() throws ServiceDeskException {
    	Hashtable hash = new Hashtable();
    	Set userToNotify = new HashSet<>();
    	try {
	    	// Both config values are comma-separated id lists.
	    	String userIds = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("UserId", "PerformanceEmailNotification");
	    	String orgRoleIds = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("OrgRoleId", "PerformanceEmailNotification");

	    	String[] orgroleIdArray = orgRoleIds.split(",");
	    	// Only the first id is checked: a value of 0 or less disables the whole list, and a
	    	// non-numeric value throws and is wrapped below.
	    	if(Integer.parseInt(orgroleIdArray[0])>0) {
	    		userToNotify.addAll(getallUserForOrgRole(orgroleIdArray));
	    	}
	    	String[] techIdArray = userIds.split(",");
	    	if(Integer.parseInt(techIdArray[0])>0) {
    			// Every listed id is added; the Set drops users named both directly and through an
    			// org role.
    			for(int i = 0; i < techIdArray.length; i++) {
					userToNotify.add(Long.parseLong(techIdArray[i]));
    			}
	    	}
	    	Iterator itr = userToNotify.iterator();
	    	while(itr.hasNext()){
				Long uID = (Long)itr.next();
				DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(uID);
				// Users without contact info, or without a non-empty email, are left out of the
				// result map.
				if(userDO.containsTable("AaaUserContactInfo")){
					Long contID=(Long)userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
					if(contID!=null){
						String email=(String)userDO.getFirstValue("AaaContactInfo", "EMAILID");
						if(email!=null && !email.equals("")){
							// The map goes from user id to email address.
							hash.put(uID, email);
						}
					}
				}
	    	}
	    	return hash;
    	} catch (Exception e) {
    		// Any failure, including a bad id in the config, becomes a ServiceDeskException with
    		// error code 18020.
    		ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.", e);
    		sde.setErrorCode(18020);
    		throw sde;
    	}
    }

    /** This method checks if glowroot is enabled or not.
     * If glowroot jar is loaded in agent of jvm, then it means glowroot is enabled.
     * */

    public static boolean isGlowrootEnabled() throws Exception {
        Boolean glowrootEnabled = false;
        try {
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            // Looks through the JVM input arguments, such as a -javaagent option, for one ending
            // in glowroot/glowroot.jar using the platform separator.
            for (String arg : runtimeMXBean.getInputArguments()) {
                if(arg.endsWith("glowroot"+File.separator+"glowroot.jar")) {
                    glowrootEnabled = true;
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // The exception is printed and then rethrown, so callers still receive it.
            throw e;
        }
        return glowrootEnabled;
    }
}
