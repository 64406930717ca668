/*
 * Receives cache-change reports and answers polls for changed keys over HTTP, keeping them in a
 * RefreshDataManager indexed by 10-second buckets. doPost hands the JSON in the content parameter
 * and the client address to doAction. At most once per monitorPeriod, doAction logs manager state
 * and purges buckets older than the retention window, holding the servlet's lock. It then either
 * records each reported (key, opType) pair through dealUpdate or, for a query, derives a bucket
 * from server time corrected by the client's clock offset and returns the keys for each requested
 * cache name. doGet shows manager state only to an admin request.
 */
package com.eltevel.refreshcenter;

import com.eltevel.utils.lang.JavaUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class RefreshCenterServlet extends HttpServlet {

    public RefreshCenterServlet() {
        super();
        Date now = new Date();
        // Starting the clock here makes the first purge wait one monitorPeriod after the servlet
        // is created.
        lastMonitorTime = now.getTime();
    }

    private static Logger logger = Logger.getLogger(RefreshCenterServlet.class);
    private static Logger bigLogger = Logger.getLogger("CacheRefreshCenterServlet");
    RefreshDataManager dataManager = new MemRefreshDataManager();
    private static final long serialVersionUID = 1L;

    /**
     * Purge interval in milliseconds: 10 seconds.
     */
    private final long monitorPeriod = 1000 * 10;
    private long lastMonitorTime;
    /**
     * -1 makes the first request after startup log the JVM state line.
     */
    private long lastInfoLogTime = -1;
    /**
     * The constant is multiplied by 60 to give the retention window in seconds.
     */
    private int updateInfoSaveTime = RefreshCenterConstants.CACHE_UPDATE_INFO_SAVE_TIME * 60; // 单位s

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {

        String act = request.getParameter("act");
        if (act == null)
            act = "";
        // Manager state is returned only for act=man with a pwd equal to the adminPassword init
        // parameter; if that parameter is absent, nothing matches.
        if (act.equals("man")) {
            String password = request.getParameter("pwd");
            // 管理密码在web.xml的init-param adminPassword中配置
            String adminPassword = getInitParameter("adminPassword");
            if (adminPassword != null && adminPassword.equals(password)) {
                response.setCharacterEncoding("GBK");
                response.setContentType("text/html");

                response.getWriter().write("run info " + dataManager.logInfo());
                return;
            }
        }

        // Every other GET, including a wrong password, gets this error text with a form.
        response.getWriter().write(
                "param error <FORM METHOD=POST ACTION=\"\">"
                        + "<INPUT TYPE=\"text\" NAME=\"act\">" + "<INPUT TYPE=\"text\" NAME=\"name\">"
                        + "<INPUT TYPE=\"submit\">" + "</FORM>");

    }

    JSONObject createSuccess() {
        JSONObject obj = new JSONObject();
        obj.put("success", "true");
        return obj;
    }

    JSONObject createError(String err) {
        JSONObject obj = new JSONObject();
        obj.put("error", err);
        return obj;
    }

    String doAction(String content, String clientIp) {
        Date now = new Date();
        // Locking on the servlet means only one of several concurrent requests runs the purge for
        // a given period.
        synchronized (this) {
            if (now.getTime() - lastMonitorTime > monitorPeriod) {
                logger.info(dataManager.logInfo());

                // 删除updateInfoSaveTime秒前的内容
                long sec = now.getTime() / 1000 - updateInfoSaveTime;

                // Converts the cut-off to 10-second buckets, e.g. now = 1,000,000 s and a window
                // of 1,800 s give 998,200 s, which is bucket 99,820; older buckets are deleted.
                dataManager.deleteUpdateData((int) (sec / 10));
                lastMonitorTime = now.getTime();
            }
        }
        bigLogger.info(clientIp + " coming... ");
        // This check is outside the lock and logs JVM state roughly once every 3 minutes.
        if (now.getTime() - lastInfoLogTime > 1000 * 60 * 3) {
            lastInfoLogTime = now.getTime();
            bigLogger.info(JavaUtil.getStateShort() + "");
        }

        TreeMap<String, TreeSet<UpdateOperate>> updateDatas = null;
        long lastQueryTime = 0;
        long clientTime = 0;
        TreeSet<String> queryCacheNames = null;
        String act;
        try {
            // Null content, malformed JSON, a missing act or a value of the wrong type all land in
            // the catch and yield param parse error.
            JSONObject param = (JSONObject) JSONValue.parse(content);
            act = (String) param.get("act");

            // Expected shape: {"act":"update","data":{"cacheA":[["k1",1],["k2",2]]}}, with each
            // entry being a [key, opType] pair.
            if (act.equals("update")) {
                JSONObject data = (JSONObject) param.get("data");
                updateDatas = new TreeMap<String, TreeSet<UpdateOperate>>();
                Iterator keyIte = data.keySet().iterator();
                while (keyIte.hasNext()) {
                    TreeSet<UpdateOperate> ops = new TreeSet<UpdateOperate>();
                    String cacheName = (String) keyIte.next();
                    JSONArray keysArr = (JSONArray) data.get(cacheName);
                    for (int i = 0; i < keysArr.size(); i++) {
                        JSONArray opArr = (JSONArray) keysArr.get(i);
                        logger.info(opArr);
                        String key = (String) opArr.get(0);
                        // json-simple parses integer numbers as Long, so the op code must be an
                        // unquoted integer.
                        Long longOp = (Long) opArr.get(1);
                        UpdateOperate op = new UpdateOperate();
                        op.setKey(key);
                        op.setOpType(longOp.intValue());
                        // Because ops is a TreeSet ordered by compareTo, duplicate (opType, key)
                        // pairs in one request are stored once.
                        ops.add(op);
                    }
                    updateDatas.put(cacheName, ops);
                }
            }

            if (act.equals("query")) {
                // Both times arrive as strings and are read with Long.parseLong, in seconds.
                String strLastQueryTime = (String) param.get("time");
                lastQueryTime = Long.parseLong(strLastQueryTime);
                String strClientTime = (String) param.get("clientTime");
                clientTime = Long.parseLong(strClientTime);

                JSONArray cacheNames = (JSONArray) param.get("cacheNames");
                queryCacheNames = new TreeSet<String>();
                queryCacheNames.addAll(cacheNames);
            }
        } catch (Exception ex) {
            logger.warn("param parse", ex);
            return createError("param parse error").toString();
        }

        try {
            if (act.equals("update")) {
                logger.info("do add update");

                Iterator<String> keyIte = updateDatas.keySet().iterator();
                while (keyIte.hasNext()) {
                    String cacheName = keyIte.next();
                    TreeSet<UpdateOperate> ops = updateDatas.get(cacheName);

                    Iterator<UpdateOperate> opIte = ops.iterator();
                    bigLogger.info(clientIp + " update " + cacheName + " " + ops.size());
                    while (opIte.hasNext()) {

                        UpdateOperate op = opIte.next();
                        dataManager.dealUpdate(op.opType, cacheName, op.key);
                        logger.info(clientIp + " " + cacheName + " update " + op.opType + " " + op.key);

                    }
                }
                return createSuccess().toString();
            }

            if (act.equals("query")) {
                // Shifts the client's last query time onto the server clock, e.g. now = 1,000,000
                // s, clientTime = 1,000,005 and time = 999,950 give 999,945 s, which is bucket
                // 99,994.
                long time = now.getTime() / 1000 - (clientTime - lastQueryTime);
                time = time / 10;

                bigLogger.info(clientIp + " query " + lastQueryTime + " " + time + " " + queryCacheNames);
                Iterator<String> cacheNameIte = queryCacheNames.iterator();

                JSONObject reVal = new JSONObject();
                reVal.put("success", "true");
                JSONObject data = new JSONObject();
                reVal.put("data", data);

                while (cacheNameIte.hasNext()) {

                    String cacheName = cacheNameIte.next();
                    QueryUpdateResult result = dataManager.getUpdate(cacheName, time);

                    JSONObject cacheNameData = new JSONObject();
                    // Each cache's entry is {"maxTime":"...","keys":[...]}, with maxTime sent as a
                    // string.
                    cacheNameData.put("maxTime", result.time + "");
                    JSONArray keys = new JSONArray();
                    keys.addAll(result.keys);
                    logger.info("result.keys:" + keys);
                    cacheNameData.put("keys", keys);
                    data.put(cacheName, cacheNameData);
                }
                return reVal.toString();

            }

        } catch (Exception ex) {
            logger.warn("execute error", ex);
            return createError("system error").toString();
        }

        // Reached when act is neither update nor query.
        return createError("param parse error").toString();
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // The whole request is a JSON text in the form parameter content; the reply is JSON
        // written as UTF-8.
        String content = request.getParameter("content");

        logger.info("content:" + content);
        String retString = doAction(content, request.getRemoteAddr());

        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(retString);

    }
}
