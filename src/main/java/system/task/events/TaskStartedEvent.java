/*
 * Immutable Spring event that TaskListener publishes just before a task run executes, carrying the
 * task name, run id, fire time and merged job data map; the name is also the event source.
 */
package system.task.events;

import java.util.Date;
import java.util.Map;

import org.springframework.context.ApplicationEvent;

public class TaskStartedEvent extends ApplicationEvent {

    private final String name;
    private final String runId;
    private final Date startTime;
    private final Map param;

    public TaskStartedEvent(final String name, final String runId, final Date startTime, final Map param) {
        super(name);
        this.name = name;
        this.runId = runId;
        this.startTime = startTime;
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

    public Map getParam() {
        return param;
    }

}
