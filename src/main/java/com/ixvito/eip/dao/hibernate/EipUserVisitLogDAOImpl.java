/*
 * Writes one log row for each menu visit and reads those rows back for a menu or a user within a
 * start and end date range. insertLog fills in the user, menu, client address and session id from
 * its arguments. It also stamps the visit with the current server time before inserting. The two
 * queries only bind their three parameters and run named queries through the inherited support.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.eip.bean.EipSysMenu;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.bean.EipUserVisitLog;
import com.ixvito.eip.dao.EipUserVisitLogDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipUserVisitLogDAOImpl extends GenericDAOSupport<EipUserVisitLog, Long> implements EipUserVisitLogDAO {

	@Override
	public List<EipUserVisitLog> queryBySysMenuIdAndDate(final String sysMenuId, final Date startDate, final Date endDate) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("sysMenuId", sysMenuId);
		args.put("startDate", startDate);
		args.put("endDate", endDate);
		List<EipUserVisitLog> logs = super.getNamedQueryResult("queryEipUserVisitLogBySysMenuIdAndDate", args);
		return logs;
	}

	@Override
	public List<EipUserVisitLog> queryByUserAndDate(final String userId, final Date startDate, final Date endDate) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		args.put("startDate", startDate);
		args.put("endDate", endDate);
		List<EipUserVisitLog> logs = super.getNamedQueryResult("queryEipUserVisitLogByUserAndDate", args);
		return logs;
	}

	@Override
	public void insertLog(final EipUser eipUser, final EipSysMenu sysMenu, final String remoteIpInfo, final String sessionId) throws DAOException {
		EipUserVisitLog vlog = new EipUserVisitLog();
		vlog.setUser(eipUser);
		vlog.setSysMenu(sysMenu);
		// The time is taken at insert rather than passed in, so the stored date is when this DAO
		// ran, not when the caller saw the request.
		vlog.setVisitDate(new Date());
		vlog.setRemoteIP(remoteIpInfo);
		vlog.setSessionId(sessionId);
		this.create(vlog);
	}

}
