/*
 * Declares data access for MtDbMonDetail records, with one lookup by a primitive long dbAvgId and
 * one by a single record time.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.MtDbMonDetail;

import java.util.Date;
import java.util.List;

public interface MtDbMonDetailDAO extends GenericDAO<MtDbMonDetail, String> {

	/**依據指定的ID，取得該ID的所有監控明細*/
	public List<MtDbMonDetail> queryByDbAvgId(long dbAvgId) throws DAOException;

	/**依據記錄時間查詢監控明細*/
	public List<MtDbMonDetail> queryByDate(Date recordTime) throws DAOException;

}
