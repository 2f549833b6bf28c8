/*
 * Data-access interface for SysTaskDetail rows keyed by String, adding body update, selective
 * insert and filtered listing to the inherited mapper operations.
 */
package system.mapper;

import framework.base.BaseMapper;

import java.util.List;

import system.entity.SysTaskDetail;

import tk.mybatis.mapper.common.Mapper;

public interface SysTaskDetailMapper extends Mapper<SysTaskDetail>, BaseMapper<SysTaskDetail, String>{
	int updateBody(SysTaskDetail param);
	int insertSelective(SysTaskDetail param);
	List<SysTaskDetail> list(SysTaskDetail param);
}
