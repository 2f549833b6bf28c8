/*
 * Writes formatted log lines to a file that is opened only on the first write, so a run that logs
 * nothing creates no file or directories. A blank path disables the writer entirely. Writing and
 * closing are synchronized on the instance, so lines from several threads are not interleaved
 * mid-write.
 */
package system.task.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import lombok.SneakyThrows;

import org.springframework.util.StringUtils;

import system.task.config.TaskConfig;

public class TaskLoggerFileWriter implements TaskLoggerWriter{

    private final TaskConfig taskConfig;
    private BufferedWriter writer = null;
    private final String path;
    private final boolean enable;
    private boolean hasContent = false;

    public TaskLoggerFileWriter(TaskConfig taskConfig, String path) {
        this.taskConfig = taskConfig;
        this.path = path;
        // A null or whitespace-only path disables the writer, and info and error then do nothing.
        this.enable = StringUtils.hasText(path);
    }

    @SneakyThrows
    protected synchronized void writeContent(String content){
        if(writer == null){
            File f = new File(path);
            File parent = f.getParentFile();
            if(parent != null && !parent.exists()){
                // The result of mkdirs is ignored; if directory creation fails, the error surfaces
                // when FileWriter tries to open the file.
                parent.mkdirs();
            }
            // FileWriter truncates any existing file at this path. The buffer size comes from the
            // configuration.
            writer = new BufferedWriter(new FileWriter(f), taskConfig.getWriterBuffer());
            // Set when the file is opened, not on each write, so it signals that a log file now
            // exists.
            hasContent = true;
        }
        writer.write(content);
    }

    @Override
    public synchronized void close() throws Exception {
        // The field is cleared before flushing, so a second close does nothing; the file is closed
        // even when the flush fails.
        BufferedWriter w = this.writer;
        if(w != null){
            this.writer = null;
            try {
                w.flush();
            } finally {
                w.close();
            }
        }
    }

    @Override
    public void info(String time, String message, boolean newLine) {
        if(enable){
            writeContent(TaskLoggerUtil.buildContent(time,message,newLine).toString());
        }
    }

    @Override
    public void error(String time, String message, boolean newLine) {
        if(enable){
            writeContent(TaskLoggerUtil.buildError(time,message,newLine).toString());
        }
    }

    public String getPath() {
        return path;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isHasContent() {
        return hasContent;
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }
}
