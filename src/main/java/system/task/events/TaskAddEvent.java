/*
 * Spring event, published by ScheListener when a job is added, carrying that job's freshly reset
 * Task.
 */
package system.task.events;

import org.springframework.context.ApplicationEvent;

import system.task.Task;

public class TaskAddEvent extends ApplicationEvent {

    private final Task task;

    public TaskAddEvent(final Task task) {
        super(task);
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
