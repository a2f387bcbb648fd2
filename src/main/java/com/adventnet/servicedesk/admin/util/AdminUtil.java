package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Admin operations on the scheduled tasks of the task engine (Schedule, Scheduled_Task, Task_Input, Periodic): find
 * a task by its template, suspend it, resume it.
 */
public class AdminUtil {

    private static final Logger LOGGER = Logger.getLogger(AdminUtil.class.getName());

    /** Task_Input.ADMIN_STATUS of a task that runs on its schedule. */
    private static final int ENABLED = 2;

    /** Task_Input.ADMIN_STATUS of a suspended task. */
    private static final int SUSPENDED = 3;

    private static final AdminUtil INSTANCE = new AdminUtil();

    private AdminUtil() {
    }

    public static AdminUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The Task_Input rows (with their Scheduled_Task rows) of the tasks bound to the template; an empty DataObject
     * when there is none, to which the caller may add the rows of a new task.
     */
    public DataObject getExistingTask(String templateName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
        query.addSelectColumn(Column.getColumn("Task_Input", "*"));
        query.addSelectColumn(Column.getColumn("Scheduled_Task", "*"));
        query.addJoin(new Join("Task_Input", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "TEMPLATE_NAME"), templateName, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * True when a task of the schedule (Schedule.SCHEDULE_NAME) is enabled.
     */
    public boolean isScheduleEnabled_ScheduleTable(String scheduleName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
        query.addSelectColumn(Column.getColumn("Task_Input", "*"));
        query.addJoin(new Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), ENABLED, QueryConstants.EQUAL)));
        return DataAccessUtil.getInstance().get(query).containsTable("Task_Input");
    }

    /**
     * Suspends the tasks of the template: they stay stored but do not run.
     */
    public void suspendTask(String templateName) throws Exception {
        setAdminStatus(getExistingTask(templateName), SUSPENDED, null);
        LOGGER.log(Level.INFO, "Suspended the tasks of {0}", templateName);
    }

    /**
     * Enables the tasks of the template again, first run at the start date (epoch milliseconds as text; now when
     * empty or not a number), then every time period of the unit (days, hours or minutes; else seconds).
     */
    public void resumeTask(String templateName, String startDateStr, Long timePeriod, String unit) throws Exception {
        long startTime = System.currentTimeMillis();
        if (startDateStr != null && startDateStr.matches("\\d+")) {
            startTime = Long.parseLong(startDateStr);
        }
        DataObject tasks = getExistingTask(templateName);
        setAdminStatus(tasks, ENABLED, new Timestamp(startTime));
        if (timePeriod != null) {
            Iterator<?> it = tasks.getRows("Task_Input");
            while (it.hasNext()) {
                Long scheduleId = ((Row) it.next()).getLong("SCHEDULE_ID");
                DataObject periodic = DataAccessUtil.getInstance().get("Periodic",
                        new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
                Row periodRow = periodic.getRow("Periodic");
                if (periodRow != null) {
                    periodRow.set("TIME_PERIOD", timePeriod * unitInSeconds(unit));
                    periodic.updateRow(periodRow);
                    DataAccessUtil.getInstance().update(periodic);
                }
            }
        }
        LOGGER.log(Level.INFO, "Resumed the tasks of {0}", templateName);
    }

    private void setAdminStatus(DataObject tasks, int adminStatus, Timestamp scheduleTime) throws Exception {
        Iterator<?> it = tasks.getRows("Task_Input");
        while (it.hasNext()) {
            Row taskInput = (Row) it.next();
            taskInput.set("ADMIN_STATUS", adminStatus);
            if (scheduleTime != null) {
                taskInput.set("SCHEDULE_TIME", scheduleTime);
            }
            tasks.updateRow(taskInput);
        }
        DataAccessUtil.getInstance().update(tasks);
    }

    private static long unitInSeconds(String unit) {
        if ("days".equalsIgnoreCase(unit)) {
            return 86400L;
        } else if ("hours".equalsIgnoreCase(unit)) {
            return 3600L;
        } else if ("minutes".equalsIgnoreCase(unit)) {
            return 60L;
        }
        return 1L;
    }
}
