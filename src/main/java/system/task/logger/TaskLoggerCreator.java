/*
 * Strategy for building a TaskLogger from a run's logger context; TaskLoggerFactory delegates
 * every call to it.
 */
package system.task.logger;

import system.task.TaskLogger;

public interface TaskLoggerCreator {

    TaskLogger newLogger(TaskLoggerContext taskLoggerContext);
}
