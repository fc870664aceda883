package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipSystem;

import java.util.List;

/**
 * 系统DAO接口
 */
public interface EipSystemDAO extends GenericDAO<EipSystem, String> {

    /**
     * 生至主键
     */
    public String generateId() throws DAOException;

    /**
     * 根据系统启用标志查询系所有统
     * @param isDisabled true 启用，否则反之
     * @return List<EipSystem>
     * @throws DAOException
     */
    public List<EipSystem> queryByIsDisabled(boolean isDisabled) throws DAOException;


    /**当作超级管理员查所有系统(可用状态)
     * @param weid
     * @return List<EipSystem>
     * @throws DAOException
     */
    public List<EipSystem> queryEipSystemBySuperManager(String weid,boolean isIncludeDisabled) throws DAOException;

    /**当作系统管理员，系统管理者查所有系统(可用状态)
     * @param weid 系统管理员
     * @return List<EipSystem>
     * @throws DAOException
     */
    public List<EipSystem> queryEipSystemByManager(String weid,boolean strTrueFlag,String systemId) throws DAOException;

    /**
     * 超级管理员查询全部系统：包含已启用未过期的，已启用将过时；已停用未过时，已停用将过时
     * @param strTrueFlag:包含已启用未过期的，已启用将过时；已停用未过时，已停用将过時的资料
     * @return
     * @throws DAOException
     */
    public List<EipSystem> queryByIsIncludeDisabled(boolean strTrueFlag) throws DAOException;

    /**
     * 系统管理员(部门管理员不含)可管理系统(含将生效系统，将失效系统)：包含已启用未过期的，已启用将过时；已停用未过时，已停用将过時的资料
     * @param weid 当前登录用户ID
     * @param strTrueFlag:包含已启用未过期的，已启用将过时；已停用未过时，已停用将过時的资料
     * @return
     * @throws DAOException
     */
    public List<EipSystem> queryByManagerAndIsIncludeDisabled(String weid,boolean strTrueFlag) throws DAOException;

    /**根据系统的contextPath查询系统,判断是否存在 return List<EipSystem>
     * @param contextPath 应用程序启动路径
     * @return
     * @throws DAOException
     */
    public List<EipSystem> queryByContextPath(String contextPath) throws DAOException;

    /**排除已停用的系统，查询拥有启用菜单的系统
     * @return
     * @throws DAOException
     */
    public List<EipSystem> queryHasEnabledSysMenu() throws DAOException;

    /**查询用户可使用的系统
     * @param weid
     * @return
     * @throws DAOException
     */
    public List<EipSystem> queryByUser(String weid) throws DAOException;

    public List<EipSystem> queryEnabledEipSystemByManager(String userId) throws DAOException;

    /**超级管理员:1.当作其它用户供选择
     *             2.isDisabled=false(已启用)的系统，isValid=true(启用未过期)的
     * 权限管理者:1.aresTrue(有管理权限)的用户指定的系统名称。或者systemIdWithOR为该系统的父系统 能管理
     *         2.isDisabled=false(已启用)的系统，isValid=true(启用未过期)的
     * 模块权限者:1.moduleNameWithOR(有模块使用权限)并且systemIdWithOR为该模块所属系统，能管理
     *         2.isDisabled=false(已启用)的系统，isValid=ture(启用未过期)的
     * @param weid
     * @param systemNameWithOR 查找条件：系统名称
     * @param isDisabled
     * @param isIncludeDisabled 全部查询：true 只查询启用：false
     * @return List<EipSystem>
     * @throws DAOException
     */
    public List<EipSystem> queryByRightAndSysNameAndIsDisabled(String weid, String systemNameWithOR, boolean isDisabled, boolean isIncludeDisabled) throws DAOException;

    /**当作使用者可管理的所有系统 
     * 超级管理员:1.isValid=false(已过期)不能管理。
     *         2.isDisabled=true(已停用)和isDisabledMod=true(已停用模块)
     *           两个条件中的任意一个为true，查询到的资料都要包含。两个条件都需要false，
     *           查询到的资料也要包含。两个条件都为false，不要包含
     * @param weid
     * @param isIncludeDisabled: 全部查询为true，或查询启用false
     * @return
     */
    public List<EipSystem> queryByRightAndIsDisabled(String weid, boolean isDisabled, boolean isIncludeDisabled) throws DAOException;

    /**
     * 判断系统启动路径是否重复，true为重复，否则反之
     * @param contextPath 系统启动路径
     * @param systemId 系统ID
     * @return
     */
    public boolean isContextPathExisted(String contextPath, String systemId) throws DAOException;

    /**
     * 根据系统ID和系统名称查询是否重复
     * @param systemId
     * @param systemNameWithML
     * @return
     */
    public boolean isSystemNameExisted(String systemId, String systemNameWithML) throws DAOException;

    /** 判断当前用户群组上级用户组管理者（所有启用状态及非管理者的继续向上者查询）
     * @param groupManager
     * @return
     */
    public boolean isEnabledSystemManager(String groupManager) throws DAOException;

    /**
     * 查询用户组管理者管理的系统
     * @param groupCodeWithOR 用户组代码
     * @param isIncludeDisabled : 是否包含无效群组: 全部查询为true，只查询效群组 false
     * @return
     * @throws DAOException
     */
    public List<EipSystem> queryEipSystemByGroupManagerAndIncludeDisabled(String groupCodeWithOR, boolean isIncludeDisabled) throws DAOException;
    
}
