package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.SchedulerBean;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's helper around the task engine: creates, finds, enables, disables and deletes
 * schedules by name. A schedule's task is enabled while its Task_Input rows have ADMIN_STATUS 2
 * and disabled with ADMIN_STATUS 3.
 */
public class CalendarScheduler {

    private static final Logger LOGGER = Logger.getLogger(CalendarScheduler.class.getName());
    private static final int ENABLED = 2;
    private static final int DISABLED = 3;
    private static final String[] SCHEDULE_TABLES = {"Task_Input", "Scheduled_Task", "Periodic", "Calendar"};

    public static Scheduler getScheduler() {
        return SchedulerBean.getInstance();
    }

    /**
     * The SCHEDULE_ID of the schedule of that name, or null.
     */
    private static Long getScheduleId(String scheduleName) throws Exception {
        DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule",
                new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
        Row scheduleRow = scheduleDO.getRow("Schedule");
        return scheduleRow == null ? null : scheduleRow.getLong("SCHEDULE_ID");
    }

    /**
     * Deletes the schedule of that name with its timing, task and task input rows. Nothing
     * happens when there is none.
     */
    public static void deleteSchedule(String scheduleName) throws Exception {
        Long scheduleId = getScheduleId(scheduleName);
        if (scheduleId == null) {
            return;
        }
        for (String table : SCHEDULE_TABLES) {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, 0));
        }
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0));
        LOGGER.log(Level.INFO, "Schedule {0} deleted", scheduleName);
    }

    /**
     * True when the schedule exists and its task input is enabled.
     */
    public static boolean isScheduleEnabled(String scheduleName) throws Exception {
        Long scheduleId = getScheduleId(scheduleName);
        if (scheduleId == null) {
            return false;
        }
        DataObject taskInputDO = DataAccessUtil.getInstance().get("Task_Input",
                new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0));
        if (!taskInputDO.containsTable("Task_Input")) {
            return false;
        }
        Iterator<?> rows = taskInputDO.getRows("Task_Input");
        while (rows.hasNext()) {
            Object status = ((Row) rows.next()).get("ADMIN_STATUS");
            if (status != null && ((Number) status).intValue() == ENABLED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Disables the schedule's task input; the schedule stays and can be enabled again.
     */
    public static void disableTaskInputForSchedule(String scheduleName) throws Exception {
        setTaskInputStatus(scheduleName, DISABLED);
    }

    /**
     * Enables the schedule's task input; when the schedule has no task yet, the task of the
     * template is scheduled under it.
     */
    public static void enableTaskInputForSchedule(String scheduleName, String templateName, String taskName) throws Exception {
        if (setTaskInputStatus(scheduleName, ENABLED) == 0) {
            DataObject taskInputDO = DataAccessUtil.getInstance().constructDataObject();
            taskInputDO.addRow(new Row("Task_Input"));
            getScheduler().scheduleTask(scheduleName, templateName, taskInputDO, ENABLED, 500, -1, taskName);
        }
    }

    private static int setTaskInputStatus(String scheduleName, int status) throws Exception {
        Long scheduleId = getScheduleId(scheduleName);
        if (scheduleId == null) {
            LOGGER.log(Level.INFO, "No schedule named {0}", scheduleName);
            return 0;
        }
        UpdateQuery updateQuery = new UpdateQueryImpl("Task_Input");
        updateQuery.setUpdateColumn("ADMIN_STATUS", status);
        updateQuery.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0));
        return DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * A time of day as the task engine stores it: seconds after midnight, e.g. 13:30 gives
     * "48600".
     */
    public static String getConvertedTime(Integer hour, Integer minute) {
        return String.valueOf(hour * 3600L + minute * 60L);
    }

    /**
     * Creates a calendar schedule that runs a workflow, replacing any schedule of the same name.
     * Properties: scheduleName, workflowName, scheduleType (e.g. "Once"), timeOfDay (from
     * getConvertedTime), dateOfMonth, monthOfYear (0 for January), yearOfDecade. Failures are
     * logged.
     */
    public void addSchedule(Properties props) {
        String scheduleName = props.getProperty("scheduleName");
        try {
            deleteSchedule(scheduleName);
            DataObject scheduleDO = DataAccessUtil.getInstance().constructDataObject();
            Row scheduleRow = new Row("Schedule");
            scheduleRow.set("SCHEDULE_NAME", scheduleName);
            scheduleDO.addRow(scheduleRow);
            Row calendarRow = new Row("Calendar");
            calendarRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            calendarRow.set("REPEAT_FREQUENCY", props.getProperty("scheduleType"));
            calendarRow.set("TIME_OF_DAY", toLong(props.getProperty("timeOfDay")));
            calendarRow.set("DATE_OF_MONTH", toInteger(props.getProperty("dateOfMonth")));
            calendarRow.set("MONTH_OF_YEAR", toInteger(props.getProperty("monthOfYear")));
            calendarRow.set("YEAR_OF_DECADE", toInteger(props.getProperty("yearOfDecade")));
            scheduleDO.addRow(calendarRow);
            getScheduler().createSchedule(scheduleDO);

            String workflowName = props.getProperty("workflowName");
            DataObject taskInputDO = DataAccessUtil.getInstance().constructDataObject();
            taskInputDO.addRow(new Row("Task_Input"));
            getScheduler().scheduleTask(scheduleName, workflowName, taskInputDO, ENABLED, 500, -1, workflowName);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding the schedule " + scheduleName, ex);
        }
    }

    /**
     * Deletes the calendar schedule of that name; failures are logged.
     */
    public void deleteExistingCalendarSchedules(String scheduleName) {
        try {
            deleteSchedule(scheduleName);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the schedule " + scheduleName, ex);
        }
    }

    private static Long toLong(String value) {
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    private static Integer toInteger(String value) {
        return value == null || value.isEmpty() ? null : Integer.valueOf(value);
    }
}
