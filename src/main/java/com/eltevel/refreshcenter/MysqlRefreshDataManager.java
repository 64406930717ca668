/*
 * Delegates storage of update events to a RefreshDataDAO built on the given DataSource, with one
 * DAO call per operation. getUpdate copies the DAO's key list into a sorted set, which drops
 * duplicates, and fills in only the keys of the result.
 */
package com.eltevel.refreshcenter;

import java.util.List;
import java.util.TreeSet;

import javax.sql.DataSource;

public class MysqlRefreshDataManager implements RefreshDataManager {

	RefreshDataDAO dao;

	public MysqlRefreshDataManager(DataSource ds) {
		dao = new RefreshDataDAO(ds);
	}

	public void dealUpdate(int opType, String cacheName, Object key) {
		// add update data
		dao.addUpdateData(opType, cacheName, key);
	}

	public int deleteUpdateData(int time) {
		return dao.deleteUpdateData(time);
	}

	public QueryUpdateResult getUpdate(String cacheName, long time) {
		List<String> keyList = dao.getUpdate(cacheName, time);
		TreeSet<Object> keys = new TreeSet<Object>();
		keys.addAll(keyList);

		QueryUpdateResult result = new QueryUpdateResult();
		result.keys = keys;
		return result;
	}

	/**
	 * This store does not support logInfo; callers get UnsupportedOperationException.
	 */
	public String logInfo() {
		throw new UnsupportedOperationException();
	}
}
