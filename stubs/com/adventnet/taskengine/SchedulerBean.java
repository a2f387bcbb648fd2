// Stands in for the task engine's scheduler service of the application framework (the object
// the framework hands out as "Scheduler"); writes the schedule and task rows through the
// persistence replacement and, once started, runs the enabled tasks whose SCHEDULE_TIME has come
// (the Task class their template names in TaskEngine_Task) through executeTask with their
// TaskContext: a periodic task again after its TIME_PERIOD seconds, any other once.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerBean implements Scheduler {

    private static final Logger LOGGER = Logger.getLogger(SchedulerBean.class.getName());
    private static final SchedulerBean INSTANCE = new SchedulerBean();
    /** Seconds between two looks for due tasks. */
    private static final long POLL_SECONDS = Long.getLong("taskengine.poll.seconds", 5L);

    /** The user objects of the scheduled tasks (Task_Input INSTANCE_ID to the object), kept while the program runs. */
    private final Map<Long, Object> userObjects = new ConcurrentHashMap<>();
    private ScheduledExecutorService runner;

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
        scheduleTask(scheduleName, templateName, taskInputDO, adminStatus, transactionTime, retryCount, taskName, null);
    }

    /**
     * scheduleTask whose runs get the user object in their TaskContext.
     */
    public void scheduleTask(String scheduleName, String templateName, DataObject taskInputDO, Object userObject) throws Exception {
        scheduleTask(scheduleName, templateName, taskInputDO, 2, -1, -1, null, userObject);
    }

    private void scheduleTask(String scheduleName, String templateName, DataObject taskInputDO, Integer adminStatus,
            Integer transactionTime, Integer retryCount, String taskName, Object userObject) throws Exception {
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
        DataObject added = DataAccess.add(taskInputDO);
        if (userObject != null) {
            userObjects.put(added.getRow("Task_Input").getLong("INSTANCE_ID"), userObject);
        }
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

    /**
     * Starts running the due tasks, every few seconds on one background thread; once only.
     */
    public synchronized void start() {
        if (runner == null) {
            runner = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "TaskEngine");
                thread.setDaemon(true);
                return thread;
            });
            runner.scheduleWithFixedDelay(this::runDueTasks, 0, POLL_SECONDS, TimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (runner != null) {
            runner.shutdownNow();
            runner = null;
        }
    }

    private void runDueTasks() {
        try {
            Criteria due = new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), 2L, 0)
                    .and(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_TIME"), new Timestamp(System.currentTimeMillis()), 6));
            Iterator<?> rows = DataAccess.get("Task_Input", due).getRows("Task_Input");
            while (rows.hasNext()) {
                runTask((Row) rows.next());
            }
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "The due tasks could not be read", e);
        }
    }

    private void runTask(Row taskInput) throws Exception {
        Long instanceId = taskInput.getLong("INSTANCE_ID");
        Long scheduleId = taskInput.getLong("SCHEDULE_ID");
        Row scheduledTask = DataAccess.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0)).getRow("Scheduled_Task");
        Row template = scheduledTask == null ? null : DataAccess.get("TaskEngine_Task",
                new Criteria(Column.getColumn("TaskEngine_Task", "TEMPLATE_NAME"), scheduledTask.get("TEMPLATE_NAME"), 0)).getRow("TaskEngine_Task");
        if (template == null) {
            // a template of a task class that is not in this program: its schedule is kept, nothing runs
            return;
        }
        Row periodic = DataAccess.get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0)).getRow("Periodic");
        long start = System.currentTimeMillis();
        UpdateQuery update = new UpdateQueryImpl("Task_Input");
        update.setCriteria(new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, 0));
        update.setUpdateColumn("EXECUTION_START_TIME", new Timestamp(start));
        if (periodic != null && periodic.get("TIME_PERIOD") != null) {
            update.setUpdateColumn("SCHEDULE_TIME", new Timestamp(start + periodic.getLong("TIME_PERIOD") * 1000L));
        } else {
            update.setUpdateColumn("ADMIN_STATUS", 3L);
        }
        DataAccess.update(update);
        LOGGER.log(Level.INFO, "Running the task {0} of schedule {1}", new Object[]{template.get("CLASS_NAME"), scheduledTask.get("SCHEDULE_NAME")});
        try {
            Task task = (Task) Class.forName((String) template.get("CLASS_NAME")).getDeclaredConstructor().newInstance();
            task.executeTask(new TaskContext(userObjects.get(instanceId)));
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "The task of schedule " + scheduledTask.get("SCHEDULE_NAME") + " failed", e);
        }
        update = new UpdateQueryImpl("Task_Input");
        update.setCriteria(new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, 0));
        update.setUpdateColumn("EXECUTION_FINISH_TIME", new Timestamp(System.currentTimeMillis()));
        DataAccess.update(update);
    }
}
