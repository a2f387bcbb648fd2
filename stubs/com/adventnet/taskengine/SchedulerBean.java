// Stands in for the task engine's scheduler service of the application framework (the object
// the framework hands out as "Scheduler"); writes the schedule and task rows through the
// persistence replacement.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerBean implements Scheduler {

    private static final Logger LOGGER = Logger.getLogger(SchedulerBean.class.getName());
    private static final SchedulerBean INSTANCE = new SchedulerBean();

    public static SchedulerBean getInstance() {
        return INSTANCE;
    }

    @Override
    public Long createSchedule(DataObject scheduleDO) throws Exception {
        DataObject added = DataAccess.add(scheduleDO);
        Long scheduleId = (Long) added.getFirstValue("Schedule", "SCHEDULE_ID");
        LOGGER.log(Level.INFO, "Schedule {0} created with id {1}", new Object[]{added.getFirstValue("Schedule", "SCHEDULE_NAME"), scheduleId});
        return scheduleId;
    }

    @Override
    public void scheduleTask(String scheduleName, String templateName, DataObject taskInputDO, Integer adminStatus,
            Integer transactionTime, Integer retryCount, String taskName) throws Exception {
        DataObject scheduleDO = DataAccess.get("Schedule",
                new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
        Row scheduleRow = scheduleDO.getRow("Schedule");
        if (scheduleRow == null) {
            throw new Exception("No schedule named " + scheduleName);
        }
        Long scheduleId = scheduleRow.getLong("SCHEDULE_ID");

        Row scheduledTaskRow = new Row("Scheduled_Task");
        scheduledTaskRow.set("SCHEDULE_ID", scheduleId);
        scheduledTaskRow.set("SCHEDULE_NAME", scheduleName);
        scheduledTaskRow.set("TEMPLATE_NAME", templateName);
        scheduledTaskRow.set("TASK_NAME", taskName);
        taskInputDO.addRow(scheduledTaskRow);

        // The caller's Task_Input row is filled in place before the DataObject is stored.
        Row taskInputRow = taskInputDO.getRow("Task_Input");
        boolean isNewRow = taskInputRow == null;
        if (isNewRow) {
            taskInputRow = new Row("Task_Input");
        }
        taskInputRow.set("SCHEDULE_ID", scheduleId);
        taskInputRow.set("ADMIN_STATUS", adminStatus);
        taskInputRow.set("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis()));
        if (isNewRow) {
            taskInputDO.addRow(taskInputRow);
        }
        DataAccess.add(taskInputDO);
        LOGGER.log(Level.INFO, "Task {0} ({1}) scheduled under {2} with admin status {3}, transaction time {4}, retries {5}",
                new Object[]{templateName, taskName, scheduleName, adminStatus, transactionTime, retryCount});
    }

    @Override
    public void scheduleTask(String scheduleName, String templateName, DataObject taskInputDO) throws Exception {
        scheduleTask(scheduleName, templateName, taskInputDO, 2, -1, -1, null);
    }

    @Override
    public void scheduleTask(String scheduleName, String templateName, DataObject taskInputDO, Integer adminStatus,
            Integer transactionTime, Integer retryCount) throws Exception {
        scheduleTask(scheduleName, templateName, taskInputDO, adminStatus, transactionTime, retryCount, null);
    }

    @Override
    public void setScheduledTaskAdminStatus(String scheduleName, String templateName, Integer adminStatus) throws Exception {
        Row scheduleRow = DataAccess.get("Schedule",
                new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0)).getRow("Schedule");
        if (scheduleRow == null) {
            throw new Exception("No schedule named " + scheduleName);
        }
        UpdateQuery updateQuery = new UpdateQueryImpl("Task_Input");
        updateQuery.setUpdateColumn("ADMIN_STATUS", adminStatus);
        updateQuery.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.getLong("SCHEDULE_ID"), 0));
        DataAccess.update(updateQuery);
        LOGGER.log(Level.INFO, "Admin status of {0} ({1}) set to {2}", new Object[]{scheduleName, templateName, adminStatus});
    }

    @Override
    public void updateSchedule(DataObject scheduleDO) throws Exception {
        DataAccess.update(scheduleDO);
    }
}
