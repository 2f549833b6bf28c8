/*
 * Task as held by the scheduler; it adds no members to SysTaskRunning.
 */
package system.task;

import system.task.vo.SysTaskRunning;

/**
 * 调度器中的任务：任务定义加运行状态
 */
public class Task extends SysTaskRunning {

    private static final long serialVersionUID = 1L;
}
