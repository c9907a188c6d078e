/*
 * Loads settings from a classpath properties file named after the key, builds a DBCP pool from
 * them and caches the pool by key, so later calls share it.
 */
package com.dalrevio.liberd;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSourceFactory;

/**
 * One pooled DataSource per data source key, made from the classpath resource
 * "&lt;key&gt;.properties" on first use and shared afterwards.
 */
public class DatasourceMgr {
	private static Map<String, DataSource> dataSourceMap = new ConcurrentHashMap<String, DataSource>();

	/**
	 * Synchronized so that two first calls for one key cannot both build a pool.
	 */
	public static synchronized DataSource getDataSource(String datasourceKey) {
		DataSource ds = dataSourceMap.get(datasourceKey);

		if (ds != null) {
			return ds;
		}

		InputStream in = DatasourceMgr.class.getClassLoader().getResourceAsStream(datasourceKey + ".properties");
		if (in == null) {
			// A missing file gives IllegalArgumentException, while a load or build failure below
			// gives IllegalStateException with the cause.
			throw new IllegalArgumentException("No settings file for data source key: " + datasourceKey);
		}

		try {
			Properties props = new Properties();
			try {
				props.load(in);
			} finally {
				in.close();
			}
			ds = BasicDataSourceFactory.createDataSource(props);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create data source for key: " + datasourceKey, e);
		}

		// Only a pool that was built is cached, so after a failure the next call tries again.
		dataSourceMap.put(datasourceKey, ds);
		return ds;
	}
}
