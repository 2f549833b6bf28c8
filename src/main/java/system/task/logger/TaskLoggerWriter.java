/*
 * Sink for log lines; the time may be null, and newLine asks for a trailing line ending.
 */
package system.task.logger;

public interface TaskLoggerWriter extends AutoCloseable{

    void info(String time,String message, boolean newLine);

    void error(String time,String message, boolean newLine);
}
