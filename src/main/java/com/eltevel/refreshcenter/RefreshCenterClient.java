/*
 * Client side of the refresh center. Callers buffer per-cache update operations with
 * addUpdateData. A background thread started by startUp wakes every connentSpeed seconds, and
 * work() drains the buffer into JSON update requests posted to the configured URL. queryUpdateData
 * sends a query request and turns the JSON reply into per-cache results. In inner-test mode,
 * requests go to an in-process servlet instead of HTTP.
 */
package com.eltevel.refreshcenter;

import com.eltevel.utils.lang.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class RefreshCenterClient implements Runnable {

	private static Logger logger = Logger.getLogger(RefreshCenterClient.class);

	String url;

	Thread thread = null;

	boolean isRun = false;

	static final int MAX_SEND_COUNT = 1000;

	boolean isInnerTest = false;

	RefreshCenterServlet innerServlet;

	/**
	 * Shared between caller threads and the sender thread; guarded by this object's monitor.
	 */
	TreeMap<String, TreeSet<UpdateOperate>> opBuf = new TreeMap<String, TreeSet<UpdateOperate>>();

	int opSize = 0;

	int connentSpeed = RefreshCenterConstants.CLIENT_CONNECT_SPEED;

	public RefreshCenterClient(String url) {
		this.url = url;
	}

	/**
	 * The body is content= followed by URL-encoded JSON; the encoded text is pure ASCII, so
	 * writing it as ISO8859-1 loses nothing, and the same encoding decodes the reply. The response
	 * code is only logged, but an error status makes getInputStream throw IOException.
	 */
	String sendRequest(String sendString, String encoding) throws IOException {
		if (this.isInnerTest) {
			if (innerServlet == null) {
				innerServlet = new RefreshCenterServlet();
			}
			return innerServlet.doAction(sendString, "127.0.0.1");
		}

		URL targetUrl = new URL(url);
		URLConnection urlConn = targetUrl.openConnection();
		HttpURLConnection httpUc = (HttpURLConnection) urlConn;
		httpUc.setRequestMethod("POST");
		httpUc.setDoOutput(true);
		httpUc.setDoInput(true);
		String content = "content=" + URLEncoder.encode(sendString, encoding);
		httpUc.getOutputStream().write(content.getBytes("ISO8859-1"));

		int resCode = httpUc.getResponseCode();
		logger.info("resCode:" + resCode);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		IOUtil.copyStream(httpUc.getInputStream(), baos);
		byte[] data = baos.toByteArray();
		return new String(data, encoding);
	}

	/**
	 * The request carries the last query time as a string and the client clock in seconds. The
	 * reply needs success equal to the string true, plus a data object mapping each cache name to
	 * maxTime (a numeric string) and keys; otherwise its error field becomes a
	 * RefreshCenterException.
	 */
	public TreeMap<String, QueryUpdateResult> queryUpdateData(long lastQueryTime, Collection<String> cacheNames)
			throws RefreshCenterException {
		try {
			JSONObject param = new JSONObject();
			param.put("act", "query");
			param.put("time", "" + lastQueryTime);

			Date now = new Date();
			// 将本地时间发送给服务器端，便于查看时间差距
			param.put("clientTime", "" + now.getTime() / 1000);

			JSONArray names = new JSONArray();
			names.addAll(cacheNames);
			param.put("cacheNames", names);

			String sendString = param.toString();
			String retString = this.sendRequest(sendString, "UTF-8");
			JSONObject retValue = (JSONObject) JSONValue.parse(retString);
			String success = (String) retValue.get("success");
			if (!"true".equals(success)) {
				String error = (String) retValue.get("error");
				throw new RefreshCenterException("" + error);
			}

			TreeMap<String, QueryUpdateResult> ret = new TreeMap<String, QueryUpdateResult>();
			JSONObject data = (JSONObject) retValue.get("data");
			// 处理返回结果
			Iterator keyIte = data.keySet().iterator();
			while (keyIte.hasNext()) {
				String cacheName = (String) keyIte.next();
				JSONObject queryRes = (JSONObject) data.get(cacheName);
				String strMaxTime = (String) queryRes.get("maxTime");
				long maxTime = Long.parseLong(strMaxTime);
				JSONArray keys = (JSONArray) queryRes.get("keys");
				QueryUpdateResult qResult = new QueryUpdateResult();
				qResult.time = maxTime;
				qResult.keys.addAll(keys);
				ret.put(cacheName, qResult);
			}
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
			throw new RefreshCenterException("" + e);
		}
	}

	/**
	 * Returns null when the server's data object has no entry for this cache name.
	 */
	public QueryUpdateResult queryUpdateData(long lastQueryTime, String cacheName) throws RefreshCenterException {
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(cacheName);
		return this.queryUpdateData(lastQueryTime, arr).get(cacheName);
	}

	/**
	 * Synchronized because the sender thread removes whole sets from opBuf inside work().
	 */
	public synchronized void addUpdateData(String cacheName, Object key, int op) {
		UpdateOperate updateOperate = new UpdateOperate();
		updateOperate.setOpType(op);
		updateOperate.setKey(key);
		TreeSet<UpdateOperate> ops = opBuf.get(cacheName);
		if (ops == null) {
			ops = new TreeSet<UpdateOperate>();
			opBuf.put(cacheName, ops);
		}
		ops.add(updateOperate);
		opSize++;
	}

	/**
	 * Each pass moves whole per-cache sets out of the buffer under the lock, then builds and sends
	 * outside the lock so callers can keep adding. Example: sets of 600 for cache a and 500 for
	 * cache b give a count of 600, then 1100, which exceeds 1000, so the pass stops after b.
	 */
	void work() {
		int currentCount = 0;
		boolean isEmpty = false;
		do {
			// Returning here on an empty buffer is the normal way out of the loop.
			if (opBuf.size() == 0) {
				logger.info("opBuf.size() == 0 no need send");
				return;
			}

			TreeMap<String, TreeSet<UpdateOperate>> tmpSendDataMap = new TreeMap<String, TreeSet<UpdateOperate>>();

			synchronized (this) {
				// Copying the names first lets the loop remove entries from opBuf while it
				// iterates.
				TreeSet<String> tmpKeys = new TreeSet<String>();
				tmpKeys.addAll(opBuf.keySet());

				Iterator<String> cacheNameIte = tmpKeys.iterator();
				while (cacheNameIte.hasNext()) {
					String cacheName = cacheNameIte.next();
					TreeSet<UpdateOperate> ops = opBuf.get(cacheName);
					currentCount += ops.size();
					tmpSendDataMap.put(cacheName, ops);
					opBuf.remove(cacheName);
					opSize -= ops.size();
					if (currentCount > MAX_SEND_COUNT) {
						logger.info("currentCount > MAX_SEND_COUNT");
						break;
					}
				}

				if (opBuf.size() == 0) {
					isEmpty = false;
				}
			}

			// 发送信息
			logger.info("currentCount:" + currentCount);
			try {
				// The payload shape is act update with data mapping each cache name to an array of
				// [key, opType] pairs.
				JSONObject data = new JSONObject();
				Iterator<String> iteKey = tmpSendDataMap.keySet().iterator();
				while (iteKey.hasNext()) {
					String cacheName = iteKey.next();
					TreeSet<UpdateOperate> ops = tmpSendDataMap.get(cacheName);
					Iterator<UpdateOperate> ioIte = ops.iterator();
					JSONArray keysArr = new JSONArray();
					while (ioIte.hasNext()) {
						JSONArray opArr = new JSONArray();
						UpdateOperate op = ioIte.next();
						opArr.add(op.getKey());
						opArr.add(op.getOpType());
						keysArr.add(opArr);
					}
					data.put(cacheName, keysArr);
				}

				JSONObject param = new JSONObject();
				param.put("act", "update");
				param.put("data", data);
				String sendString = param.toString();
				logger.info("sendString:" + sendString);
				this.sendRequest(sendString, "UTF-8");

			} catch (Exception ex) {
				// On any failure, the taken operations go back through addUpdateData so a later
				// wake-up resends them, and this round stops.
				logger.error("", ex);
				// 发送失败，放回缓冲区，下次再发送
				for (String cacheName : tmpSendDataMap.keySet()) {
					for (UpdateOperate op : tmpSendDataMap.get(cacheName)) {
						this.addUpdateData(cacheName, op.getKey(), op.getOpType());
					}
				}
				return;
			}
		} while (!isEmpty);

	}

	/**
	 * Allows only one sender thread per client; a second call just logs a warning.
	 */
	public void startUp() {
		if (thread != null) {
			logger.warn("startUp error, because CacheCenterClient is start.");
			return;
		}
		isRun = true;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Clears the flag and interrupts the sleep; run then exits without a final work() call, so
	 * operations still in the buffer are not sent.
	 */
	public void shutdown() {
		isRun = false;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Sleep interrupts are swallowed, and isRun alone decides whether to send or exit.
	 */
	public void run() {
		logger.info("CacheCenterClient start ... ");
		while (true) {
			try {
				// 每 connentSpeed 秒，发送一次
				if (isRun) {
					Thread.sleep(1000 * connentSpeed);
				}
			} catch (InterruptedException e) {
			}
			if (isRun) {
				this.work();
			} else {
				break;
			}
		}
	}

	public int getConnentSpeed() {
		return connentSpeed;
	}

	/**
	 * Seconds; takes effect at the next sleep.
	 */
	public void setConnentSpeed(int connentSpeed) {
		this.connentSpeed = connentSpeed;
	}

}
