package com.ixvito.base.sql;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 以 JDBC 執行原生 SQL 的 DAO; 資料列與參數皆為 {@link MapBean}.
 * <ul>
 * <li>參數寫法 <code>:NAME</code> (不分大小寫, 同名可出現多次, 字串常數內不算); 值取自參數 Map, 無此 key 時為 NULL.</li>
 * <li>寫入/參數: Boolean 寫為 'Y'/'N', Character 寫為一個字元的字串, java.util.Date 寫為 Timestamp.</li>
 * <li>讀出: 長度 1 的字串欄 (CHAR(1) 欄位或算出的 'Y'/'N') 中 'Y'/'N' 為 Boolean, 其他值為 Character;
 * 整數 NUMBER(p≤9) 為 Integer, NUMBER(p≤18) 為 Long; DATE 為 java.util.Date (Timestamp); BLOB 為 byte[]; CLOB 為 String.
 * colTypes 可指定欄位的型別 (key 不分大小寫): Integer, Long, String, Boolean, char/Character, ...</li>
 * <li>分頁: page 由 1 起算, size 為每頁筆數; page ≤ 0 視為第 1 頁, size ≤ 0 不分頁.</li>
 * <li>create/update 只寫入 bean 中已變更 (put) 且為該資料表欄位的欄位.</li>
 * </ul>
 * Connections: a DAO made with a {@link Scope} uses the scope's connection; otherwise the DAO takes a
 * connection from the data source when needed, keeps it while it has uncommitted changes and gives
 * it back after commit/rollback (or right after a read when nothing is pending).
 * <p>
 * Oracle-only SQL that the H2 stand-in cannot run is adjusted once here, where SQL is prepared:
 * <code>NLSSORT(col,'NLS_SORT=...')</code> becomes <code>col</code> (plain sort order instead of the
 * stroke order), and <code>a FULL JOIN b ON ...</code> becomes the union of the left join and the rows of
 * b without a partner.
 */
public class DAO {
	private static final Logger log = LoggerFactory.getLogger(DAO.class);

