/*
 * Contract for recording cache-key updates, reading them per cache name and purging old ones.
 */
package com.eltevel.refreshcenter;

public interface RefreshDataManager {

    public QueryUpdateResult getUpdate(String cacheName, long time);

    public void dealUpdate(int opType, String cacheName, Object key);

    public int deleteUpdateData(int time);// time单位为10秒

    public String logInfo();
}
