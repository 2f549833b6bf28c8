/*
 * Quartz job that runs one scheduled task. It reads the task record placed in the execution
 * context and merges job and trigger data into the parameter map. It then sets up a task logger
 * writing to standard output, SLF4J and, optionally, the in-memory buffer, picks an executor from
 * the actuator prefix and runs it. Results go back through the context as the parameter map, the
 * logger and a result code of 0 or 1. Failures surface as JobExecutionException, and interrupt
 * reaches the running thread through a volatile field.
 */
package system.task.quartz;

import framework.runtime.SystemContext;

import java.util.HashMap;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

import system.entity.SysTaskJob;
import system.task.ExecutorContext;
import system.task.Task;
import system.task.TaskExecutor;
import system.task.TaskLogger;
import system.task.config.TaskConfig;
import system.task.defined.TaskStatus;
import system.task.errors.TaskException;
import system.task.logger.TaskLoggerBufferWriter;
import system.task.logger.TaskLoggerContext;
import system.task.logger.TaskLoggerFactory;
import system.task.logger.TaskLoggerSlf4jWriter;
import system.task.logger.TaskLoggerStdWriter;
import system.task.utils.TaskUtil;

/**
 * 定时调度的实际执行器
 *
 */
@DisallowConcurrentExecution
public class JobProcessor implements Job, InterruptableJob {

    /**
     * Set at the start of execute so interrupt can reach the worker thread; cleared when the run
     * ends or on the first interrupt.
     */
    private volatile Thread executeThread;

    public JobProcessor() {
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        TaskConfig taskConfig = SystemContext.getBean(TaskConfig.class);
        this.executeThread = Thread.currentThread();
        // The task record must already be in the context under this key; without it the run is
        // refused.
        SysTaskJob job = (SysTaskJob) jobExecutionContext.get(TaskUtil.TASK_TASK_JOB_NAME);
        if (job == null) {
            throw new JobExecutionException("execute job but job not run trigListener, skip once.");
        }
        Task task = new Task();
        // Copies the same-named bean properties from the stored record into a fresh Task.
        BeanUtils.copyProperties(job, task);
        Map<String, Object> param = new HashMap<>();
        // Job data is read first and trigger data second, so trigger values override; keys
        // starting with "__" are dropped, e.g. job {a=1, __x=2} and trigger {a=3} give {a=3}.
        jobExecutionContext.getJobDetail().getJobDataMap().forEach((k, v) -> {
            if (k == null) {
                return;
            }
            String n = String.valueOf(k);
            if (n.startsWith("__")) {
                return;
            }
            param.put(n, v);
        });
        jobExecutionContext.getTrigger().getJobDataMap().forEach((k, v) -> {
            if (k == null) {
                return;
            }
            String n = String.valueOf(k);
            if (n.startsWith("__")) {
                return;
            }
            param.put(n, v);
        });
        jobExecutionContext.put(TaskUtil.TASK_PARAM_NAME, param);
        // Preset to 0; only an executor run that completes changes it, to 1 when the executor
        // context was marked abnormal.
        jobExecutionContext.put(TaskUtil.TASK_RUN_RESULT, 0);

        String runId = (String) jobExecutionContext.get(TaskUtil.TASK_RUN_ID_NAME);
        if(runId == null){
            // A run started without an id still logs, under "unknown".
            runId = "unknown";
        }
        String actuator = task.getActuator();
        if (!StringUtils.hasText(actuator)) {
            throw new JobExecutionException("error actuator " + actuator + " by " + task.getName());
        }
        Logger logger = LoggerFactory.getLogger(task.getName());

        TaskLoggerContext taskLoggerContext = new TaskLoggerContext(taskConfig, task, runId);
        taskLoggerContext.getLogWriters().add(new TaskLoggerStdWriter(taskConfig ,runId));
        taskLoggerContext.getLogWriters().add(new TaskLoggerSlf4jWriter(logger));
        // Buffered lines are kept only when a positive maximum line count is configured.
        if(taskConfig.getLogBufferMaxLine() != null && taskConfig.getLogBufferMaxLine() > 0){
            taskLoggerContext.getLogWriters().add(new TaskLoggerBufferWriter(task, runId, taskConfig.getLogBufferMaxLine()));
        }
        // The logger is closed when the block ends, whether by return, normal completion or
        // exception.
        try (TaskLogger log = TaskLoggerFactory.newLogger(taskLoggerContext)) {
            jobExecutionContext.put(TaskUtil.TASK_RUN_LOG_NAME, log);
            // A disabled task still has its logger placed in the context but runs no executor.
            if (TaskStatus.DISABLED.equals(task.getStatus())) {
                if (logger.isInfoEnabled()) {
                    logger.info("Task is DISABLED exit this one");
                }
                return;
            }
            ExecutorContext executorContext = new ExecutorContext(task, log, param, runId);
            TaskExecutor executor = loadExecutor(task);
            executor.run(executorContext);

            int resultCode = executorContext.isAbnormal() ? 1 : 0;
            jobExecutionContext.put(TaskUtil.TASK_RUN_RESULT, resultCode);
        } catch (InterruptedException e) {
            throw new JobExecutionException("Task stop", e);
        } catch (Throwable e) {
            // Falls back to the exception's class name when the message is empty, so the error
            // text always names a cause.
            String msg = e.getMessage();
            if (!StringUtils.hasText(msg)) {
                msg = e.getClass().getCanonicalName();
            }
            throw new JobExecutionException("Run task " + task.getName() + " failed, throw error " + msg, e);
        } finally {
            // Cleared so that an interrupt arriving after the run has ended does nothing to this
            // thread.
            this.executeThread = null;
        }
    }

