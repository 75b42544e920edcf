// Stands in for the platform's task engine: the work that the Scheduler runs, on a schedule or on demand.
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
