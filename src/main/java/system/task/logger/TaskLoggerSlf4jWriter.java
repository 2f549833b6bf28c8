/*
 * Forwards each message to an SLF4J logger at info or error level. It ignores the time and newline
 * arguments, and closing does nothing.
 */
package system.task.logger;

import org.slf4j.Logger;

public class TaskLoggerSlf4jWriter implements TaskLoggerWriter{

    private Logger logger;

    public TaskLoggerSlf4jWriter(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void close() throws Exception {

    }

    @Override
    public void info(String time, String message, boolean newLine) {
        logger.info(message);
    }

    @Override
    public void error(String time, String message, boolean newLine) {
        logger.error(message);
    }
}
