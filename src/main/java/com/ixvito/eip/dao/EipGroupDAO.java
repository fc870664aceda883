package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipGroup;

import java.util.List;

/**
 * 用户组DAO接口
 */
public interface EipGroupDAO extends GenericDAO<EipGroup, String> {

    //生至主键
    public String generateId() throws DAOException;

    /**
     * 根据条件获取用户组列表
     * @param factId 组织ID
     * @param systemId 系统ID
     * @param groupNameWithML 用户组名称
     * @return List<EipGroup> 用户组
     * @throws DAOException
     */
    public List<EipGroup> queryEnabledEipGroupWithMLByNameAndSystem(String factId, String systemId, String groupNameWithML) throws DAOException;

    /**
     * 根据条件获取唯一性验证的用户组信息
     * @param groupNameWithML 用户组名称
     * @param factId 组织ID
     * @param systemId 系统ID
     * @param groupId 用户组ID
     * @param isDisabled 可用状态
     * @return EipGroup
     */
    public EipGroup queryRepeatEipGropNameByCondition(String groupNameWithML, String factId, String systemId, String groupId, String isDisabled) throws DAOException;

    /**
     * 超级管理员查询所有用户组
     * @param weid
     * @param factIdWithML 组织ID
     * @param groupNameWithML 用户组名称
     * @param systemId 系统ID
     * @param isDisabled 可用状态
     * @return List<EipGroup> 用户组列表
     * @throws DAOException
     */
    public List<EipGroup> queryEipGroupBySuperManager(String weid,String factIdWithML, String groupNameWithML, String systemId, boolean isDisabled) throws DAOException;
    
    /**
     * 系统管理员查询所有可管理的用户组
     * @param weid
     * @param factIdWithML 组织ID
     * @param groupNameWithML 用户组名称
     * @param systemId 系统ID
     * @param deptIdWithML 部门ID
     * @param isDisabled 可用状态
     * @return List<EipGroup> 用户组列表
     * @throws DAOException
     */
    public List<EipGroup> queryEipGroupBySystemManager(String weid,String factIdWithML, String groupNameWithML, String systemId,String deptIdWithML, boolean isDisabled) throws DAOException;
    

    /**
     * 部门管理员查询所有可管理的用户组
     * @param weid
     * @param factIdWithML 组织ID
     * @param groupNameWithML 用户组名称
     * @param systemId 系统ID
     * @param deptIdWithML 部门ID
     * @param isDisabled 可用状态
     * @return List<EipGroup> 用户组列表
     * @throws DAOException
     */
    public List<EipGroup> queryEipGroupByManager(String weid,String factIdWithML, String groupNameWithML, String systemId,String deptIdWithML, boolean isDisabled) throws DAOException;
    

    /**
     * 判断是否有同一组织下相同用户组名是否存在
     * @param groupNameWithML 用户组名称
     * @param factId 组织ID
     * @param systemId 系统ID
     * @param groupId 用户组ID
     * @param parentId 用户组ID
     */
    public long getCountOfTheSameGroupName(String groupNameWithML, String factId, String systemId, String groupId, String parentId) throws DAOException;

    /**
     * 根据用户ID查询所属用户组列表
     * @param userId 用户ID
     * @return List<EipGroup> 用户组列表
     * @throws DAOException
     */
    public List<EipGroup> queryEipGroupByUserId(String userId) throws DAOException;

}
