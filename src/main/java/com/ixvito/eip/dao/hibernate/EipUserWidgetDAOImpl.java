/*
 * Issues new ids for user widget rows and lists a user's widget rows. generateId asks the shared
 * id encoder for the next USER_WIDGET_ID value under the configured encoding version. The user
 * query binds the id to a named query.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.eip.bean.EipUserWidget;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.EipUserWidgetDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipUserWidgetDAOImpl extends GenericDAOSupport<EipUserWidget, String> implements EipUserWidgetDAO {

	/**
	 * synchronized serializes id requests made on this DAO instance; the encoder also locks for
	 * each table, column and version.
	 */
	@Override
	public synchronized String generateId() throws DAOException {
		String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("EIP_USER_WIDGET", "USER_WIDGET_ID", SysConf.getIdEncodeVer());
		return newId;
	}

	@Override
	public List<EipUserWidget> queryUserWidgetByUser(final String userId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		List<EipUserWidget> menus = super.getNamedQueryResult("queryUserWidgetByUser", args);
		return menus;
	}
}
