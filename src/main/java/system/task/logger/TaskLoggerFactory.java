/*
 * Static entry point that builds task loggers through a replaceable creator.
 */
package system.task.logger;

import system.task.TaskLogger;

public class TaskLoggerFactory {

  /**
   * Public and mutable: assigning a new creator changes what every later newLogger call returns.
   * The default builds TaskLoggerImpl.
   */
  public static TaskLoggerCreator creator = new TaskLoggerCreator() {
    @Override
    public TaskLogger newLogger(TaskLoggerContext taskLoggerContext) {
      return new TaskLoggerImpl(taskLoggerContext);
    }
  };

  public static TaskLogger newLogger(TaskLoggerContext taskLoggerContext) {
      return creator.newLogger(taskLoggerContext);
  }
}
