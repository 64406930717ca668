/*
 * Holds operation-type codes, the two application home directories GlobalListener tries in order,
 * and the config file name it loads from conf.
 */
package com.eltevel.refreshcenter;

/**
 * CacheCenter 公用参数定义
 * 
 */
public class RefreshCenterConstant {
	// 操作类型
	// 1 更新
	// 2 添加
	// 3 删除
	public static final int OPERATER_TYPE_UPDATE = 1;
	public static final int OPERATER_TYPE_ADD = 2;
	public static final int OPERATER_TYPE_DELETE = 3;

	/**
	 * Checked first; the second path is used when this one does not exist.
	 */
	static final String SRV_APP_HOME_PATH = "/home/cachecenter";

	static final String SRV_APP_HOME_PATH2 = "/home/tdwiki/cachecenter";

	static final String APP_NAME = "cachecenter";

	static final String CONFIG_FILENAME = "CacheCenter.xml";
}
