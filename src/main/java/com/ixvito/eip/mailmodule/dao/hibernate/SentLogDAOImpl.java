/*
 * Provides the SentLog DAO entirely through the generic support class, with Long keys and no
 * methods of its own.
 */
package com.ixvito.eip.mailmodule.dao.hibernate;

import com.ixvito.eip.dao.hibernate.GenericDAOSupport;
import com.ixvito.eip.mailmodule.bean.SentLog;
import com.ixvito.eip.mailmodule.dao.SentLogDAO;

public class SentLogDAOImpl extends GenericDAOSupport<SentLog, Long> implements
		SentLogDAO {
}
