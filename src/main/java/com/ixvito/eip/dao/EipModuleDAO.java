package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipModule;

import java.util.List;

/**
 * 模块DAO接口
 */
public interface EipModuleDAO extends GenericDAO<EipModule, String> {

    /**
     * 生至主键
     */
    public String generateId() throws DAOException;

    /**根据启停用状态获取模块
     * @param isDisabled
     * @return
     * @throws DAOException
     */
    public List<EipModule> queryByIsDisabled(boolean isDisabled) throws DAOException;

    /**当作超级管理员，获取模块
     * @param weid
     * @return
     * @throws DAOException
     */
    public List<EipModule> queryEipModuleBySuperManager(String weid, boolean isDisabled) throws DAOException;

    /** 当作模块管理员，获取模块
     * @param weid
     * @return
     * @throws DAOException
     */
    public List<EipModule> queryEipModuleByManager(String weid, boolean isDisabled, String userId) throws DAOException;

    /**查询拥有启用菜单的模块
     * @return
     * @throws DAOException
     */
    public List<EipModule> queryHasEnabledModMenu() throws DAOException;

    /**查询ModuleName不为空的模块
     * @param weid
     * @return
     * @throws DAOException
     */
    public List<EipModule> queryByUser(String weid) throws DAOException;

    /**
     * 超级管理员查询全部模块: 包含已启用未过期的，以及已启用将过时,已停用未过期的
     * @param isIncludeDisabled :包含未启用将生效的，已停用将失效的
     * @return
     * @throws DAOException
     */
    public List<EipModule> queryEipModuleByIsIncludeDisabled(boolean isIncludeDisabled) throws DAOException;

    /**
     * 系统管理员(部门管理员不含)查询可管理的模块: 包含已启用未过期的，以及已启用将过时,已停用未过期的
     * @param weid
     * @param isIncludeDisabled 包含已启用，已停用的资料
     * @return
     * @throws DAOException
     */
    public List<EipModule> queryEipModuleByManagerAndIsIncludeDisabled(String weid, boolean isIncludeDisabled) throws DAOException;

    /**
     * 模块权限查询全部模块(模块候选窗用)
     * @param weid
     * @param moduleNameWithOR
     * @param isDisabled: 是否加入条件式是否启用
     * @param isIncludeDisabled: 包含未启用将生效的，已停用将失效的
     * @return
     * @throws DAOException
     */
    public List<EipModule> queryByRightAndModuleNameAndIsDisabled(String weid, String moduleNameWithOR, boolean isDisabled, boolean isIncludeDisabled) throws DAOException;

    /**
     * 当前使用者可管理的所有模块 
     * 超级管理员:1.isValid=false(已过期)不能管理。
     *         2.isDisabled=true(已停用)和isDisabledMod=true(已停用模块)
     *           两个条件中的任意一个为true，查询到的资料都要包含。两个条件都需要false，
     *           查询到的资料也要包含。两个条件都为false，不要包含
     * @param weid
     * @param isIncludeDisabled: 已启用将过时,已停用未过时的都要查询出来 true:全部查询，false:只查询启用的
     * @return
     */
    public List<EipModule> queryEipModuleByRightAndIsDisabled(String weid, boolean isDisabled, boolean isIncludeDisabled) throws DAOException;

    /**
     * 根据模块ID和模块名称查询是否重复
     * @param moduleId
     * @param moduleNameWithML
     * @return
     * @throws DAOException
     */
    public boolean isModuleNameExisted(String moduleId, String moduleNameWithML) throws DAOException;
}
