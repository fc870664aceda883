/*
 * Declares data access for MtMonParm records: String id generation, and one search taking a host
 * info number, a monitor item number, its description and a disabled flag.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.MtMonParm;

import java.util.List;

public interface MtMonParmDAO extends GenericDAO<MtMonParm, String> {
    public String generateId() throws DAOException;

    public List<MtMonParm> queryByHostNameAndTypeAndMonItemDescAndDisabled(String hostInfoNo,
            String monItemNo, String monItemDesc, boolean disabled) throws DAOException;
}
