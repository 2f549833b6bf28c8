/*
 * Holds the configuration, task and run id for one run, together with the list of writers that a
 * logger fans its output out to.
 */
package system.task.logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import system.task.Task;
import system.task.config.TaskConfig;

public class TaskLoggerContext {
    private final TaskConfig config;
    private final Task task;
    private final String runId;
    /**
     * Copy-on-write, so writers can be added or removed while another thread iterates the list to
     * log. TaskLoggerImpl keeps this same list, so later additions still receive output.
     */
    private final List<TaskLoggerWriter> logWriters = new CopyOnWriteArrayList<>();

    public TaskLoggerContext(TaskConfig config, Task task, String runId) {
        this.config = config;
        this.task = task;
        this.runId = runId;
    }

    public TaskConfig getConfig() {
        return config;
    }

    public Task getTask() {
        return task;
    }

    public String getRunId() {
        return runId;
    }

    public List<TaskLoggerWriter> getLogWriters() {
        return logWriters;
    }
}
