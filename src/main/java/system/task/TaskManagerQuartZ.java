/*
 * Manages named tasks on a Quartz scheduler, keying each job and trigger by the task name in
 * TaskUtil.GROUP_NAME and keeping the Task object itself in the scheduler context under
 * TASK_TASK_NAME plus the name. addTask validates a task, compares it with the stored copy, and
 * replaces the job only when a compared field changed. pause(name) drops the trigger while the
 * durable job stays, so resume(name) can rebuild the trigger from the stored Task. startTask fires
 * a stored job once with extra data, stopTask interrupts running executions, and delTask stops and
 * then deletes. The methods that change the task set are synchronized on this instance.
 */
package system.task;

import framework.defined.SystemDefined;
import framework.storage.FileStorage;
import framework.utils.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.ListenerManager;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import system.service.sys.SysTaskDetailService;
import system.service.sys.SysTaskLogService;
import system.task.config.TaskConfig;
import system.task.defined.TaskStatus;
import system.task.errors.TaskException;
import system.task.listener.ScheListener;
import system.task.listener.TaskListener;
import system.task.listener.TrigListener;
import system.task.quartz.JobProcessor;
import system.task.utils.TaskUtil;

@Component
public class TaskManagerQuartZ implements TaskManager {

    private static final Logger log = LoggerFactory.getLogger(TaskManagerQuartZ.class);

    /**
     * Shared by every method; listeners added in the constructor stay attached to it for its
     * lifetime.
     */
    private Scheduler scheduler;
    private TaskConfig taskConfig;

