/*
 * Looks up widgets, and the users and groups linked to them, for administration screens, and
 * issues widget ids. Most methods bind their arguments into a map and run a named query through
 * the inherited support. The super-manager widget search instead builds native SQL, so it can
 * choose the widget name column for the current locale. generateId delegates to the shared id
 * encoder for the WIDGET_ID column under the configured version.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.eip.bean.EipGroup;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.bean.EipWidget;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.EipWidgetDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipWidgetDAOImpl extends GenericDAOSupport<EipWidget, String> implements EipWidgetDAO {

	@Override
	public synchronized String generateId() throws DAOException {
		String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("EIP_WIDGET", "WIDGET_ID", SysConf.getIdEncodeVer());
		return newId;
	}

	/**
	 * 超級管理員查詢Widget
	 */
	@Override
	public List<EipWidget> queryEipWidgetBySuperManager(final String systemId, final String widgetName, final boolean isDisable) throws DAOException {

		// isDisable, systemId and widgetName all feed the SQL below; a null systemId turns the
		// system filter off.
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("systemId", systemId);
		args.put("widgetName", widgetName);
		args.put("isDisable", isDisable);

		// Maps the alias ew to EipWidget, so the {ew.*} and {ew.name} placeholders resolve to that
		// entity's columns, and the computed localized name fills its name property.
		Map<String, Class<?>> entityMap = new HashMap<String, Class<?>>();
		entityMap.put("ew", EipWidget.class);
		StringBuilder sb = new StringBuilder();
		sb.append("select ew.name as {ew.name},{ew.*} from (");
		// The inner select reads name_ followed by the closest locale and falls back to name_en
		// when that column is null; with a locale of zh_TW the column read is name_zh_TW.
		sb.append("select nvl(name_").append(LocaleUtils.getCurrentClosestLocale()).append(",name_en) as name, m.*");
		sb.append(" from eip_widget m");
		// When isDisable binds as 1 every widget passes; otherwise only rows whose is_disabled is
		// 'F' pass.
		sb.append(" where (1=:isDisable or is_disabled='F')");
		sb.append(" and (:systemId is null or sys_id = :systemId)");
		sb.append(") ew");
		// Case-insensitive substring match on the localized name, so a widgetName of "clock" also
		// matches "World Clock".
		sb.append(" where lower(ew.name) like lower('%'||:widgetName||'%')");
		// Sorted by the widget's seq column, not by the localized name.
		sb.append(" order by ew.seq");
		List<EipWidget> menus = super.getNativeQueryResult(sb.toString(), args, entityMap);

		return menus;

	}

	/**
	 * 一般管理員查詢widget
	 */
	@Override
	public List<EipWidget> queryEipWidgetByManager(final String systemId, final String widgetName, final boolean isDisable, final String userId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("widgetName", widgetName);
		args.put("systemId", systemId);
		args.put("userId", userId);
		args.put("isDisable", isDisable);
		// Compared with the super-manager search, this one also binds userId and uses a named
		// query instead of built SQL.
		List<EipWidget> menus = super.getNamedQueryResult("queryEipWidgetByManager", args);
		return menus;
	}

	@Override
	public List<EipUser> queryAllLimitEipUserByEipWidget(final String widgetId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("widgetId", widgetId);
		List<EipUser> menus = super.getNamedQueryResult("queryAllLimitEipUserByEipWidget", args);
		return menus;
	}

	/**
	 * 超級管理員查詢可用的Widget
	 */
	@Override
	public List<EipWidget> queryAvailableWidgetBySuperManager(final String userId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		List<EipWidget> menus = super.getNamedQueryResult("queryAvailableEipWidgetBySuperManager", args);
		return menus;
	}

	/**
	 * 使用者查詢Widget
	 */
	@Override
	public List<EipWidget> queryAvailableWidgetByUser(final String userId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		List<EipWidget> menus = super.getNamedQueryResult("queryAvailableEipWidgetByUser", args);
		return menus;
	}

	/**
	 * 根據Widget 取得相關關聯 Relation Count
	 */
	@Override
	public Long getRelationCountByWidget(final String widgetId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("widgetId", widgetId);
		// The relation total comes back as one Long from a unique-result named query for the
		// widget id.
		Long count = super.getUniqueNamedQueryResult("getEipWidgetRelationCountByWidget", args);
		return count;
	}

	/**
	 * 根據GroupName,SysId搜尋關聯的EipGroup
	 */
	@Override
	public List<EipGroup> queryEipGroupByNameAndSystem(final String groupType, final String queryString, final String systemId, final String widgetId) throws DAOException {
		// Binds group type, search text, system and widget together for a named query that returns
		// groups rather than widgets.
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("groupType", groupType);
		args.put("queryString", queryString);
		args.put("systemId", systemId);
		args.put("widgetId", widgetId);
		return super.getNamedQueryResult("queryEipGroupByNameAndSystem", args);
	}

	@Override
	public List<EipWidget> queryEipWidgetByUserId(final String userId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		return super.getNamedQueryResult("queryEipWidgetByUserId", args);
	}

	@Override
	public List<EipWidget> queryEipWidgetByGroupIdAndSystemId(String groupId, String systemId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("groupId", groupId);
		args.put("systemId", systemId);
		return super.getNamedQueryResult("queryEipWidgetByGroupIdAndSystemId", args);
	}
}
