/*
 * Reads EipUserLoginLog records, keyed by the composite EipUserLoginLogId, through named queries:
 * the single entry for a user and session pair, or a list filtered by user and a date range.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.eip.bean.EipUserLoginLog;
import com.ixvito.eip.bean.EipUserLoginLogId;
import com.ixvito.eip.dao.EipUserLoginLogDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipUserLoginLogDAOImpl extends GenericDAOSupport<EipUserLoginLog, EipUserLoginLogId> implements EipUserLoginLogDAO
{
	@Override
	public EipUserLoginLog findByUserAndSession(String userId, String sessionId) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		args.put("sessionId", sessionId);

		return (EipUserLoginLog) super.getUniqueNamedQueryResult(
				"queryUserLoginLogByUserAndSession", args);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<EipUserLoginLog> queryUserLoginLogByCondition(String userId,
			Date sDate, Date eDate) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		// userId is wrapped in % for a substring match, so "u01" is bound as "%u01%"; sDate and
		// eDate are bound as given.
		args.put("userId", new StringBuilder().append("%").append(userId).append("%").toString());
		args.put("sDate", sDate);
		args.put("eDate", eDate);
		
		return super.getNamedQueryResult(
				"queryUserLoginLogByCondition", args);
	}

}
