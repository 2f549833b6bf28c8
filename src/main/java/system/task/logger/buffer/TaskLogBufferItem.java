/*
 * Immutable record of one buffered log line: its sequence number within the task's buffer, the run
 * that wrote it, and the text.
 */
package system.task.logger.buffer;

/**
 * 内存缓存的日志对象
 */
public class TaskLogBufferItem {

    private final int index;

    private final String runId;

    private final String content;

    public TaskLogBufferItem(int index, String runId, String content) {
        this.index = index;
        this.runId = runId;
        this.content = content;
    }

    public int getIndex() {
        return index;
    }

    public String getRunId() {
        return runId;
    }

    public String getContent() {
        return content;
    }
}
