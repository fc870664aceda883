package com.ixvito.base.sql;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 資源範圍 (unit of work): DAOs created with a scope share its connection, one per data source,
 * opened on first use. {@link #finalize()} rolls back what was not committed and closes the
 * connections; calling it again does nothing.
 * <pre>
 * Scope scope = new Scope();
 * try {
 *     DAO dao = DaoUtils.getDAD(scope);
 *     ...
 *     dao.commit();
 * } finally {
 *     scope.finalize();
 * }
 * </pre>
 */
public class Scope {
	private static final Logger log = LoggerFactory.getLogger(Scope.class);

	private final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();

	public Scope() {
	}

	/**
	 * @return the scope's connection to the data source (auto-commit off), opened on first use
	 */
	synchronized Connection getConnection(String dsName) throws SQLException {
		Connection conn = connections.get(dsName);
		if (conn == null) {
			conn = DataSources.get(dsName).getConnection();
			conn.setAutoCommit(false);
			connections.put(dsName, conn);
		}
		return conn;
	}

	/**
	 * Releases the connections: uncommitted work is rolled back, then each connection is closed.
	 */
	@Override
	public synchronized void finalize() {
		for (Map.Entry<String, Connection> entry : connections.entrySet()) {
			Connection conn = entry.getValue();
			try {
				if (!conn.isClosed()) {
					conn.rollback();
				}
			} catch (SQLException e) {
				log.error(e, "Rollback on {} failed", entry.getKey());
			}
			try {
				conn.close();
			} catch (SQLException e) {
				log.error(e, "Close on {} failed", entry.getKey());
			}
		}
		connections.clear();
	}
}
