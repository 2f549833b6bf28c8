/*
 * Immutable Spring event describing one finished task run: its name, run id, final status, start
 * and end times, remarks and merged job data map. TaskListener publishes it after each execution,
 * including when writing the run log failed, as long as the Task was found.
 */
package system.task.events;

import java.util.Date;
import java.util.Map;

import org.springframework.context.ApplicationEvent;

import system.task.defined.TaskRunStatus;

public class TaskFinishedEvent extends ApplicationEvent {

    private final String name;
    private final String runId;
    private final Date startTime;
    private final Date endTime;
    private final TaskRunStatus status;
    private final String msg;
    private final Map param;

    public TaskFinishedEvent(final String name, final String runId, final TaskRunStatus status, final Date startTime, final Date endTime, final String msg, final Map param) {
        // The task name is also the event source, so getSource() returns the same string as
        // getName().
        super(name);
        this.name = name;
        this.runId = runId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.msg = msg;
        this.param = param;
    }

    public String getName() {
        return name;
    }

    public String getRunId() {
        return runId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public TaskRunStatus getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public Map getParam() {
        return param;
    }

}
