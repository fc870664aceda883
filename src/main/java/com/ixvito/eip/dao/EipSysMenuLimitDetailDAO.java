package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipSysMenuLimitDetail;
import com.ixvito.eip.bean.EipSysMenuLimitDetailId;

import java.util.List;

/**
 * 数据权限细项DAO接口
 */
public interface EipSysMenuLimitDetailDAO extends GenericDAO<EipSysMenuLimitDetail, EipSysMenuLimitDetailId> {
    
    /**根据菜单id查询权限
     * @param weid
     * @return
     * @throws DAOException
     */
    public List<EipSysMenuLimitDetail> queryBySysMenu(String weid) throws DAOException;
    
    /**判断同一菜单里面有并存在相同的限权或者短码
     * @param eipSysMenuId
     * @param shortCode
     * @param gageNo
     * @return
     * @throws DAOException
     */
    public boolean isLimitNoExistedOfTheSameEipSysMenu(String eipSysMenuId,String shortCode,int gageNo) throws DAOException;
    
    /**取回限权最大项次
     * @param eipSysMenuId
     * @return
     * @throws DAOException
     */
    public Integer getMaxItemIdOfTheSameEipSysMenu(String eipSysMenuId) throws DAOException;
}
