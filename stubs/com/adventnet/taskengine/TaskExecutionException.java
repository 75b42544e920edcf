// Stands in for the platform's task engine: the failure of one run of a Task.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

    public TaskExecutionException(String message) {
        super(message);
    }
}
