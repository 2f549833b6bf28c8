/*
 * REST endpoints that keep stored task jobs and the in-memory TaskManager in step, always keyed by
 * job name. Add and edit first validate the schedule, then write through SysTaskJobService, reload
 * the stored row, copy it into a new Task and register it with the manager. Delete removes a job
 * from the manager before removing its row. Disable updates the stored status and then pauses or
 * resumes the job. Run and stop act only when the row exists and the task is loaded on this node.
 * Info, list, times and log are read-only; log reads from the shared TaskLogBufferAdmin instance.
 */
package web.controller.sys;

import framework.defined.SystemDefined;
import framework.exceptions.BusinessException;
import framework.runtime.SystemContext;
import framework.utils.JsonUtil;
import framework.vo.L;
import framework.vo.R;
import framework.vo.ResultInfo;
import framework.vo.ResultList;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import system.entity.SysTaskJob;
import system.service.sys.SysTaskJobService;
import system.task.Task;
import system.task.TaskManager;
import system.task.config.TaskConfig;
import system.task.defined.TaskStatus;
import system.task.errors.TaskException;
import system.task.logger.buffer.TaskLogBufferAdmin;
import system.task.logger.buffer.TaskLogBufferItem;
import system.task.utils.TaskUtil;
import system.task.vo.SysTaskRunning;

/**
 * 任务配置管理
 */
@RestController
@RequestMapping("/sys/task/job")
@Api(tags = "任务计划")
public class SysTaskJobController {

    @Autowired
    private SysTaskJobService sysTaskJobService;

    /**
     * Holds the tasks loaded on this node; every lookup, removal, run and stop call passes the job
     * name.
     */
    @Autowired
    private TaskManager taskManager;

    @Autowired
    private TaskConfig taskConfig;

    /**
     * 添加任务计划
     */
    @ApiOperation(value = "添加任务计划")
    @PostMapping("/add")
    public ResultInfo<Long> add(@ModelAttribute SysTaskJob param) throws TaskException {

        // Rejects an unparseable schedule with BusinessException before anything is written; a
        // blank schedule passes unchecked.
        validSchedule(param);

        Date now = new Date();
        // The server clock sets the creation time, replacing any value bound from the request.
        param.setCreateTime(now);
        // No transaction annotation covers this method, so if addTask below throws TaskException
        // the inserted row stays in place.
        sysTaskJobService.add(param);

        // Reads param.getId() after the insert and reloads the row, so the Task is built from
        // stored values rather than from the raw request.
        SysTaskJob sysTaskJob = sysTaskJobService.loadById(param.getId());
        Task task = new Task();
        // BeanUtils copies only properties whose names and types match between SysTaskJob and
        // Task.
        BeanUtils.copyProperties(sysTaskJob, task);
        // 加载到任务管理器
        taskManager.addTask(task);

        return R.ok(param.getId());
    }

    /**
     * 删除定时任务计划
     */
    @ApiOperation(value = "删除任务计划")
    @PostMapping("/del")
    public ResultInfo<Integer> del(@RequestParam(value = "ids") List<Long> ids) throws TaskException {

        // Sums deleteById results over the jobs that loadByIds returned, so the total can be lower
        // than the number of ids sent.
        int rows = 0;
        List<SysTaskJob> sysTaskJobs = sysTaskJobService.loadByIds(ids);
        for (SysTaskJob sysTaskJob : sysTaskJobs) {
            //先清理本地缓存
            taskManager.delTask(sysTaskJob.getName());
            // The row is deleted only after the manager has dropped the task by name. If delTask
            // throws, the loop stops and rows already deleted stay deleted.
            rows += sysTaskJobService.deleteById(sysTaskJob.getId());
        }

        return R.ok(rows);

    }

    /**
     * 更新定时任务计划
     */
    @ApiOperation(value = "更新任务计划")
    @PostMapping("/edit")
    public ResultInfo<Integer> edit(@ModelAttribute SysTaskJob param) throws TaskException {

        // Validation runs before the existence check, so an invalid schedule fails even when the
        // id is unknown.
        validSchedule(param);

        SysTaskJob sysTaskJob = sysTaskJobService.loadById(param.getId());
        // An unknown id returns success with 0 rows rather than an error.
        if (sysTaskJob == null)
            return R.ok(0);
        // Looks up the loaded task by the stored name before the update, because the request may
        // rename the job and the old entry must still be found.
        Task oldTask = taskManager.getTask(sysTaskJob.getName());

        // 判断定时任务执行状态
        if (taskManager.isRunning(sysTaskJob.getName())) {
            // A running task blocks the edit; the literal reason fills the message's {0} slot.
            String msg = SystemContext.getMessageDefault("error.operate.failed"
                    , "operate failed {0}", "task is running, not allow edit");
            return R.failed(msg);
        }

        Integer rows = sysTaskJobService.updateBody(param);

        // The manager is touched only when the update changed a row. The old registration is
        // removed under the old name, and the reloaded row is then registered as a new Task.
        if (rows > 0) {
            if (oldTask != null) {
                //先清理本地缓存
                taskManager.delTask(oldTask.getName());
            }
            SysTaskJob sysTaskJob2 = sysTaskJobService.loadById(param.getId());
            Task task = new Task();
            BeanUtils.copyProperties(sysTaskJob2, task);
            try {
                taskManager.addTask(task);
            } catch (Exception e) {
                // A failed addTask returns failure carrying the row count, leaving the row updated
                // but no task loaded under the new definition.
                return R.failed(e.getMessage(), rows);
            }
        }
        return R.ok(rows);

    }

