/*
 * Contract for a scheduler that manages tasks by name. It controls the scheduler as a whole,
 * controls individual named tasks, and answers queries about a task, its upcoming trigger times
 * and whether it is running. cleanNoContain drops every task whose name is not in the given set.
 * All methods except cleanNoContain and isRunning signal failure with TaskException.
 */
package system.task;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import system.task.errors.TaskException;

public interface TaskManager {

    // 启动任务
    void start() throws TaskException;

    // 停止任务
    void stop() throws TaskException;

    // 暂停所有任务
    void pause() throws TaskException;

    // 恢复所有任务
    void resume() throws TaskException;

    // 暂停任务
    void pause(String name) throws TaskException;

    // 恢复任务
    void resume(String name) throws TaskException;

    // 获取任务信息
    Task getTask(String name) throws TaskException;

    // 添加调度任务
    boolean addTask(Task task) throws TaskException;

    // 获取任务NextValidTimeAfter
    List<Date> getTriggerTimes(String name, int size, Date afterTime) throws TaskException;

    // 删除任务
    void delTask(String name) throws TaskException;

    // 启动指定任务
    void startTask(String name, Map param) throws TaskException;

    // 停止指定任务
    void stopTask(String name) throws TaskException;

    // 清理不在集合中的所有任务
    void cleanNoContain(Set<String> names);

    // 判断任务是否在运行
    boolean isRunning(String name);
}
