/*
 * Declares data access for Factory records, with the composite FactoryId as the GenericDAO id
 * type. It covers id generation and factory lookups by name, number, manager or system manager. It
 * also has update and history lookups by factory id, and queries for EipUser rows that are or are
 * not factory managers. Most finders pair text criteria with boolean flags, such as disabled or
 * managers, which the caller must supply on every call.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.bean.Factory;
import com.ixvito.eip.bean.FactoryId;

import java.util.List;

public interface FactoryDAO extends GenericDAO<Factory, FactoryId> {

	/**依據指定前置字串取得最大的Factory.id*/
	public String generateId() throws DAOException;
	
	/**依據指定的ID前置字串，查詢此廠代號最大的分廠明細序號*/
    public Integer queryMaxFactoryItemIdByFactId(String id) throws DAOException;

	/**取得基本廠別資訊(limit)*/
	public List<Factory> queryBySuperManager(String factName, String factNo, boolean disabled) throws DAOException;

    /**
     * 取得基本廠別詳細資訊(唯一值)<br/>
     * 依據factNo
     * @param factNo 廠代號
     */
    public List<Factory> queryByFactNo(String factNo) throws DAOException;
    
    /**
     * 取得基本廠別詳細資訊(可模糊查詢)<br/>
     * 依據factName
     * @param factName 廠別名稱
     */
    public List<Factory> queryByFactName(String factName) throws DAOException;

    /**<pre>
     * 當使用者有系統管理者的角色，且該系統有廠別管理者權限的情況下，其所查詢出來的廠別即體現此實作方法。
     * <pre>
     */
    public List<Factory> queryFactoryBySystemManager(
            String systemName, String factName, String factNo, boolean disabled) throws DAOException;

    /**<pre>
     * 查詢是否為廠別管理者，其所查詢出來的廠別即體現此實作方法。
     * <pre>*/
	public List<Factory> queryByManager(String factName, String factNo, String userId, boolean managers) throws DAOException;

	public Factory queryByExistEnable(String existenable) throws DAOException;

    public List<Factory> queryByFactNameAndUserIdAndManager(String factName, String userId, boolean managers) throws DAOException;

    /**
     * Returns EipUser rows, not Factory rows, taking the factory key as id_pk and a user_info
     * string as the second criterion.
     */
    public List<EipUser> queryEipUserWhoIsNotFactAdminByFactIdAndUserInfo(String id_pk, String user_info) throws DAOException;

    public List<EipUser> queryFactManagersByFactId(String id_pk) throws DAOException;

    public Factory queryUpdFactoryByFactId(String id) throws DAOException;

    /**
     * Returns a list for one factory id. For the same kind of argument, queryUpdFactoryByFactId
     * returns a single Factory.
     */
    public List<Factory> queryHistoryFactoryByFactId(String id) throws DAOException;

    public boolean isFactNoExistedByFactIdAndFactNo(String id, String no) throws DAOException;

}
