/*
 * Test executor that picks one of four outcomes at random on each run: log an error, sleep, dump
 * the task as JSON, or throw a BusinessException.
 */
package system.task.tasks;

import framework.exceptions.BusinessException;
import framework.utils.JsonUtil;

import org.apache.commons.lang3.RandomUtils;
import org.springframework.stereotype.Component;

import system.task.ExecutorContext;
import system.task.Task;
import system.task.TaskExecutor;
import system.task.TaskLogger;

@Component
public class RandomStatusTask implements TaskExecutor{

	@Override
	public void run(ExecutorContext context) throws Exception {
		Task task=context.getTask();
		TaskLogger taskLogger=context.getLogger();
		
		//------------
		// 随机异常
		//------------
		int choice=RandomUtils.nextInt(1,5);
		
		// nextInt(1,5) has an exclusive upper bound, so choice is 1 to 4 and the default branch is
		// never reached.
		switch (choice) {
		case 1:
			//------
			// 日志
			//------
			context.logError("on abnormal 1");
			// Returning here skips the FINISHED line, as does the throw in case 4; only cases 2
			// and 3 reach it.
			return ;
		case 2:{
			//------
			// 超时
			//------
			int t=RandomUtils.nextInt(2,8)*1000;
			context.logInfo("SLEEP "+t);
			Thread.sleep(t);
			break;
		}case 3:{
			//---------------
			// 查看自己属性
			//---------------
			context.logInfo("*** BEGIN: "+task.getName());
			context.logInfo(JsonUtil.toJsonString(task, true));
			context.logInfo("*** END: "+task.getName());
			break;
		}case 4 :{
			//-------------
			// 直接报错
			//-------------
			throw new BusinessException("Task error "+choice);
		}
		default:
			context.logInfo("OK");
			break;
	}

		//-------------------
		// 如果定时任务正常
		// 执行完毕则记录完结
		//-------------------
		taskLogger.writeln("FINISHED");
	}

}
