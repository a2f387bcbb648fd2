// Stands in for the task engine's per-run context of the application framework: what the
// scheduler hands a task when it runs it, here the input object the task was scheduled with.
package com.adventnet.taskengine;

public class TaskContext {

    private final Object userObject;

    public TaskContext(Object userObject) {
        this.userObject = userObject;
    }

    /**
     * The input the task was scheduled with; null when it was given none.
     */
    public Object getUserObject() {
        return userObject;
    }
}
