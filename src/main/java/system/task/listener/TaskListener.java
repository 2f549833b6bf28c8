/*
 * Records each task run around its Quartz execution. Before the run it marks the Task kept in the
 * scheduler context RUNNING with its fire times and publishes TaskStartedEvent; a vetoed run
 * becomes an ABNORMAL SysTaskLog; after the run it sets SUCCESS, ABNORMAL or FAILED, moves the
 * run's log file to file storage or the database or leaves it on disk, saves a SysTaskLog and
 * publishes TaskFinishedEvent. Data reaches it through TaskUtil keys in the execution context, and
 * each public callback catches and logs its own errors.
 */
package system.task.listener;

import framework.storage.FileStorage;
import framework.utils.JsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.util.StringUtils;

import system.entity.SysTaskDetail;
import system.entity.SysTaskJob;
import system.entity.SysTaskLog;
import system.service.sys.SysTaskDetailService;
import system.service.sys.SysTaskLogService;
import system.task.Task;
import system.task.TaskLogger;
import system.task.config.TaskConfig;
import system.task.defined.TaskRunStatus;
import system.task.events.TaskFinishedEvent;
import system.task.events.TaskStartedEvent;
import system.task.utils.TaskUtil;

@Slf4j
public class TaskListener implements JobListener {

    private final ApplicationEventPublisher eventPublisher;

    private final SysTaskLogService logService;

    private final SysTaskDetailService detailService;

    private final TaskConfig taskConfig;

    private final FileStorage fileStorage;

    @Override
    public String getName() {
        // Quartz identifies registered job listeners by this name, here TaskListener.
        return TaskListener.class.getSimpleName();
    }


    public TaskListener(final SysTaskLogService logService, final SysTaskDetailService detailService, final TaskConfig taskConfig, final FileStorage fileStorage, final ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
        this.logService = logService;
        this.detailService = detailService;
        this.taskConfig = taskConfig;
        this.fileStorage = fileStorage;
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext jobExecutionContext) {
        JobKey jobKey = jobExecutionContext.getJobDetail().getKey();
        String name = jobKey.getName();
        // The run id is read outside the try so the started event can still be published if
        // marking the task fails.
        String runId = (String) jobExecutionContext.get(TaskUtil.TASK_RUN_ID_NAME);
        try {
            this.doJobToBeExecuted(jobExecutionContext);
        } catch (Throwable e) {
            log.error("Task execute check error, " + e.getMessage(), e);
        }

        // Published after the status update whether or not it succeeded; the param is the merged
        // map of job and trigger data.
        this.eventPublisher.publishEvent(new TaskStartedEvent(name, runId, jobExecutionContext.getFireTime(), jobExecutionContext.getMergedJobDataMap()));
    }

    private void doJobToBeExecuted(JobExecutionContext jobExecutionContext) throws SchedulerException {
        JobKey jobKey = jobExecutionContext.getJobDetail().getKey();
        String name = jobKey.getName();
        // The Task must be in the scheduler context under TASK_TASK_NAME plus the job name; if
        // absent the next line throws and the caller only logs it.
        Task task = (Task) jobExecutionContext.getScheduler().getContext().get(TaskUtil.TASK_TASK_NAME + name);
        task.setRunStatus(TaskRunStatus.RUNNING);
        task.setRunTimeStart(jobExecutionContext.getFireTime());
        task.setRunTimeEnd(null);
        task.setRunRemarks("");
        if (log.isInfoEnabled()) {
            log.info("Task " + jobKey.getName() + " started");
        }

        // Fire times are copied only when present, so a null value from Quartz keeps the task's
        // earlier value.
        if (jobExecutionContext.getNextFireTime() != null) {
            task.setNextTime(jobExecutionContext.getNextFireTime());
        }
        if (jobExecutionContext.getPreviousFireTime() != null) {
            task.setPrevTime(jobExecutionContext.getPreviousFireTime());
        }
        if (jobExecutionContext.getScheduledFireTime() != null) {
            task.setScheTime(jobExecutionContext.getScheduledFireTime());
        }
    }


    @Override
    public void jobExecutionVetoed(JobExecutionContext jobExecutionContext) {
        try {
            this.doJobExecutionVetoed(jobExecutionContext);
        } catch (Throwable e) {
            log.error("Task execution vetoed log error, " + e.getMessage(), e);
        }
    }

