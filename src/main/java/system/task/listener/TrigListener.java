/*
 * Acts as a Quartz trigger listener that gives each firing a fresh run id, decides per firing
 * whether the job may run on this process, and records misfires as abnormal task log entries.
 * Quartz calls triggerFired before vetoJobExecution, so the run id is already in the execution
 * context when the veto checks run. The veto step looks up the job's database record by the Quartz
 * job name. It stores that record, the active profiles and the local hostname in the context for
 * the job to read, then compares the record's environment and host constraints against them. The
 * private helpers list missed fire times to standard output.
 */
package system.task.listener;

import framework.runtime.SystemContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

import system.entity.SysTaskJob;
import system.entity.SysTaskLog;
import system.service.sys.SysTaskJobService;
import system.service.sys.SysTaskLogService;
import system.task.defined.TaskRunStatus;
import system.task.utils.TaskUtil;

public class TrigListener implements TriggerListener {

    private static final Logger log = LoggerFactory.getLogger(TrigListener.class);

    // TriggerListener 实现
    @Override
    public String getName() {
        // The fully qualified class name serves as the listener name that Quartz registers it
        // under.
        return getClass().getName();
    }

    /**
     * Prints to standard output rather than through the SLF4J logger, so these lines bypass the
     * logging configuration.
     */
    private void logMisfires(Trigger trigger, List<Date> missedFireTimes) {
        String triggerKey = trigger.getKey().toString();
        String jobKey = trigger.getJobKey().toString();

        System.out.printf("Trigger %s (Job %s) 有以下 Misfire 时间点:\n", triggerKey, jobKey);
        missedFireTimes.forEach(time -> System.out.println(" - " + time));
    }

    /**
     * Walks fire times from startTime while they are before endTime, then drops the last one
     * collected. For example, with a five-minute schedule, start 10:00 and end 10:12, it collects
     * 10:00, 10:05 and 10:10, stops at 10:15, and returns [10:00, 10:05]. A null start, or
     * getFireTimeAfter returning null when the schedule ends, stops the loop.
     */
    private List<Date> calculateMissedFireTimes(Trigger trigger, Date startTime, Date endTime) {
        List<Date> missedTimes = new ArrayList<>();
        Date theoreticalTime = startTime;

        while (theoreticalTime != null && theoreticalTime.before(endTime)) {
            missedTimes.add(theoreticalTime);
            theoreticalTime = trigger.getFireTimeAfter(theoreticalTime);
        }

        // 移除最后一个时间点
        if (!missedTimes.isEmpty()) {
            missedTimes.remove(missedTimes.size() - 1);
        }

        return missedTimes;
    }

    private void checkMissedFirings(Trigger trigger) {
        Date now = new Date();
        Date previousFireTime = trigger.getPreviousFireTime();

        if (previousFireTime == null) {
            // 触发器尚未执行过
            return;
        }

        // Enumeration starts at the first fire time after the last real firing and runs up to the
        // current moment.
        Date nextTime = trigger.getFireTimeAfter(previousFireTime);
        List<Date> missedFireTimes = calculateMissedFireTimes(trigger, nextTime, now);

        logMisfires(trigger, missedFireTimes);
    }

    @Override
    public void triggerFired(Trigger trigger, JobExecutionContext jobExecutionContext) {
        // A random UUID with its dashes removed gives a 32-character hex id.
        String runId = UUID.randomUUID().toString().replaceAll("-", "");
        jobExecutionContext.put(TaskUtil.TASK_RUN_ID_NAME, runId);
    }

