package com.dalrevio.liberd;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * A connection with auto-commit off that the caller hands to Dalrevio's writes. Dalrevio never
 * commits or closes it: the caller ends it with getConn().commit() or rollback(), then close().
 */
public class DalrevioTransaction {
	private Connection conn;

	public DalrevioTransaction(DataSource ds) throws SQLException {
		conn = ds.getConnection();
		conn.setAutoCommit(false);
	}

	public Connection getConn() {
		return conn;
	}
}
