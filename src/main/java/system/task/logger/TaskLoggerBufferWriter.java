/*
 * Formats each info or error line and hands it, with the task name, run id and maxLine, to a
 * shared in-memory buffer administrator. That makes a run's recent output available without a
 * file. Closing this writer does nothing.
 */
package system.task.logger;

import system.task.Task;
import system.task.logger.buffer.TaskLogBufferAdmin;

public class TaskLoggerBufferWriter implements TaskLoggerWriter {
    private final Task task;
    private final String runId;
    private final int maxLine;

    public TaskLoggerBufferWriter(Task task, String runId, int maxLine) {
        this.task = task;
        this.runId = runId;
        this.maxLine = maxLine;
    }

    @Override
    public void close() throws Exception {

    }

    @Override
    public void info(String time, String message, boolean newLine) {
        StringBuilder builder = TaskLoggerUtil.buildContent(time, message, newLine);
        TaskLogBufferAdmin.instance.log(maxLine, task.getName(), runId, builder.toString());
    }

    @Override
    public void error(String time, String message, boolean newLine) {
        StringBuilder builder = TaskLoggerUtil.buildError(time, message, newLine);
        TaskLogBufferAdmin.instance.log(maxLine,task.getName(), runId, builder.toString());
    }
}