    private void doJobExecutionVetoed(JobExecutionContext jobExecutionContext) throws SchedulerException {
        String runId = (String) jobExecutionContext.get(TaskUtil.TASK_RUN_ID_NAME);
        JobKey jobKey = jobExecutionContext.getJobDetail().getKey();
        String name = jobKey.getName();

        // Without the SysTaskJob record there is no task id to log, so the veto goes unrecorded.
        SysTaskJob job = (SysTaskJob) jobExecutionContext.get(TaskUtil.TASK_TASK_JOB_NAME);
        if (job == null) {
            log.warn("No record task veto, because " + name + " not found");
            return;
        }

        SysTaskLog taskLog = new SysTaskLog();
        taskLog.setId(runId);
        taskLog.setTaskId(job.getId());
        taskLog.setName(name);
        taskLog.setCreateTime(new Date());

        taskLog.setActuator(job.getActuator());
        taskLog.setSchedule(job.getSchedule());
        // A vetoed run stores no parameters and no log path, and its status is always ABNORMAL.
        taskLog.setParam(null);

        taskLog.setRunStatus(TaskRunStatus.ABNORMAL);

        // The remark is the TASK_VETO_MSG text when it has non-blank text, else the word Vetoed.
        String msg = (String) jobExecutionContext.get(TaskUtil.TASK_VETO_MSG);
        if (StringUtils.hasText(msg)) {
            taskLog.setRunRemarks(msg);
        } else {
            taskLog.setRunRemarks("Vetoed");
        }
        // Start and end times are copied from the Task as it stands and stay null when no Task is
        // in the scheduler context.
        Task task = (Task) jobExecutionContext.getScheduler().getContext().get(TaskUtil.TASK_TASK_NAME + name);
        if (task != null) {
            taskLog.setRunTimeStart(task.getRunTimeStart());
            taskLog.setRunTimeEnd(task.getRunTimeEnd());

        }

        // String.valueOf turns a missing env or host entry into the text "null" rather than a null
        // value.
        taskLog.setRunEnvName(String.valueOf(jobExecutionContext.get(TaskUtil.TASK_TASK_RUN_ENV)));
        taskLog.setRunHostname(String.valueOf(jobExecutionContext.get(TaskUtil.TASK_TASK_RUN_HOST)));

        taskLog.setLogPath(null);

        this.logService.add(taskLog);
    }

    @Override
    public void jobWasExecuted(JobExecutionContext jobExecutionContext, JobExecutionException e) {
        Task task = null;
        String runId = (String) jobExecutionContext.get(TaskUtil.TASK_RUN_ID_NAME);
        JobKey jobKey = jobExecutionContext.getJobDetail().getKey();
        String name = jobKey.getName();
        try {
            // The Task is fetched before doJobWasExecuted so the finished event can still carry
            // its state if recording fails partway.
            task = (Task) jobExecutionContext.getScheduler().getContext().get(TaskUtil.TASK_TASK_NAME + name);
            this.doJobWasExecuted(jobExecutionContext, e, runId);
        } catch (Throwable ex) {
            log.error("Record run log error, " + ex.getMessage(), ex);
        }

        if (task != null) {
            this.eventPublisher.publishEvent(new TaskFinishedEvent(name, runId, task.getRunStatus(), task.getRunTimeStart(), task.getRunTimeEnd(), task.getRunRemarks(), jobExecutionContext.getMergedJobDataMap()));
        }
    }

