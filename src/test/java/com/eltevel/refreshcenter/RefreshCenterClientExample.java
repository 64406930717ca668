/*
 * Sends three updates through a started RefreshCenterClient, then asks the server which users keys
 * changed since start.
 */
package com.eltevel.refreshcenter;

import java.util.Date;

/**
 * 客户端示例: 参数是服务器的URL, 如 http://localhost:8080/refreshcenter
 */
public class RefreshCenterClientExample {

	public static void main(String[] args) throws Exception {
		// Taken in seconds before any update is sent, so the query below covers all of them.
		long startTime = new Date().getTime() / 1000;
		RefreshCenterClient client = new RefreshCenterClient(args[0]);
		client.setConnentSpeed(1);
		client.startUp();

		client.addUpdateData("users", "alice", RefreshCenterConstants.OP_TYPE_UPDATE);
		client.addUpdateData("users", "bob", RefreshCenterConstants.OP_TYPE_DELETE);
		client.addUpdateData("orders", "order-1", RefreshCenterConstants.OP_TYPE_ADD);

		// 等待客户端线程把更新发送出去
		Thread.sleep(3000);

		// Queries only the users cache, so order-1 is not in this result.
		QueryUpdateResult result = client.queryUpdateData(startTime, "users");
		System.out.println("users changed: " + result.getKeys());
		client.shutdown();
	}
}
