/*
 * Declares data access for EipUserVisitLog records on top of GenericDAO. Two lookups take a begin
 * and end Date together with either a user code or a menu id, and a write records a visit from an
 * EipUser, an EipSysMenu, an IP string and a return URL.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipSysMenu;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.bean.EipUserVisitLog;

import java.util.Date;
import java.util.List;

public interface EipUserVisitLogDAO extends GenericDAO<EipUserVisitLog, Long> {

    public List<EipUserVisitLog> queryByUserAndDate(String user_code, Date beginDate, Date endDate) throws DAOException;

    public List<EipUserVisitLog> queryBySysMenuIdAndDate(String sysMenuId, Date beginDate, Date endDate) throws DAOException;

    /** 寫入使用者瀏覽程式的log記錄 */
    public void insertLog(EipUser eipUser, EipSysMenu eipSysMenu, String ip_address, String rtnUrl) throws DAOException;

}
