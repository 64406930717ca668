/*
 * Keeps cache update events in memory, grouped into ten-second buckets keyed by epoch milliseconds
 * divided by 10000. timeQueue holds bucket keys in creation order, and timeIndex maps each key to
 * that bucket's per-cache operation sets; the two must always be changed together. The public
 * mutating and query methods are synchronized, so writers, queries and purges share one lock.
 * Queries walk buckets from a given key onward, and purges drop buckets older than a cutoff.
 */
package com.eltevel.refreshcenter;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class MemRefreshDataManager implements RefreshDataManager {
	private static Logger logger = Logger.getLogger(MemRefreshDataManager.class);

	/**
	 * Keys come from the clock and are appended only when new, so this list ascends as long as the
	 * clock does not go backwards; deleteUpdateData stops at the first key that is not older and
	 * relies on that order.
	 */
	LinkedList<Long> timeQueue = new LinkedList<Long>();

	TreeMap<Long, TimeOperate> timeIndex = new TreeMap<Long, TimeOperate>();

	int totalOperateCount = 0;

	/**
	 * Operations of one bucket, grouped by cache name, each in a sorted set ordered by
	 * UpdateOperate's own comparison.
	 */
	static class TimeOperate {
		private TreeMap<String, TreeSet<UpdateOperate>> operates = new TreeMap<String, TreeSet<UpdateOperate>>();

		void addOperate(String cacheName, UpdateOperate op) {
			TreeSet<UpdateOperate> opSet = operates.get(cacheName);
			if (opSet == null) {
				opSet = new TreeSet<UpdateOperate>();
				operates.put(cacheName, opSet);
			}
			opSet.add(op);
		}

		TreeSet<UpdateOperate> getOperates(String cacheName) {
			return operates.get(cacheName);
		}

		/**
		 * Sums the set sizes over all cache names in this bucket.
		 */
		int getSize() {
			Iterator<String> ite = operates.keySet().iterator();
			int size = 0;
			while (ite.hasNext()) {
				TreeSet<UpdateOperate> ops = operates.get(ite.next());
				size += ops.size();
			}
			return size;
		}
	}

	private void addUpdate(int opType, String cacheName, Object key) {
		Date now = new Date();
		// Example: 1,700,000,012,345 ms gives bucket 170,000,001, and every call within the same
		// ten seconds shares it.
		long time = now.getTime() / 10000;
		TimeOperate timeOperate = timeIndex.get(time);
		if (timeOperate == null) {
			timeOperate = new TimeOperate();
			timeIndex.put(time, timeOperate);
			timeQueue.add(time);
		}

		UpdateOperate operate = new UpdateOperate();
		operate.key = key;
		operate.opType = opType;

		timeOperate.addOperate(cacheName, operate);
	}

	public synchronized void dealUpdate(int opType, String cacheName, Object key) {
		this.addUpdate(opType, cacheName, key);
		totalOperateCount++;
	}

	/**
	 * time is compared against bucket keys, so it must be in the same ten-second units. Example:
	 * with buckets 5, 6 and 7, time 7 removes 5 and 6 and returns their operation count.
	 */
	public synchronized int deleteUpdateData(int time) {
		int delCount = 0;
		while (true) {
			if (timeQueue.size() == 0) {
				break;
			}

			Long tmpTime = timeQueue.getFirst();
			logger.info("" + tmpTime + " " + time);
			if (tmpTime >= time) {
				break;
			}
			TimeOperate timeOperate = timeIndex.get(tmpTime);
			delCount += timeOperate.getSize();
			timeQueue.removeFirst();
			timeIndex.remove(tmpTime);
		}
		totalOperateCount -= delCount;
		return delCount;
	}

	public synchronized QueryUpdateResult getUpdate(String cacheName, long time) {
		Set<Object> retKeys = new TreeSet<Object>();
		QueryUpdateResult result = new QueryUpdateResult();
		result.keys = retKeys;

		Iterator<Long> timeIte = timeQueue.iterator();

		while (timeIte.hasNext()) {
			Long tmpTime = timeIte.next();
			// Buckets older than the requested key are skipped; the requested bucket itself is
			// included.
			if (tmpTime < time) {
				continue;
			}
			TimeOperate timeOperate = timeIndex.get(tmpTime);
			TreeSet<UpdateOperate> operates = timeOperate.operates.get(cacheName);
			if (operates == null) {
				continue;
			}

			// 如果已有数据，且加入这些数据之后会大于最大查询KEY数量，那么跳出
			if (retKeys.size() > 0 && operates.size() + retKeys.size() > RefreshCenterConstants.MAX_QUERY_KEY_COUNT) {
				result.time = tmpTime;
				break;
			}

			Iterator<UpdateOperate> operateIte = operates.iterator();
			while (operateIte.hasNext()) {
				UpdateOperate op = operateIte.next();
				// Keys go into a TreeSet, so a key repeated across buckets appears once and keys
				// must be mutually comparable.
				retKeys.add(op.key);
			}
		}

		return result;
	}

	/**
	 * Logs the three counters and returns them concatenated with no separators.
	 */
	public String logInfo() {
		StringBuffer buf = new StringBuffer();
		buf.append("totalOperateCount:" + totalOperateCount);
		buf.append("timeQueue.size():" + timeQueue.size());
		buf.append("timeIndex.size():" + timeIndex.size());
		String info = buf.toString();
		logger.info(info);
		return info;
	}
}
