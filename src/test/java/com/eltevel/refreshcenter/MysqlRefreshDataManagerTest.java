/*
 * Runs MysqlRefreshDataManager against a real database and checks storing, querying by cache name
 * and since-time, and deleting by time.
 */
package com.eltevel.refreshcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 需要 MariaDB 中的 TBL_UPDATE_KEYS 表, .ci/run 启动并建立它
 */
public class MysqlRefreshDataManagerTest {

	@Test
	public void keepsUpdatesInTable() {
		// Connection settings come from system properties, with local defaults.
		DriverManagerDataSource ds = new DriverManagerDataSource(
				System.getProperty("refreshcenter.jdbc.url", "jdbc:mariadb://localhost:3306/refreshcenter"),
				System.getProperty("refreshcenter.jdbc.user", "refreshcenter"),
				System.getProperty("refreshcenter.jdbc.password", "refreshcenter"));
		MysqlRefreshDataManager manager = new MysqlRefreshDataManager(ds);
		// Clears all rows first, so earlier runs don't change the counts below.
		manager.deleteUpdateData(Integer.MAX_VALUE);

		// Query times are in seconds.
		long now = new Date().getTime() / 1000;
		manager.dealUpdate(RefreshCenterConstants.OP_TYPE_UPDATE, "users", "alice");
		manager.dealUpdate(RefreshCenterConstants.OP_TYPE_DELETE, "users", "alice");
		manager.dealUpdate(RefreshCenterConstants.OP_TYPE_ADD, "users", "bob");
		manager.dealUpdate(RefreshCenterConstants.OP_TYPE_ADD, "orders", "order-1");

		// alice is updated twice but appears once in the set; order-1 is under another cache name
		// and is not listed here.
		assertEquals(new TreeSet<Object>(Arrays.asList("alice", "bob")), manager.getUpdate("users", now - 10).keys);
		assertEquals(new TreeSet<Object>(Arrays.asList("order-1")), manager.getUpdate("orders", now - 10).keys);
		// A since-time 20 seconds ahead is later than every stored update.
		assertTrue(manager.getUpdate("users", now + 20).keys.isEmpty());

		// The argument is in 10-second units: with now=1000 it is 102, past the rows' unit of 100.
		// All four rows go, one per dealUpdate call.
		assertEquals(4, manager.deleteUpdateData((int) (now / 10 + 2)));
		assertTrue(manager.getUpdate("users", now - 10).keys.isEmpty());
	}
}
