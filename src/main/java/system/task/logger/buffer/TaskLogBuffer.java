/*
 * Keeps the most recent log lines of one task in memory, numbering each line so readers can poll
 * for lines newer than the last number they saw. log appends a line and then trims the oldest
 * lines down to maxLine, while list copies out every line past a given number.
 */
package system.task.logger.buffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务日志内存缓冲区
 *
 */
public class TaskLogBuffer {

    // 日志最大保存行数
    private final int maxLine;

    /**
     * Line numbers start at 1, because the counter starts at 0 and is incremented before use.
     */
    private final AtomicInteger counter = new AtomicInteger();

    private final Queue<TaskLogBufferItem> queue = new ConcurrentLinkedQueue<>();

    private String name;

    public TaskLogBuffer(int maxLine, String name) {
        this.maxLine = maxLine;
        this.name = name;
    }

    /**
     * 取最近的日志，序号大于指定行号
     *
     * @param lastIndex 上次最后的行号
     */
    public List<TaskLogBufferItem> list(int lastIndex) {
        List<TaskLogBufferItem> list = new ArrayList<>();
        for (TaskLogBufferItem item : this.queue) {
            // Same as index > lastIndex, e.g. lastIndex 5 keeps items 6 and 7; because it
            // subtracts, numbers just past an int wraparound still count as newer.
            if (lastIndex - item.getIndex() < 0) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * 记录日志
     *
     * @param runId 运行ID
     * @param message 日志消息
     */
    public void log(String runId, String message) {
        this.queue.add(new TaskLogBufferItem(this.counter.incrementAndGet(), runId, message));
        if (this.queue.size() > maxLine) {
            synchronized (this.queue) {
                while (this.queue.size() > maxLine) {
                    this.queue.poll();
                }
            }
        }
    }

    public String getName() {
        return name;
    }
}
