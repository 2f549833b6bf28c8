/*
 * Executor that re-synchronises the scheduler with the SysTaskJob table while the application
 * runs: it removes tasks from the TaskManager whose names no longer appear in the table, then adds
 * a Task for each row. It repeats the startup load, but a TaskException from one task is logged
 * and skipped instead of aborting the pass; any other exception leaves run and goes to whoever
 * invoked the executor.
 */
package system.task.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import system.entity.SysTaskJob;
import system.service.sys.SysTaskJobService;
import system.task.ExecutorContext;
import system.task.Task;
import system.task.TaskExecutor;
import system.task.TaskManager;
import system.task.config.TaskConfig;
import system.task.errors.TaskException;

@Component
public class TaskLoadTask implements TaskExecutor{

	/**
	 * Logger
	 */
	private static final Logger log=LoggerFactory.getLogger(TaskLoadTask.class);
	
	/**
	 * 定时任务
	 */
	@Autowired
	private SysTaskJobService jobService;
	/**
	 * 定时任务
	 */
	@Autowired
	private TaskManager taskManager;
	/**
	 * 任务配置
	 */
	@Autowired
	private TaskConfig taskConfig;
	
	@Override
	public void run(ExecutorContext context) throws Exception{
		//--------------------------------
		// 读取SysTaskJob任务
		//--------------------------------
		List<SysTaskJob> jobList=jobService.load(new SysTaskJob());
		// An empty table returns here, before cleanNoContain, so tasks already held by the
		// TaskManager stay as they are.
		if(jobList.size()==0) {
			//------------
			// 没有任务
			//-------------
			log.info("Task reload finish, find zero job");
			return ;
		}else {
			//------------
			// 有任务
			//-------------
			jobList=new ArrayList<SysTaskJob>(jobList);
			log.info("Task reload finished, find "+jobList.size()+" jobs");
		}
		
		//-----------------
		// 需要加载的任务
		//-----------------
		Set<String> nameSet=jobList.stream().map(o->o.getName()).distinct().collect(Collectors.toSet());
		
		//---------------------
		// 删除不需要加载的任务
		//---------------------
		taskManager.cleanNoContain(nameSet);
		
		
		//----------------
		// 批量增加定时器
		//----------------
		for(SysTaskJob job:jobList) {
			//-----
			// Task
			//-----
			Task task=new Task();
			// Copies same-named properties from the row into a fresh Task, so each addTask call
			// gets its own object.
			BeanUtils.copyProperties(job, task);
			
			//---------------
			// 增加定时器
			//---------------
			// 运行中的任务(包括本任务自己)不能重新加载，跳过而不中断其余任务的加载
			try {
				taskManager.addTask(task);
			}catch(TaskException e) {
				log.warn("Task reload skip "+job.getName()+", "+e.getMessage());
			}
		}
	}
}
