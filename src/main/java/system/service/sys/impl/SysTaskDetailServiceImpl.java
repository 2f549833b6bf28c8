/*
 * Spring service for SysTaskDetail whose inherited operations reach the database through the
 * injected mapper that getMapper hands back.
 */
package system.service.sys.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import system.mapper.SysTaskDetailMapper;
import system.service.sys.SysTaskDetailService;

@Service
public class SysTaskDetailServiceImpl implements SysTaskDetailService {
	private @Autowired SysTaskDetailMapper mapper;

	@Override
	public SysTaskDetailMapper getMapper() {
		return mapper;
	}

}
