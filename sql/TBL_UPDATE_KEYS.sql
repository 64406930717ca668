-- MysqlRefreshDataManager 的更新信息表, UpdateTime 单位是10秒
CREATE TABLE IF NOT EXISTS TBL_UPDATE_KEYS (
	UpdateTime BIGINT NOT NULL,
	CacheName VARCHAR(128) NOT NULL,
	`Key` VARCHAR(255) NOT NULL,
	Operate INT NOT NULL
);
