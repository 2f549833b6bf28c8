/*
 * Holds one TaskLogBuffer per task name in a single shared instance. A buffer is created the first
 * time a task logs, and reads for a name that never logged return an empty list.
 */
package system.task.logger.buffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 任务日志内存缓冲区
 *
 */
public class TaskLogBufferAdmin {

    public static TaskLogBufferAdmin instance = new TaskLogBufferAdmin();

    private final Map<String, TaskLogBuffer> map = new ConcurrentHashMap<>();

    private TaskLogBufferAdmin() {
    }

    /**
     * 记录日志
     * @param maxLine 最大行数
     * @param taskName 任务名称
     * @param runId 运行ID
     * @param content 内容
     */
    public void log(int maxLine, String taskName, String runId, String content) {
        // maxLine only takes effect when the buffer is first created; later calls for the same
        // name keep the first size.
        TaskLogBuffer logBuffer = this.map.get(taskName);
        if (logBuffer == null) {
            // Checked again under the lock so two threads logging the same new name end up with
            // just one buffer.
            synchronized (this.map) {
                logBuffer = this.map.get(taskName);
                if (logBuffer == null) {
                    logBuffer = new TaskLogBuffer(maxLine, taskName);
                    map.put(taskName, logBuffer);
                }
            }
        }
        logBuffer.log(runId, content);
    }

    /**
     * 取最近的日志，序号大于指定行号
     *
     * @param name 任务名称
     * @param lastIndex 上次最后的行号
     */
    public List<TaskLogBufferItem> list(String name, int lastIndex) {
        TaskLogBuffer logBuffer = this.map.get(name);
        if (logBuffer != null) {
            return logBuffer.list(lastIndex);
        }
        return new ArrayList<>();
    }
}
