/*
 * Stores and reads per-user named settings whose composite key is a user id plus a variable name,
 * through named queries run by the inherited generic DAO support. Both getters and updateValue go
 * through the lookup methods, so each user and name pair is treated as a single row. updateValue
 * reads that row first and then either creates or updates it. Lookups return null when no row
 * matches, and the getters pass that null on.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.eip.bean.EipUserSetting;
import com.ixvito.eip.bean.EipUserSettingId;
import com.ixvito.eip.dao.EipUserSettingDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UserSetting Data access class<br>
 * 封裝UserSetting DAO
 */
public class EipUserSettingDAOImpl extends GenericDAOSupport<EipUserSetting, EipUserSettingId> implements EipUserSettingDAO {

	@Override
	public String getValue(final String userId, final String varName) throws DAOException {
		// Null comes back both when no row exists and when the stored value is null, so callers
		// cannot tell the two cases apart from this result.
		EipUserSetting setting = this.queryByUserIdAndVarName(userId, varName);
		if (setting != null) {
			return setting.getValue();
		} else {
			return null;
		}
	}

	@Override
	public String getValueByLogin(final String loginId, final String varName) throws DAOException {
		// Works like getValue, but the row is found through the user's login id instead of the
		// user id.
		EipUserSetting setting = this.queryByUserLoginAndVarName(loginId, varName);
		if (setting != null) {
			return setting.getValue();
		} else {
			return null;
		}
	}

	@Override
	public void updateValue(final String userId, final String varName, final String value, final boolean isPublic) throws DAOException {
		// The existing row is changed in place; otherwise a new bean gets a composite id built
		// from the same userId and varName that the lookup used.
		EipUserSetting bean = this.queryByUserIdAndVarName(userId, varName);
		boolean isNew = false;
		if (bean == null) {
			bean = new EipUserSetting();
			bean.setId(new EipUserSettingId(userId, varName));
			isNew = true;
		}
		bean.setPublic(isPublic);
		bean.setValue(value);

		// isNew chooses between inserting and writing back the loaded row, so a second call with
		// the same key updates the row instead of adding another one.
		if (isNew) {
			this.create(bean);
		} else {
			this.update(bean);
		}
	}

	@Override
	public EipUserSetting queryByUserIdAndVarName(final String userId, final String varName) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		args.put("varName", varName);
		// Unique-result query: null when nothing matches the pair.
		EipUserSetting setting = super.getUniqueNamedQueryResult("queryEipUserSettingByUserIdAndVarName", args);
		if (setting != null) {
			return setting;
		} else {
			return null;
		}
	}

	@Override
	public EipUserSetting queryByUserLoginAndVarName(final String loginId, final String varName) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("loginId", loginId);
		args.put("varName", varName);
		EipUserSetting setting = super.getUniqueNamedQueryResult("queryEipUserSettingByUserLoginAndVarName", args);
		if (setting != null) {
			return setting;
		} else {
			return null;
		}
	}

	@Override
	public List<EipUserSetting> queryByResetPwdCode(String code) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("code", code);
		// Several settings can share one code, so a list is returned rather than a single bean.
		List<EipUserSetting> settings = super.getNamedQueryResult("queryEipUserSettingByResetPwdCode", args);
		return settings;
	}

}
