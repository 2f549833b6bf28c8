/*
 * Quartz scheduler listener that mirrors scheduler changes onto the in-memory Task objects held by
 * TaskManager and turns job additions and deletions into Spring events. Scheduling a non-manual
 * trigger copies its next fire time onto the task, unscheduling clears it, and adding a job resets
 * the task's run state to READY before publishing TaskAddEvent; deleting a job publishes
 * TaskDeleteEvent with the name alone. Pause, resume and lifecycle callbacks do nothing, and
 * scheduler errors are only logged.
 */
package system.task.listener;

import java.util.Date;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SchedulerListener;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.springframework.context.ApplicationEventPublisher;

import system.task.Task;
import system.task.TaskManager;
import system.task.defined.TaskRunStatus;
import system.task.errors.TaskException;
import system.task.events.TaskAddEvent;
import system.task.events.TaskDeleteEvent;
import system.task.utils.TaskUtil;

@Slf4j
public class ScheListener implements SchedulerListener {

    private final ApplicationEventPublisher eventPublisher;

    private final TaskManager taskManager;

    public ScheListener(final TaskManager taskManager, final ApplicationEventPublisher eventPublisher) {
        this.taskManager = taskManager;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void jobScheduled(Trigger trigger) {
        JobKey jobKey = trigger.getJobKey();
        // Triggers whose data map holds the TASK_TRIGGER_MANUAL key are skipped, so a trigger
        // flagged as manual leaves the task's next time untouched.
        if (!trigger.getJobDataMap().containsKey(TaskUtil.TASK_TRIGGER_MANUAL)) {
            Date nextTime = trigger.getNextFireTime();
            // A trigger with no further fire time leaves the task's earlier next time in place.
            if (nextTime != null) {
                try {
                    Task task = this.taskManager.getTask(jobKey.getName());
                    if (task != null) {
                        task.setNextTime(nextTime);
                    }
                } catch (TaskException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void jobUnscheduled(TriggerKey triggerKey) {
        try {
            // The task is looked up by the trigger key's name, not a job key, so a task is found
            // only when the trigger carries the task's name.
            Task task = this.taskManager.getTask(triggerKey.getName());
            if (task != null) {
                task.setNextTime(null);
            }
        } catch (TaskException e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void triggerFinalized(Trigger trigger) {

    }

    @Override
    public void triggerPaused(TriggerKey triggerKey) {

    }

    @Override
    public void triggersPaused(String s) {

    }

    @Override
    public void triggerResumed(TriggerKey triggerKey) {

    }

    @Override
    public void triggersResumed(String s) {

    }

    /**
     * SneakyThrows lets the checked TaskException from getTask escape this callback even though
     * the Quartz interface method declares no checked exceptions.
     */
    @SneakyThrows
    @Override
    public void jobAdded(JobDetail jobDetail) {
        JobKey jobKey = jobDetail.getKey();
        Task task = this.taskManager.getTask(jobKey.getName());
        task.setLoadTime(new Date());
        task.setRunStatus(TaskRunStatus.READY);
        task.setRunTimeStart(null);
        task.setRunTimeEnd(null);
        task.setRunRemarks("");
        // 会重新计算
        task.setNextTime(null);
        task.setPrevTime(null);
        task.setScheTime(null);
        this.eventPublisher.publishEvent(new TaskAddEvent(task));
    }

    @Override
    public void jobDeleted(JobKey jobKey) {
        final String name = jobKey.getName();
        this.eventPublisher.publishEvent(new TaskDeleteEvent(name));
    }

    @Override
    public void jobPaused(JobKey jobKey) {

    }

    @Override
    public void jobsPaused(String s) {

    }

    @Override
    public void jobResumed(JobKey jobKey) {

    }

    @Override
    public void jobsResumed(String s) {

    }

    @Override
    public void schedulerError(String s, SchedulerException e) {
        log.error(s, e);
    }

    @Override
    public void schedulerInStandbyMode() {

    }

    @Override
    public void schedulerStarted() {

    }

    @Override
    public void schedulerStarting() {

    }

    @Override
    public void schedulerShutdown() {

    }

    @Override
    public void schedulerShuttingdown() {

    }

    @Override
    public void schedulingDataCleared() {

    }

}
