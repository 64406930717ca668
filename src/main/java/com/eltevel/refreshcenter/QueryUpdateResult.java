/*
 * Holds the keys a query found and the time where it stopped; time stays 0 unless the key limit
 * cut the query short.
 */
package com.eltevel.refreshcenter;

import java.util.Set;
import java.util.TreeSet;

/**
 * 查询更新信息的结果
 */
public class QueryUpdateResult {
	/**
	 * 超过最大查询键值数量时截止的时间(单位10秒)，否则为0
	 */
	long time;

	Set<Object> keys = new TreeSet<Object>();

	public long getTime() {
		return time;
	}

	public Set<Object> getKeys() {
		return keys;
	}
}
