/*
 * Data-access interface for SysTaskJob rows keyed by Long, adding updates by body or by name,
 * selective insert and filtered listing.
 */
package system.mapper;

import framework.base.BaseMapper;

import java.util.List;

import system.entity.SysTaskJob;

import tk.mybatis.mapper.common.Mapper;

public interface SysTaskJobMapper extends Mapper<SysTaskJob>,BaseMapper<SysTaskJob,java.lang.Long>{
    int updateBody(SysTaskJob param);
	int updateByName(SysTaskJob param);
	int insertSelective(SysTaskJob param);
	List<SysTaskJob> list(SysTaskJob param);
}
