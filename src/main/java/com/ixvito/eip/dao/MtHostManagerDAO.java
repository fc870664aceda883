/*
 * Declares data access for MtHostManager records, with the composite MtHostManagerId as the id
 * type. It offers a lookup of the manager rows for one host, and a search for EipUser rows that
 * are not managers of a given host id.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.bean.MtHostManager;
import com.ixvito.eip.bean.MtHostManagerId;

import java.util.List;

public interface MtHostManagerDAO extends GenericDAO<MtHostManager, MtHostManagerId> {

	/**依據指定的主機，取得MtHostManager*/
	public List<MtHostManager> queryByHost(String type) throws DAOException;

	/**依據條件查詢非該主機管理者的EipUser*/
    public List<EipUser> queryEipUserByNotHostManagerAndCondition(String hostId, String userCondition)
            throws DAOException;


}
