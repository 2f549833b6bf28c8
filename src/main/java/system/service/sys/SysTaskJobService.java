/*
 * Service contract for job records keyed by Long that joins stored job rows with live scheduler
 * state for a single-job detail view, a paged status list and upcoming trigger times.
 */
package system.service.sys;

import framework.base.BaseService;
import framework.vo.ResultList;

import java.util.Date;
import java.util.List;

import system.entity.SysTaskJob;
import system.task.vo.SysTaskRunning;

public interface SysTaskJobService extends BaseService<SysTaskJob,Long>{

    int updateByName(SysTaskJob param);

    int updateBody(SysTaskJob param);

    // 载入任务详情
    SysTaskRunning loadInfo(Long id);

    // 分页载入任务运行状态
    ResultList<SysTaskRunning> loadRunning(SysTaskJob param, Integer pageIndex, Integer pageSize);

    // 获取启动之前的触发时间（总数，开始时间）
    List<Date> loadTriggerTimes(String name, int size, Date afterTime);
}
