/*
 * Reads URL visit log rows for one user within a date range by binding the user id and the two
 * dates, under the names sDate and eDate, to a named query run by the inherited support.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.eip.bean.EipUserVisitURLLog;
import com.ixvito.eip.dao.EipUserVisitURLLogDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipUserVisitURLLogDAOImpl extends GenericDAOSupport<EipUserVisitURLLog, Long> implements EipUserVisitURLLogDAO {
	@Override
	public List<EipUserVisitURLLog> queryByUserAndDate(final String userId, final Date sDate, final Date eDate) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		args.put("sDate", sDate);
		args.put("eDate", eDate);
		List<EipUserVisitURLLog> logs = super.getNamedQueryResult("queryEipUserVisitURLLogByUserAndDate", args);
		return logs;
	}
}