    /**
     * 查看定时任务计划
     */
    @ApiOperation(value = "查看任务计划")
    @GetMapping(value = "/info")
    public ResultInfo<SysTaskRunning> info(@RequestParam(value = "id") Long id) throws TaskException {
        // Returns the job merged with its runtime state, as loadInfo supplies it.
        SysTaskRunning sysTaskJob = sysTaskJobService.loadInfo(id);
        return new ResultInfo<>(sysTaskJob);
    }

    /**
     * 查看任务 计划列表
     */
    @ApiOperation(value = "任务计划列表")
    @GetMapping(value = "/list")
    public ResultList<SysTaskRunning> list(SysTaskJob param
            , @RequestParam(value = "pageIndex", defaultValue = "1") Integer pageIndex
            , @RequestParam(value = "pageSize", defaultValue = "10") Integer pageSize) throws TaskException {

        // Paging defaults to page 1 with 10 rows per page when the parameters are omitted.
        return sysTaskJobService.loadRunning(param, pageIndex, pageSize);
    }

    /**
     * 查看任务触发时间列表
     */
    @ApiOperation(value = "任务时间列表")
    @GetMapping(value = "/times")
    public ResultList<Date> times(@RequestParam String name
            , @RequestParam(required = false) Integer size
            , @RequestParam(required = false) Date afterTime) {

        // With no arguments, loadTriggerTimes is asked for 100 times, using the current moment as
        // afterTime.
        if (size == null) {
            size = 100;
        }
        if (afterTime == null) {
            afterTime = new Date();
        }

        List<Date> dates = sysTaskJobService.loadTriggerTimes(name, size, afterTime);
        return L.ok(dates);
    }

    /**
     * 启用/禁用定时任务计划
     */
    @ApiOperation(value = "任务启用/禁用")
    @PostMapping(value = "/disable")
    @Transactional(rollbackFor = Exception.class)
    public ResultInfo<Integer> disable(@RequestParam String name
            , @ApiParam(name = "value", value = "0/1") @RequestParam Integer value) throws TaskException {

        // 判断数据库任务是否存在
        SysTaskJob query = new SysTaskJob();
        // Looks the job up by name only, using a query object whose other fields are left unset.
        query.setName(name);
        SysTaskJob sysTaskJob = sysTaskJobService.first(query);
        if (sysTaskJob == null) {
            // A missing job returns success with 0 rows and a message rather than a failure.
            return R.ok(0, "task not found");
        }
        SysTaskJob param = new SysTaskJob();
        param.setName(sysTaskJob.getName());
        // A value equal to SystemDefined.YES_VALUE disables the job; any other value, 0 included,
        // enables it.
        param.setStatus(SystemDefined.YES_VALUE.equals(value) ? TaskStatus.DISABLED : TaskStatus.ENABLED);
        Integer rows = sysTaskJobService.updateByName(param);

        // The pause or resume mirrors the status just written. Because of rollbackFor =
        // Exception.class, a TaskException thrown here rolls back that status update.
        if (SystemDefined.YES_VALUE.equals(value)) {
            // 暂停任务
            taskManager.pause(sysTaskJob.getName());
        } else {
            // 恢复任务
            taskManager.resume(sysTaskJob.getName());
        }

        return R.ok(rows);

    }

    /**
     * 定时任务运行
     */

