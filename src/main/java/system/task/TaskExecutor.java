package system.task;

/**
 * 任务执行器。
 */
public interface TaskExecutor {

    /**
     * 运行回调
     * @param context 上下文
     */
    void run(ExecutorContext context) throws Exception;
}
