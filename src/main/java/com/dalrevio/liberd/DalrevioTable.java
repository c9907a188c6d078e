/*
 * Builds the SQL for one annotated entity table from its name, key column and the column metadata
 * read once when the object is made. Insert and update SQL follow the metadata's column order, so
 * values bound in that order line up with the placeholders, and in update SQL the key placeholder
 * comes last. Select SQL is a base query plus an optional WHERE and an optional LIMIT page.
 */
package com.dalrevio.liberd;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * The description of one entity table: its name, its primary key, its column metadata, and the
 * SQL that Dalrevio runs on it. Insert and update SQL list their columns in metadata order, the
 * order in which Dalrevio binds them.
 */
public class DalrevioTable {
	private String tableName;
	private String primaryKey;
	private ResultSetMetaData metaData;

	public DalrevioTable(String tableName, String primaryKey, DataSource ds) throws SQLException {
		this.tableName = tableName;
		this.primaryKey = primaryKey;

		Connection conn = ds.getConnection();
		try {
			Statement stmt = conn.createStatement();
			// WHERE 1=0 matches no row, so the query yields only the column metadata and reads no
			// data.
			ResultSet rs = stmt.executeQuery(new StringBuilder("SELECT * FROM ")
					.append(tableName).append(" WHERE 1=0").toString());
			metaData = rs.getMetaData();
			rs.close();
			stmt.close();
		} finally {
			conn.close();
		}
	}

	public ResultSetMetaData getMetaData() {
		return metaData;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public String getPrimaryKeyAlias() {
		return getFieldAlias(primaryKey);
	}

	/**
	 * The bean property name of a column: the column in camel case, user_name gives userName.
	 */
	public String getFieldAlias(String columnName) {
		// Each underscore is dropped and raises the next character. Runs of underscores act as
		// one, and a trailing underscore is lost, so a__b gives aB and name_ gives name.
		StringBuilder sb = new StringBuilder();
		boolean upper = false;
		for (char c : columnName.toCharArray()) {
			if (c == '_') {
				upper = true;
			} else {
				sb.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return sb.toString();
	}

	public String getSql() {
		return "SELECT * FROM " + tableName;
	}

	public String getSql(int pageNo, int numPerPage) {
		return getSql() + getLimit(pageNo, numPerPage);
	}

	public String getSqlWithCondition(String condition) {
		return getSql() + getWhere(condition);
	}

	public String getSqlWithCondition(String condition, int pageNo, int numPerPage) {
		return getSqlWithCondition(condition) + getLimit(pageNo, numPerPage);
	}

	public String getSqlForCount(String condition) {
		return "SELECT COUNT(*) FROM " + tableName + getWhere(condition);
	}

	public String getSqlForUnique() {
		return getSqlForUniqueSpec(primaryKey);
	}

	public String getSqlForUniqueSpec(String field) {
		return getSql() + " WHERE " + field + " = ?";
	}

	public String getSqlForInsert() throws SQLException {
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			// Auto-increment columns are left out so the database fills them. For the test table
			// (id auto-increment, user_name, age) this gives INSERT INTO t_dalrevio_user
			// (user_name, age) VALUES (?, ?).
			if (metaData.isAutoIncrement(i)) {
				continue;
			}
			if (columns.length() > 0) {
				columns.append(", ");
				marks.append(", ");
			}
			columns.append(metaData.getColumnName(i));
			marks.append("?");
		}
		return new StringBuilder("INSERT INTO ").append(tableName).append(" (").append(columns)
				.append(") VALUES (").append(marks).append(")").toString();
	}

	public String getSqlForUpdate(String... updateFields) throws SQLException {
		StringBuilder sets = new StringBuilder();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			String columnName = metaData.getColumnName(i);
			// A field matches a column with or without its underscores, ignoring case, so userName
			// selects user_name. Columns follow table order, not argument order, and if no field
			// matches, the SET list stays empty.
			if (DalrevioUtils.isContainsFields(updateFields, columnName) == false) {
				continue;
			}
			if (sets.length() > 0) {
				sets.append(", ");
			}
			sets.append(columnName).append(" = ?");
		}
		return new StringBuilder("UPDATE ").append(tableName).append(" SET ").append(sets)
				.append(" WHERE ").append(primaryKey).append(" = ?").toString();
	}

	public String getSqlForDelete() {
		return "DELETE FROM " + tableName + " WHERE " + primaryKey + " = ?";
	}

	public String getSqlForLastInsertID() {
		return "SELECT LAST_INSERT_ID()";
	}

	public String toString() {
		return tableName;
	}

	private String getWhere(String condition) {
		// A null or blank condition adds nothing, so counts and lists then cover the whole table.
		return (condition == null || condition.trim().length() == 0) ? "" : " WHERE " + condition;
	}

	private String getLimit(int pageNo, int numPerPage) {
		// pageNo counts from 1. Page 2 at 2 per page gives offset (2-1)*2 = 2, so LIMIT 2, 2
		// returns the third and fourth rows.
		return " LIMIT " + (pageNo - 1) * numPerPage + ", " + numPerPage;
	}
}
