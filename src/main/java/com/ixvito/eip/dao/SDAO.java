package com.ixvito.eip.dao;

import com.ixvito.base.bean.BaseBean;
import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Typed on BaseBean with a Serializable key, so one DAO serves any bean. Results are raw types
 * that callers must cast.
 */
public interface SDAO extends GenericDAO<BaseBean, Serializable> {
	
	
	/**
	 * Returns Object, where queryByHQL returns List. params is a raw Map.
	 */
	public Object getByHQL(String HQL, Map params) throws DAOException;
	/**<pre>
	 * 原生SQL語法查詢。
	 * <logic expression="#{show_code_info}">
	 * <h4>預存程序的呼叫寫法範例：</h4> 
	 * 	String procedurStr = "begin #{resultName} := getUserViewFact(:userName); end;"
	 * </logic>ˇ
	 * <h4>一般的SQL寫法：</h4>
	 * 	String strSQL = "select * from markea";
	 * 
	 * @param sql SQL語法字串(包化對應的變數名稱)
	 * @param params 具名參數
	 * @param types 結果對應型態
	 */
	public Object getBySQL(String sql, Map params, Map types) throws DAOException;

	/**<pre>
	 * HQL查詢
	 * @param hql
	 * @param params
	 * @return
	 * @throws DAOException
	 */
	public List queryByHQL(String hql, Map params) throws DAOException;
	
	/**執行分頁查詢*/
	public List queryByHQL(String hql, Map params, int firstResult, int maxPage) throws DAOException;
}
