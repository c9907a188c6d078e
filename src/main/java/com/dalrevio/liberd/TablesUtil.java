package com.dalrevio.liberd;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the DalrevioTable of each entity class from its @TableName once, reading the columns
 * through the default data source, and keeps it for later calls.
 */
public class TablesUtil {
	private static final TablesUtil instance = new TablesUtil();

	private Map<Class<?>, DalrevioTable> tableMap = new ConcurrentHashMap<Class<?>, DalrevioTable>();

	public static TablesUtil getInstance() {
		return instance;
	}

	public DalrevioTable getTable(Class<?> beanClass) throws SQLException {
		DalrevioTable table = tableMap.get(beanClass);

		if (table == null) {
			TableName tableName = beanClass.getAnnotation(TableName.class);
			table = new DalrevioTable(tableName.value(), tableName.primaryKey(),
					DatasourceMgr.getDataSource(Dalrevio.DEFAULT_DS_KEY));
			tableMap.put(beanClass, table);
		}

		return table;
	}
}
