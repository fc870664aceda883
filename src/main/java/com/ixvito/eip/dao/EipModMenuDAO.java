package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipModMenu;

import java.util.List;

/**
 * 模块菜单DAO接口
 */
public interface EipModMenuDAO extends GenericDAO<EipModMenu, String> {

    /**
     * 生至主键
     */
    public String generateId() throws DAOException;

    /**根据父节点提取菜单
     * @param parentId
     * @param isDisabled
     * @return List<EipModMenu>
     * @throws DAOException
     */
    public List<EipModMenu> queryByParent(String parentId, boolean isDisabled) throws DAOException;

    /**某一模块使用者对应的模块菜单(主页)
     * @param weid
     * @param parentId
     * @param moduleId
     * @return List<EipModMenu>
     * @throws DAOException
     */
    public List<EipModMenu> queryHomeMenuByUserAndParentAndModule(String weid, String parentId, String moduleId) throws DAOException;

    /**某一模块子菜单(功能设定)
     * @param parentId
     * @param moduleId
     * @return List<EipModMenu>
     * @throws DAOException
     */
    public List<EipModMenu> queryHomeMenuByParentAndModule(String parentId, String moduleId) throws DAOException;

    /**获得根菜单
     * @param moduleId
     * @param isDisabled
     * @return
     * @throws DAOException
     */
    public List<EipModMenu> queryRootByModule(String moduleId, boolean isDisabled) throws DAOException;

    /**判断在"同一父节点"菜单名称是否存在。
     * @param moduleMenuId
     * @param moduleMenuNameWithML
     * @param moduleId
     * @param parentId
     * @return boolean
     * @throws DAOException
     */
    public boolean isModMenuNameExistedOfTheSameParent(String moduleMenuId, String moduleMenuNameWithML, String moduleId, String parentId) throws DAOException;

    /**判断在"同一父节点"菜单调用程序是否存在。
     * @param moduleMenuId
     * @param eipSysMenuId
     * @param moduleId
     * @param parentId
     * @return boolean
     * @throws DAOException
     */
    public boolean isSysMenuExistedOfTheSameParent(String moduleMenuId, String eipSysMenuId, String moduleId, String parentId) throws DAOException;

}
