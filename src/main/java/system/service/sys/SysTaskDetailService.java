/*
 * Service contract for SysTaskDetail records keyed by String, using only inherited operations.
 */
package system.service.sys;

import framework.base.BaseService;

import system.entity.SysTaskDetail;

public interface SysTaskDetailService extends BaseService<SysTaskDetail,String>{

}
