package system.task.defined;

/**
 * Tells when an instruction takes effect: at once or at the next run.
 */
public enum TaskInstruction {
    // 立即执行
    NOW,

    // 下次执行
    NEXT
}
