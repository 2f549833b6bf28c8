/*
 * Static helpers for the task scheduler: filtering job rows by their start and expire times,
 * turning the far-future MAX_TIME back into null on jobs and logs, starting daemon threads,
 * reading the host name, copying a task's run state into a SysTaskRunning view, and building a
 * Quartz trigger from a task's schedule text. parseTrigger reads a schedule of the form
 * INTERVAL:<seconds>, CRON:<expression> or a bare cron expression, and returns null when the
 * schedule is blank.
 */
package system.task.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;

import org.quartz.CronScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

import system.entity.SysTaskJob;
import system.entity.SysTaskLog;
import system.task.Task;
import system.task.defined.TaskInstruction;
import system.task.errors.TaskException;
import system.task.vo.SysTaskRunning;

public class TaskUtil {
	
	/**
	 * 任务组
	 */
	public static final String GROUP_NAME="DEFAULT";
	
	/**
	 * 任务加载服务名称
	 */
	public static final String TASK_LOADER_NAME="TaskLoader";
	
	/**
	 * 任务规则
	 */
	public static final String TASK_RULE_NAME="___RULE";
	
	/**
	 * 任务
	 */
	public static final String TASK_TASK_NAME="___TASK";
	
	/**
	 * 任务JOB
	 */
	public static final String TASK_TASK_JOB_NAME="___TASK_JOB";
	
	/**
	 * 任务运行的主机名
	 */
	public static final String TASK_TASK_RUN_HOST="___TASK_HOST";
	
	/**
	 * 任务运行环境
	 */
	public static final String TASK_TASK_RUN_ENV="___TASK_ENV";
		
	/**
	 * 是否手工触发
	 */
	public static final String TASK_TRIGGER_MANUAL="___TRIGGER_MANUAL";
	
	/**
	 * 执行参数
	 */
	public static final String TASK_PARAM_NAME="___PARAM";
	
	/**
	 * 运行ID
	 */
	public static final String TASK_RUN_ID_NAME="___RUN_ID";
	
	/**
	 * 运行日志
	 */
	public static final String TASK_RUN_LOG_NAME="___RUN_LOG";
	
	/**
	 * 运行结果
	 */
	public static final String TASK_RUN_RESULT="___RUN_RESULT";
	
	/**
	 * 否决信息
	 */
	public static final String TASK_VETO_MSG="___VETO_MSG";
	
	/**
	 * 未来
	 */
	public static final Date MAX_TIME=Date.from(ZonedDateTime.of(9999, 1, 1, 0, 0, 0, 0, ZoneId.of("UTC")).toInstant());
	
	
	/**
	 * 剔除有效期外的Job
	 * @param jobList
	 */
	public static void removeExpires(List<SysTaskJob> jobList) {
		// Taking the time once compares every job against the same instant; a null expire time
		// never expires, and one equal to now is kept.
		Date now=new Date();
		// removeIf edits the caller's list in place, so it must be modifiable; an unmodifiable
		// list throws UnsupportedOperationException.
		jobList.removeIf(job->{
			if(job.getExpireTime()!=null && job.getExpireTime().getTime()<now.getTime()) {
				return true;
			}else {
				return false;
			}
		});
	}
	
	/**
	 * 剔除尚未生效的Job
	 * @param jobList
	 */
	public static void notStart(List<SysTaskJob> jobList) {
		// A null start time counts as already started, and a start exactly at now is kept because
		// the test is strictly greater.
		Date now=new Date();
		jobList.removeIf(job->{
			if(job.getStartTime()!=null && job.getStartTime().getTime()>now.getTime()) {
				return true;
			}else {
				return false;
			}
		});
	}
	
	/**
	 * 清除MAX Time
	 * @param job
	 */
	public static void cleanJobMaxTime(SysTaskJob job) {
		// Date.equals compares millisecond values, and MAX_TIME.equals(null) is false, so null
		// fields are left untouched.
		if(MAX_TIME.equals(job.getStartTime())) {
			job.setStartTime(null);
		}
		if(MAX_TIME.equals(job.getExpireTime())) {
			job.setExpireTime(null);
		}
	}
	
