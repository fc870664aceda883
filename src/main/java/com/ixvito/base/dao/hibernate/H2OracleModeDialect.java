package com.ixvito.base.dao.hibernate;

import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.dialect.pagination.SQL2008StandardLimitHandler;

/**
 * H2Dialect for H2 in Oracle mode (the stand-in for Oracle), which rejects "limit ? offset ?":
 * pages are written as "offset ? rows fetch next ? rows only".
 */
public class H2OracleModeDialect extends H2Dialect {

	@Override
	public LimitHandler getLimitHandler() {
		// H2 in Oracle mode accepts the SQL:2008 OFFSET/FETCH form, so every paged query is
		// written with it.
		return SQL2008StandardLimitHandler.INSTANCE;
	}
}