    /**
     * Listeners are registered once, before any task is added, so they observe every job, trigger
     * and scheduler event; ScheListener receives this manager itself.
     */
    public TaskManagerQuartZ(Scheduler scheduler, TaskConfig taskConfig, SysTaskLogService sysTaskLogService, SysTaskDetailService sysTaskDetailService, FileStorage fileStorage, ApplicationEventPublisher publisher) {
        this.scheduler = scheduler;
        this.taskConfig = taskConfig;
        //添加监听器
        try {
            ListenerManager listenerManager = scheduler.getListenerManager();
            listenerManager.addJobListener(new TaskListener(sysTaskLogService, sysTaskDetailService, taskConfig, fileStorage, publisher));
            listenerManager.addSchedulerListener(new ScheListener(this, publisher));
            listenerManager.addTriggerListener(new TrigListener());
        } catch (SchedulerException e) {
            // A failure here is rethrown unchecked, so construction of the component fails instead
            // of running without listeners.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void start() throws TaskException {
        try {
            scheduler.start();
        } catch (SchedulerException e) {
            throw new TaskException(e);
        }
    }

    @Override
    public void stop() throws TaskException {
        try {
            // A Quartz scheduler that has been shut down cannot be started again, so start() after
            // stop() on the same instance fails with a TaskException.
            scheduler.shutdown();
        } catch (SchedulerException e) {
            throw new TaskException(e);
        }
    }

    @Override
    public void pause() throws TaskException {
        try {
            // Pauses triggers in every group, not only TaskUtil.GROUP_NAME; resume() reverses it
            // the same way.
            scheduler.pauseAll();
        } catch (SchedulerException e) {
            throw new TaskException(e);
        }
    }

    @Override
    public void resume() throws TaskException {
        try {
            scheduler.resumeAll();
        } catch (SchedulerException e) {
            throw new TaskException(e);
        }
    }

    @Override
    public void pause(String name) throws TaskException {
        // Removes the trigger instead of pausing it; the job survives because addTask builds it
        // with storeDurably, and an absent trigger makes this a no-op.
        TriggerKey triggerKey = new TriggerKey(name, TaskUtil.GROUP_NAME);
        try {
            scheduler.unscheduleJob(triggerKey);
        } catch (SchedulerException e) {
            throw new TaskException(e);
        }
        if (log.isInfoEnabled()) {
            log.info("Task " + name + " paused");
        }
    }

    @Override
    public void resume(String name) throws TaskException {
        // The stored Task is the source for the rebuilt trigger, so a name never passed to addTask
        // fails here.
        Task task = getTask(name);
        if (task == null) {
            throw new TaskException("Task " + name + " not found");
        }
        try {
            TriggerKey triggerKey = new TriggerKey(task.getName(), TaskUtil.GROUP_NAME);
            // Rescheduling only when no trigger exists keeps an already scheduled task from
            // getting a second trigger; unlike addTask, this path checks neither the task status
            // nor task-disable-trigger.
            if (scheduler.getTrigger(triggerKey) == null) {
                // 按任务的触发规则重新构建Trigger
                Trigger trigger = parseTrigger(task, triggerKey);
                scheduler.scheduleJob(trigger);
            }
        } catch (SchedulerException e) {
            throw new TaskException(e);
        }
        if (log.isInfoEnabled()) {
            log.info("Task " + name + " resumed");
        }
    }

    @Override
    public Task getTask(String name) throws TaskException {
        try {
            // Returns null when no task of that name was registered.
            return (Task)scheduler.getContext().get(TaskUtil.TASK_TASK_NAME + name);
        } catch (SchedulerException e) {
            throw new TaskException(e);
        }
    }

    @Override
    public synchronized boolean addTask(Task task) throws TaskException {
        String actuator = task.getActuator();
        if (!StringUtils.hasText(actuator)) {
            throw new TaskException("error actuator " + actuator + " by " + task.getName());
        }
        if (!StringUtils.hasText(task.getName())) {
            throw new TaskException("task name is empty");
        }
        if (isRunning(task.getName())) {
            throw new TaskException("task is running not allow edit");
        }
        // 任务唯一标识
        JobKey jobKey = new JobKey(task.getName(), TaskUtil.GROUP_NAME);
        TriggerKey triggerKey = new TriggerKey(task.getName(), TaskUtil.GROUP_NAME);
        try {
            JobDetail jobDetail = scheduler.getJobDetail(jobKey);
            if (jobDetail != null) {
                // A job whose context entry is missing skips the comparison and goes straight to
                // registration.
                Task oldTask = (Task)scheduler.getContext().get(TaskUtil.TASK_TASK_NAME + task.getName());
                // 需要禁一下老的任务，对老的任务对比是否有变化，检查是不是需要重新注册任务
                if (oldTask != null) {
                    // 任务是否变更，默认没有变化
                    int isChanged = 0;
                    // 参数是否变化
                    if (!Objects.equals(task.getParam(), oldTask.getParam())) {
                        isChanged = 1;
                    }
                    // 触发规则是否变化
                    else if (!Objects.equals(task.getSchedule(), oldTask.getSchedule())) {
                        isChanged = 2;
                    }
                    // 状态是否变化
                    else if (!Objects.equals(task.getStatus(), oldTask.getStatus())) {
                        isChanged = 3;
                    }
                    // 执行启动时间
                    else if (!Objects.equals(task.getStartTime(), oldTask.getStartTime())) {
                        isChanged = 4;
                    }
                    // 执行过期时间
                    else if (!Objects.equals(task.getExpireTime(), oldTask.getExpireTime())) {
                        isChanged = 5;
                    }
                    // 执行器有变化的话
                    else if (!Objects.equals(task.getActuator(), oldTask.getActuator())) {
                        isChanged = 6;
                    }
                    // 执行指令是否变化
                    else if (!Objects.equals(task.getInstruction(), oldTask.getInstruction())) {
                        isChanged = 7;
                    }
                    if (isChanged == 0) {
                        // Group name and create time are not compared, so they are copied onto the
                        // stored task in place; for example, a task differing only in group name
                        // updates the stored object and returns false without touching the job or
                        // trigger.
                        oldTask.setGroupName(task.getGroupName());
                        oldTask.setCreateTime(task.getCreateTime());
                        if (log.isInfoEnabled()) {
                            log.info("Task " + jobKey.getName() + " no change");
                        }
                        // 任务没有变化
                        return false;
                    }
                    // The trigger is removed before the job so the old schedule cannot fire during
                    // the replacement.
                    scheduler.unscheduleJob(triggerKey);
                    // 删除原有的任务
                    scheduler.deleteJob(jobKey);
                }
            }
        } catch (SchedulerException e) {
            throw new TaskException(e);
        }

        // 定义一个Job
        JobDetail jobDetail = JobBuilder.newJob(JobProcessor.class).withIdentity(jobKey).storeDurably().build();
        // 将任务保存到调度上下文
        try {
            // The task is stored before the trigger is parsed, so getTask and resume still see it
            // when its schedule is invalid.
            scheduler.getContext().put(TaskUtil.TASK_TASK_NAME + task.getName(), task);
        } catch (SchedulerException e) {
            throw new TaskException(e);
        }
        // 处理参数
        parseParam(jobDetail, task);
        // 处理触发器
        Trigger trigger = null;
        try {
            // A bad schedule is only logged; the task is then stored as a job without a trigger.
            trigger = parseTrigger(task, triggerKey);
        }
        catch (Exception exception) {
            log.warn("Task " + jobKey.getName() + " trigger value " + task.getSchedule()+ " invalid");
        }
        if (log.isInfoEnabled()) {
            log.info("Task add " + jobKey.getName());
        }
        try {
            // Precedence: the config switch wins over everything, then an enabled task with a
            // valid trigger is scheduled, and anything else is stored unscheduled.
            if (SystemDefined.YES_VALUE.equals(taskConfig.getTaskDisableTrigger())) {
                log.warn("Task " + jobKey.getName() + " trigger disabled because config task-disable-trigger = 1");
                scheduler.addJob(jobDetail, false);
            }
            else if (trigger != null && TaskStatus.ENABLED.equals(task.getStatus())) {
                scheduler.scheduleJob(jobDetail, trigger);
            }
            else {
                scheduler.addJob(jobDetail, false);
            }
            return true;
        } catch (SchedulerException e) {
            throw new TaskException(e);
        }
    }

    @Override
    public List<Date> getTriggerTimes(String name, int size, Date afterTime) throws TaskException {
        if (afterTime == null) {
            throw new IllegalArgumentException("afterTime is null");
        }
        JobKey jobKey = new JobKey(name, TaskUtil.GROUP_NAME);
        List<Date> timeList = new ArrayList<Date>();
        try {
            Date time = afterTime;
            List<? extends Trigger> triggersOfJob = scheduler.getTriggersOfJob(jobKey);
            for (Trigger trigger : triggersOfJob) {
                for (int i = 0; i < size; i++) {
                    time = trigger.getFireTimeAfter(time);
                    if (time == null) {
                        break;
                    }
                    timeList.add(time);
                }
            }
        } catch (SchedulerException e) {
            throw new TaskException(e);
        }
        // Sorting and cutting to size merges several triggers into the earliest times overall.
        timeList.sort((a, b) -> a.compareTo(b));
        if (timeList.size() > size) {
            return timeList.subList(0, size);
        }
        else {
            return timeList;
        }

    }

    /**
     * A non-blank param is parsed as a JSON object and its entries become the job's stored data,
     * which startTask later copies into each manual run.
     */
    private void parseParam(JobDetail jobDetail, Task task) {
        JobDataMap dataMap = jobDetail.getJobDataMap();
        String param = task.getParam();
        if (StringUtils.hasText(param)) {
            HashMap map = JsonUtil.parse(param, HashMap.class);
            dataMap.putAll(map);
        }
    }

    /**
     * The schedule string is put in the trigger's data map, so it reaches the merged data of every
     * firing of that trigger.
     */
    private Trigger parseTrigger(Task task, TriggerKey triggerKey) throws TaskException {
        Trigger trigger = TaskUtil.parseTrigger(task, triggerKey);
        if (trigger != null) {
            JobDataMap dataMap = trigger.getJobDataMap();
            dataMap.put(TaskUtil.TASK_RULE_NAME, task.getSchedule());
        }
        return trigger;
    }

    @Override
    public synchronized void delTask(String name) throws TaskException {
        stopTask(name);
        try {
            // 任务唯一标识
            JobKey jobKey = new JobKey(name, TaskUtil.GROUP_NAME);
            if (log.isInfoEnabled()) {
                log.info("DELETE TASK " + jobKey.getName());
            }
            if (scheduler.getJobDetail(jobKey) != null) {
                scheduler.deleteJob(jobKey);
            }
        } catch (SchedulerException e) {
            throw new TaskException(e);
        }
    }

    @Override
    public synchronized void startTask(String name, Map param) throws TaskException {
        JobKey jobKey = new JobKey(name, TaskUtil.GROUP_NAME);
        if (log.isInfoEnabled()) {
            log.info("START TASK " + jobKey.getName());
        }
        try {
            JobDetail jobDetail = scheduler.getJobDetail(jobKey);
            if (jobDetail == null) {
                throw new TaskException("Not found task " + name);
            }
            JobDataMap dataMap = new JobDataMap();
            dataMap.putAll(jobDetail.getJobDataMap());
            for (Object o : param.keySet()) {
                dataMap.put(String.valueOf(o), param.get(o));
            }
            // The manual marker is set last, so a param key with the same name cannot replace it.
            dataMap.put(TaskUtil.TASK_TRIGGER_MANUAL, "1");
            // Fires once immediately through a one-off trigger, independent of the task's own
            // schedule.
            scheduler.triggerJob(jobKey, dataMap);
        } catch (SchedulerException e) {
            throw new TaskException("start failed " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void stopTask(String name) throws TaskException {
        JobKey jobKey = new JobKey(name, TaskUtil.GROUP_NAME);
        try {
            List<JobExecutionContext> executingJobs = scheduler.getCurrentlyExecutingJobs();
            for (JobExecutionContext executingJob : executingJobs) {
                if (jobKey.equals(executingJob.getJobDetail().getKey())) {
                    if (log.isInfoEnabled()) {
                        log.info("STOP TASK " + jobKey.getName());
                    }
                    try {
                        // Quartz raises UnableToInterruptJobException when the job class cannot be
                        // interrupted, and that is rethrown as a TaskException.
                        scheduler.interrupt(jobKey);
                    } catch (UnableToInterruptJobException exception) {
                        throw new TaskException("STOP fail " + exception.getMessage(), exception);
                    }
                }
            }
        } catch (SchedulerException e) {
            throw new TaskException("stop failed " + e.getMessage(), e);
        }
    }

    @Override
    @SneakyThrows
    public synchronized void cleanNoContain(Set<String> nameSet) {
        Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.anyGroup());
        for (JobKey k : jobKeys) {
            if (!nameSet.contains(k.getName())) {
                scheduler.deleteJob(k);
                if (log.isInfoEnabled()) {
                    log.info("DELETE TASK " + k.getName());
                }
            }
        }
    }

    @Override
    @SneakyThrows
    public boolean isRunning(String name) {
        // Reports true only while an execution of this job key is in progress on this scheduler; a
        // registered but idle task gives false.
        JobKey jobKey = new JobKey(name, TaskUtil.GROUP_NAME);
        try {
            List<JobExecutionContext> executingJobs = scheduler.getCurrentlyExecutingJobs();
            for (JobExecutionContext executingJob : executingJobs) {
                if (jobKey.equals(executingJob.getJobDetail().getKey())) {
                    return true;
                }
            }
        } catch (SchedulerException e) {
            // TaskException is thrown here without being declared; SneakyThrows allows it.
            throw new TaskException("scan task failed " + e.getMessage(), e);
        }
        return false;
    }

}