    private void doJobWasExecuted(JobExecutionContext jobExecutionContext, JobExecutionException e, String runId) throws SchedulerException, IOException {
        TaskLogger logger = (TaskLogger) jobExecutionContext.get(TaskUtil.TASK_RUN_LOG_NAME);
        JobKey jobKey = jobExecutionContext.getJobDetail().getKey();
        String name = jobKey.getName();
        Task task = (Task) jobExecutionContext.getScheduler().getContext().get(TaskUtil.TASK_TASK_NAME + name);

        if (e == null) {
            // Without an exception the run is SUCCESS when TASK_RUN_RESULT is absent or 0 and
            // ABNORMAL for any other code, e.g. 2.
            Integer resultCode = (Integer) jobExecutionContext.get(TaskUtil.TASK_RUN_RESULT);
            if (resultCode == null) {
                task.setRunStatus(TaskRunStatus.SUCCESS);
            } else if (0 == resultCode) {
                task.setRunStatus(TaskRunStatus.SUCCESS);
            } else {
                task.setRunStatus(TaskRunStatus.ABNORMAL);
            }

            task.setRunTimeEnd(new Date());
            task.setRunRemarks("");
        } else {
            String message = e.getMessage();

            // Messages over 1000 characters keep their first 950 plus three dots, so a
            // 1200-character message becomes 953.
            if (message.length() > 1000) {
                message = message.substring(0, 950) + "...";
            }

            task.setRunStatus(TaskRunStatus.FAILED);
            task.setRunTimeEnd(new Date());
            task.setRunRemarks(message);
        }

        SysTaskJob job = (SysTaskJob) jobExecutionContext.get(TaskUtil.TASK_TASK_JOB_NAME);
        if (job == null) {
            // The Task status is already set here, so the finished event still reports it though
            // no log row is written.
            log.warn("No record run log, because ___TASK_JOB not in DataMap");
            return;
        }
        // The schedule text comes from the trigger's TASK_RULE_NAME entry and stays empty when
        // there is no trigger or no such entry.
        String schedule = "";
        Trigger trigger = jobExecutionContext.getTrigger();
        if (trigger != null) {
            JobDataMap keyMap = trigger.getJobDataMap();
            Object ruleValue = keyMap.get(TaskUtil.TASK_RULE_NAME);
            if (ruleValue != null) {
                schedule = String.valueOf(ruleValue);
            }
        }
        String param = "";
        // Parameters are stored as JSON only for a non-empty map; otherwise the column gets an
        // empty string.
        Map map = (Map) jobExecutionContext.get(TaskUtil.TASK_PARAM_NAME);
        if (map != null && map.size() > 0) {
            param = JsonUtil.toJsonString(map);
        }

        // A log path is kept only when a TaskLogger exists and reports content; backslashes become
        // slashes before the checks below.
        String runLog = logger != null && logger.hasContent() ? logger.getPath() : null;
        if (StringUtils.hasText(runLog)) {
            runLog = runLog.replace("\\", "/");
            if (new File(runLog).exists()) {
                if (StringUtils.hasText(this.taskConfig.getStorePath())) {
                    String storagePath = this.taskConfig.getStorePath() + runLog.substring(this.taskConfig.getLogPath().length());
                    try (FileInputStream stream = new FileInputStream(runLog)) {
                        this.fileStorage.save(stream, storagePath);
                    }
                    new File(runLog).delete();
                    runLog = "storage://" + storagePath;
                } else if (this.taskConfig.getStoreDb() == 1) {
                    String content;
                    try (FileInputStream stream = new FileInputStream(runLog)) {
                        content = IOUtils.toString(stream, "UTF-8");
                    }
                    if (StringUtils.hasText(content)) {
                        SysTaskDetail detail = new SysTaskDetail();
                        detail.setId(runId);
                        detail.setDetail(content);
                        this.detailService.add(detail);
                    }
                    new File(runLog).delete();
                    runLog = "db://" + runId;
                } else {
                    runLog = "file://" + runLog;
                }
            } else {
                log.warn("runLog " + runLog + " not exists, skip save to db");
                // 文件不存在，不记录
                runLog = null;
            }
        }
        // The log row shares the run id with any SysTaskDetail row and takes status, remarks and
        // times from the Task updated above.
        SysTaskLog taskLog = new SysTaskLog();
        taskLog.setId(runId);
        taskLog.setTaskId(job.getId());
        taskLog.setName(name);
        taskLog.setCreateTime(new Date());

        taskLog.setActuator(job.getActuator());
        taskLog.setSchedule(schedule);
        taskLog.setParam(param);

        taskLog.setRunTimeStart(task.getRunTimeStart());
        taskLog.setRunStatus(task.getRunStatus());
        taskLog.setRunRemarks(task.getRunRemarks());
        taskLog.setRunTimeEnd(task.getRunTimeEnd());

        taskLog.setRunEnvName(String.valueOf(jobExecutionContext.get(TaskUtil.TASK_TASK_RUN_ENV)));

        taskLog.setRunHostname(String.valueOf(jobExecutionContext.get(TaskUtil.TASK_TASK_RUN_HOST)));

        taskLog.setLogPath(runLog);

        this.logService.add(taskLog);

        if (log.isInfoEnabled()) {
            log.info("Task " + jobKey.getName() + " finished");
        }

    }


}
