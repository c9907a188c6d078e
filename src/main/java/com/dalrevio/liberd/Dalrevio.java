/*
 * Provides one JDBC helper per data-source key, built on Spring's JdbcTemplate, that maps table
 * rows to JavaBeans and back through reflection on getters and a table description from
 * TablesUtil. Read methods take SQL built from that description or supplied by the caller, bind
 * values by position, and hand each row to DalrevioUtils.fillBean. Write methods pair the table's
 * metadata columns with getters to bind insert and update parameters. Methods that accept a
 * DalrevioTransaction use its connection, leave it open and do not commit it; otherwise they take
 * a connection from the data source, commit it if it is not in auto-commit mode, and close it.
 * Callers obtain instances only through getInstance, since the constructor is private.
 */
package com.dalrevio.liberd;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class Dalrevio extends JdbcTemplate {
	/**
	 * Cache of one instance per data-source key, shared by all threads; entries are added in
	 * getInstance and never removed.
	 */
	private static Map<String, Dalrevio> instanceMap = new ConcurrentHashMap<String, Dalrevio>();
	private static final Log logger = LogFactory.getLog(Dalrevio.class);
	/**
	 * Read once when the class loads, so changing the log level later does not switch these debug
	 * messages on or off.
	 */
	final static boolean isDebug = logger.isDebugEnabled();

	/**
	 * Field initializers run after the super constructor returns, so this holds the data source
	 * that was just passed to JdbcTemplate; every query below takes its connections from it.
	 */
	private DataSource ds = this.getDataSource();

	public static final String DEFAULT_DS_KEY = "dbcnf";

	/**
	 * Private, so getInstance is the only way to create one; the key is resolved to a data source
	 * by DatasourceMgr before JdbcTemplate is set up.
	 */
	private Dalrevio(String datasourceKey) {
		super(DatasourceMgr.getDataSource(datasourceKey));

		if (isDebug) {
			logger.debug(new StringBuilder(
					"When create new Dalrevio set ds as: ").append(ds).toString());
		}
	}

	public static Dalrevio getInstance() {
		return getInstance(DEFAULT_DS_KEY);
	}

	/**
	 * A null key falls back to DEFAULT_DS_KEY, so getInstance(null) and getInstance() return the
	 * same object.
	 */
	public static Dalrevio getInstance(String datasourceKey) {
		if (datasourceKey == null) {
			datasourceKey = DEFAULT_DS_KEY;
		}
		Dalrevio dalrevio = instanceMap.get(datasourceKey);

		if (dalrevio != null) {
			return dalrevio;
		}

		// Double-checked creation keeps one instance per key. If construction fails, the error is
		// thrown and nothing is cached, so the next call tries again.
		synchronized (instanceMap) {
			if (instanceMap.get(datasourceKey) == null) {
				Dalrevio dalrevioNew = null;
				try {
					dalrevioNew = new Dalrevio(datasourceKey);
				} catch(Exception e) {
					throw new IllegalStateException("Can not create Dalrevio for key: " + datasourceKey, e);
				}

				instanceMap.put(datasourceKey, dalrevioNew);
			}
		}

		// Reads the map again rather than returning dalrevioNew, so a thread that lost the race
		// gets the instance another thread stored.
		return instanceMap.get(datasourceKey);
	}

	/**
	 * Runs the table's own last-insert-id SQL on the caller's connection, which must be the one
	 * that did the insert; returns the first column of the first row as an int, or 0 when there is
	 * no row.
	 */
	public int getLastInsertId(Connection conn, DalrevioTable table,
			DalrevioTransaction tsc) throws SQLException {
		int id = 0;

		Statement stmt = conn.createStatement();

		String sql = table.getSqlForLastInsertID();

		if (isDebug) {
			logger.debug(new StringBuilder("getLastInsertId with SQL:")
					.append(sql).toString());
		}

		ResultSet rs = stmt.executeQuery(sql);
		// With no transaction, a connection that is not in auto-commit mode is committed here;
		// inside a transaction the commit is left to the caller.
		if (tsc == null) {
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		}
		if (rs.next()) {
			id = rs.getInt(1);
		}

		if (rs != null) {
			rs.close();
		}
		stmt.close();
		return id;
	}

	/**
	 * @param beanClass
	 * @param numPerPage
	 * @param pageNo
	 * @return
	 * @throws SQLException
	 */
	public <T> List<T> getEntityList(Class<T> beanClass, int pageNo,
			int numPerPage) throws SQLException {
		// The table description builds the paged SELECT, and no values are bound, so the resulting
		// SQL is run exactly as generated.
		return getEntityList(TablesUtil.getInstance().getTable(beanClass)
				.getSql(pageNo, numPerPage), beanClass);
	}

	/**
	 * 限制select后面的内容如 "uid=1000 and user_type=:user_type"时使用 :user_type 替代变量值<br/>
	 * 防止注入攻击
	 * @throws SQLException 
	 */
	public <T> List<T> getEntityListWithCondition(final String condition,
			final Class<T> beanClass, final int pageNo, final int numPerPage) throws SQLException {
		// The condition is placed into the table's SELECT by getSqlWithCondition and nothing is
		// bound afterwards, so the condition must not leave any ? placeholders waiting for values.
		return getEntityList(TablesUtil.getInstance().getTable(beanClass)
				.getSqlWithCondition(condition, pageNo, numPerPage), beanClass);
	}

	/**
	 * count查询，如果condition为NULL或者空字符串，使用表名称@TableName注解的值<br/>
	 * 正常的SQL查询不支持GROUP BY ，因为会产生误解，不知道是整体COUNT还是分组COUNT
	 * @param condition
	 * @param beanClass
	 * @return
	 * @throws SQLException
	 */
	public int countEntityListWithCondition(String condition,
			final Class<?> beanClass) throws SQLException {
		// Delegates with null values, so the count query runs with no bound parameters.
		return countEntityListWithCondition(condition, null, beanClass); 
	}

	/**
	 * 限制select后面的内容如 "uid=1000 and user_type=:user_type"时使用 :user_type 替代变量值<br/>
	 * 防止注入攻击
	 * @throws SQLException 
	 */
	public <T> List<T> getEntityListWithCondition(String condition,
			final Class<T> beanClass) throws SQLException {
		return getEntityList(TablesUtil.getInstance().getTable(beanClass)
				.getSqlWithCondition(condition), beanClass);
	}

	public <T> List<T> getEntityListWithCondition(String condition,
			Object[] values, final Class<T> beanClass, int pageNo,
			int numPerPage) throws SQLException {
		// Unlike the overloads above, values are bound in order to the placeholders in condition,
		// e.g. condition "uid=? and age>?" with values {1000, 18}.
		return getEntityListBase(beanClass, TablesUtil.getInstance()
				.getTable(beanClass).getSqlWithCondition(condition, pageNo,
						numPerPage), values);
	}

	public int countEntityListWithCondition(String condition, Object[] values,
			final Class<?> beanClass) throws SQLException {
		// getSqlForCount wraps the condition in a COUNT query for this table, and
		// countEntityListBase turns the single result into an int.
		return countEntityListBase(TablesUtil.getInstance().getTable(beanClass)
				.getSqlForCount(condition), values);
	}
	
	public int countEntityListWithSql(String sql, Object[] values) throws SQLException {
		 return countEntityListBase(sql, values);
	}

	public <T> List<T> getEntityListWithCondition(String condition,
			Object[] values, final Class<T> beanClass) throws SQLException {
		return getEntityListBase(beanClass, TablesUtil.getInstance()
				.getTable(beanClass).getSqlWithCondition(condition), values);
	}

	/**
	 * 获取唯一Object
	 * @param table
	 * @param primaryKeyValue
	 * @param beanClass 
	 * @return
	 * @throws SQLException 
	 */
	private <T> T getEntity(DalrevioTable table, Class<T> beanClass, Object primaryKeyValue,
			DalrevioTransaction tsc) throws SQLException {
		// Uses the table's unique-row SQL with the key as its only parameter; when tsc is given
		// the lookup runs on the transaction's connection, so it can see rows that transaction has
		// not yet committed.
		return getEntityBase(beanClass, table.getSqlForUnique(),
				new Object[] { primaryKeyValue }, tsc);
	}

	/**
	 * 通过主键获取Object
	 */
	public <T> T getEntity(Class<T> beanClass, Object primaryKeyValue)
			throws SQLException {
		// Runs through the String-SQL overload, which never uses a transaction connection.
		return getEntity(TablesUtil.getInstance().getTable(beanClass)
				.getSqlForUnique(), beanClass, primaryKeyValue);
	}
	
	
	/**
	 * 通过指定字段获取Object
	 */
	public <T> T getEntity(Class<T> beanClass, String specField, Object fieldValue)
			throws SQLException {
		// Same as the key lookup, but the WHERE clause targets specField, so fieldValue is bound
		// to that column instead of the primary key.
		return getEntity(TablesUtil.getInstance().getTable(beanClass)
				.getSqlForUniqueSpec(specField), beanClass, fieldValue);
	}	


	public <T> T getEntityWithCondition(Class<T> beanClass,
			String condition, Object[] values) throws SQLException {
		// Only the first matching row is turned into a bean; null comes back when nothing matches.
		return getEntityBase(beanClass, TablesUtil.getInstance().getTable(
				beanClass).getSqlWithCondition(condition), values, null);
	}

	public <T> List<T> getEntityList(Class<T> beanClass)
			throws SQLException {
		return getEntityList(TablesUtil.getInstance().getTable(beanClass)
				.getSql(), beanClass);
	}

	public <T> List<T> getEntityList(String strSql, Class<T> beanClass)
			throws SQLException {
		// Passes null values, so strSql must be complete with no ? placeholders.
		return getEntityListBase(beanClass, strSql, null);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getEntityListBase(Class<T> beanClass, String strSql,
			Object[] values) throws SQLException {
		// Start time for the debug message that reports how long the query took.
		long dt = System.currentTimeMillis();

		if (logger.isDebugEnabled()) {
			logger.debug(strSql);
		}

		// Collected rows; an empty list becomes null on return.
		List<T> list = new ArrayList<T>();

		Connection conn = ds.getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(strSql);
			// Every value is bound, nulls included, so values[k] always lands on placeholder k+1.
			if (values != null && values.length > 0) {
				int i = 1;
				for (Object value : values) {
					pstmt.setObject(i, value);
					i++;
				}
			}
			rs = pstmt.executeQuery();
			// The commit happens right after the query, before rows are read; the result set is
			// still open and is read afterwards.
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			while (rs.next()) {
				// Each row gets a new bean from the no-argument constructor; a class without one
				// makes newInstance fail, and the query fails with DalrevioException.
				Object bean = beanClass.newInstance();
				if (bean == null) {
					continue;
				}

				// getDeclaredMethods returns only methods declared on the bean's own class, so
				// setters inherited from a superclass are not passed to fillBean.
				Method[] methods = bean.getClass().getDeclaredMethods();

				DalrevioUtils.fillBean(bean, rs, methods);

				list.add((T) bean);
			}
		} catch (Exception e) {
			// Any failure, including reflection errors, is wrapped with the SQL text for context;
			// SQLExceptions are wrapped too.
			throw new DalrevioException("getEntityList failed: " + strSql, e);
		} finally {
			if (rs != null)
				rs.close();
			if (pstmt != null)
				pstmt.close();
			if (conn != null)
				conn.close();
		}

		if (isDebug) {
			logger.debug(new StringBuilder("getEntityList cost time: ").append(
					(System.currentTimeMillis() - dt)).toString());
		}

		// An empty result returns null, not an empty list. A failed query throws.
		return list.size() == 0 ? null : list;
	}

	public List<Object> getObjectList(String strSql, Object[] values)
			throws SQLException {
		long dt = System.currentTimeMillis();

		if (logger.isDebugEnabled()) {
			logger.debug(strSql);
		}

		List<Object> list = new ArrayList<Object>();

		Connection conn = ds.getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(strSql);
			if (values != null && values.length > 0) {
				int i = 1;
				for (Object value : values) {
					pstmt.setObject(i, value);
					i++;
				}
			}
			rs = pstmt.executeQuery();
			if (!conn.getAutoCommit()) {
				conn.commit();
			}

			// The query must return exactly one column. Otherwise the method throws.
			if (rs.getMetaData().getColumnCount() != 1) {
				throw new DalrevioException(
						"Expect one field returned,but current is:"
								+ rs.getMetaData().getColumnCount());
			}
			while (rs.next()) {
				// Each row contributes only its first column, giving a flat list of scalar values.
				list.add(rs.getObject(1));
			}
		} catch (Exception e) {
			throw new DalrevioException("getObjectList failed: " + strSql, e);
		} finally {
			if (rs != null)
				rs.close();
			if (pstmt != null)
				pstmt.close();
			if (conn != null)
				conn.close();
		}

		if (isDebug) {
			logger.debug(new StringBuilder("getObjectList cost time: ").append(
					(System.currentTimeMillis() - dt)).toString());
		}

		// Like the entity lists, no rows yields null.
		return list.size() == 0 ? null : list;
	}

	public List<Object[]> getObjectArrayList(String strSql, Object[] values)
			throws SQLException {
		long dt = System.currentTimeMillis();

		if (logger.isDebugEnabled()) {
			logger.debug(strSql);
		}

		List<Object[]> list = new ArrayList<Object[]>();

		Connection conn = ds.getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(strSql);
			if (values != null && values.length > 0) {
				int i = 1;
				for (Object value : values) {
					pstmt.setObject(i, value);
					i++;
				}
			}
			rs = pstmt.executeQuery();
			if (!conn.getAutoCommit()) {
				conn.commit();
			}

			while (rs.next()) {
				// The array is sized from the result's column count, so a SELECT a, b, c yields
				// one three-element array per row, indexed from 0 while JDBC columns start at 1.
				Object[] objArray = new Object[rs.getMetaData().getColumnCount()];
				for (int index = 0; index < rs.getMetaData()
						.getColumnCount(); index++) {
					objArray[index] = rs.getObject(index + 1);
				}

				list.add(objArray);
			}
		} catch (Exception e) {
			throw new DalrevioException("getObjectArrayList failed: " + strSql, e);
		} finally {
			if (rs != null)
				rs.close();
			if (pstmt != null)
				pstmt.close();
			if (conn != null)
				conn.close();
		}

		if (isDebug) {
			logger.debug(new StringBuilder("getObjectArrayList cost time: ")
					.append((System.currentTimeMillis() - dt)).toString());
		}

		// Empty results yield null. Failures throw.
		return list.size() == 0 ? null : list;
	}

	public <T> List<T> getEntityListCustomized(Class<T> beanClass,
			String strSql, Object[] values) throws SQLException {
		// A thin alias of getEntityListBase for caller-written SQL with bound values.
		return getEntityListBase(beanClass, strSql, values);
	}

	private int countEntityListBase(String strSql, Object[] values) throws SQLException {
		// Counts come back through getInt, so a SQL NULL count, or no row at all, reads as 0.
		Integer count = getSingleValueBySql(strSql, values, Integer.class);
		return count == null ? 0 : count;
	}

	/**
	 * 直接执行SQL语句对pojo进行查询
	 */
	public <T> T getEntity(String strSql, Class<T> beanClass)
			throws SQLException {
		// Passes a null key, which getEntityBase skips when binding, so strSql runs with no
		// parameters.
		return getEntity(strSql, beanClass, null);
	}

	/**
	 * @param strSql
	 * @param beanClass
	 * @param primaryKeyValue 可能是update-only-this-field的值
	 * @return
	 * @throws SQLException
	 */
	private <T> T getEntity(String strSql, Class<T> beanClass,
			Object primaryKeyValue) throws SQLException {
		// The key is wrapped as the only value; a null key leaves every placeholder unbound.
		return getEntityBase(beanClass, strSql, new Object[] { primaryKeyValue }, null);
	}

	private <T> T getEntityBase(Class<T> beanClass, String strSql,
			Object[] values, DalrevioTransaction tsc) throws SQLException {

		// A transaction's connection is borrowed and stays open; otherwise a fresh connection is
		// opened here and closed in the finally block.
		Connection conn = ((tsc == null) ? ds.getConnection() : (tsc.getConn()));
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		T bean = null;
		try {
			if (isDebug) {
				logger.debug(new StringBuilder("getEntityBase with SQL:'")
						.append(strSql).append("'").toString());
			}

			pstmt = conn.prepareStatement(strSql);
			if (values != null && values.length > 0) {
				int i = 1;
				for (Object value : values) {
					// Null values are skipped without advancing the placeholder index, so values
					// {5, null, 7} bind 5 to placeholder 1 and 7 to placeholder 2, unlike the list
					// methods, which bind nulls in place.
					if (value != null) {
						pstmt.setObject(i, value);
						i++;
					}
				}
			}
			rs = pstmt.executeQuery();
			if (tsc == null && !conn.getAutoCommit()) {
				conn.commit();
			}

			// Only the first row is read; any further rows are ignored and the bean stays null
			// when there are none.
			if (rs.next()) {
				bean = beanClass.newInstance();

				Method[] methods = bean.getClass().getDeclaredMethods();

				DalrevioUtils.fillBean(bean, rs, methods);
			}
		} catch (Exception e) {
			throw new DalrevioException("getEntity failed: " + strSql, e);
		} finally {
			if (rs != null)
				rs.close();
			if (pstmt != null)
				pstmt.close();
			// The connection is closed only when it was opened here, never when it belongs to the
			// transaction.
			if (conn != null && tsc == null)
				conn.close();
		}

		return bean;
	}

	/**
	 * 使用自定义SQL获取单个对象
	 */
	public <T> T getEntityCustomized(Class<T> beanClass, String strSql,
			Object[] values) throws SQLException {
		return getEntityBase(beanClass, strSql, values, null);
	}

	/**************************************Save保存功能Begin***********************************************/
	/**
	 * notice: (1). autoIncrement field should be Integer type
	 */
	@SuppressWarnings("unchecked")
	private <T> T saveEntity(DalrevioTable table, T entity, DalrevioTransaction tsc) throws Exception {
		// For each table column that is not auto-increment, the getter is found by name, its value
		// is bound to the insert's next placeholder, and a column with no getter gets null. After
		// the insert, the new id is read on the same connection and the row is loaded again by
		// that id.
		Method[] methods = entity.getClass().getDeclaredMethods();
		Connection conn = ((tsc == null) ? ds.getConnection() : (tsc.getConn()));
		// The statement is prepared before the try, so a failure here propagates unwrapped and the
		// connection opened just above is not closed by the finally block.
		PreparedStatement pstmt = conn.prepareStatement(table.getSqlForInsert());
		int lastInsertId = 0;

		try {
			int index = 0;
			// Metadata columns start at 1; index counts only bound columns, so with columns id
			// (auto-increment), user_name and age, user_name goes to placeholder 1 and age to
			// placeholder 2. This relies on the insert SQL listing the non-auto-increment columns
			// in the same order.
			for (int i = 1; i <= table.getMetaData().getColumnCount(); i++) {
				String columnName = table.getMetaData().getColumnName(i);
				// auto-increment columns are not set
				if (table.getMetaData().isAutoIncrement(i) == true)
					continue;

				index++;

				// Getter names are compared case-insensitively both as written and without
				// underscores, so column user_name matches getUser_name or getUserName.
				String columnNameNoUnderscore = columnName.replace("_", "");
				boolean isSet = false;
				for (Method m : methods) {
					if ((m.getName().equalsIgnoreCase("get" + columnName))
							|| (m.getName().equalsIgnoreCase("get" + columnNameNoUnderscore))) {
						pstmt.setObject(index, m.invoke(entity));
						isSet = true;
						break;
					}
				}

				if (isSet == false) {
					if (isDebug) {
						logger.debug(table + "set default value null for: " + columnName);
					}
					pstmt.setObject(index, null);
				}
			}

			pstmt.execute();
			if (tsc == null) {
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
			}

			// Must run on the insert's connection and before that connection is closed below.
			lastInsertId = getLastInsertId(conn, table, tsc);
		} catch (Exception e) {
			throw new DalrevioException("对象保存失败.", e);
		} finally {
			if (pstmt != null)
				pstmt.close();
			if ((tsc == null) && (conn != null))
				conn.close();
		}

		// Re-reads the row by the new id, on the transaction's connection when there is one, so the
		// caller gets a fresh object loaded from the table rather than the one passed in.
		entity = (T) this.getEntity(table, entity.getClass(), lastInsertId, tsc);
		return entity;
	}

	public <T> T saveEntity(T entity, DalrevioTransaction tsc) throws Exception {
		// The table description is looked up from the entity's runtime class, not a declared type.
		return saveEntity(TablesUtil.getInstance().getTable(entity.getClass()), entity, tsc);
	}

	public <T> T saveEntity(T entity) throws Exception {
		return saveEntity(entity, null);
	}
	
	/**
	 * 注意： <br/>
	 * (1). 如果有主键自增的需求，不适合使用此批量插入<br/>
	 * (2). 每个实体类必须拥有有效的注解，比如表名、主键等。<br/>
	 * （3）不适用于无正反馈的插入，以及预期比较大的列表<br/>
	 */
	public <T> List<T> saveEntityList(List<T> entities) throws Exception {
		// Each entity is saved on its own connection and committed separately, so a failure
		// partway leaves the earlier rows saved and propagates the exception.
		List<T> list = new ArrayList<T>();
		for (T entity : entities) {
			list.add(saveEntity(entity, null));
		}
		return list;
	}
	/**************************************Save保存功能End***********************************************/

	/**************************************Update功能Begin***********************************************/
	/**
	 * notice: (1). primary key should be set value in T entity. if it is
	 * autoIncrement, PrimaryKey+AutoIncrement
	 */
	private <T> T updateEntity(DalrevioTable table, T entity, DalrevioTransaction tsc,
			String... updateFields) throws DalrevioException, SQLException {
		// Binds the getter values of the columns accepted for updateFields, in metadata order, to
		// the SET placeholders, then binds the primary key last for the WHERE clause. The passed
		// entity is returned as is, not reloaded.
		Method[] methods = entity.getClass().getDeclaredMethods();

		Connection conn = ((tsc == null) ? ds.getConnection() : (tsc.getConn()));
		PreparedStatement pstmt = null;

		try {
			pstmt = conn.prepareStatement(table.getSqlForUpdate(updateFields));

			int index = 0;
			for (int i = 1; i <= table.getMetaData().getColumnCount(); i++) {
				String columnName = table.getMetaData().getColumnName(i);

				String columnNameNoUnderscore = columnName.replace("_", "");

				// Columns not accepted by DalrevioUtils.isContainsFields for updateFields are
				// skipped and do not consume a placeholder.
				if (DalrevioUtils.isContainsFields(updateFields, columnName) == false) {
					continue;
				}

				index++;
				boolean isSet = false;
				for (Method m : methods) {
					// Besides the plain and underscore-free forms, the table's field alias for the
					// column is also accepted as a getter name.
					if (m.getName().equalsIgnoreCase(new StringBuilder().append("get").append(columnName).toString())
							|| m.getName().equalsIgnoreCase(new StringBuilder().append("get").append(columnNameNoUnderscore).toString())
							|| m.getName().equalsIgnoreCase(new StringBuilder().append("get").append(table.getFieldAlias(columnName)).toString())) {
						pstmt.setObject(index, m.invoke(entity));

						if (isDebug) {
							logger.debug(new StringBuilder().append(index).append(", ").append(m.invoke(entity)).append(", ").append(m.getName()).toString());
						}

						isSet = true;
						break;
					}
				}

				if (isSet == false) {
					if (isDebug) {
						logger.debug(table + "set default value null for: " + columnName);
					}
					pstmt.setObject(index, null);
				}
			}

			// If nothing was bound the update is refused; this exception is caught by the catch
			// below and wrapped again.
			if (index == 0) {
				throw new DalrevioException("对象更新失败：至少指定一个需要更新的字段.");
			}

			// need to set primary value at last
			for (Method m : methods) {
				// The key getter is matched by the key column without underscores or by its alias;
				// its value becomes the placeholder after all SET values, e.g. placeholder 3 when
				// two fields are updated.
				if (m.getName().equalsIgnoreCase(new StringBuilder().append("get").append(table.getPrimaryKey().replace("_", "")).toString()) // first as Camel Case
						|| m.getName().equalsIgnoreCase(new StringBuilder().append("get").append(table.getPrimaryKeyAlias()).toString())) {
					index++;
					pstmt.setObject(index, m.invoke(entity));

					if (isDebug) {
						logger.debug(new StringBuilder().append("primary key:").append(m.invoke(entity)).toString());
					}

					break;
				}
			}

			pstmt.execute();

			// Commits only when no transaction is given; a transaction's changes wait for the
			// caller.
			if (tsc == null && !conn.getAutoCommit()) {
				conn.commit();
			}

			return entity;
		} catch (Exception e) {
			throw new DalrevioException("对象更新失败.", e);
		} finally {
			// Errors while closing are printed and swallowed, so they never replace the method's
			// result or its exception.
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}

			if (conn != null && tsc == null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public <T> T updateEntity(T entity, DalrevioTransaction tsc,
			String... updateFields) throws Exception {
		return updateEntity(TablesUtil.getInstance().getTable(
				entity.getClass()), entity, tsc, updateFields);
	}

	public <T> T updateEntity(T entity,
			String... updateFields) throws Exception {
		return updateEntity(entity, null, updateFields);
	}


	/**************************************Delete功能Begin***********************************************/
	private boolean deleteEntity(DalrevioTable table, Object primaryKeyValue, DalrevioTransaction tsc) throws SQLException {
		// Existence is checked first, on the transaction's connection when there is one. A
		// missing row returns false without running the delete.
		if (getEntity(table, Object.class, primaryKeyValue, tsc) == null) {
			// Object.class is used only to test whether a row exists; the object it returns is not
			// used.
			return false;
		}

		Connection conn = ((tsc == null) ? ds.getConnection() : (tsc.getConn()));
		// Prepared before the try, so a failure here propagates unwrapped and a freshly opened
		// connection is not closed.
		PreparedStatement pstmt = conn.prepareStatement(table.getSqlForDelete());

		try {
			if (isDebug) {
				logger.debug(new StringBuilder("delete entity primary key value = ").append(primaryKeyValue).toString());
			}
			pstmt.setObject(1, primaryKeyValue);
			pstmt.execute();
			if (tsc == null) {
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
			}
		} catch (Exception e) {
			throw new DalrevioException("对象删除失败.", e);
		} finally {
			if (pstmt != null)
				pstmt.close();
			if ((tsc == null) && (conn != null))
				conn.close();
		}
		return true;
	}

	/**
	 * find obj and delete it
	 * 
	 * @param entity
	 * @param tsc
	 * @return
	 * @throws Exception
	 */
	public boolean deleteEntity(Object entity, DalrevioTransaction tsc) throws Exception {
		// Finds the key by trying three getter names: the key column as written, the key column
		// without underscores, and the key alias. The first match supplies the value.
		Object value = null;
		DalrevioTable t = TablesUtil.getInstance().getTable(entity.getClass());

		String primaryKeyAlias = t.getPrimaryKeyAlias();
		Method[] ms = entity.getClass().getDeclaredMethods();

		for (Method m : ms) {
			if (m.getName().equalsIgnoreCase(new StringBuilder().append("get").append(t.getPrimaryKey()).toString()) 
					|| m.getName().equalsIgnoreCase(new StringBuilder().append("get").append(t.getPrimaryKey().replace("_", "")).toString())
					|| m.getName().equalsIgnoreCase(new StringBuilder().append("get").append(primaryKeyAlias).toString())) {
				value = m.invoke(entity);
				break;
			}
		}

		// Returns false without touching the database when no getter matches or the key value is
		// null.
		if (value == null) {
			return false;
		} else {
			return deleteEntity(t, value, tsc);
		}
	}

	public boolean deleteEntity(Object entity) throws Exception {
		return deleteEntity(entity, null);
	}

	/**************************************自定义SQL功能Begin***********************************************/
	/**
	 * 一般用于自定义SQL处理，主要是DELETE这种不支持的操作
	 */
	public boolean executeSql(String strSql, Object[] values, DalrevioTransaction tsc) throws Exception {
		Connection conn = ((tsc == null) ? ds.getConnection()
				: (tsc.getConn()));
		PreparedStatement pstmt = null;

		try {
			pstmt = conn.prepareStatement(strSql);
			int i = 1;
			for (Object value : values) {
				// NOT Support execute : " WHERE field = ?" ,values is NULL
				if (value == null) {
					continue;
				}

				pstmt.setObject(i, value);
				i++;
			}
			pstmt.execute();
			if (tsc == null) {
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (pstmt != null)
				pstmt.close();
			// Only a connection opened here is closed; a transaction's connection stays open for
			// the caller.
			if (tsc == null) {
				conn.close();
			}
		}

		return true;
	}
	
	public boolean executeSql(String strSql, Object[] values) throws Exception {
		return executeSql(strSql, values, null);
	}

	/**
	 * 获取单值从SQL中
	 */
	@SuppressWarnings("unchecked")
	public <T> T getSingleValueBySql(String strSql, Object[] values, Class<T> type) throws SQLException {
		// Reads the first column of the first row; the result is null when there is no row.
		long dt = System.currentTimeMillis();

		if (isDebug) {
			logger.debug(new StringBuilder(
					"getSingleValueBySql with SQL:'").append(strSql).append("'").toString());
		}

		Connection conn = ds.getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Stays null when the query returns no row.
		T ret = null;
		try {
			pstmt = conn.prepareStatement(strSql);
			if(values != null && values.length > 0){
				int i = 1;
				for (Object value : values) {
					pstmt.setObject(i, value);
					i++;
				}
			}
			rs = pstmt.executeQuery();
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			if (rs.next()) {
				// Only when the requested type's simple name is Integer is getInt used, which
				// turns SQL NULL into 0. Any other type gets the raw column object through an
				// unchecked cast, so a type mismatch shows up where the caller uses the value.
				if (type.getSimpleName().equals("Integer")) {
					ret = (T) ((Integer) rs.getInt(1));
				} else {
					ret = (T) rs.getObject(1);
				}
			}
		} catch (Exception e) {
			throw new DalrevioException("getSingleValueBySql failed: " + strSql, e);
		} finally {
			if (rs != null)
				rs.close();
			if (pstmt != null)
				pstmt.close();
			if (conn != null)
				conn.close();
		}

		if (isDebug) {
			logger.debug(new StringBuilder("getSingleValueBySql count cost time: ")
					.append((System.currentTimeMillis() - dt)).toString());
			logger.debug(new StringBuilder("getSingleValueBySql ret: ")
					.append(type.getSimpleName()).toString());
		}
		return ret;
	}

	public static void main(String[] args) throws Exception {
		// Creates the instance for this key, which resolves its data source through DatasourceMgr;
		// nothing else is done.
		getInstance("dalrevio.datasource.fm");
	}
}
