/*
 * Declares data access for MtMonItem records: String id generation, and one search taking a host
 * number, digest text, schema name and disabled flag.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.MtMonItem;

import java.util.List;

public interface MtMonItemDAO extends GenericDAO<MtMonItem, String> {
    public String generateId() throws DAOException;
	public List<MtMonItem> queryMtMonItemByTypeAndMonItemDescAndSchemaPath(String hostNo, String digest, String schemaName, boolean disabled) throws DAOException;
}
