package com.ixvito.base.sql;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.RunScript;

/**
 * 依資料來源名稱 (如 db_eip) 取得 DataSource.
 * <p>
 * The data source stands in for the Oracle database: an embedded H2 database in Oracle mode with
 * the default schema FWCORE. Settings come from the classpath file datasource.properties
 * (<code>&lt;dsName&gt;.url</code>, <code>.user</code>, <code>.password</code>); a system property of the
 * same name wins. An H2 URL gets the settings the code's SQL needs when it does not name them
 * itself (MODE=Oracle, DEFAULT_NULL_ORDERING=HIGH, NON_KEYWORDS=VALUE, INIT that creates and selects
 * schema FWCORE, DB_CLOSE_ON_EXIT=FALSE, WRITE_DELAY=0).
 * <p>
 * When the database is new (schema FWCORE has no EIP_USER table) the classpath scripts
 * db/schema.sql, db/schema-hbm.sql, db/login.sql and db/seed.sql run in this order; a script that
 * is absent is skipped.
 */
public final class DataSources {
	private static final Logger log = LoggerFactory.getLogger(DataSources.class);

	private static final String SETTINGS_FILE = "datasource.properties";
	private static final String[] INIT_SCRIPTS = { "db/schema.sql", "db/schema-hbm.sql", "db/login.sql", "db/seed.sql" };
	/**
	 * DB_CLOSE_ON_EXIT=FALSE keeps H2's JVM exit hook from closing the database before the web app's
	 * cleanup has written to it (log-out dates at server stop); WRITE_DELAY=0 writes each commit to
	 * the file at once, since the database is never closed then.
	 */
	private static final String[][] H2_SETTINGS = { { "MODE", "Oracle" }, { "DEFAULT_NULL_ORDERING", "HIGH" },
			{ "NON_KEYWORDS", "VALUE" }, { "INIT", "CREATE SCHEMA IF NOT EXISTS FWCORE\\;SET SCHEMA FWCORE" },
			{ "DB_CLOSE_ON_EXIT", "FALSE" }, { "WRITE_DELAY", "0" } };
	/** Window fields and static helpers keep DAOs for long, so the pool allows more than H2's default 10. */
	private static final int MAX_CONNECTIONS = 64;

	private static final Map<String, DataSource> dataSources = new HashMap<String, DataSource>();

	private DataSources() {
	}

	/**
	 * @param dsName 資料來源名稱
	 * @return the data source, built (and the database initialised when new) on first use
	 * @throws IllegalStateException when no URL is set for the name or the database cannot be prepared
	 */
	public static synchronized DataSource get(String dsName) {
		DataSource ds = dataSources.get(dsName);
		if (ds == null) {
			Properties settings = loadSettings();
			String url = setting(settings, dsName + ".url");
			if (url == null) {
				throw new IllegalStateException("No URL for data source " + dsName + " (" + dsName + ".url in "
						+ SETTINGS_FILE + " or a system property)");
			}
			String user = setting(settings, dsName + ".user");
			String password = setting(settings, dsName + ".password");
			url = completeH2Url(url);
			JdbcConnectionPool pool = JdbcConnectionPool.create(url, user == null ? "" : user,
					password == null ? "" : password);
			pool.setMaxConnections(MAX_CONNECTIONS);
			try {
				initIfNew(pool);
			} catch (SQLException e) {
				pool.dispose();
				throw new IllegalStateException("Cannot prepare database of data source " + dsName + ": " + e.getMessage(), e);
			} catch (IOException e) {
				pool.dispose();
				throw new IllegalStateException("Cannot read the database scripts of data source " + dsName, e);
			}
			log.info("Data source {} on {}", dsName, url);
			ds = pool;
			dataSources.put(dsName, ds);
		}
		return ds;
	}

	private static Properties loadSettings() {
		Properties props = new Properties();
		InputStream in = classLoader().getResourceAsStream(SETTINGS_FILE);
		if (in != null) {
			try {
				props.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
			} finally {
				closeQuietly(in);
			}
		}
		return props;
	}

	private static String setting(Properties settings, String key) {
		String value = System.getProperty(key);
		if (value == null) {
			value = settings.getProperty(key);
		}
		return value == null ? null : value.trim();
	}

	/** Appends to an H2 URL each setting of {@link #H2_SETTINGS} that it does not name. */
	private static String completeH2Url(String url) {
		if (!url.startsWith("jdbc:h2:")) {
			return url;
		}
		String upper = url.toUpperCase(Locale.ENGLISH);
		StringBuilder sb = new StringBuilder(url);
		for (String[] setting : H2_SETTINGS) {
			if (upper.indexOf(";" + setting[0] + "=") < 0) {
				sb.append(';').append(setting[0]).append('=').append(setting[1]);
			}
		}
		return sb.toString();
	}

	private static void initIfNew(DataSource ds) throws SQLException, IOException {
		Connection conn = ds.getConnection();
		try {
			conn.setAutoCommit(true);
			Statement st = conn.createStatement();
			try {
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
						+ " WHERE TABLE_SCHEMA='FWCORE' AND TABLE_NAME='EIP_USER'");
				rs.next();
				if (rs.getInt(1) > 0) {
					return;
				}
			} finally {
				st.close();
			}
			for (String script : INIT_SCRIPTS) {
				InputStream in = classLoader().getResourceAsStream(script);
				if (in == null) {
					log.info("Database script {} not found, skipped", script);
					continue;
				}
				log.info("New database: running {}", script);
				Reader reader = new InputStreamReader(in, "UTF-8");
				try {
					RunScript.execute(conn, reader);
				} finally {
					closeQuietly(reader);
				}
			}
		} finally {
			conn.close();
		}
	}

	private static ClassLoader classLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : DataSources.class.getClassLoader();
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			log.warn("close failed: {}", e.getMessage());
		}
	}
}
