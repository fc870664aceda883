/*
 * Declares data access for MtHostMonAvg records. One search filters by host name and status within
 * a begin and end Date. The other takes a whole query string from the caller and returns
 * MtHostInfo rows, so that text and its parameter names must agree with what the implementation
 * binds.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.MtHostInfo;
import com.ixvito.eip.bean.MtHostMonAvg;

import java.util.Date;
import java.util.List;

public interface MtHostMonAvgDAO extends GenericDAO<MtHostMonAvg, Long> {
	
	/**依據指定的主機名稱、狀態、時間區間來查詢出符合條件的資料*/
	public List<MtHostMonAvg> queryByHostAndStatusAndDate(String hostname, String status, Date beginDate, Date endDate) throws DAOException;
    
    /**
     * 依據指定的查詢字串來查詢出所有符合在SQL語句中的MtHostInfo的Id，暨該Id所對應的host_name。<br/>
     * 在這裡假設查詢字串有對<code>eipUser</code>、<code>mtHostMonAvg</code>作參數綁定<br/>
     * 幾個注意事項：<br/>
     * ***除了eipUser、mtHostMonAvg外還額外對應其他參數<br/>
     * ***需要在作用的Table別名
     */
	public List<MtHostInfo> queryMtHostInfoInMtHostMonAvgByQueryString(String queryString) throws DAOException;
}
