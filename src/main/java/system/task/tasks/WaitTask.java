/*
 * Executor that holds its run for up to one hour, 3600 × 1000 ms, between a BEGIN and an END line.
 */
package system.task.tasks;

import org.springframework.stereotype.Component;

import lombok.SneakyThrows;
import system.task.ExecutorContext;
import system.task.Task;
import system.task.TaskExecutor;
import system.task.TaskLogger;

@Component
public class WaitTask implements TaskExecutor{

	@Override
	@SneakyThrows
	public void run(ExecutorContext context) {
		Task task=context.getTask();
		TaskLogger logger=context.getLogger();
		logger.writeln("*** BEGIN: "+task.getName());
		
		logger.writeln("Wait 3600 sec.");
		// wait needs this monitor held; an interrupt escapes via @SneakyThrows and skips the END
		// line.
		synchronized(this) {
			wait(3600*1000);
		}
		
		logger.writeln("*** END: "+task.getName());
	}
}
