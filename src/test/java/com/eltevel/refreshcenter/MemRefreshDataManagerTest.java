/*
 * Drives MemRefreshDataManager directly and reads its timeQueue and timeIndex to check deletion by
 * time and the key limit on queries.
 */
package com.eltevel.refreshcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemRefreshDataManagerTest {

	@Test
	public void deleteDropsBucketsBeforeTime() {
		MemRefreshDataManager manager = new MemRefreshDataManager();
		manager.dealUpdate(RefreshCenterConstants.OP_TYPE_UPDATE, "users", "alice");
		manager.dealUpdate(RefreshCenterConstants.OP_TYPE_DELETE, "users", "alice");
		manager.dealUpdate(RefreshCenterConstants.OP_TYPE_ADD, "orders", "order-1");

		// Passing the first bucket's own time deletes nothing, so only buckets strictly earlier
		// are dropped, and alice is still found.
		assertEquals(0, manager.deleteUpdateData(manager.timeQueue.getFirst().intValue()));
		assertEquals(1, manager.getUpdate("users", 0).keys.size());

		// One past the last bucket removes every operation: two on users plus one on orders gives
		// 3, so operations are counted, not distinct keys.
		assertEquals(3, manager.deleteUpdateData(manager.timeQueue.getLast().intValue() + 1));
		assertTrue(manager.getUpdate("users", 0).keys.isEmpty());
		assertTrue(manager.logInfo().startsWith("totalOperateCount:0"));
	}

	@Test
	public void queryStopsBeforeMaxKeyCount() {
		MemRefreshDataManager manager = new MemRefreshDataManager();
		manager.dealUpdate(RefreshCenterConstants.OP_TYPE_UPDATE, "users", "first");
		// The big bucket sits one unit after the bucket the first dealUpdate made, so it comes
		// next in time order.
		long next = manager.timeQueue.getFirst() + 1;
		MemRefreshDataManager.TimeOperate big = new MemRefreshDataManager.TimeOperate();
		for (int i = 0; i <= RefreshCenterConstants.MAX_QUERY_KEY_COUNT; i++) {
			UpdateOperate op = new UpdateOperate();
			op.setKey("user" + i);
			big.addOperate("users", op);
		}
		// The bucket goes into timeIndex and its time onto the end of timeQueue.
		manager.timeIndex.put(next, big);
		manager.timeQueue.add(next);

		QueryUpdateResult result = manager.getUpdate("users", 0);
		// Adding the next bucket's MAX+1 keys would pass the limit, so the query stops after
		// "first" and returns that bucket's time to resume from.
		assertEquals(1, result.keys.size());
		assertEquals(next, result.time);

		// 一个时间段就超过最大数量时整段返回, 下次查询才能越过它
		result = manager.getUpdate("users", next);
		assertEquals(RefreshCenterConstants.MAX_QUERY_KEY_COUNT + 1, result.keys.size());
		assertEquals(0, result.time);
	}
}
