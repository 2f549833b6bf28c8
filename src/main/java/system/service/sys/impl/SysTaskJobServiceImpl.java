/*
 * Spring service that joins stored job rows from SysTaskJobMapper with the live Task held by the
 * TaskManager to build SysTaskRunning views. loadInfo does this for one id, and loadRunning does
 * it for each row of a page. loadTriggerTimes and the two update methods pass straight through.
 * The TaskManager is injected with @Lazy, so Spring resolves it on first use rather than when this
 * bean is built. Scheduler lookup failures are logged instead of failing the request.
 */
package system.service.sys.impl;

import com.github.pagehelper.PageInfo;

import framework.exceptions.BusinessException;
import framework.runtime.SystemContext;
import framework.vo.ResultList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import system.entity.SysTaskJob;
import system.mapper.SysTaskJobMapper;
import system.service.sys.SysTaskJobService;
import system.task.Task;
import system.task.TaskManager;
import system.task.defined.TaskRunStatus;
import system.task.errors.TaskException;
import system.task.utils.TaskUtil;
import system.task.vo.SysTaskRunning;

@Service
public class SysTaskJobServiceImpl implements SysTaskJobService {

    private @Autowired
    SysTaskJobMapper mapper;
    private static final Logger log = LoggerFactory.getLogger(SysTaskJobServiceImpl.class);
    private @Lazy @Autowired
    TaskManager taskManager;

    @Override
    public int updateByName(SysTaskJob param) {
        // The int result from the mapper is returned unchanged.
        return getMapper().updateByName(param);
    }

    @Override
    public int updateBody(SysTaskJob param) {
        return getMapper().updateBody(param);
    }

    /**
     * 载入任务详情
     * @param id id
     * @return 运行详情
     */
    @Override
    public SysTaskRunning loadInfo(Long id) {
        SysTaskJob info = mapper.loadById(id);
        // A missing row is a business error, with the message taken from the task.not.found key or
        // a default text naming the id.
        if (info == null) {
            String msg = SystemContext.getMessageDefault("task.not.found", "Not found task " + id);
            throw new BusinessException(msg);
        }
        TaskUtil.cleanJobMaxTime(info);
        SysTaskRunning running = new SysTaskRunning();
        Task task = null;
        // A TaskException is only logged and task stays null.
        try {
            task = taskManager.getTask(info.getName());
        } catch (TaskException e) {
            log.error("load task info failed, " + e.getMessage(), e);
        }
        // With no live task, the caller receives a freshly constructed SysTaskRunning that is not
        // filled from the job row, rather than an exception.
        if (task != null) {
            TaskUtil.fillRunning(info, task, running);
        }
        return running;
    }

    /**
     * 分页载入任务运行状态
     * @param param 查询参数
     * @param pageIndex 页码
     * @param pageSize 页面大小
     * @return 结果列表
     */
    @Override
    public ResultList<SysTaskRunning> loadRunning(SysTaskJob param, Integer pageIndex, Integer pageSize) {
        // 任务数据
        PageInfo<SysTaskJob> info = list(param, pageIndex, pageSize);
        // Applied to the whole page before the loop, as loadInfo does for its single row.
        TaskUtil.cleanJobMaxTime(info.getList());
        // 执行中数据
        List<SysTaskRunning> runningList = new ArrayList<>();
        // Each job yields exactly one entry, so runningList keeps the page's size and order.
        for (SysTaskJob job : info.getList()) {
            SysTaskRunning running = new SysTaskRunning();
            Task task = null;
            try {
                task = taskManager.getTask(job.getName());
            } catch (TaskException e) {
                log.error("load task info failed, " + e.getMessage(), e);
            }
            // Unlike loadInfo, a job the scheduler does not hold is still listed. A placeholder
            // Task copies the matching job properties, is marked FAILED and carries a remark
            // ending with the job's schedule text.
            if (task == null) {
                task = new Task();
                BeanUtils.copyProperties(job, task);
                task.setRunStatus(TaskRunStatus.FAILED);
                task.setRunRemarks("Wait load task or " + job.getSchedule() + " invalid");
            }
            TaskUtil.fillRunning(job, task, running);
            runningList.add(running);
        }
        // Total, page number and page size come from the PageInfo of the job query, not from
        // runningList.
        return new ResultList<>(runningList, info.getTotal(), info.getPageNum(), info.getPageSize());
    }

    /**
     * 获取启动之前的触发时间
     * @param name 名称
     * @param size 数量
     * @param afterTime 开始时间
     * @return 结果列表
     */
    @Override
    @SneakyThrows
    public List<Date> loadTriggerTimes(String name, int size, Date afterTime) {
        // @SneakyThrows lets a TaskException from the manager escape unchecked even though this
        // method declares no throws clause.
        return taskManager.getTriggerTimes(name, size, afterTime);
    }

    @Override
    public SysTaskJobMapper getMapper() {
        return mapper;
    }
}
