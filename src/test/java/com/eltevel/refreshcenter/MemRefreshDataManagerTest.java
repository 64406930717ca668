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

		assertEquals(0, manager.deleteUpdateData(manager.timeQueue.getFirst().intValue()));
		assertEquals(1, manager.getUpdate("users", 0).keys.size());

		assertEquals(3, manager.deleteUpdateData(manager.timeQueue.getLast().intValue() + 1));
		assertTrue(manager.getUpdate("users", 0).keys.isEmpty());
		assertTrue(manager.logInfo().startsWith("totalOperateCount:0"));
	}

	@Test
	public void queryStopsBeforeMaxKeyCount() {
		MemRefreshDataManager manager = new MemRefreshDataManager();
		for (int i = 0; i <= RefreshCenterConstants.MAX_QUERY_KEY_COUNT; i++) {
			manager.dealUpdate(RefreshCenterConstants.OP_TYPE_UPDATE, "users", "user" + i);
		}
		QueryUpdateResult result = manager.getUpdate("users", 0);
		assertTrue(result.keys.size() < RefreshCenterConstants.MAX_QUERY_KEY_COUNT);
		assertEquals((long) manager.timeQueue.getLast(), result.time);
	}
}
