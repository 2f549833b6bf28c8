package system.task.defined;

/**
 * Whether a task is switched on or off.
 */
public enum TaskStatus {
    // 启用
    ENABLED,

    // 停用
    DISABLED
}
