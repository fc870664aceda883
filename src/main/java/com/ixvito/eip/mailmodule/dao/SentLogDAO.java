/*
 * Declares a SentLog DAO with Long keys and no extra queries.
 */
package com.ixvito.eip.mailmodule.dao;

import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.mailmodule.bean.SentLog;

public interface SentLogDAO extends GenericDAO<SentLog, Long> {

}