	/**
	 * Group 1 is the column, optionally qualified by an alias. For example,
	 * NLSSORT(a.name,'NLS_SORT=X') becomes a.name.
	 */
	private static final Pattern NLSSORT = Pattern.compile(
			"NLSSORT\\s*\\(\\s*([A-Za-z_][\\w$#]*(?:\\s*\\.\\s*[A-Za-z_][\\w$#]*)?)\\s*,\\s*'[^']*'\\s*\\)",
			Pattern.CASE_INSENSITIVE);
	/**
	 * The groups are: 1 DISTINCT, 2 select list, 3/4 table and alias A, 5/6 table and alias B, 7
	 * ON, 8 WHERE, 9 ORDER BY. Only a single two-table statement of this shape matches.
	 */
	private static final Pattern FULL_JOIN = Pattern.compile(
			"^\\s*SELECT\\s+(DISTINCT\\s+)?(.*?)\\s+FROM\\s+(\\S+)\\s+(\\w+)\\s+FULL\\s+(?:OUTER\\s+)?JOIN\\s+(\\S+)\\s+(\\w+)\\s+ON\\s+(.*?)"
					+ "(?:\\s+WHERE\\s+(.*?))?(?:\\s+ORDER\\s+BY\\s+(.*?))?\\s*$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Table columns by data source and upper-case table name, read once from the metadata. */
	private static final Map<String, Set<String>> tableColumns = Collections
			.synchronizedMap(new HashMap<String, Set<String>>());

	private final String dsName;
	private final Scope scope;
	/** Connection of an unscoped DAO while it has uncommitted changes. */
	private Connection conn;

	public DAO(String dsName) throws SQLException {
		this(dsName, null);
	}

	/** Reached by reflection from DaoUtils.getDAD: keep the (String, Scope) signature. */
	DAO(String dsName, Scope scope) throws SQLException {
		this.dsName = dsName;
		this.scope = scope;
	}

	// ------------------------------------------------------------------ queries

	public List<MapBean> query(String sql, Map params) throws SQLException {
		return query(sql, params, -1, -1, true, null, MapBean.class);
	}

	public List<MapBean> query(String sql, Map params, int page, int size) throws SQLException {
		return query(sql, params, page, size, true, null, MapBean.class);
	}

	public List<MapBean> query(String sql, Map params, int page, int size, boolean flag, Map colTypes)
			throws SQLException {
		return query(sql, params, page, size, flag, colTypes, MapBean.class);
	}

	/**
	 * @param page     1-based page; ≤ 0 means page 1
	 * @param size     rows per page; ≤ 0 means all rows
	 * @param flag     accepted for the callers (always true) and not used
	 * @param colTypes column label → Java type of the value, keys case-insensitive; may be null
	 * @param beanClass class of the row beans, filled with initial (unchanged) values
	 */
	public <T extends MapBean> List<T> query(String sql, Map params, int page, int size, boolean flag,
			Map colTypes, Class<T> beanClass) throws SQLException {
		int skip = 0;
		int max = 0;
		if (size > 0) {
			// For example, page 3 with size 20 gives skip 40 and max 60; page 0 is treated as page
			// 1.
			skip = (Math.max(page, 1) - 1) * size;
			max = skip + size;
		}
		Map<String, Class> types = upperKeys(colTypes);
		Connection c = connection();
		try {
			PreparedStatement ps = prepare(c, sql, params);
			try {
				if (max > 0) {
					// The driver stops after max rows. The skipped rows are still fetched and
					// thrown away below.
					ps.setMaxRows(max);
				}
				ResultSet rs = ps.executeQuery();
				ResultSetMetaData md = rs.getMetaData();
				int count = md.getColumnCount();
				List<T> rows = new ArrayList<T>();
				int rowNo = 0;
				while (rs.next()) {
					if (rowNo++ < skip) {
						continue;
					}
					T bean = newBean(beanClass);
					for (int i = 1; i <= count; i++) {
						// putAsInitial leaves the row unchanged, so a later create/update writes
						// only the values put afterwards.
						bean.putAsInitial(md.getColumnLabel(i), value(rs, md, i, types));
					}
					rows.add(bean);
				}
				return rows;
			} finally {
				ps.close();
			}
		} finally {
			released(c);
		}
	}

	/**
	 * @return null when there is no row; the value when one column is selected, else the first row
	 *         as a MapBean
	 */
	public <T> T queryUnique(String sql, Map params) throws SQLException {
		return queryUnique(sql, params, true, null);
	}

	@SuppressWarnings("unchecked")
	public <T> T queryUnique(String sql, Map params, boolean flag, Map colTypes) throws SQLException {
		// Page 1 with size 1 fetches at most one row, whatever the query returns.
		List<MapBean> rows = query(sql, params, 1, 1, flag, colTypes, MapBean.class);
		if (rows.isEmpty()) {
			return null;
		}
		MapBean row = rows.get(0);
		// For a single-column select the value itself is returned, not the row.
		if (row.size() == 1) {
			return (T) row.values().iterator().next();
		}
		return (T) row;
	}

	/**
	 * @return the first row as a bean of beanClass, or null when there is no row
	 */
	public <T extends MapBean> T queryUnique(String sql, Map params, boolean flag, Map colTypes, Class<T> beanClass)
			throws SQLException {
		List<T> rows = query(sql, params, 1, 1, flag, colTypes, beanClass);
		return rows.isEmpty() ? null : rows.get(0);
	}

	// ------------------------------------------------------------------ changes

	/**
	 * INSERT of the bean's changed columns.
	 */
	public int create(String table, MapBean bean) throws SQLException {
		Connection c = connectionForChange();
		List<String> cols = changedColumns(c, table, bean, null);
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < cols.size(); i++) {
			if (i > 0) {
				sql.append(',');
				values.append(',');
			}
			sql.append(cols.get(i));
			values.append('?');
		}
		sql.append(") VALUES (").append(values).append(')');
		List<Object> args = new ArrayList<Object>();
		for (String col : cols) {
			// The cast selects the get(Object) overload.
			args.add(bean.get((Object) col));
		}
		return executeUpdate(c, sql.toString(), args);
	}

