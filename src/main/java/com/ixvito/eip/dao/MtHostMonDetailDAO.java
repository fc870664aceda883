package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.MtHostMonDetail;

import java.util.Date;
import java.util.List;

/**
 * Keyed by Long. isBusyByHostNo returns a boolean array holding the two checks described in its
 * doc.
 */
public interface MtHostMonDetailDAO extends GenericDAO<MtHostMonDetail, Long> {

	/**依據指定的ID，取得該ID的所有監控明細*/
	public List<MtHostMonDetail> queryByAvg(Long avgId) throws DAOException;

	/**依據記錄時間查詢監控明細*/
	public List<MtHostMonDetail> queryByDate(Date recordTime) throws DAOException;

	/**
	 * 判斷服務主機是否正在忙碌中
	 * 回傳值為檢查最後兩個數據是否大於10。
	 * 例如:<br/>
	 * true, false ==> 表提不忙碌&數據較大，並非等候中<br/>
	 * true, true ==> 表示忙碌中<br/>
	 * false, false ==> 表示空閒中
	 */
    public boolean[] isBusyByHostNo(String hostNo) throws DAOException;

}
