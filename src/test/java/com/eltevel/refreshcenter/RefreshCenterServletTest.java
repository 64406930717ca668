/*
 * Runs one RefreshCenterServlet in embedded Jetty and checks the JSON update/query protocol, the
 * admin page and RefreshCenterClient's buffering, retry and queries. The servlet is static and
 * shared by every test, so each test writes to its own cache names, apart from users in
 * updateIsRecorded and the separate servlet in updatesOutliveTheClientsQueryInterval. Assertions
 * read servlet.dataManager directly to see what the server recorded.
 */
package com.eltevel.refreshcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RefreshCenterServlet 在内嵌的Jetty中, RefreshCenterClient 连接它
 */
public class RefreshCenterServletTest {

	static Server server;
	static RefreshCenterServlet servlet = new RefreshCenterServlet();
	static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets Jetty pick a free port; the real one is read back from the connector below.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = new ServletHolder(servlet);
		// Matches the pwd that adminPageNeedsPassword sends.
		holder.setInitParameter("adminPassword", "ADMIN_PASSWORD");
		context.addServlet(holder, "/refreshcenter");
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/refreshcenter";
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	static String post(String content) throws IOException {
		// Goes through the client's own sendRequest with UTF-8, so the tests use the same request
		// path as the client.
		return new RefreshCenterClient(url).sendRequest(content, "UTF-8");
	}

	static String get(String query) throws IOException {
		// The \A delimiter makes next() return the whole response body at once.
		Scanner scanner = new Scanner(new URL(url + query).openStream(), "UTF-8");
		return scanner.useDelimiter("\\A").next();
	}

	/**
	 * Builds a TreeSet, so comparisons ignore the order the keys were sent in.
	 */
	static TreeSet<Object> keys(Object... keys) {
		return new TreeSet<Object>(Arrays.asList(keys));
	}

	static long nowSeconds() {
		return new Date().getTime() / 1000;
	}

	@Test
	public void updateIsRecorded() throws Exception {
		// data maps each cache name to [key, opType] pairs; both keys are recorded whatever their
		// op type.
		assertEquals("{\"success\":\"true\"}", post("{\"act\":\"update\",\"data\":{\"users\":[[\"alice\",1],[\"bob\",3]]}}"));
		assertEquals(keys("alice", "bob"), servlet.dataManager.getUpdate("users", 0).keys);
	}

	@Test
	public void queryAnswersKeysChangedSinceTime() throws Exception {
		post("{\"act\":\"update\",\"data\":{\"orders\":[[\"order-1\",2],[\"订单\",1]]}}");
		long now = nowSeconds();
		// time is the since-time in seconds; %d is filled with it below.
		String query = "{\"act\":\"query\",\"time\":\"%d\",\"clientTime\":\"" + now + "\",\"cacheNames\":[\"orders\",\"nothing\"]}";

		JSONObject data = (JSONObject) ((JSONObject) JSONValue.parse(post(String.format(query, now - 30)))).get("data");
		// Both keys come back, including the non-ASCII one, with maxTime "0" because the key limit
		// was not reached.
		assertEquals("{\"maxTime\":\"0\",\"keys\":[\"order-1\",\"订单\"]}", JSONValue.toJSONString(data.get("orders")));
		// A cache with no updates still gets an entry, with an empty keys list.
		assertEquals("[]", JSONValue.toJSONString(((Map) data.get("nothing")).get("keys")));

		// A since-time 20 seconds ahead finds nothing.
		data = (JSONObject) ((JSONObject) JSONValue.parse(post(String.format(query, now + 20)))).get("data");
		assertEquals("[]", JSONValue.toJSONString(((Map) data.get("orders")).get("keys")));
	}

