/*
 * A file writer whose path is built from the configured log directory and the run id. Files are
 * spread over two directory levels named by the run id's first four characters.
 */
package system.task.logger;

import java.io.File;

import org.springframework.util.StringUtils;

import system.task.config.TaskConfig;

public class TaskLoggerStdWriter extends TaskLoggerFileWriter{
    public TaskLoggerStdWriter(TaskConfig taskConfig, String runId) {
        super(taskConfig, path(taskConfig.getLogPath(), runId));
    }

    private static String path(String basePath, String runId){
        // A blank base directory yields a null path, which leaves the writer disabled.
        if(!StringUtils.hasText(basePath)){
            return null;
        }
        if(basePath.endsWith("/") || basePath.endsWith("\\")){
        }else {
            basePath = basePath + File.separator;
        }
        // For example, base "/logs" and run id "ab12ef" give "/logs/ab/12/ab12ef.log" on Unix. A
        // run id shorter than four characters throws StringIndexOutOfBoundsException.
        basePath = basePath + runId.substring(0,2) + File.separator + runId.substring(2,4) + File.separator + runId + ".log";
        return basePath;
    }
}
