/*
 * Diagnostic executor that writes the task as indented JSON and then each run parameter as a key
 * and value line to the task logger.
 */
package system.task.tasks;

import framework.utils.JsonUtil;

import org.springframework.stereotype.Component;

import system.task.ExecutorContext;
import system.task.Task;
import system.task.TaskExecutor;
import system.task.TaskLogger;

@Component
public class TestPrintTask implements TaskExecutor{

	@Override
	public void run(ExecutorContext context) {
		//=================================
		//==== Java Task Logger ===========
		//=================================
		TaskLogger logger=context.getLogger();
		Task task=context.getTask();
		logger.writeln("*** BEGIN: "+task.getName());
		logger.writeln(JsonUtil.toJsonString(task, true));
		
		//---------------------------------
		// 输出任务参数
		//---------------------------------
		logger.writeln("*** PARAM ***");
		context.getParam().forEach((k,v)->{
			// String.valueOf turns a null key or value into the text null, so every entry prints
			// in the %s: %s form.
			context.getLogger().writeln("%s: %s", String.valueOf(k),String.valueOf(v));
		});
		logger.writeln("*** END: "+task.getName());
	}

}
