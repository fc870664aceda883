/*
 * Declares data access for IDEncode records. generateId turns a table name, a column name and a
 * prefix into a new id string. queryByTableName lists the entries for one table, with a disabled
 * flag as a filter. Both methods report failures as DAOException.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.IDEncode;

import java.util.List;

public interface IDEncodeDAO extends GenericDAO<IDEncode, String> {

	/**
	 * 取得編碼方式，可能以流水號方式或以時間作編號。<br/>
	 * <b>
	 * 經確認以EncodeString_TableName, EncodeString_ColumnName為依據<br/>
	 * 	 取得EncodeType<br/>
	 * ****
	 * 		如果EncodeType為SEQUENCE則<br/>
	 * 			0.以<b>包含prefix</b>關鍵字的資料列的EncodeString_ColumnName位置為可能預期的抓取長度或查詢字串位置。<br/>
	 * 			1.截取EncodeString_Encode長度，作為截取datetime的長度。<br/>
	 * 			2.查詢parameter為前面所截取的datetime。<br/>
	 * 			3.進行以流水號的方式來產生ID方式，作為對應table下的ID
	 * ****
	 * 		如果EncodeType不為SEQUENCE則<br/>
	 *			則使用以EncodeTypeFormat方式產稱ID，作為對應table下的ID。
	 */
    public String generateId(String encodeString_TableName, String encodeString_ColumnName,
            String prefix) throws DAOException;

    public List<IDEncode> queryByTableName(String encodeString_TableName, boolean disabled)
            throws DAOException;

}
