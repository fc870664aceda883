package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipGroup;
import com.ixvito.eip.bean.EipSysMenu;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.vo.SysMenuLimitVO;

import java.util.List;

/**系统菜单DAO
 */

public interface EipSysMenuDAO extends GenericDAO<EipSysMenu, String> {

    /**
     * 生成主键 YYYY +14位流水号
     * 
     * @return String 返回yyyy+14位流水号
     * @throws DAOException
     *             当前序号不能超过14位
     */
    public String generateId() throws DAOException;

    /**
     * 根据系统，父节点，限权方式，预设启停用状态 查询菜单
     * 
     * @param systemId
     *            系统ID
     * @param parentId
     *            父节点
     * @param limitProvider
     *            限权方式
     * @param isDisabled
     *            是否预设启停用
     * @return List<EipSysMenu> 返回系统菜单列表
     * @throws DAOException
     */
    public List<EipSysMenu> queryBySystemAndParentAndLimitProvider(String systemId, String parentId, String limitProvider, boolean isDisabled) throws DAOException;

    /**
     * 根据程序名称，查询串接结果
     * 
     * @return List<EipSysMenu> 返回系统菜单列表
     * @throws DAOException
     */
    public List<EipSysMenu> queryBySystemAndURL(String systemId, String programName) throws DAOException;

    /**
     * 根据系统获取菜单树
     * 
     * @param systemId
     *            系统ID
     * @return List<EipSysMenu> 返回系统菜单列表
     * @throws DAOException
     */
    public List<EipSysMenu> queryRootBySystem(String systemId, boolean isDisabled) throws DAOException;

    /**
     * 根据当前系统菜单的父节点，查询出此父节点的所有子评鉴为菜单
     * 
     * @param parentId
     *            系统菜单ID
     * @return List<EipSysMenu> 系统菜单列表
     * @throws DAOException
     */
    public List<EipSysMenu> queryByParent(String parentId, boolean isDisabled) throws DAOException;

    /**
     * 根据系统菜单查询修改权限
     * 
     * @param sysMenuId
     *            系统菜单ID
     * @return List<EipUser> 用户列表
     * @throws DAOException
     */
    public List<EipUser> queryAllLimitEipUserByEipSysMenu(String sysMenuId) throws DAOException;

    /**
     * 能使用的菜单（带使用权限，用于提取预设功能）
     * 
     * @return List<EipSysMenu> 返回系统菜单列表
     * @throws DAOException
     */
    public List<EipSysMenu> queryHomeMenuByUserAndParentAndSystem(String weid, String parentId, String systemId) throws DAOException;

    /**
     * 设定频功能选单
     * 
     * @param parentId
     *            父节点
     * @param systemId
     *            系统ID
     * @return List<EipSysMenu> 返回系统菜单列表
     * @throws DAOException
     */
    public List<EipSysMenu> queryHomeMenuByParentAndSystem(String parentId, String systemId) throws DAOException;

    /**
     * 查询当前用户部门所有的有数据权限的菜单
     * 
     * @param weid
     *            用户ID
     * @param sysMenuId
     *            系统菜单ID
     * @return List<SysMenuLimitVO> 数据权限列表
     * @throws DAOException
     */
    public List<SysMenuLimitVO> getSysMenuLimitVOByUserAndSysMenu(String weid, String sysMenuId) throws DAOException;

    /**
     * 根据菜单ID获取使用权限栏位为Y的用户组资料（组码已启用）
     * 
     * @param sysMenuId
     *            系统菜单ID
     * @return List<EipGroup> 返回用户组列表
     * @throws DAOException
     */
    public List<EipGroup> queryPermissionEipGroupByEipSysMenu(String sysMenuId) throws DAOException;

    /**
     * 根据菜单ID获取的用户（栏位为Y的用户权限）
     * 
     * @param sysMenuId
     *            系统中单节点ID
     * @return List<EipUser> 返回用户列表
     * @throws DAOException
     */
    public List<EipUser> queryAllPermissionEipUserByEipSysMenu(String sysMenuId) throws DAOException;

    /**
     * 判断同一系统中URL（含使用权限Y的）是否重复，true为重复，否则反之
     * 
     * @param eipMenuId
     *            系统菜单ID
     * @param encaUrlWithML
     *            调用程序
     * @param systemId
     *            系统代码
     * @return boolean
     * @throws DAOException
     */
    public boolean isURLExistedOfTheSameEipSysMenu(String eipMenuId, String encaUrlWithML, String systemId) throws DAOException;

    /**
     * 判断同一父节点中菜单名称（含使用权限Y的）是否重复，true为重复，否则反之
     * 
     * @param eipMenuId
     *            系统菜单ID
     * @param menuNameWithML
     *            菜单名称
     * @param parentId
     *            父节点代码
     * @param systemId
     *            系统代码
     * @return boolean
     * @throws DAOException
     */
    public boolean isSysMenuNameExistedOfTheSameParent(String eipMenuId, String menuNameWithML, String parentId, String systemId) throws DAOException;

    /**
     * 查询有此用大实体的权限的菜单
     * 
     * @param userId
     *            用户ID
     * @return List<EipSysMenu> 系统菜单列表
     * @throws DAOException
     */
    public List<EipSysMenu> queryEipSysMenuByUserId(String userId) throws DAOException;

    /**
     * 判断同一系统中程序代码是否重复
     * 
     * @param eipMenuId
     *            系统菜单ID
     * @param functionNameWithML
     *            程序代码
     * @param systemId
     *            系统代码
     * @return boolean
     * @throws DAOException
     */
    public boolean isProgCodeExistedOfTheSameSystem(String eipMenuId, String functionNameWithML, String systemId) throws DAOException;

    /**
     * 根据用户组ID以及系统ID获取数据权限属于此用户组或者以此用户组为Owner的菜单资料
     * 
     * @param groupIdWithOR
     *            用户组ID
     * @param systemId
     *            系统ID
     * @return java.util.List<EipSysMenu>
     * @throws DAOException
     */
    public List<EipSysMenu> queryEipSysMenuByGroupIdAndSystemId(String groupIdWithOR, String systemId) throws DAOException;

    /**
     * 判断限权提供者是否存在
     * @param limitNo
     * @return
     * @throws DAOException
     */
	public boolean isLimitProvider(String limitNo)
			throws DAOException;
}