    @Override
    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext jobExecutionContext) {
        final JobKey jobKey = trigger.getJobKey();
        boolean canceled = false;
        final SysTaskJobService jobService = SystemContext.getBean(SysTaskJobService.class);
        final SysTaskJob query = new SysTaskJob();
        query.setName(jobKey.getName());
        // The job record is the first one whose name matches the Quartz job name.
        final SysTaskJob job = jobService.first(query);
        // A missing record vetoes only this firing; the trigger stays scheduled, and the reason is
        // left in the context under TASK_VETO_MSG.
        if (job == null) {
            log.warn("execute job but job deleted " + jobKey.getName() + " in database, skip once.");
            canceled = true;
            jobExecutionContext.put(TaskUtil.TASK_VETO_MSG, "VETOED,No found job");
            return canceled;
        }
        String[] activeProfiles = loadProfiles();
        String hostname = TaskUtil.hostname();
        // These values are stored before the manual check, so manually triggered runs also receive
        // the job record, environment and host.
        jobExecutionContext.put(TaskUtil.TASK_TASK_JOB_NAME, job);
        jobExecutionContext.put(TaskUtil.TASK_TASK_RUN_ENV, String.join(",", activeProfiles));
        jobExecutionContext.put(TaskUtil.TASK_TASK_RUN_HOST, hostname);

        Object manualTag = jobExecutionContext.getTrigger().getJobDataMap().get(TaskUtil.TASK_TRIGGER_MANUAL);
        // A trigger whose data map holds the string "1" under the manual key skips both the
        // environment and host checks. Any other value, including the integer 1, goes through the
        // checks.
        if ("1".equals(manualTag)) {
            canceled = false;
            return canceled;
        }

        // A blank value or "-" means no environment restriction. Otherwise the trimmed name must
        // equal one active profile exactly. For example, envName "prod" with profiles "dev,test"
        // vetoes the firing.
        if(StringUtils.hasText(job.getEnvName()) && !"-".equals(job.getEnvName())){
            //判断环境
            String envName = job.getEnvName().trim();
            boolean include = false;
            if (activeProfiles != null) {
                for (String activeProfile : activeProfiles) {
                    if (envName.equals(activeProfile)) {
                        include = true;
                        break;
                    }
                }
            }
            if (!include) {
                log.info("Job " + jobKey.getName() + " require run in " + envName + " ,not in the profiles " +
                        String.join(",", activeProfiles) + ", skip once.");
                canceled = true;
                jobExecutionContext.put(TaskUtil.TASK_VETO_MSG, "VETOED, Disallowed environment");
                return canceled;
            }
        }
        // The host is checked only when the job names a host other than "-" and the local hostname
        // is known. The job's hostname is trimmed and compared case-sensitively, so "Node1" does
        // not match a local "node1".
        if(StringUtils.hasText(job.getHostname()) && !"-".equals(job.getHostname()) && StringUtils.hasText(hostname) && !hostname.equals(job.getHostname().trim())){
            //判断主机
            log.info("Job " + jobKey.getName() + " require run on host " + job.getHostname() + " , the host " +
                    hostname + " , skip once.");
            jobExecutionContext.put(TaskUtil.TASK_VETO_MSG, "VETOED, Disallowed hostname");
            canceled = true;
            return canceled;
        }
        return canceled;
    }

    /**
     * Falls back to "default" when no profile is active, so the environment check and the recorded
     * environment never see an empty list.
     */
    private String[] loadProfiles() {
        final Environment environment = SystemContext.getBean(Environment.class);
        String[] activeProfiles = environment.getActiveProfiles();
        if (activeProfiles.length == 0) {
            activeProfiles = new String[]{"default"};
        }
        return activeProfiles;
    }

    @Override
    public void triggerMisfired(Trigger trigger) {
        final JobKey jobKey = trigger.getJobKey();
        final SysTaskJobService jobService = SystemContext.getBean(SysTaskJobService.class);
        final SysTaskJob query = new SysTaskJob();
        query.setName(jobKey.getName());
        final SysTaskJob job = jobService.first(query);
        if (job == null) {
            log.warn(new StringBuilder().append("No record task ")
                    .append(jobKey.getName()).append(" misfired, because ").append(TaskUtil.TASK_TASK_JOB_NAME).append(" not found").toString());
            return;
        }
        final SysTaskLog taskLog = new SysTaskLog();
        taskLog.setId(UUID.randomUUID().toString().replace("-", ""));
        taskLog.setTaskId(job.getId());
        taskLog.setName(job.getName());
        taskLog.setCreateTime(new Date());
        taskLog.setActuator(job.getActuator());
        taskLog.setSchedule(job.getSchedule());
        taskLog.setParam(job.getParam());
        taskLog.setRunTimeStart(null);
        taskLog.setRunTimeEnd(null);
        taskLog.setRunStatus(TaskRunStatus.ABNORMAL);
        taskLog.setRunRemarks("Misfire");
        String[] activeProfiles = loadProfiles();
        taskLog.setRunEnvName(String.join(",", activeProfiles));
        taskLog.setRunHostname(TaskUtil.hostname());
        taskLog.setLogPath(null);
        final SysTaskLogService logService = SystemContext.getBean(SysTaskLogService.class);
        logService.add(taskLog);
        log.warn("Misfire task {}", job.getName());
    }

    @Override
    public void triggerComplete(Trigger trigger, JobExecutionContext jobExecutionContext, Trigger.CompletedExecutionInstruction completedExecutionInstruction) {

    }
}
