/*
 * Database helpers around the DAO type. They build a DAO on the configured data source, optionally
 * bound to a Scope; issue sequential IDs from rules in fwcore.IDEncode; look up a system by
 * context path; and read or upsert per-user settings. Methods that take a DAO leave commit and
 * scope handling to the caller. generateId, and getSystemByContextPath when called without a DAO,
 * create and release their own.
 */
package com.ixvito.eip.util;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.sql.Scope;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DaoUtils {
	/**
	 * Maps each table,column,version key to one canonical String, so that callers asking for the
	 * same key synchronize on the same object.
	 */
	private static Map<String, String> lockObjs = new HashMap<String, String>();
	private static Constructor<DAO> daoConstructor;

	/**
	 * A null scope yields a plain DAO on the configured data source. Otherwise the (String, Scope)
	 * constructor is looked up once, made accessible, cached and invoked. Runtime exceptions pass
	 * through, and other reflective failures are wrapped in RuntimeException.
	 */
	public static DAO getDAD(Scope scope) throws SQLException {
		if (scope == null) {
			return new DAO(SysConf.getDsName());
		}

		try {
			if (daoConstructor == null) {
				daoConstructor = DAO.class.getDeclaredConstructor(
						new Class[] { String.class, Scope.class });

				daoConstructor.setAccessible(true);
			}
			return (DAO) daoConstructor.newInstance(new Object[] {
					SysConf.getDsName(), scope });
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			if ((e instanceof SQLException)) {
				throw ((SQLException) e);
			}

			throw new RuntimeException(e);
		}
	}

	public static String generateId(String tableName, String colName,
			String idVer) throws SQLException {
		Map args = new HashMap();
		args.put("tableName", tableName);
		args.put("colName", colName);
		args.put("idVer", idVer);
		String lockObj;
		// The map is locked only long enough to find or register the key's lock object. The
		// database work below holds just that per-key lock, so different keys proceed in parallel
		// within this process.
		synchronized (lockObjs) {
			String lockKey = tableName + "," + colName + "," + idVer;
			lockObj = (String) lockObjs.get(lockKey);
			if (lockObj == null) {
				lockObjs.put(lockKey, lockKey);
				lockObj = lockKey;
			}
		}

		String newId = null;
		synchronized (lockObj) {
			DAO dao = new DAO(SysConf.getDsName());
			MapBean bean = (MapBean) dao
					.queryUnique(
							"select ENCODE_ID,ID_NAME,READY_ID,ID_YM,ID_NUMBER,ID_VER from fwcore.IDEncode where IS_DISABLED='N' and USEDTABLE_NAME=:tableName and USEDCOLUMN_NAME=:colName and ID_VER=:idVer",
							args);
			// A missing enabled rule for this table, column and version is treated as an error.
			if (bean == null) {
				String msg = StringUtils.format(
						"Encoding Rule not found:[{}.{} {}]", new Object[] {
								tableName, colName, idVer });
				throw new RuntimeException(msg);
			}

			String currId = (String) bean.get("READY_ID");
			String numFmt = (String) bean.get("ID_NUMBER");
			SimpleDateFormat sdf = new SimpleDateFormat(
					(String) bean.get("ID_YM"));
			DecimalFormat df = new DecimalFormat(numFmt);
			String currYM = sdf.format(new Date());

			if (StringUtils.isBlank(currId)) {
				newId = getNewId(bean, currYM, df, 1);
			} else {
				// READY_ID is read as ID_NAME-period-counter-ID_VER, so codes[1] is the period and
				// codes[2] the counter. This relies on the name and the period pattern containing
				// no hyphen.
				String[] codes = currId.split("-", -1);
				// Example with ID_NUMBER 0000: a stored PO-<ym>-0007-A in the current period gives
				// PO-<ym>-0008-A. A stored counter of 07 is narrower than 0000, so numbering
				// restarts at 0001. A different period also restarts at 0001.
				if (currYM.equals(codes[1])) {
					int currNo = 0;
					// When the stored number is narrower than the format, numbering restarts
					// at 1.
					if (codes[2].length() >= numFmt.length()) {
						currNo = Integer.parseInt(codes[2], 10);
					}
					newId = getNewId(bean, currYM, df, currNo + 1);
				} else {
					newId = getNewId(bean, currYM, df, 1);
				}
			}
			// The new ID is saved back as READY_ID and committed before it is returned, so the
			// next call continues from it.
			bean.put("READY_ID", newId);
			try {
				dao.update("fwcore.IDEncode", bean, new String[] { "ENCODE_ID" });
				dao.commit();
			} catch (SQLException e) {
				dao.rollback();
				throw e;
			}
		}
		return newId;
	}

	private static String getNewId(MapBean bean, String currYM,
			DecimalFormat df, int num) {
		// Joins ID_NAME, period, counter and ID_VER with hyphens, padding the counter with the
		// ID_NUMBER DecimalFormat.
		String newId = bean.get("ID_NAME") + "-" + currYM + "-"
				+ df.format(num) + "-" + bean.get("ID_VER");
		return newId;
	}

	public static MLMapBean getSystemByContextPath(DAO dao, String contextPath)
			throws SQLException {
		Scope scope = null;
		try {
			// Without a caller's DAO, a private scope is created here and finalized in finally. A
			// supplied DAO is left to its owner.
			if (dao == null) {
				scope = new Scope();
				dao = getDAD(scope);
			}

			// The leading wildcard matches enabled systems whose context_path ends with the given
			// value.
			List<MLMapBean> systems = dao
					.query("select * from fwcore.eip_system where context_path like '%'||:context_path and is_disabled='N'",
							MapUtils.newHashMap(new Object[] { "context_path",
									contextPath }), -1, -1, true, null,
							MLMapBean.class);
			MLMapBean system;
			// Exactly one match is required. No match or several matches raise SQLException naming
			// the path.
			if (systems.size() == 0) {

				String msg = StringUtils.format(
						"Cannot find enabled system by {}",
						new Object[] { contextPath });
				throw new SQLException(msg);
			}
			if (systems.size() > 1) {

				String msg = StringUtils.format(
						"More than one system was found by {}",
						new Object[] { contextPath });
				throw new SQLException(msg);
			}

			system = (MLMapBean) systems.get(0);
			return system;
		} finally {
			if (scope != null) {
				scope.finalize();
			}
			scope = null;
		}
	}

	public static MapBean getUser(DAO dao, String userId) throws SQLException {
		MapBean user = (MapBean) dao
				.queryUnique(
						"select * from fwcore.eip_user where user_id=:user_id",
						MapUtils.newHashMap(new Object[] { "user_id", userId }));
		return user;
	}

	public static String getUserSetting(DAO dao, String userId, String varName)
			throws SQLException {
		String value = (String) dao
				.queryUnique(
						"select value from fwcore.eip_user_setting where user_id=:userId and var_name=:varName",
						MapUtils.newHashMap(new Object[] { "userId", userId,
								"varName", varName }));
		return value;
	}

	/*
	 * It will create new record if not existing
	 */
	public static void updateUserSetting(DAO dao, String userId,
			String varName, String value) throws SQLException {
		MapBean bean = (MapBean) dao
				.queryUnique(
						"select * from fwcore.eip_user_setting where user_id=:userId and var_name=:varName",
						MapUtils.newHashMap(new Object[] { "userId", userId,
								"varName", varName }));
		// Acts as an upsert. A missing row is created as non-public, while an existing row has
		// only its value replaced, keyed on user_id and var_name. No commit is issued here.
		if (bean == null) {
			bean = new MapBean();
			bean.put("user_id", userId);
			bean.put("var_name", varName);
			bean.put("value", value);
			bean.put("is_public", Boolean.valueOf(false));
			dao.create("fwcore.eip_user_setting", bean);
		} else {
			bean.put("value", value);
			dao.update("fwcore.eip_user_setting", bean, new String[] {
					"user_id", "var_name" });
		}
	}
}
