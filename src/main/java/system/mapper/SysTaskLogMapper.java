/*
 * Data-access interface for SysTaskLog rows keyed by String, adding body update, selective insert
 * and filtered listing.
 */
package system.mapper;

import framework.base.BaseMapper;

import java.util.List;

import system.entity.SysTaskLog;

import tk.mybatis.mapper.common.Mapper;

public interface SysTaskLogMapper extends Mapper<SysTaskLog>, BaseMapper<SysTaskLog, String>{
	int updateBody(SysTaskLog param);
	int insertSelective(SysTaskLog param);
	List<SysTaskLog> list(SysTaskLog param);
}
