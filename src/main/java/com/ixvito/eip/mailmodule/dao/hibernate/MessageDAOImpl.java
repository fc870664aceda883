/*
 * Implements the Message lookup by running a single named query with the five filter values bound
 * as named parameters.
 */
package com.ixvito.eip.mailmodule.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.eip.dao.hibernate.GenericDAOSupport;
import com.ixvito.eip.mailmodule.bean.Message;
import com.ixvito.eip.mailmodule.dao.MessageDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageDAOImpl extends GenericDAOSupport<Message, Long> implements
		MessageDAO {

	@Override
	@SuppressWarnings("unchecked")
	public List<Message> queryBySystemAndSubjectAndDate(String systemId, Date startDate,
			Date endDate, String subject, String recipient)
			throws DAOException {

		// The keys must match the parameter names used by the named query; each of the five values
		// is put even when null.
		Map args = new HashMap();
		args.put("systemId", systemId);
		args.put("startDate", startDate);
		args.put("endDate", endDate);
		args.put("subject", subject);
		args.put("recipient", recipient);
		// The untyped result list is cast to a list of Message.
		List<Message> datas = (List<Message>) super.getNamedQueryResult("queryMailMessageBySystemAndDateAndSubject",
				args);
		return datas;
	}

}
