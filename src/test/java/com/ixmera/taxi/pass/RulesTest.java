/*
 * Checks three rules that sit below the screens. A TaskBase must move on through Util.SERVERS when
 * a server does not answer. Http must refuse a TLS server whose certificate the app does not know.
 * The option bit field that ParserSendOrder writes must read back the same through ParserOrder.
 */
package com.ixmera.taxi.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixmera.taxi.pass.obj.Order;
import com.ixmera.taxi.pass.parser.ParserCheckVer;
import com.ixmera.taxi.pass.parser.ParserOrder;
import com.ixmera.taxi.pass.parser.ParserSendOrder;
import com.ixmera.taxi.pass.utils.Http;
import com.ixmera.taxi.pass.utils.TaskBase;
import com.ixmera.taxi.pass.utils.Util;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Test;

/** The rules under the jobs: server switching, the pinned certificate, the order's option bits. */
public class RulesTest extends AppTestBase {

	/**
	 * Points the app at the given servers starting from index 0, runs a version-check task and
	 * returns the code its callback receives. MIN_VALUE marks that the callback has not run yet,
	 * and the one-element array lets the lambda write the result.
	 */
	private static int run(String... servers) {
		Util.SERVERS = servers;
		Util.mSerIndex = 0;
		Util.URL_BASE = servers[0] + Util.PROT_VER;
		int[] result = { Integer.MIN_VALUE };
		new TaskBase(new ParserCheckVer(), (r, stop, parser) -> result[0] = r).execute();
		waitFor(() -> result[0] != Integer.MIN_VALUE);
		return result[0];
	}

	@Test
	public void taskMovesToTheNextServerAndGivesMinus10WhenNoneAnswers() throws Exception {
		// A dead first server makes the task retry on the second server. That server answers 0 and
		// stays selected, and URL_BASE is rebuilt from it.
		assertEquals(0, run(deadServer(), mStub.getBaseUrl()));
		assertEquals(1, Util.mSerIndex);
		assertEquals(mStub.getBaseUrl() + "v1", Util.URL_BASE);

		// When every server fails, the result is -10 and the index wraps back to 0.
		assertEquals(-10, run(deadServer(), deadServer()));
		assertEquals(0, Util.mSerIndex);
	}

	@Test
	public void pinnedCertificateRefusesAForeignServer() throws Exception {
		File keys = new File(Util.PATH, "foreign.p12");
		keys.getParentFile().mkdirs();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(),
				"-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		// Port 0 takes a free loopback port, and every path answers with the two-byte body ok.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		server.start();
		try {
			Http.getRequest("https://127.0.0.1:" + server.getAddress().getPort() + "/v1/ver/116");
			fail("a foreign certificate was accepted");
		} catch (Exception e) {
			// The refusal may arrive wrapped, so the message checked is that of the deepest cause.
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			assertTrue(String.valueOf(cause), String.valueOf(cause.getMessage()).contains("Error Certificate"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void optionBitsPackTunnelPriceAndAreaBothWays() throws Exception {
		Order order = new Order();
		order.mTunnel = 3;
		order.mPrice = 2;
		order.mArea = 1;
		ParserSendOrder send = new ParserSendOrder();
		send.setInfo(order);
		JSONObject sent = new JSONObject(send.getParam());
		// 3<<1 | 2<<4 | 1<<11 = 6 + 32 + 2048 = 2086.
		assertEquals((3 << 1) | (2 << 4) | (1 << 11), sent.getInt("option"));

		// bits outside the three fields are ignored; a negative state reads as waiting
		sent.put("option", sent.getInt("option") | 0x1 | 0x400).put("state", -1).put("take_addr", "广东道");
		// The option is now 2086 | 1 | 1024 = 3111, and reading it back must still give 3, 2 and
		// 1.
		ParserOrder parser = new ParserOrder();
		assertEquals(0, parser.parserJson(sent.toString()));
		assertEquals(3, parser.mOrder.mTunnel);
		assertEquals(2, parser.mOrder.mPrice);
		assertEquals(1, parser.mOrder.mArea);
		assertEquals(Order.STATE_WAIT, parser.mOrder.mState);
		// ParserOrder must turn the simplified take_addr into traditional characters.
		assertEquals("廣東道", parser.mOrder.mGeterGpsAddr);
		// A reply that carries only an ec gives that code back from parserJson.
		assertEquals(111, parser.parserJson("{\"ec\":111}"));
	}
}
