/*
 * Declares data access for MtDbConnPool records: String id generation, a lookup taking a
 * connection id and a pool id, and a lookup by database account.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.MtDbConnPool;

import java.util.List;

public interface MtDbConnPoolDAO extends GenericDAO<MtDbConnPool, String> {
    public String generateId() throws DAOException;
	public List<MtDbConnPool> queryByHostInfoNoAndDbConnNo(String DbConnId, String DbConnPoolId) throws DAOException;
	
	public List<MtDbConnPool> queryByAccount(String dbAccount) throws DAOException;
}
