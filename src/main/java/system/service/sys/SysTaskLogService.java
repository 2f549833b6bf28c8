/*
 * Service contract for SysTaskLog records keyed by String, using only inherited operations.
 */
package system.service.sys;

import framework.base.BaseService;

import system.entity.SysTaskLog;

public interface SysTaskLogService extends BaseService<SysTaskLog,String>{

}
