package system.task;

import java.util.List;

import system.task.logger.TaskLoggerWriter;

/**
 * 任务执行日志
 */
public interface TaskLogger extends AutoCloseable{

    /**
     * 获取日志id
     */
    String getRunId();

    /**
     * 获取日志路径
     */
    String getPath();

    /**
     * 判断是否有日志内容
     */
    boolean hasContent();

    /**
     * 设置前缀
     */
    void setPrefixTime(String prefix);

    /**
     * 日志是否启用
     */
    boolean isEnabled();

    /**
     * 输出日志
     *
     * @param log 日志
     */
    void write(String log);

    /**
     * 输出日志
     *
     * @param log 输出的日志
     */
    default void write(String log, Object... format) {
        // Checks enabled before formatting so a disabled logger skips String.format cost; the same
        // guard appears in each formatting default.
        if (!isEnabled()) {
            return;
        }
        String logData = String.format(log, format);
        write(logData);
    }

    /**
     * 输出指定日志并换行
     *
     * @param log 输出的日志
     */
    void writeln(String log);

    /**
     * 换行
     */
    default void writeln() {
        // Passes an empty string, so implementations emit just the line break.
        writeln("");
    }

    /**
     * 输出日志
     *
     * @param log 输出的日志
     */
    default void writeln(String log, Object... format) {
        if (!isEnabled()) {
            return;
        }
        String logData = String.format(log, format);
        writeln(logData);
    }

    /**
     * 输出异常
     *
     * @param log 输出的日志
     */
    void error(String log);

    /**
     * 输出异常
     *
     * @param log 输出的日志
     */
    default void error(String log, Object... format) {
        if (!isEnabled()) {
            return;
        }
        // The message must be a valid format string; a stray % in it makes String.format throw.
        error(String.format(log, format));
    }

    /**
     * 输出异常
     *
     * @param log 输出的日志
     */
    default void error(String log, Throwable e, Object... format) {
        if (!isEnabled()) {
            return;
        }
        error(String.format(log, format));
        if (e != null) {
            // Only toString of the throwable is logged, as a second error line; the stack trace is
            // not written here.
            error(e.toString());
        }
    }

    /**
     * 输出异常
     *
     * @param log 输出的日志
     */
    default void error(String log, Throwable e) {
        if (!isEnabled()) {
            return;
        }
        error(log);
        if (e != null) {
            error(e.toString());
        }
    }

    /**
     * 获取可使用列表
     */
    List<TaskLoggerWriter> getLogWriters();
}
