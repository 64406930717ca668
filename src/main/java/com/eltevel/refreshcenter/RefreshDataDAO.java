/*
 * Stores cache-update records in TBL_UPDATE_KEYS through Spring's JdbcTemplate, with times kept as
 * 10-second bucket numbers, and supports inserting, purging by bucket and reading distinct keys
 * changed since a time.
 */
package com.eltevel.refreshcenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 负责存储更新信息的持久化
 */
class RefreshDataDAO {
    private static Logger logger = Logger.getLogger(RefreshDataDAO.class);
    DataSource ds;

    RefreshDataDAO(DataSource ds) {
        this.ds = ds;
    }

    void addUpdateData(int opType, String cacheName, Object key) {
        String sql = "insert into TBL_UPDATE_KEYS (UpdateTime,CacheName,`Key`,Operate) values(?,?,?,?)";
        Date now = new Date();
        // Milliseconds to a 10-second bucket, e.g. 1,000,005,000 ms becomes 100,000.
        long time = now.getTime() / 1000 / 10;
        JdbcTemplate jt = new JdbcTemplate(ds);
        Object[] params = new Object[4];
        params[0] = time;
        params[1] = cacheName;
        params[2] = key;
        params[3] = opType;
        jt.update(sql, params);
    }

    /**
     * 
     * @param time 单位是10秒
     * @return 删除的行数
     */
    public int deleteUpdateData(int time) {
        String sql = "delete from TBL_UPDATE_KEYS where UpdateTime < ? ";

        JdbcTemplate jt = new JdbcTemplate(ds);

        // Deletes rows whose bucket is below time and returns the number of rows removed.
        return jt.update(sql, new Object[] { time });
    }

    /**
     * 此处的time精度为秒
     */
    List<String> getUpdate(String cacheName, long time) {
        String sql = "select count(*) from TBL_UPDATE_KEYS where UpdateTime >= ? and CacheName = ? ";
        JdbcTemplate jt = new JdbcTemplate(ds);
        // Seconds are rounded down to a bucket, e.g. 1,000,009 becomes 100,000, so with >= the
        // whole bucket is included.
        Object[] params = new Object[] { time / 10, cacheName };
        int count = jt.queryForInt(sql, params);
        // An oversized count is only logged; the key query is still capped at 100,000 rows. A
        // count of 0 skips the second query.
        if (count > 100000) {
            logger.warn("getUpdate:count:" + count + " is too huge.");
        } else if (count == 0) {
            return new ArrayList<String>();
        }
        sql = "select distinct `Key` from TBL_UPDATE_KEYS where UpdateTime >= ? and CacheName = ? limit 0 ,100000";
        return jt.queryForList(sql, params, String.class);
    }
}