	@Test
	public void updatesOutliveTheClientsQueryInterval() throws Exception {
		// A separate servlet, so this data and its deletion timing don't interact with the shared
		// one.
		RefreshCenterServlet fresh = new RefreshCenterServlet();
		// One second before the update, so the update falls inside the queried range.
		long since = nowSeconds() - 1;
		// Calls doAction directly with a client IP string, without HTTP.
		fresh.doAction("{\"act\":\"update\",\"data\":{\"users\":[[\"alice\",1]]}}", "127.0.0.1");
		// 超过一个删除周期(10秒)之后, 这次查询会先删除过期的内容
		Thread.sleep(16000);
		String query = "{\"act\":\"query\",\"time\":\"" + since + "\",\"clientTime\":\"" + nowSeconds() + "\",\"cacheNames\":[\"users\"]}";
		assertTrue(fresh.doAction(query, "127.0.0.1").contains("[\"alice\"]"));
	}

	@Test
	public void badRequestsAnswerParseError() throws Exception {
		// Text that is not JSON and an unknown act get the same error reply.
		assertEquals("{\"error\":\"param parse error\"}", post("not json"));
		assertEquals("{\"error\":\"param parse error\"}", post("{\"act\":\"remove\"}"));
	}

	@Test
	public void adminPageNeedsPassword() throws Exception {
		assertTrue(get("?act=man&pwd=ADMIN_PASSWORD").startsWith("run info totalOperateCount:"));
		// A wrong or missing pwd answers "param error" followed by a form.
		assertTrue(get("?act=man&pwd=wrong").startsWith("param error <FORM"));
		assertTrue(get("").startsWith("param error <FORM"));
	}

	@Test
	public void clientSendsBufferedUpdates() throws Exception {
		RefreshCenterClient client = new RefreshCenterClient(url);
		client.setConnentSpeed(1);
		client.addUpdateData("sent", "k1", RefreshCenterConstants.OP_TYPE_ADD);
		client.addUpdateData("sent", "k2", RefreshCenterConstants.OP_TYPE_DELETE);
		// Before startUp, addUpdateData only buffers; nothing has reached the server.
		assertTrue(servlet.dataManager.getUpdate("sent", 0).keys.isEmpty());

		client.startUp();
		// Polls up to 50 × 100 ms = 5 seconds for both keys to arrive.
		for (int i = 0; i < 50 && servlet.dataManager.getUpdate("sent", 0).keys.size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(keys("k1", "k2"), servlet.dataManager.getUpdate("sent", 0).keys);

		client.shutdown();
		// After shutdown, the client thread is expected to end within 5 seconds.
		client.thread.join(5000);
		assertFalse(client.thread.isAlive());
	}

	@Test
	public void clientKeepsUpdatesWhenSendFails() throws Exception {
		// The "-missing" path fails, so the first work() call cannot send.
		RefreshCenterClient client = new RefreshCenterClient(url + "-missing");
		client.addUpdateData("resent", "r1", RefreshCenterConstants.OP_TYPE_ADD);
		client.work();
		// After pointing the client at the real URL, a second work() sends r1, which shows the
		// failed batch was kept.
		client.url = url;
		client.work();
		assertEquals(keys("r1"), servlet.dataManager.getUpdate("resent", 0).keys);
	}

	@Test
	public void clientQueriesOneOrSeveralCaches() throws Exception {
		post("{\"act\":\"update\",\"data\":{\"qa\":[[\"a1\",1]],\"qb\":[[\"b1\",1],[\"b2\",3]]}}");
		RefreshCenterClient client = new RefreshCenterClient(url);
		long since = nowSeconds() - 30;

		assertEquals(keys("a1"), client.queryUpdateData(since, "qa").getKeys());
		// The list form returns one result per cache name, keyed by name.
		Map<String, QueryUpdateResult> results = client.queryUpdateData(since, Arrays.asList("qa", "qb"));
		assertEquals(keys("a1"), results.get("qa").getKeys());
		assertEquals(keys("b1", "b2"), results.get("qb").getKeys());

		try {
			// A null cache name makes the server reply "param parse error", which the client
			// raises as a RefreshCenterException.
			client.queryUpdateData(since, (String) null);
			fail();
		} catch (RefreshCenterException e) {
			assertEquals("param parse error", e.getMessage());
		}

		try {
			new RefreshCenterClient(url + "-missing").queryUpdateData(since, "qa");
			fail();
		} catch (RefreshCenterException e) {
			// For a failing URL, the exception message contains the URL's path.
			assertTrue(e.getMessage().contains("refreshcenter-missing"));
		}
	}
}
