package system.task.defined;

/**
 * Run state of one execution, set by the listeners as a run starts and ends.
 */
public enum TaskRunStatus {
    // 就绪状态
    READY,

    // 运行中
    RUNNING,
    // 运行失败
    FAILED,

    // 运行成功
    SUCCESS,

    // 中断执行
    PAUSED,

    // 异常
    ABNORMAL
}
