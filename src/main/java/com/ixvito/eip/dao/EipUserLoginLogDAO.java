package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipUserLoginLog;
import com.ixvito.eip.bean.EipUserLoginLogId;

import java.util.Date;
import java.util.List;

/**
 * 使用者登录记录DAO接口
 */
public interface EipUserLoginLogDAO extends GenericDAO<EipUserLoginLog, EipUserLoginLogId> {

    /**
     * 取出符合条件的员工系统登录记录
     * @see <pre>
     * 依照传入的员工编号、开始登入时间、结束登入时间查询员工
     * 登入系统记录，员工编号可为空，为空时查询所有员工
     * </pre>
     * param userId java.lang.String 请传入员工编号
     * param startLoginTime java.util.Date请传入开始登入的时间
     * param endLoginTime java.util.Date 请传入结束登入的时间
     * return java.util.List&lt;EipUserLoginLog&gt; 何回符合条件的查询结果
     */
    public List<EipUserLoginLog> queryUserLoginLogByCondition(String userId, Date startLoginTime, Date endLoginTime)
            throws DAOException;

    /**
     * 根据sessionID 和用户ID查找信息
     * @param userId
     * @param sessionId
     * @return
     * @throws DAOException
     */
    public EipUserLoginLog findByUserAndSession(String userId, String sessionId) throws DAOException;

}
