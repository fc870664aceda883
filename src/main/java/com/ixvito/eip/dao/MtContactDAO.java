/*
 * Declares data access for MtContact records. It has lookups by monitor parameter id, either alone
 * or with a user id, and a bulk delete by host and user that returns an int.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.MtContact;

import java.util.List;

public interface MtContactDAO extends GenericDAO<MtContact, String> {

	/**依據指定的MonParmId，取得MtContact*/
	public List<MtContact> queryByMonParmId(String monParmId) throws DAOException;

	/**依據MonParmId與UserId，查詢唯一的MtContact*/
	public MtContact queryByMonParmIdAndUserId(String monParmId, String userId) throws DAOException;
	
	/**用hostId將 MtContact 整批刪除*/
	public int deleteContactByHostAndUserId(String hostNo, String UserId) throws DAOException;

}
