package system.task.notify;

import java.util.Date;
import java.util.Map;

/**
 * 不支持任务通知的实现
 *
 */
public class TaskNotifyNotSupport implements TaskNotify {
    public TaskNotifyNotSupport() {
    }

    /**
     * 开始任务
     *
     * @param name    任务名称
     * @param param   参数
     * @param expired 过期 过期后不执行
     */
    @Override
    public void start(String name, Map param, Date expired) {
        // Both overloads always throw, so callers must not rely on notification when this
        // implementation is in use.
        throw new UnsupportedOperationException("Task notify not enable");
    }

    @Override
    public void start(String name, Map param) {
        throw new UnsupportedOperationException("Task notify not enable");
    }
}
