/*
 * Tuning values: MAX_QUERY_KEY_COUNT caps the keys gathered per query in MemRefreshDataManager,
 * and CLIENT_CONNECT_SPEED is the client's default wake-up interval in seconds.
 */
package com.eltevel.refreshcenter;

public class RefreshCenterConstants {
	/**
	 * 缓存更新信息保存的时间(分钟)
	 */
	public static final int CACHE_UPDATE_INFO_SAVE_TIME = 5;

	/**
	 * 最大查询键值数量
	 */
	public static final int MAX_QUERY_KEY_COUNT = 50000;

	/**
	 * 客户端连续请求服务器的间隔时间(秒)
	 */
	public static final int CLIENT_CONNECT_SPEED = 30;

	/**
	 * 操作类型，添加
	 */
	public static final int OP_TYPE_ADD = 1;

	/**
	 * 操作类型，更新
	 */
	public static final int OP_TYPE_UPDATE = 2;

	/**
	 * 操作类型，删除
	 */
	public static final int OP_TYPE_DELETE = 3;
}