	/**
	 * 清除MAX Time
	 * @param list
	 */
	public static void cleanJobMaxTime(List<SysTaskJob> list) {
		if(list==null) {
			return ;
		}
		// A null list is a no-op, but a null element would fail inside the single-job overload,
		// which does not check for null.
		for(SysTaskJob job:list) {
			cleanJobMaxTime(job);
		}
	}
	
	
	/**
	 * 清除MAX Time
	 * @param taskLog
	 */
	public static void cleanLogMaxTime(SysTaskLog taskLog) {
		// A record not found (null) is left as it is, like a null list below.
		if(taskLog==null) {
			return ;
		}
		if(MAX_TIME.equals(taskLog.getRunTimeStart())) {
			taskLog.setRunTimeStart(null);
		}
		if(MAX_TIME.equals(taskLog.getRunTimeEnd())) {
			taskLog.setRunTimeEnd(null);
		}
	}
	
	/**
	 * 清除MAX Time
	 * @param list
	 */
	public static void cleanLogMaxTime(List<SysTaskLog> list) {
		if(list==null) {
			return ;
		}
		// Unlike the job version, null records in the list are skipped by the single-log overload.
		for(SysTaskLog taskLog:list) {
			cleanLogMaxTime(taskLog);
		}
	}
	
	/**
	 * 开启守护线程
	 * @param runnable
	 */
	public static Thread startDaemonThread(Runnable runnable) {
		Thread thread=new Thread(runnable);
		// setDaemon must be called before start, since Thread rejects it with
		// IllegalThreadStateException once running.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
	
	/**
	 * 获取主机名称
	 * @return
	 */
	public static String hostname() {
		String hostName="";
		// An unresolvable local host gives a blank name instead of an exception, so callers need
		// not handle UnknownHostException.
		try {
			InetAddress addr=InetAddress.getLocalHost();
			if(addr!=null) {
				hostName=addr.getHostName();
			}
		}catch(UnknownHostException e) {
			hostName="";
		}
		return hostName;
	}
	
	/**
	 * 复制Running状态
	 * @param info
	 * @param task
	 * @param running
	 */
	public static void fillRunning(SysTaskJob info,Task task,SysTaskRunning running) {
		// The bulk copy runs first so the run-time fields set from task afterwards overwrite any
		// same-named values copied from info.
		BeanUtils.copyProperties(info, running);
		running.setRunRemarks(task.getRunRemarks());
		running.setRunStatus(task.getRunStatus());
		running.setRunTimeStart(task.getRunTimeStart());
		running.setRunTimeEnd(task.getRunTimeEnd());
		running.setNextTime(task.getNextTime());
		running.setScheTime(task.getScheTime());
		running.setPrevTime(task.getPrevTime());
		running.setLoadTime(task.getLoadTime());
	}
	
	/**
	 * 构建规则
	 * @param task
	 * @return
	 * @throws TaskException
	 */
	public static Trigger parseTrigger(Task task,TriggerKey triggerKey) throws TaskException {
		// Stays null when the schedule is blank after trimming, since neither branch below
		// matches; callers receive null rather than an exception.
		Trigger trigger=null;
		
		/**
		 * 任务指令
		 */
		TaskInstruction instruction=task.getInstruction();
		
		//-----------------
		// 规范化调度表达式
		//-----------------
		if(task.getSchedule()==null) {
			task.setSchedule("");
		}
		// Writes the trimmed schedule back into task, so the caller's object is normalised as a
		// side effect, e.g. ' INTERVAL:30 ' becomes 'INTERVAL:30'.
		task.setSchedule(task.getSchedule().trim());
				
		//--------------------------------
		// TriggerBuilder有效期 计算
		// 取默认值(一分钟后开始)
		//--------------------------------
		Date startTime=null;
		// Only a start time in the future is used; otherwise firing starts 60 s from now, e.g.
		// now=10:00:00 gives 10:01:00, or now when the job expires sooner.
		if(task.getStartTime()!=null && task.getStartTime().getTime()>System.currentTimeMillis()) {
			startTime=task.getStartTime();
		}else {
			startTime=new Date(System.currentTimeMillis()+60*1000);
		}

		//--------------------------------
		// TriggerBuilder有效期 计算
		// 取默认永远
		//--------------------------------
		Date endTime=null;
		// The expire time is compared with the configured start time, not the computed one: with
		// start 12:00 and expire 11:00, both still ahead, endTime stays null and the trigger has
		// no end.
		if(task.getExpireTime()!=null && task.getExpireTime().getTime()>System.currentTimeMillis()) {
			//--------------------------------
			// 设置了结束时间, 并且晚于现在
			//--------------------------------
			if(task.getStartTime()==null) {
				//--------------------------------
				// 没有设置开始时间, 强制设置结束 
				//--------------------------------
				endTime=task.getExpireTime();
			}else if(task.getExpireTime().getTime()>task.getStartTime().getTime()) {
				//--------------------------------------------------------------------
				// 设置了结束时间, 并且结束时间大于开始时间, 强制设置结束
				//--------------------------------------------------------------------
				endTime=task.getExpireTime();
			}
		}
		// A default start after the end time would make the trigger invalid, so it starts now.
		if(endTime!=null && endTime.before(startTime)) {
			startTime=new Date();
		}
		
		//-------------------------
		// INTERVAL 作业调度逻辑
		//-------------------------
		if(task.getSchedule().startsWith("INTERVAL:")) {
			//---------
			// 获取数值
			//---------
			String interval=task.getSchedule().substring("INTERVAL:".length());
				//----------------
				// 转换成秒数 SEC
				//----------------
				int sec=0;
				try {
					// Only the text after the prefix is parsed and it is not trimmed, so
					// 'INTERVAL: 30' fails; a value beyond int range also fails and is wrapped in
					// TaskException.
					sec=Integer.parseInt(interval);
				}catch(Exception exception) {
					throw new TaskException("Interval invalid "+interval+" of "+task.getName(),exception);
				}
				if(sec<1) {
					throw new TaskException("Interval invalid "+interval+", value must >= 1 "+task.getName());
				}
				//------------------------
				// 创建规则Interval
				//-----------------------
				SimpleScheduleBuilder scheduleBuilder=SimpleScheduleBuilder.repeatSecondlyForever(sec);
				// NOW fires a missed run at once; NEXT waits for the next scheduled time; any other
				// or null instruction ignores misfires.
				if(TaskInstruction.NEXT.equals(instruction)) {
					scheduleBuilder.withMisfireHandlingInstructionNextWithRemainingCount();
				}else if(TaskInstruction.NOW.equals(instruction)) {
					scheduleBuilder.withMisfireHandlingInstructionFireNow();
				}else {
					scheduleBuilder.withMisfireHandlingInstructionIgnoreMisfires();
				}
				//-------------------------------------------
				// 创建定时任务
				//-------------------------------------------
				trigger=TriggerBuilder.newTrigger()
					  .withIdentity(triggerKey)
					  .withSchedule(scheduleBuilder)
					  .startAt(startTime)
					  .endAt(endTime)
					  .forJob(triggerKey.getName(), triggerKey.getGroup())
					  .build();
			
			
		//-----------------------------------
		// CRON 作业调度逻辑
		//-----------------------------------	
		}else if(StringUtils.hasText(task.getSchedule())) {
			//-------------------------------------
					// 获取CRON
					//-------------------------------------
					String cron=null;
					if(task.getSchedule().startsWith("CRON:")) {
						// 'CRON:0 0 2 * * ?' yields '0 0 2 * * ?'; the prefix check is
						// case-sensitive.
						cron=task.getSchedule().substring("CRON:".length());
					}else {
						//兼容:在Schedule列写了CRON表达式
						cron=task.getSchedule();
					}
					//------------------------
					// 创建规则Cron
					//-----------------------
					CronScheduleBuilder scheduleBuilder=CronScheduleBuilder.cronSchedule(cron);
					// For cron, NEXT skips missed times and waits for the next one, while NOW
					// fires a single catch-up run and then follows the schedule.
					if(TaskInstruction.NEXT.equals(instruction)) {
						scheduleBuilder.withMisfireHandlingInstructionDoNothing();
					}else if(TaskInstruction.NOW.equals(instruction)) {
						scheduleBuilder.withMisfireHandlingInstructionFireAndProceed();
					}else {
						scheduleBuilder.withMisfireHandlingInstructionIgnoreMisfires();
					}
					//-------------------------------------------
					// 创建定时任务
					//-------------------------------------------
					trigger=TriggerBuilder.newTrigger()
						  .withIdentity(triggerKey)
						  .withSchedule(scheduleBuilder)
						  .startAt(startTime)
						  .endAt(endTime)
						  .forJob(triggerKey.getName(), triggerKey.getGroup())
						  .build();
		}
			
		return trigger;
	}
}
