/*
 * Task executor that does nothing, so a job bound to it completes immediately.
 */
package system.task.tasks;

import org.springframework.stereotype.Component;

import system.task.ExecutorContext;
import system.task.TaskExecutor;

@Component
public class EmptyTask implements TaskExecutor{

	@Override
	public void run(ExecutorContext context) {
	}

}
