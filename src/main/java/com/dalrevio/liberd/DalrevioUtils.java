package com.dalrevio.liberd;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * Matches bean methods to table columns: a column matches a name that equals it, with or without
 * its underscores, ignoring case.
 */
public class DalrevioUtils {

	public static boolean isContainsFields(String[] fields, String columnName) {
		String columnNameNoUnderscore = columnName.replace("_", "");
		for (String field : fields) {
			if (field.equalsIgnoreCase(columnName) || field.equalsIgnoreCase(columnNameNoUnderscore)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets each column of the current row through the bean's one-argument setter for it, reading
	 * the value as the setter's parameter type. Columns with no setter are skipped.
	 */
	public static void fillBean(Object bean, ResultSet rs, Method[] methods) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String columnName = md.getColumnLabel(i);
			String columnNameNoUnderscore = columnName.replace("_", "");
			for (Method m : methods) {
				if (m.getParameterTypes().length == 1
						&& (m.getName().equalsIgnoreCase("set" + columnName)
								|| m.getName().equalsIgnoreCase("set" + columnNameNoUnderscore))) {
					m.invoke(bean, rs.getObject(i, m.getParameterTypes()[0]));
					break;
				}
			}
		}
	}
}
