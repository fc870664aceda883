package com.ixvito.base.sql;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-ins for the Oracle procedures FWCORE.DPRO_* on the H2 database (db/schema.sql declares them
 * with CREATE ALIAS; the code calls them as <code>{CALL FWCORE.DPRO_...(:USER_ID, :KEY...)}</code> inside its
 * own transaction). Each removes one row by its key on behalf of the acting user (first argument),
 * whose id is written to the log. The callers themselves collect the rows to remove (subtrees,
 * dependent scope/menu/member rows) and call the procedure once per row.
 */
public final class OracleProcedures {
	private static final Logger log = LoggerFactory.getLogger(OracleProcedures.class);

	private OracleProcedures() {
	}

	/**
	 * Stands in for FWCORE.DPRO_EIP_ROLE_USER(user, roleUserId): removes one grant of EIP_ROLE_USER
	 * (role member, RoleMgr/CFMgr manager, SysAdm/SuperUsr/SysCtc of a system).
	 */
	public static void deleteRoleUser(Connection conn, String userId, Long roleUserId) throws SQLException {
		int n = delete(conn, "DELETE FROM FWCORE.EIP_ROLE_USER WHERE ROLE_USER_ID=?", roleUserId);
		log.info("EIP_ROLE_USER {} deleted by {} ({} row)", roleUserId, userId, n);
	}

	/**
	 * Stands in for FWCORE.DPRO_EIP_ROLE_MENU(user, roleId, sysMenuId, limitItemId): removes one
	 * right of a role on a menu item from EIP_ROLE_MENU.
	 */
	public static void deleteRoleMenu(Connection conn, String userId, String roleId, String sysMenuId,
			Integer limitItemId) throws SQLException {
		int n = delete(conn, "DELETE FROM FWCORE.EIP_ROLE_MENU WHERE ROLE_ID=? AND SYS_MENU_ID=? AND LIMIT_ITEM_ID=?",
				roleId, sysMenuId, limitItemId);
		log.info("EIP_ROLE_MENU {}/{}/{} deleted by {} ({} row)", roleId, sysMenuId, limitItemId, userId, n);
	}

	/**
	 * Stands in for FWCORE.DPRO_EIP_ROLE(user, roleId): removes one role from EIP_ROLE (its menus,
	 * members and scopes are removed by the caller first).
	 */
	public static void deleteRole(Connection conn, String userId, String roleId) throws SQLException {
		int n = delete(conn, "DELETE FROM FWCORE.EIP_ROLE WHERE ROLE_ID=?", roleId);
		log.info("EIP_ROLE {} deleted by {} ({} row)", roleId, userId, n);
	}

	/**
	 * Stands in for FWCORE.DPRO_EIP_CF_USER(user, cfUserId): removes one company/factory data
	 * permission of a user from EIP_CF_USER.
	 */
	public static void deleteCfUser(Connection conn, String userId, Long cfUserId) throws SQLException {
		int n = delete(conn, "DELETE FROM FWCORE.EIP_CF_USER WHERE CF_USER_ID=?", cfUserId);
		log.info("EIP_CF_USER {} deleted by {} ({} row)", cfUserId, userId, n);
	}

	private static int delete(Connection conn, String sql, Object... keys) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < keys.length; i++) {
				ps.setObject(i + 1, keys[i]);
			}
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
