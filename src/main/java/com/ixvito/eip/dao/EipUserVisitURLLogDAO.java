/*
 * Declares data access for EipUserVisitURLLog records on top of GenericDAO, adding one lookup by
 * user code within a begin and end Date.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipUserVisitURLLog;

import java.util.Date;
import java.util.List;

public interface EipUserVisitURLLogDAO extends GenericDAO<EipUserVisitURLLog, Long> {

    public List<EipUserVisitURLLog> queryByUserAndDate(String user_code, Date beginDate, Date endDate) throws DAOException;

}