    private TaskExecutor loadExecutor(Task task) throws TaskException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        String actuator = task.getActuator();
        TaskExecutor executor;
        if (actuator.startsWith("CLASS:")) {
            executor = loadClass(actuator);
        } else if (actuator.startsWith("EXEC:")) {
            executor = loadExec(actuator);
        } else if (actuator.startsWith("BEAN:")) {
            executor = loadBean(actuator);
        } else if (actuator.startsWith("GET:")) {
            executor = loadGet(actuator);
        } else if (actuator.startsWith("POST:")) {
            executor = loadPost(actuator);
        } else {
            throw new TaskException("Not support actuator " + actuator + " by " + task.getName());
        }
        if (executor == null) {
            throw new TaskException("Not load actuator " + actuator + " by " + task.getName());
        }
        return executor;
    }

    private TaskExecutor loadPost(String actuator) {
        String url = actuator.substring("POST:".length());
        return new HttpPostJob(url);
    }

    private TaskExecutor loadGet(String actuator) {
        String url = actuator.substring("GET:".length());
        return new HttpGetJob(url);
    }

    private TaskExecutor loadExec(String actuator) {
        String exec = actuator.substring("EXEC:".length());
        return new ExecJob(exec);
    }

    private TaskExecutor loadClass(String actuator) throws ClassNotFoundException, TaskException, InstantiationException, IllegalAccessException {
        String cls = actuator.substring("CLASS:".length());
        Class<?> aClass = Class.forName(cls);
        if (aClass == null) {
            throw new TaskException("Not load class: " + cls);
        }
        // Needs an accessible no-argument constructor; a new instance is created on every run.
        Object obj = aClass.newInstance();
        if (obj instanceof TaskExecutor) {
            return (TaskExecutor) obj;
        }
        throw new TaskException("Class " + cls + " not implements TaskExecutor");
    }

    private TaskExecutor loadBean(String actuator) throws TaskException {
        String bean = actuator.substring("BEAN:".length());
        // The name is uncapitalized before lookup, e.g. "BEAN:ReportJob" looks up the bean
        // "reportJob".
        String camel = StringUtils.uncapitalize(bean);
        Object obj = SystemContext.getBean(camel);
        if (obj == null) {
            throw new TaskException("Not find bean: " + bean);
        }
        if (obj instanceof TaskExecutor) {
            return (TaskExecutor) obj;
        }
        throw new TaskException("Bean not implements TaskExecutor: " + obj);
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        // Read once into a local so the null check and the interrupt act on the same thread even
        // if execute clears the field meanwhile; clearing it here makes a second interrupt a
        // no-op.
        Thread thread = this.executeThread;
        if (thread != null) {
            this.executeThread = null;
            thread.interrupt();
        }
    }
}
