/*
 * Declares a Message DAO with Long keys that adds one lookup by system, date range, subject and
 * recipient.
 */
package com.ixvito.eip.mailmodule.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.mailmodule.bean.Message;

import java.util.Date;
import java.util.List;

public interface MessageDAO extends GenericDAO<Message, Long> {

	List<Message> queryBySystemAndSubjectAndDate(String systemId, Date startDate,
			Date endDate, String subject, String recipient)
			throws DAOException;

}
