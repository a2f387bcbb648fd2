// Stands in for the task engine's task contract of the application framework: a class the
// scheduler runs (executeTask) and may ask to stop (stopTask).
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
