package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipFactAdmin;
import com.ixvito.eip.bean.EipFactAdminId;

import java.util.List;

/**
 * 组织管理者DAO接口
 */
public interface EipFactAdminDAO extends GenericDAO<EipFactAdmin, EipFactAdminId> {

    /**
     * 根据组织ID，查询组织管理者。
     * @param factId 组织ID
     * @return List<EipFactAdmin> 组织管理者列表
     * @throws DAOException
     */
    public List<EipFactAdmin> queryFactAdminByFactId(String factId) throws DAOException;

    /**
     * 根据用户ID，查询用户管理的组织，
     * @param userId 用户ID
     * @return List<EipFactAdmin> 组织管理者列表
     * @throws DAOException
     */
    public List<EipFactAdmin> queryFactAdminByUserId(String userId) throws DAOException;

}
