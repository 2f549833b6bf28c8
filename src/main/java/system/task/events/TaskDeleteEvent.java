/*
 * Spring event, published by ScheListener when a job is deleted, carrying only the job's name.
 */
package system.task.events;

import org.springframework.context.ApplicationEvent;

public class TaskDeleteEvent extends ApplicationEvent {

    private final String name;

    public TaskDeleteEvent(final String name) {
        super(name);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
