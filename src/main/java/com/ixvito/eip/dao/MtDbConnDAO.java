/*
 * Declares data access for MtDbConn records: String id generation, and one search over five text
 * criteria plus a trailing disabled flag.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.MtDbConn;

import java.util.List;

public interface MtDbConnDAO extends GenericDAO<MtDbConn, String> {
    public String generateId() throws DAOException;
	public List<MtDbConn> queryByApNameAndDbTypeAndDbIpAndDbNameAndDbDescAndDisabled(String id,
            String status, String dbIp, String dbName, String dbDesc, boolean disabled) throws DAOException;
}