    @ApiOperation(value = "任务运行")
    @PostMapping(value = "/run")
    public ResultInfo<Integer> run(@RequestParam(value = "name") String name
            , @RequestParam(value = "param") String param) throws TaskException {

        // 判断数据库任务是否存在，且状态非停用状态
        SysTaskJob query = new SysTaskJob();
        query.setName(name);
        SysTaskJob sysTaskJob = sysTaskJobService.first(query);
        if (sysTaskJob == null) {
            String msg = SystemContext.getMessageDefault("task.not.found", "Not found task " + name);
            return R.failed(msg);
        }

        // 判断TaskManager是否加载，未加载不允许运行
        Task task = taskManager.getTask(name);
        // Running requires the task to be loaded on this node; the failure message names the local
        // host through TaskUtil.hostname().
        if (task == null) {
            String msg = SystemContext.getMessageDefault("task.no.run.scheduler", "Task not run on this scheduler {0}", TaskUtil.hostname());
            return R.failed(msg);
        }
        // The disabled check comes after the loaded check, so an unloaded disabled task reports
        // the scheduler message instead.
        if (TaskStatus.DISABLED.equals(sysTaskJob.getStatus())) {
            String msg = SystemContext.getMessageDefault("task.no.run.disabled", "not allowed run because task has disabled");
            return R.failed(msg);
        }

        // param 使用 map
        Map<String, Object> jobParam = new HashMap<>();
        // A blank param yields an empty map. Otherwise the JSON is parsed into a map, a null parse
        // result is skipped, and every key is turned into a String via String.valueOf.
        if (StringUtils.hasText(param)) {
            HashMap map = JsonUtil.parse(param, HashMap.class);
            if (map != null) {
                for (Object key : map.keySet()) {
                    jobParam.put(String.valueOf(key), map.get(key));
                }
            }
        }

        // 调用 manager startTask
        try {
            // Only TaskException becomes a failed result here; any other exception propagates to
            // the caller.
            taskManager.startTask(name, jobParam);
        } catch (TaskException e) {
            String msg = SystemContext.getMessageDefault("error.operate.failed", "operation failed {0}", e.getMessage());
            return R.failed(msg);
        }

        // A result of 1 signals that startTask returned without throwing.
        return new ResultInfo(1);

    }

    /**
     * 定时任务停止
     */

    @ApiOperation(value = "任务停止")
    @PostMapping(value = "/stop")
    public ResultInfo<Integer> stop(@RequestParam(value = "name") String name) throws TaskException {

        // 判断数据库任务是否存在
        SysTaskJob query = new SysTaskJob();
        query.setName(name);
        SysTaskJob sysTaskJob = sysTaskJobService.first(query);
        if (sysTaskJob == null) {
            String msg = SystemContext.getMessageDefault("task.not.found", "Not found task " + name);
            return R.failed(msg);
        }

        // 判断TaskManager是否加载，未加载不允许停止
        Task task = taskManager.getTask(name);
        // As with run, stopping requires the task to be loaded on this node; unlike run, a
        // disabled task can still be stopped.
        if (task == null) {
            String msg = SystemContext.getMessageDefault("task.no.run.scheduler", "Task not run on this scheduler {0}", TaskUtil.hostname());
            return R.failed(msg);
        }

        // 调用 manager stopTask
        try {
            // A TaskException from the manager is wrapped into the operate-failed message; any
            // other exception propagates.
            taskManager.stopTask(name);
        } catch (TaskException e) {
            String msg = SystemContext.getMessageDefault("error.operate.failed", "operation failed {0}", e.getMessage());
            return R.failed(msg);
        }

        return new ResultInfo(1);

    }

    /**
     * 查看任务日志
     */
    @ApiOperation(value = "任务执行日志")
    @GetMapping(value = "/log")
    public ResultList<TaskLogBufferItem> log(@RequestParam String name, @RequestParam Integer lastIndex) {

        // Any value below 1 is clamped to 0, so -5 and 0 both pass 0, while 1 and above pass
        // unchanged.
        if (lastIndex < 1) {
            lastIndex = 0;
        }
        // Reads log entries from the process-wide buffer, starting from the given index.
        List<TaskLogBufferItem> list = TaskLogBufferAdmin.instance.list(name, lastIndex);
        return L.ok(list);
    }

    private void validSchedule(SysTaskJob param) {
        // A blank schedule is accepted without parsing.
        if (!StringUtils.hasText(param.getSchedule())) {
            return;
        }
        Task task = new Task();
        // The parameter is copied into a Task because parseTrigger takes a Task, not a SysTaskJob.
        BeanUtils.copyProperties(param, task);

        Trigger trigger;
        try {
            // A throwaway key is used only to test parsing; the resulting trigger is discarded.
            trigger = TaskUtil.parseTrigger(task, new TriggerKey("test", "test"));
        } catch (Exception e) {
            trigger = null;
        }
        // A parse exception and a null result are treated the same way: both reject the schedule.
        if (trigger == null) {
            String msg = SystemContext.getMessageDefault("sys.request.parameter.invalid", "Request parameter {0} invalid", task.getSchedule());
            // The error message quotes the rejected schedule text.
            throw new BusinessException(msg);
        }
    }

}
