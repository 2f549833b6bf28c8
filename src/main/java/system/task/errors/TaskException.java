/*
 * Checked exception for scheduling errors, carrying a message, a cause or both.
 */
package system.task.errors;

/**
 * 任务调度异常
 */
public class TaskException extends Exception {

    private static final long serialVersionUID = 1L;

    public TaskException(String message) {
        super(message);
    }

    public TaskException(Throwable cause) {
        super(cause);
    }

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
