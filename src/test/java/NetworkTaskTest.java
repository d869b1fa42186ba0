/*
 * Drives the HTTP request that key 1 starts, against a local HttpServer on GameServer's port.
 * Standard output is captured so the test can read the query the server prints. Each test starts
 * on screen 0 with no money and text table 1 reloaded. A good reply must end on screen 157 and add
 * the reward. No server, a reply too long for the buffer, or a body cut short must each end on
 * screen 6 with money unchanged.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class NetworkTaskTest {
  GameEngine engine;
  HttpServer server;
  PrintStream console = System.out;
  ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @Before
  public void start() throws Exception {
	engine = Game.engine();
	engine.layout.load(1);
	engine.gameData.money = 0;
	engine.gameData.setStatus(0, true);
	// Autoflush puts the server's printed query in the buffer as soon as it is printed.
	System.setOut(new PrintStream(printed, true));
  }

  @After
  public void stop() {
	System.setOut(console);
	if (server != null) {
	  server.stop(0);
	}
  }

  // Presses 1 and waits until the request has ended on the given screen.
  private void request(int screen) throws InterruptedException {
	engine.keyPressed(Canvas.KEY_NUM1);
	// Waits up to about five seconds. A status above zero means a request is still running, and
	// checking the screen covers the moment before the reply's screen is set.
	for(int i = 0; i < 100 && (engine.network.status > 0 || engine.gameData.screen != screen); ++i) {
	  Thread.sleep(50);
	}
  }

  @Test
  public void key1SendsTheSelectedItemAndAddsTheReward() throws Exception {
	server = GameServer.start(250);
	engine.gameData.itemIndex = 2;
	engine.gameData.flags = 5;
	request(157);
	assertEquals(0, engine.network.status);
	String query = printed.toString();
	assertTrue(query, query.contains("type=2&session=" + engine.gameData.sessionId + "&"));
	// 5 is binary 101; mirrored into bits 7 to 5 it becomes 128 + 32 = 160.
	assertTrue("bits 0-2 flipped to 7-5", query.contains("&flags=160&"));
	assertTrue(query, query.contains("&item=Shirt"));
	assertEquals(250, engine.gameData.reward);
	assertEquals(250, engine.gameData.money);
	assertTrue(engine.layout.lineTotal > 0);
	assertTrue(Game.holds(248, "Server, 250': reward for Shirt, money 0:250"));
	// A second request adds another 250 on top of the first.
	request(157);
	assertEquals(500, engine.gameData.money);
  }

  @Test
  public void noServerShowsScreenSix() throws Exception {
	request(6);
	assertEquals(6, engine.gameData.screen);
	assertTrue(engine.network.status == -2 || engine.network.status == -5);
  }

  @Test
  public void replyLongerThanTheBufferShowsScreenSix() throws Exception {
	server = GameServer.start(250);
	byte[] buffer = engine.gameData.bodyBuffer;
	// A 4-byte buffer cannot hold the 5-byte reply body, so the request must fail before any
	// reward is added.
	engine.gameData.bodyBuffer = new byte[4];
	request(6);
	engine.gameData.bodyBuffer = buffer;
	assertEquals(6, engine.gameData.screen);
	assertEquals(0, engine.gameData.money);
  }

  @Test
  public void replyCutShortShowsScreenSix() throws Exception {
	server = HttpServer.create(new InetSocketAddress("localhost", GameServer.PORT), 0);
	server.createContext("/", exchange -> {
	  // The response announces 4 bytes and sends only the length field, which promises a 5-byte
	  // body that never arrives.
	  exchange.sendResponseHeaders(200, 4);
	  new DataOutputStream(exchange.getResponseBody()).writeInt(5);
	  exchange.close();
	});
	server.start();
	request(6);
	assertEquals(6, engine.gameData.screen);
	assertEquals(0, engine.gameData.money);
  }
}
