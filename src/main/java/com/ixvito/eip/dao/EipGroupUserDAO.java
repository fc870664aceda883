package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipGroup;
import com.ixvito.eip.bean.EipGroupUser;
import com.ixvito.eip.bean.EipGroupUserId;
import com.ixvito.eip.bean.EipUser;

import java.util.List;

/**
 * 用户所属组DAO接口
 */
public interface EipGroupUserDAO extends GenericDAO<EipGroupUser, EipGroupUserId> {

    /**
     * 根据用户组ID查询
     * @param groupId 用户组ID
     * @return List<EipGroupUser> 用户所属组列表
     * @throws DAOException
     */
    public List<EipGroupUser> queryUserByGroupId(String groupId) throws DAOException;

    /**
     * 根据管理者查询用户所属组
     * @param userId 管理者ID
     * @return List<EipGroupUser> 用户所属组列表
     * @throws DAOException
     */
    public List<EipGroupUser> queryEipGroupUserByManager(String userId) throws DAOException;

    /**
     * 判断用户组与员工是否已经存在
     * @param userId 用户ID
     * @param groupId 用户组ID
     * @return boolean
     * @throws DAOException
     */
    public boolean isEipGroupUserExisted(String userId, String groupId) throws DAOException;
    
    /**查询某用户对应组织中未加入的用户组
     * @param weid
     * @param factId
     * @param groupName
     * @return
     * @throws DAOException
     */
    public List<EipGroup> queryEipGroupWhoIsNotInGroupUserByUserIdAndFactIdAndGroupName(String weid,
            String factId, String groupName) throws DAOException;
    
    /** 查询某用户组对应的组织中未加入该用户组的用户
     * @param weid
     * @param factId
     * @param userName
     * @return
     * @throws DAOException
     */
    public List<EipUser> queryEipUserWhoIsNotInGroupUserByGroupIdAndFactIdAndUserName(String weid,
            String factId, String userName) throws DAOException;

    /**
     * 查询相关用户组用户。
     * @param userId 用户ID
     * @param factId 组织ID
     * @return List<EipGroupUser>
     * @throws DAOException
     */
    public List<EipGroupUser> queryEipGroupUserByUserIdAndFactId(String userId, String factId)
            throws DAOException;

    /**
     * 查询相关用户。
     * @param groupId 用户组ID
     * @param factId 组织ID
     * @return List<EipGroupUser>
     * @throws DAOException
     */
    public List<EipGroupUser> queryEipGroupUserByGroupIdAndFactId(String groupId, String factId)
            throws DAOException;

}
