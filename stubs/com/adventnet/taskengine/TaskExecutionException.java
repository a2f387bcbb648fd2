// Stands in for the task engine's failure of a task run (application framework).
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public TaskExecutionException(String message) {
        super(message);
    }
}
