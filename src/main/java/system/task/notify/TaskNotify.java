package system.task.notify;

import java.util.Date;
import java.util.Map;

/**
 * 任务通知
 *
 */
public interface TaskNotify {

    /**
     * 开始任务
     * @param name 任务名称
     * @param param 参数
     * @param expired 过期 过期后不执行
     */
    void start(String name, Map param, Date expired);

    /**
     * Same as the three-argument form without an expiry.
     */
    void start(String name, Map param);
}
