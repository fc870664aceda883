/*
 * Supplies Hibernate's JDBC connections from the data source named db_eip in DataSources, looked
 * up again on every call. Returned connections are handed back through close. Aggressive release
 * is reported as unsupported, so Hibernate does not release a connection after each statement.
 */
package com.ixvito.base.dao.hibernate;

import com.ixvito.base.sql.DataSources;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.UnknownUnwrapTypeException;

/**
 * Hibernate 的連線來源: 取自資料來源 "db_eip" (與 com.ixvito.base.sql.DAO 使用同一個資料庫).
 */
public class DataSourcesConnectionProvider implements ConnectionProvider {

	private static final long serialVersionUID = 1L;

	/** 資料來源名稱 */
	public static final String DS_NAME = "db_eip";

	private DataSource getDataSource() {
		return DataSources.get(DS_NAME);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return getDataSource().getConnection();
	}

	@Override
	public void closeConnection(Connection conn) throws SQLException {
		conn.close();
	}

	@Override
	public boolean supportsAggressiveRelease() {
		return false;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean isUnwrappableAs(Class unwrapType) {
		// This provider or a DataSource can be requested, including any supertype of either. A
		// request for any other type throws UnknownUnwrapTypeException in unwrap, consistent with
		// this check.
		return unwrapType.isAssignableFrom(getClass()) || unwrapType.isAssignableFrom(DataSource.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> unwrapType) {
		if (unwrapType.isAssignableFrom(getClass())) {
			return (T) this;
		}
		if (unwrapType.isAssignableFrom(DataSource.class)) {
			return (T) getDataSource();
		}
		throw new UnknownUnwrapTypeException(unwrapType);
	}
}
