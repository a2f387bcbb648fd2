// Stands in for the task engine's scheduler service of the application framework: it records
// schedules (Schedule + Periodic or Calendar rows) and the tasks bound to them (Scheduled_Task +
// Task_Input rows) in the database; SchedulerBean runs those of them whose template names a Task
// class of this program (TaskEngine_Task) when they fall due.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public interface Scheduler {

    /**
     * Stores a schedule: the DataObject holds a Schedule row (SCHEDULE_NAME) and its timing row
     * (Periodic or Calendar) whose SCHEDULE_ID refers to it. Returns the new SCHEDULE_ID.
     */
    Long createSchedule(DataObject scheduleDO) throws Exception;

    /**
     * Binds a task to the schedule of that name and stores its Task_Input row.
     *
     * @param scheduleName SCHEDULE_NAME of an existing schedule
     * @param templateName the task template the schedule runs
     * @param taskInputDO holds the Task_Input row of the task
     * @param adminStatus 2 scheduled (enabled), 3 suspended (disabled)
     * @param transactionTime seconds a run may take
     * @param retryCount runs retried after a failure; -1 for no limit
     * @param taskName the task class's registered name
     */
    void scheduleTask(String scheduleName, String templateName, DataObject taskInputDO, Integer adminStatus,
            Integer transactionTime, Integer retryCount, String taskName) throws Exception;

    /**
     * scheduleTask with admin status 2 (enabled), no time limit and no retry limit.
     */
    void scheduleTask(String scheduleName, String templateName, DataObject taskInputDO) throws Exception;

    /**
     * scheduleTask without a task name.
     */
    void scheduleTask(String scheduleName, String templateName, DataObject taskInputDO, Integer adminStatus,
            Integer transactionTime, Integer retryCount) throws Exception;

    /**
     * Sets the admin status (2 enabled, 3 suspended) of the task input of the named schedule.
     */
    void setScheduledTaskAdminStatus(String scheduleName, String templateName, Integer adminStatus) throws Exception;

    /**
     * Writes the changed Schedule and timing (Periodic or Calendar) rows of the DataObject.
     */
    void updateSchedule(DataObject scheduleDO) throws Exception;
}
