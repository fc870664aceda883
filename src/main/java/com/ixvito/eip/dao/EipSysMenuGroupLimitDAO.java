package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipSysMenuGroupLimit;
import com.ixvito.eip.bean.EipSysMenuGroupLimitId;

import java.util.List;

/**
 * 用户组数据权限DAO接口
 */
public interface EipSysMenuGroupLimitDAO extends GenericDAO<EipSysMenuGroupLimit, EipSysMenuGroupLimitId> {

    /** 查询特定系统菜单的资料数据权限
     * @param eipMenuId
     * @return List<EipSysMenuGroupLimit>
     * @throws DAOException
     */
    public List<EipSysMenuGroupLimit> queryBySysMenu(String eipMenuId, boolean isIncludeNoLimit) throws DAOException;

    /**查询特定系统菜单、用户组的资料
     * @param eipMenuId
     * @param groupId
     * @return List<EipSysMenuGroupLimit>
     * @throws DAOException
     */
    public List<EipSysMenuGroupLimit> queryEipSysMenuGroupLimitByMenuAndGroup(String eipMenuId, String groupId) throws DAOException;

    /**
     * 根据菜单ID和数据权限类别获取用户组资料
     * 
     * @param eipSysMenuIdWithOR
     *            或者条件的系统菜单
     * @param dataLimitNo
     *            数据类别
     * @return List<EipSysMenuGroupLimit>
     * @throws DAOException
     */
    public List<EipSysMenuGroupLimit> queryEipSysMenuGroupLimitByDetail(String eipSysMenuIdWithOR, int dataLimitNo) throws DAOException;

}