	/**
	 * UPDATE of the bean's changed columns (key columns excepted) on the row whose key columns hold
	 * the bean's values; nothing is done (0) when no column changed.
	 */
	public int update(String table, MapBean bean, String... keyColNames) throws SQLException {
		Connection c = connectionForChange();
		List<String> cols = changedColumns(c, table, bean, keyColNames);
		if (cols.isEmpty()) {
			// No statement is run, and no key check is made.
			return 0;
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		List<Object> args = new ArrayList<Object>();
		for (int i = 0; i < cols.size(); i++) {
			if (i > 0) {
				sql.append(',');
			}
			sql.append(cols.get(i)).append("=?");
			args.add(bean.get((Object) cols.get(i)));
		}
		appendKeyCondition(sql, args, bean, keyColNames);
		return executeUpdate(c, sql.toString(), args);
	}

	/**
	 * DELETE of the row whose key columns hold the bean's values.
	 */
	public int delete(String table, MapBean bean, String... keyColNames) throws SQLException {
		Connection c = connectionForChange();
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
		List<Object> args = new ArrayList<Object>();
		// With no key columns, no WHERE is appended and the statement covers every row of the
		// table.
		appendKeyCondition(sql, args, bean, keyColNames);
		return executeUpdate(c, sql.toString(), args);
	}

	/**
	 * Runs DML, DDL or a procedure call (<code>{CALL proc(:a,:b)}</code>).
	 *
	 * @return the update count (0 when there is none)
	 */
	public int execute(String sql, Map params) throws SQLException {
		Connection c = connectionForChange();
		PreparedStatement ps = prepare(c, sql, params);
		try {
			ps.execute();
			// getUpdateCount is -1 after a result set or when there is no count, and max turns
			// that into 0.
			return Math.max(ps.getUpdateCount(), 0);
		} finally {
			ps.close();
		}
	}

	/**
	 * @param seqName e.g. "FWCORE.EIP_ROLE_USER$ID"
	 * @return the sequence's next value
	 */
	public long getNextSequence(String seqName) throws SQLException {
		Connection c = connection();
		try {
			// seqName is put into the SQL as text, not bound as a parameter.
			PreparedStatement ps = c.prepareStatement("SELECT " + seqName + ".NEXTVAL FROM DUAL");
			try {
				ResultSet rs = ps.executeQuery();
				rs.next();
				return rs.getLong(1);
			} finally {
				ps.close();
			}
		} finally {
			released(c);
		}
	}

	public void commit() throws SQLException {
		// A scoped DAO commits the scope's connection but leaves it open for the scope.
		Connection c = scope != null ? scope.getConnection(dsName) : conn;
		if (c == null) {
			return;
		}
		c.commit();
		if (scope == null) {
			// An unscoped DAO gives its connection back after commit, and the next change takes a
			// fresh one.
			closeOwnConnection();
		}
	}

	/**
	 * Rolls back uncommitted changes; a failure is logged, not thrown.
	 */
	public void rollback() {
		try {
			Connection c = scope != null ? scope.getConnection(dsName) : conn;
			if (c != null) {
				c.rollback();
			}
		} catch (SQLException e) {
			log.error(e, "rollback failed");
		} finally {
			// The connection is given back even when the rollback itself fails.
			if (scope == null) {
				closeOwnConnection();
			}
		}
	}

	// ------------------------------------------------------------------ connections

	/** Connection for a read: the scope's, the one holding pending changes, or a fresh one. */
	private Connection connection() throws SQLException {
		if (scope != null) {
			return scope.getConnection(dsName);
		}
		if (conn != null) {
			return conn;
		}
		Connection c = DataSources.get(dsName).getConnection();
		// Autocommit is off, so changes wait for commit() or rollback().
		c.setAutoCommit(false);
		return c;
	}

	/** Gives back a fresh connection taken by {@link #connection()} for a read. */
	private void released(Connection c) throws SQLException {
		// The connection that holds pending changes is never released by a read. A fresh one is
		// rolled back to end its read transaction, then closed.
		if (scope == null && c != conn) {
			try {
				c.rollback();
			} finally {
				c.close();
			}
		}
	}

	/** Connection for a change: kept (unscoped DAO) until commit or rollback. */
	private Connection connectionForChange() throws SQLException {
		if (scope != null) {
			return scope.getConnection(dsName);
		}
		if (conn == null) {
			conn = connection();
		}
		return conn;
	}

	private void closeOwnConnection() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				log.error(e, "close failed");
			}
			conn = null;
		}
	}

	// ------------------------------------------------------------------ SQL and values

	private PreparedStatement prepare(Connection c, String sql, Map params) throws SQLException {
		List<String> names = new ArrayList<String>();
		// The H2 rewrite runs before the parameters are parsed. The WHERE of a FULL JOIN is
		// repeated in the rewrite, so its :NAMEs appear twice and each occurrence is bound by
		// name.
		String jdbcSql = toJdbcSql(adjustForH2(sql), names);
		log.debug("SQL: {} {}", jdbcSql, names);
		PreparedStatement ps = c.prepareStatement(jdbcSql);
		try {
			Map<String, Object> values = upperKeys(params);
			for (int i = 0; i < names.size(); i++) {
				// A name missing from params binds NULL.
				bind(ps, i + 1, values.get(names.get(i)));
			}
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
		return ps;
	}

	private int executeUpdate(Connection c, String sql, List<Object> args) throws SQLException {
		log.debug("SQL: {} {}", sql, args);
		PreparedStatement ps = c.prepareStatement(sql);
		try {
			for (int i = 0; i < args.size(); i++) {
				bind(ps, i + 1, args.get(i));
			}
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * The Oracle-only parts H2 cannot run: NLSSORT(col,'...') sorting and FULL JOIN.
	 */
	static String adjustForH2(String sql) {
		String s = NLSSORT.matcher(sql).replaceAll("$1");
		// This is a cheap check before the FULL_JOIN regex.
		if (s.toUpperCase(Locale.ENGLISH).indexOf("FULL") >= 0) {
			Matcher m = FULL_JOIN.matcher(s);
			if (m.matches()) {
				String distinct = m.group(1) == null ? "" : "DISTINCT ";
				String list = m.group(2);
				String tableA = m.group(3);
				String aliasA = m.group(4);
				String tableB = m.group(5);
				String aliasB = m.group(6);
				String on = m.group(7);
				String where = m.group(8);
				String orderBy = m.group(9);
				// A's columns in ON are pointed at FJ_OTHER_, so NOT EXISTS looks for a partner of
				// the B row. For example, "a.id = b.id" becomes "FJ_OTHER_.id = b.id".
				String onOfOther = on.replaceAll("(?i)\\b" + Pattern.quote(aliasA) + "\\s*\\.", "FJ_OTHER_.");
				StringBuilder sb = new StringBuilder("SELECT ").append(distinct).append("* FROM (SELECT ")
						.append(list).append(" FROM ").append(tableA).append(' ').append(aliasA).append(" LEFT JOIN ")
						.append(tableB).append(' ').append(aliasB).append(" ON ").append(on);
				if (where != null) {
					sb.append(" WHERE ").append(where);
				}
				// The second branch gives B rows without a partner. ON 1=0 makes A's columns null
				// there.
				sb.append(" UNION ALL SELECT ").append(list).append(" FROM ").append(tableB).append(' ').append(aliasB)
						.append(" LEFT JOIN ").append(tableA).append(' ').append(aliasA).append(" ON 1=0 WHERE NOT EXISTS (SELECT 1 FROM ")
						.append(tableA).append(" FJ_OTHER_ WHERE ").append(onOfOther).append(')');
				if (where != null) {
					sb.append(" AND (").append(where).append(')');
				}
				sb.append(") FJ_");
				if (orderBy != null) {
					// The outer query sees only the derived table FJ_, so both aliases become FJ_.
					// For example, "a.name" becomes "FJ_.name".
					sb.append(" ORDER BY ").append(orderBy.replaceAll("(?i)\\b(?:" + Pattern.quote(aliasA) + "|"
							+ Pattern.quote(aliasB) + ")\\s*\\.", "FJ_."));
				}
				s = sb.toString();
			}
		}
		// SQL that does not fit the FULL_JOIN shape is returned with only NLSSORT removed.
		return s;
	}

	/**
	 * Replaces each <code>:NAME</code> outside quotes and comments with ? and collects the names
	 * (upper case) in order.
	 */
	static String toJdbcSql(String sql, List<String> names) {
		StringBuilder sb = new StringBuilder(sql.length());
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char ch = sql.charAt(i);
			if (ch == '\'' || ch == '"') {
				// A quote without a closing quote copies the rest of the text unchanged.
				int end = sql.indexOf(ch, i + 1);
				end = end < 0 ? n : end + 1;
				sb.append(sql, i, end);
				i = end;
			} else if (ch == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
				int end = sql.indexOf('\n', i);
				end = end < 0 ? n : end;
				sb.append(sql, i, end);
				i = end;
			} else if (ch == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 2);
				end = end < 0 ? n : end + 2;
				sb.append(sql, i, end);
				i = end;
			} else if (ch == ':' && i + 1 < n && isNameStart(sql.charAt(i + 1)) && (i == 0 || sql.charAt(i - 1) != ':')) {
				int end = i + 1;
				while (end < n && isNamePart(sql.charAt(end))) {
					end++;
				}
				// Names are upper-cased to match the upper-cased keys of params.
				names.add(sql.substring(i + 1, end).toUpperCase(Locale.ENGLISH));
				sb.append('?');
				i = end;
			} else {
				sb.append(ch);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isNameStart(char ch) {
		return Character.isLetter(ch) || ch == '_';
	}

	private static boolean isNamePart(char ch) {
		return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '#';
	}

	private static void bind(PreparedStatement ps, int index, Object value) throws SQLException {
		if (value == null) {
			ps.setObject(index, null);
		} else if (value instanceof Boolean) {
			// This mirrors the read side, where a one-character 'Y'/'N' becomes a Boolean.
			ps.setString(index, ((Boolean) value).booleanValue() ? "Y" : "N");
		} else if (value instanceof Character) {
			ps.setString(index, value.toString());
		} else if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
				&& !(value instanceof java.sql.Time) && !(value instanceof Timestamp)) {
			// Only a plain java.util.Date is converted; the java.sql date types go through
			// setObject unchanged.
			ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
		} else if (value instanceof byte[]) {
			ps.setBytes(index, (byte[]) value);
		} else {
			ps.setObject(index, value);
		}
	}

	private static Object value(ResultSet rs, ResultSetMetaData md, int i, Map<String, Class> types)
			throws SQLException {
		int type = md.getColumnType(i);
		Object value;
		// Binary columns are read as byte[].
		if (type == Types.BLOB || type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY) {
			value = rs.getBytes(i);
		} else if (type == Types.CLOB || type == Types.NCLOB) {
			value = rs.getString(i);
		} else {
			value = rs.getObject(i);
			if (value instanceof Clob) {
				value = rs.getString(i);
			} else if (value instanceof Blob) {
				value = rs.getBytes(i);
			}
		}
		// A type named in colTypes replaces every default conversion below.
		Class target = types.get(md.getColumnLabel(i).toUpperCase(Locale.ENGLISH));
		if (target != null) {
			return convert(value, target);
		}
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			String s = (String) value;
			// Only a one-character column gives Boolean or Character. For example, "Y" in a
			// VARCHAR2(10) stays a String.
			if (md.getPrecision(i) == 1 && s.length() == 1) {
				if ("Y".equals(s)) {
					return Boolean.TRUE;
				}
				if ("N".equals(s)) {
					return Boolean.FALSE;
				}
				return Character.valueOf(s.charAt(0));
			}
			return s;
		}
		// Scale 0 with precision 1 to 9 gives Integer, and 10 to 18 gives Long; for example,
		// NUMBER(12) gives Long. Precision 0 or above 18 stays BigDecimal.
		if (value instanceof BigDecimal && md.getScale(i) == 0) {
			int precision = md.getPrecision(i);
			if (precision > 0 && precision <= 9) {
				return Integer.valueOf(((BigDecimal) value).intValue());
			}
			if (precision > 0 && precision <= 18) {
				return Long.valueOf(((BigDecimal) value).longValue());
			}
		} else if (value instanceof Short || value instanceof Byte) {
			return Integer.valueOf(((Number) value).intValue());
		}
		return value;
	}

	/** Value of a column whose type the caller named in colTypes. */
	private static Object convert(Object value, Class target) {
		if (value == null || target.isInstance(value)) {
			return value;
		}
		String s = value instanceof String ? (String) value : null;
		if (target == Integer.class || target == int.class) {
			// Strings are trimmed first, so " 42 " gives 42.
			return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(s.trim());
		}
		if (target == Long.class || target == long.class) {
			return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(s.trim());
		}
		if (target == Double.class || target == double.class) {
			return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(s.trim());
		}
		if (target == BigDecimal.class) {
			return new BigDecimal(value.toString().trim());
		}
		if (target == String.class) {
			return value.toString();
		}
		if (target == Boolean.class || target == boolean.class) {
			if (value instanceof Number) {
				// A non-zero number is true. Text is true only when it trims to "Y".
				return Boolean.valueOf(((Number) value).intValue() != 0);
			}
			return Boolean.valueOf("Y".equals(value.toString().trim()));
		}
		if (target == Character.class || target == char.class) {
			String str = value.toString();
			// An empty string gives null.
			return str.length() == 0 ? null : Character.valueOf(str.charAt(0));
		}
		return value;
	}

	private List<String> changedColumns(Connection c, String table, MapBean bean, String[] keyColNames)
			throws SQLException {
		Set<String> tableCols = columnsOf(c, table);
		Set<String> keys = new HashSet<String>();
		if (keyColNames != null) {
			for (String key : keyColNames) {
				keys.add(key.toUpperCase(Locale.ENGLISH));
			}
		}
		List<String> cols = new ArrayList<String>();
		for (String col : bean.getChangedColNames()) {
			String upper = col.toUpperCase(Locale.ENGLISH);
			// Only the table's own columns are written; display values put into a row bean are not.
			if (!keys.contains(upper) && (tableCols.isEmpty() || tableCols.contains(upper))) {
				cols.add(upper);
			}
		}
		return cols;
	}

	private Set<String> columnsOf(Connection c, String table) throws SQLException {
		// For example, the key is "db_eip:FWCORE.EIP_USER". Without a schema prefix, the
		// connection's current schema is used.
		String upper = table.trim().toUpperCase(Locale.ENGLISH);
		String cacheKey = dsName + ':' + upper;
		Set<String> cols = tableColumns.get(cacheKey);
		if (cols == null) {
			int dot = upper.indexOf('.');
			String schema = dot < 0 ? c.getSchema() : upper.substring(0, dot);
			String name = dot < 0 ? upper : upper.substring(dot + 1);
			cols = new HashSet<String>();
			DatabaseMetaData dmd = c.getMetaData();
			ResultSet rs = dmd.getColumns(null, schema, name, null);
			try {
				while (rs.next()) {
					cols.add(rs.getString("COLUMN_NAME").toUpperCase(Locale.ENGLISH));
				}
			} finally {
				rs.close();
			}
			// An empty result is not cached, so a table found later is looked up again.
			if (!cols.isEmpty()) {
				tableColumns.put(cacheKey, cols);
			}
		}
		return cols;
	}

	private static void appendKeyCondition(StringBuilder sql, List<Object> args, MapBean bean, String[] keyColNames) {
		for (int i = 0; i < keyColNames.length; i++) {
			sql.append(i == 0 ? " WHERE " : " AND ").append(keyColNames[i]).append("=?");
			args.add(bean.get((Object) keyColNames[i]));
		}
	}

	@SuppressWarnings("unchecked")
	private static <V> Map<String, V> upperKeys(Map map) {
		Map<String, V> result = new HashMap<String, V>();
		if (map != null) {
			for (Object o : map.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				if (e.getKey() != null) {
					// Null keys are dropped. Keys that differ only in case collapse to one, and
					// which value stays is not defined.
					result.put(e.getKey().toString().toUpperCase(Locale.ENGLISH), (V) e.getValue());
				}
			}
		}
		return result;
	}

	private static <T extends MapBean> T newBean(Class<T> beanClass) throws SQLException {
		try {
			// The bean class needs an accessible no-argument constructor.
			return beanClass.newInstance();
		} catch (Exception e) {
			throw new SQLException("Cannot create " + beanClass.getName(), e);
		}
	}
}
