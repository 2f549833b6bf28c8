/*
 * Carries the state of one task run into a TaskExecutor: the run id, the Task, its TaskLogger and
 * a mutable parameter map. Executors report progress through the log helpers, which forward to the
 * logger. Every logError variant and the deprecated addAbnormal also set an abnormal flag that
 * nothing here clears, readable through isAbnormal. Parameters are read and written on the map
 * handed to the constructor, so anyone holding that map sees the changes. The static debugContext
 * helpers build a standalone context whose log goes to the SLF4J logger task.debug, for running an
 * executor outside the scheduler.
 */
package system.task;

import framework.datatype.DataConvertBase;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.LoggerFactory;

import system.task.config.TaskConfig;
import system.task.logger.TaskLoggerContext;
import system.task.logger.TaskLoggerImpl;
import system.task.logger.TaskLoggerSlf4jWriter;

/**
 * 执行上下文
 */
public class ExecutorContext extends DataConvertBase {

    private final String runId;
    private final Task task;
    private final TaskLogger logger;
    private final Map<String, Object> param;
    // 是否异常
    private boolean isAbnormal = false;

    /**
     * No argument is checked, so a null logger or map only fails later, when a log or parameter
     * method touches it.
     */
    public ExecutorContext(Task task, TaskLogger logger, Map<String, Object> param, String runId) {
        this.task = task;
        this.logger = logger;
        this.param = param;
        this.runId = runId;
    }

    /**
     * @deprecated Use logError
     */
    @Deprecated
    public void addAbnormal(String message) {
        // The message goes through writeln as ordinary content, not through the logger's error
        // path, yet the run is still flagged abnormal.
        logger.writeln(message);
        isAbnormal = true;
    }

    /**
     * 打印空行
     */
    public void logLine() {
        // The separator passes through writeln here, whereas logEmptyLine passes it through write.
        logger.writeln(System.lineSeparator());
    }

    /**
     * 打印空字符串
     */
    public void logEmptyLine() {
        logger.write(System.lineSeparator());
    }

    /**
     * 打印信息
     */
    public void logInfo(String message) {
        logger.writeln(message);
    }


    /**
     * 打印信息
     */
    public void logInfo(String message, Object... format) {
        // TaskLogger's default for this overload formats with String.format and does nothing while
        // the logger is disabled.
        logger.writeln(message, format);
    }

    /**
     * 打印异常
     */
    public void logError(String message) {
        // Every logError overload sets the flag even when the logger is disabled and writes
        // nothing.
        logger.error(message);
        isAbnormal = true;
    }

    /**
     * 打印异常
     */
    public void logError(String message, Object... format) {
        logger.error(message, format);
        isAbnormal = true;
    }

    /**
     * 打印异常
     */
    public void logError(Throwable throwable) {
        // The logged text is the throwable's getMessage, which may be null.
        logger.error(throwable.getMessage(), throwable);
        isAbnormal = true;
    }

    /**
     * 打印异常
     */
    public void logError(String message, Throwable throwable) {
        logger.error(message, throwable);
        isAbnormal = true;
    }

    /**
     * 打印异常
     */
    public void logError(String message, Throwable throwable, Object... format) {
        // Formats only when arguments are given, so a message containing % with no arguments is
        // logged as is. For example, ("step %s", e, "3") logs "step 3".
        if (format.length > 0) {
            logger.error(String.format(message, format), throwable);
        } else {
            logger.error(message, throwable);
        }
        isAbnormal = true;
    }

    /**
     * 打印内容
     */
    public void logContent(String message) {
        logger.write(message);
    }

    /**
     * 打印内容
     */
    public void logContent(String message, String... format) {
        // The String array is passed as the Object varargs array itself, so each string becomes a
        // separate format argument.
        logger.write(message, format);
    }

    /**
     * 设置参数
     */
    public void put(String name, Object value) {
        param.put(name, value);
    }

    /**
     * 获取参数
     */
    public Object get(String name, Object defaultValue) {
        // A null from the map yields defaultValue whether the key is absent or mapped to null.
        Object v = loadDataValue(name);
        if (v == null) {
            return defaultValue;
        }
        return v;
    }

    /**
     * 获取参数
     */
    public Object get(String name) {
        return loadDataValue(name);
    }

    /**
     * Both get overloads read through this public method, so a subclass overriding it changes
     * where every lookup comes from.
     */
    public Object loadDataValue(String name) {
        return param.get(name);
    }

    /**
     * 调试上下文
     */
    public static void debugContext(TaskExecutor executor, Map<String, Object> param) throws Exception {
        // Entries are copied into the context's own new HashMap, so the executor's puts never
        // reach the caller's map. A null param runs the executor with an empty map, and any
        // exception from the executor propagates.
        ExecutorContext context = debugContext();
        if (param != null) {
            param.forEach(context::put);
        }
        executor.run(context);
    }

    /**
     * 调试上下文
     */
    public static void debugContext(TaskExecutor executor) throws Exception {
        debugContext(executor, null);
    }

    /**
     * 调试上下文
     */
    public static ExecutorContext debugContext() {
        return debugContext(new HashMap<>());
    }

    /**
     * 调试上下文
     */
    public static ExecutorContext debugContext(Map<String, Object> param) {
        Task task = new Task();
        // "debug" plus the UUID with its four hyphens removed gives a 37-character id: the
        // five-letter prefix followed by 32 hex digits.
        String runId = "debug" + UUID.randomUUID().toString().replace("-", "");
        // A default TaskConfig and an empty Task are used, and an SLF4J writer on task.debug is
        // added so output lands in the application log.
        TaskLoggerContext taskLoggerContext = new TaskLoggerContext(new TaskConfig(), task, runId);
        taskLoggerContext.getLogWriters().add(new TaskLoggerSlf4jWriter(LoggerFactory.getLogger("task.debug")));
        TaskLoggerImpl logger = new TaskLoggerImpl(taskLoggerContext);
        // The caller's map is used directly, not copied.
        return new ExecutorContext(task, logger, param, runId);
    }

    public String getRunId() {
        return runId;
    }

    public Task getTask() {
        return task;
    }

    public TaskLogger getLogger() {
        return logger;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public boolean isAbnormal() {
        return isAbnormal;
    }
}
