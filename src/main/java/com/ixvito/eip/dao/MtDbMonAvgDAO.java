/*
 * Declares data access for MtDbMonAvg records. One search filters by application name, status,
 * database IP, database name and account within a begin and end Date. The other takes a whole
 * query string from the caller and returns MtHostInfo rows, so the query text and its parameter
 * names must match what the implementation binds.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.MtDbMonAvg;
import com.ixvito.eip.bean.MtHostInfo;

import java.util.Date;
import java.util.List;

public interface MtDbMonAvgDAO extends GenericDAO<MtDbMonAvg, String> {
	
	/**依據指定的AP名稱、狀態、DB IP、DB名稱、DB帳號、時間區間來查詢出符合條件的資料*/
	public List<MtDbMonAvg> queryByApNameAndStatusAndDbIpAndDbNameAndDbAccountAndDate(String DbApName, String DbStatus, String DbIp, String DbName, String DbAccount, Date beginDate, Date endDate) throws DAOException;
    
    /**
     * 依據指定的查詢字串來查詢出所有符合在SQL語句中的MtHostInfo的Id，暨該Id所對應的host_name。<br/>
     * 在這裡假設查詢字串有對<code>eipUser</code>、<code>mtDbMonAvg</code>作參數綁定<br/>
     * 幾個注意事項：<br/>
     * ***除了eipUser、mtDbMonAvg外還額外對應其他參數<br/>
     * ***需要在作用的Table別名
     */
	public List<MtHostInfo> queryMtHostInfoInMtDbMonAvgByQueryString(String queryString) throws DAOException;
}
