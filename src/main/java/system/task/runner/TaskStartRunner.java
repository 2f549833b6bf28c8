/*
 * On application startup, hands the initial job load to a background daemon thread, which reads
 * every SysTaskJob row, drops tasks from the TaskManager whose names are absent from the table and
 * adds a Task for each row. The load retries every five seconds until one full pass succeeds, so a
 * database that is not yet reachable delays loading without failing startup.
 */
package system.task.runner;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

import lombok.SneakyThrows;
import system.entity.SysTaskJob;
import system.service.sys.SysTaskJobService;
import system.task.Task;
import system.task.TaskManager;
import system.task.config.TaskConfig;
import system.task.utils.TaskUtil;

@Component
public class TaskStartRunner implements ApplicationRunner,Runnable{

	/**
	 * Logger
	 */
	private static final Logger log=LoggerFactory.getLogger(TaskStartRunner.class);
	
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
	public void run(ApplicationArguments args) throws Exception{
		//-----------------------------------------------------------------------
		//======================= 启动后台线程加载任务 ==========================
		//-----------------------------------------------------------------------
		TaskUtil.startDaemonThread(this);
	}
	
	@Override
	@SneakyThrows
	public void run(){
		//=====================================
		//========== 循环直到任务启动成功 ======= 
		//=====================================
		while(true) {
			// Any failure, including one thrown by addTask partway through the list, restarts the
			// whole load, so cleanNoContain and every addTask run again on the next pass.
			try {
				//--------------------------------
				// 尝试从数据库读取SysTaskJob任务
				//--------------------------------
				loadTaskFromDatabase();
				break;
				
			}catch(Throwable th) {
				//--------------
				// 等待5秒重试
				//--------------
				log.error("load task from database fail, next try in 5 seconds",th);
				// The sleep sits in the catch block, so an interrupt here escapes through
				// @SneakyThrows and ends the thread with no further retries.
				Thread.sleep(5000);
			}
		}
	}

	/**
	 * 加载
	 */
	private void loadTaskFromDatabase()throws Throwable {
		//--------------------------------
		// 读取SysTaskJob任务
		//--------------------------------
		List<SysTaskJob> jobList=jobService.load(new SysTaskJob());
		if(jobList.size()==0) {
			//------------
			// 没有任务
			//-------------
			log.info("task load finish, find zero job");
			return ;
		}else {
			//------------
			// 有任务
			//-------------
			log.info("task load finished, find "+jobList.size()+" jobs");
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
			BeanUtils.copyProperties(job, task);
			
			//---------------
			// 增加定时器
			//---------------
			taskManager.addTask(task);
		}
	}
}
