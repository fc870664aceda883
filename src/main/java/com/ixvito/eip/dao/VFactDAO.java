/*
 * Declares data access for VFact records, and every method throws DAOException. Its methods return
 * one of three shapes: VFact factory lists, EipUser manager lists or EipSystem system lists.
 * Factory searches combine a name or number with user, group or department criteria and boolean
 * flags. The system lookups split by whether the caller acts as super manager or system manager;
 * only the system-manager variant also takes a user id.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipSystem;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.bean.VFact;

import java.util.List;

/**
 * queryVFactByFactNameAndManager and queryVFactByNoAndNameAndDisabledAndManager both take a
 * manager flag and a deptExist flag. The group manager variants take a group name instead and drop
 * both flags.
 */
public interface VFactDAO extends GenericDAO<VFact, String> {

    /**<pre>
     * 查詢所有廠別的管理者(經理廠級或顧問)
     * 以廠代號為參數，查詢所有管理者的資訊。
     * <b>查詢結果以EipUser.user_code排序</b>
     * @param factNo 廠代號
	 */
    public List<EipUser> queryFactManagerByFactId(String factNo) throws DAOException;

    /**
     * <pre>取得Fact、EipFact，取用EipFact.managerId （依據使用者所傳入的參數值）
     * 查詢該使用者所管理的核可分廠廠別的管理者Fact
     *</pre>
     * @param userId EipUser.userId
     */
    public List<VFact> queryManageFactsByFactManagerUserId(String userId) throws DAOException;

	/**依據廠代號取得廠底下的所有系統*/
    public List<EipSystem> queryEipSystemByFactId(String factId) throws DAOException;

    /**依據指定的條件來查詢出所有符合條件的廠別*/
	public List<VFact> queryVFactByFactNameAndManager(String factName, String userName, boolean disabled, boolean managers
			, String deptId, boolean deptExist) throws DAOException;

    /** 依據指定的條件來查詢出所有符合條件的廠別(select distinct用法) */
    public List<VFact> queryVFactByFactNameAndManagerAndDeptExists(
            String factName, String userName, boolean disabled, boolean deptExist) throws DAOException;

	/**
     * <pre>
     * 超級管理者時，查詢此廠下有哪些系統尚未指定廠別管理者。
     * </pre> 
     * @param factId 廠區代號
     */
    public List<EipSystem> querySystemHasNotBeenSetInTheFactByFactIdAndSuperManager(String factId)
            throws DAOException;

    /**
     * <pre>
     * 針對所查詢出的核可分廠，查詢其下的系統，一般指系統管理者代理廠別管理。
     * 此系統為回傳User未被作為指定廠別管理的系統清單。
     * <pre> 
     * @param factId 廠區代號
     * @param userId 使用者代號
     */
    public List<EipSystem> querySystemHasNotBeenSetInTheFactByFactIdAndSystemManager(String factId,
            String userId) throws DAOException;

	/**依據指定的廠區名稱來查詢出所有符合條件的廠別(模糊語句)*/
	public List<VFact> queryVFactByFactName(String factName) throws DAOException;

	/**依據指定的條件，數查詢出所有符合條件的廠別(群組管理者)*/
	public List<VFact> queryVFactByFactNameAndGroupManager(String factName, String userName, String groupName, boolean disabled) throws DAOException;

    /**依據指定的條件來查詢出所有符合條件的廠別*/
	public List<VFact> queryVFactByNoAndNameAndDisabledAndManager(String no, String name, boolean disabled, String userId, boolean managerId
			, boolean deptExist) throws DAOException;

    /**依據指定的條件，數查詢出所有符合條件的廠別(群組管理者)*/
	public List<VFact> queryVFactByNoAndNameAndDisabledAndGroupManager(String no, String name, boolean disabled, String groupName) throws DAOException;

}
