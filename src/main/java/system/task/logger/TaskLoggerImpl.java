/*
 * Fans each log call out to every writer in the context's shared list, adding a time prefix when a
 * pattern is configured. The writeln and error methods format the time once per call, so all
 * writers get the same stamp. The write method passes no time and no newline. The first
 * TaskLoggerStdWriter in the list supplies the file path and the content flag. Closing closes
 * every writer and empties the list.
 */
package system.task.logger;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.util.StringUtils;

import system.task.TaskLogger;
import system.task.config.TaskConfig;

public class TaskLoggerImpl implements TaskLogger , AutoCloseable{
    private final TaskConfig taskConfig;
    private DateTimeFormatter formatter;
    private final List<TaskLoggerWriter> logWriters;
    private final TaskLoggerStdWriter stdWriter;
    private final String runId;
    public TaskLoggerImpl(TaskLoggerContext taskLoggerContext) {
        this.taskConfig = taskLoggerContext.getConfig();
        this.runId = taskLoggerContext.getRunId();
        // The context's list itself is kept, not a copy, so getLogWriters exposes the live list.
        this.logWriters = taskLoggerContext.getLogWriters();
        // An invalid pattern makes DateTimeFormatter.ofPattern throw IllegalArgumentException,
        // which aborts construction.
        setPrefixTime(taskConfig.getLogPrefixTime());
        // Resolved once, so a standard writer added to the list later is not used for getPath or
        // hasContent.
        this.stdWriter =  findStdWriter(taskLoggerContext.getLogWriters());
    }

    /**
     * Returns the first standard writer found, or null when the list has none.
     */
    private static TaskLoggerStdWriter findStdWriter(List<TaskLoggerWriter> logWriters){
        for(TaskLoggerWriter writer : logWriters){
            if(writer instanceof TaskLoggerStdWriter){
                return (TaskLoggerStdWriter)writer;
            }
        }
        return null;
    }

    @Override
    public void setPrefixTime(String format) {
        if(StringUtils.hasText(format)){
            formatter = DateTimeFormatter.ofPattern(format);
        }else{
            formatter = null;
        }
    }

    @Override
    public String getRunId() {
        return runId;
    }

    @Override
    public String getPath(){
        if(stdWriter != null){
            return stdWriter.getPath();
        }
        return null;
    }

    @Override
    public boolean hasContent(){
        if(stdWriter != null){
            return stdWriter.isHasContent();
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        // After close the list is empty, so the logger then reports itself disabled.
        return logWriters.size() > 0;
    }

    @Override
    public void write(String s)  {
        if(logWriters.size() > 0){
            for(TaskLoggerWriter logWriter : logWriters){
                // No time and no line ending, so successive calls join fragments on one line.
                logWriter.info(null, s, false);
            }
        }
    }

    @Override
    public void writeln(String message) {
        if(logWriters.size() > 0){
            String time = null;
            // A local copy ensures a concurrent setPrefixTime cannot swap the formatter between
            // the null check and its use.
            DateTimeFormatter formatter = this.formatter;
            if(formatter != null){
                // Uses the system default time zone.
                time = ZonedDateTime.now().format(formatter);
            }
            for(TaskLoggerWriter logWriter : logWriters){
                logWriter.info(time, message, true);
            }
        }
    }

    @Override
    public void error(String message) {
        if(logWriters.size() > 0){
            String time = null;
            DateTimeFormatter formatter = this.formatter;
            if(formatter != null){
                time = ZonedDateTime.now().format(formatter);
            }
            for(TaskLoggerWriter logWriter : logWriters){
                logWriter.error(time, message, true);
            }
        }
    }

    @Override
    public synchronized void close() throws Exception {
        List<TaskLoggerWriter> writers = this.logWriters;
        // Each writer is closed even if an earlier one throws; the list is then cleared, so the
        // logger reports itself disabled, and the first error is thrown.
        Exception error = null;
        for(TaskLoggerWriter loggerWriter : writers){
            try {
                loggerWriter.close();
            }catch (Throwable e){
                if(error == null){
                    // Non-Exception throwables such as Errors are wrapped, so close can still
                    // declare only Exception.
                    error = e instanceof Exception ? (Exception) e : new Exception(e);
                }
            }
        }
        writers.clear();
        if(error != null){
            throw error;
        }
    }

    @Override
    public List<TaskLoggerWriter> getLogWriters() {
        return logWriters;
    }

    public TaskLoggerStdWriter getStdWriter() {
        return stdWriter;
    }
}
