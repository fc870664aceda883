package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipSysMenu;
import com.ixvito.eip.bean.EipUserVisitCount;
import com.ixvito.eip.bean.EipUserVisitCountId;

import java.util.List;

/**用户快捷功能使用权DAO接口 
 */
public interface EipUserVisitCountDAO extends GenericDAO<EipUserVisitCount, EipUserVisitCountId> {

    /**
     * 取得使用者设定的快捷功能的数量
     */
    public Long getCountBySysMenu(String eipSysMenuId) throws DAOException;

    /**
     * 取得某个使用者设定的快捷功能的数量
     */
    public Long getCountByUser(String weid) throws DAOException;

    /**
     * 取得使用者设定的快捷功能资料
     */
    public EipUserVisitCount queryByUserAndSysMenu(String weid, String systemMenuCode)
            throws DAOException;

    /**
     * 查询当前用户所有有效常用系统菜单 且排除已有快捷功能的系统
     * @param weid
     * @return
     * @throws DAOException
     */
    public List<EipSysMenu> queryUsualSysMenuByUser(String weid, int limitPage) throws DAOException;

    /**
     * 查询当前用户可使用的所有指定系统常用系统菜单 且排除已有快捷功能的系统
     * @param systemId 系统
     * @return
     * @throws DAOException
     */
    public List<EipSysMenu> queryUsualSysMenuBySystemAndUser(String systemId, String userId,
            int limitPage) throws DAOException;

    /**
     * 通过模块ID查询该模块对应的系统菜单
     * @param moduleId 模块
     * @return
     * @throws DAOException
     */
    public List<EipSysMenu> queryUsualSysMenuByModuleAndUser(String moduleId, String weid,
            int limitPage) throws DAOException;

    /**
     * 当快捷方式被使用的时候,要使该方式的计数自动+1(check次数（选次数）＋1)
     * @param weid
     * @param systemMenuCode
     * @throws DAOException
     */
    public void increaseCount(String weid, String systemMenuCode) throws DAOException;

}
