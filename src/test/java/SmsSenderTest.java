/*
 * Checks SMS sending through the phone's message connection, which prints each message on standard
 * output. Each test waits for the sender to stop sending, then calls run by hand. Because the
 * engine's loop is stopped, running is false, so run's do-while body executes exactly once and
 * shows and counts the result.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class SmsSenderTest {
  GameEngine engine;

  @Before
  public void start() throws Exception {
	engine = Game.engine();
	engine.layout.load(1);
  }

  private static void await(SmsSender sender) throws InterruptedException {
	// Polls for up to about five seconds.
	for(int i = 0; i < 100 && sender.sending; ++i) {
	  Thread.sleep(50);
	}
  }

  @Test
  public void key2SendsTheManifestTextThroughThePhone() throws Exception {
	PrintStream console = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	System.setOut(new PrintStream(printed, true));
	int count = engine.gameData.config.messageCount;
	try {
	  for(int i = 1; i <= 2; ++i) {
		engine.keyPressed(Canvas.KEY_NUM2);
		await(engine.sms);
		// Shows the result and drops the sender, so the next KEY_NUM2 press can create a new one.
		engine.run();
		// The count must grow by one for each message sent.
		assertEquals(count + i, engine.gameData.config.messageCount);
	  }
	} finally {
	  System.setOut(console);
	}
	assertEquals("SMS to 1234: man09 bonus\nSMS to 1234: man09 bonus\n", printed.toString().replace("\r", ""));
	assertEquals(7, engine.gameData.screen);
	assertEquals(0, engine.gameData.counter);
	assertTrue(Game.holds(248, "Phone, 0': SMS result&&Phone, 0': SMS result"));
  }

  @Test
  public void addressWithoutNumberFailsAndTheSenderSendsAgain() throws Exception {
	SmsSender sender = new SmsSender();
	sender.address = "sms://";
	// An address without a number makes opening the connection fail, which the sender must report
	// as result 1.
	sender.startSending(engine);
	await(sender);
	assertEquals(1, sender.result);
	assertFalse(sender.sending);
	engine.sms = sender;
	// A nonzero result leads to screen 8 and is stored as the counter.
	engine.run();
	assertEquals(8, engine.gameData.screen);
	assertEquals(1, engine.gameData.counter);
	sender.address = "sms://1234";
	// A sender that has finished can be started again; here startSending must return 0 and the
	// send must succeed.
	assertEquals(0, sender.startSending(engine));
	await(sender);
	assertEquals(0, sender.result);
  }
}
