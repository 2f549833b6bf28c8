/*
 * Spring service for SysTaskLog whose inherited operations reach the database through the injected
 * mapper that getMapper hands back.
 */
package system.service.sys.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import system.mapper.SysTaskLogMapper;
import system.service.sys.SysTaskLogService;

@Service
public class SysTaskLogServiceImpl implements SysTaskLogService {
	private @Autowired SysTaskLogMapper mapper;

	@Override
	public SysTaskLogMapper getMapper() {
		return mapper;
	}

}
