/*
 * Checks the start screen and the status line through key presses and painting. The first test
 * lays out screen 0, whose text must need scrolling. It moves firstLine with UP and DOWN, painting
 * after each DOWN, until firstLine stops at lineTotal minus visibleLines. The second test paints a
 * frame and measures the inked span of one pixel row in the status line. It compares that span
 * with the glyph widths of the expected item name and grouped money.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
  @Test
  public void startLaysOutScreenZeroAndUpDownScrollWithinIt() throws Exception {
	GameEngine engine = Game.engine();
	engine.layout.load(1);
	engine.gameData.setStatus(0, true);
	assertEquals(0, engine.gameData.screen);
	assertTrue("the start text needs scrolling", engine.layout.lineTotal > engine.layout.visibleLines);
	Game.paint();
	Game.press(Canvas.UP);
	// UP at the top must not move firstLine below 0.
	assertEquals(0, engine.layout.firstLine);
	// This presses DOWN more times than there are lines, so the presses past the end must leave
	// firstLine where it is.
	for(int i = 0; i < engine.layout.lineTotal; ++i) {
	  Game.press(Canvas.DOWN);
	  Game.paint();
	}
	assertEquals(engine.layout.lineTotal - engine.layout.visibleLines, engine.layout.firstLine);
	assertTrue(engine.layout.atBottom);
	Game.press(Canvas.UP);
	assertEquals(engine.layout.lineTotal - engine.layout.visibleLines - 1, engine.layout.firstLine);
  }

  @Test
  public void statusLineShowsTheSelectedItemAndMoneyAndKeysSwitchScreens() throws Exception {
	GameEngine engine = Game.engine();
	engine.gameData.itemIndex = 0;
	engine.gameData.money = 0;
	// Game.width drops one overlap pixel per glyph, but the last glyph keeps its full width, hence
	// the + 1.
	assertEquals(Game.width("Ball 0") + 1, statusLineInk());
	Game.press(Canvas.LEFT);
	// LEFT from item 0 wraps to the last of the four items.
	assertEquals(3, engine.gameData.itemIndex);
	Game.press(Canvas.RIGHT);
	Game.press(Canvas.RIGHT);
	engine.gameData.money = 12345;
	assertEquals(Game.width("Boots 12,345") + 1, statusLineInk());
	engine.keyPressed(Canvas.KEY_NUM3);
	assertEquals(248, engine.gameData.screen);
	engine.keyPressed(Canvas.KEY_NUM5);
	assertEquals(0, engine.gameData.screen);
  }

  // Paints a frame and returns the width of what the status line drew.
  private static int statusLineInk() {
	GameEngine engine = Game.engine;
	Image image = Image.createImage(engine.getWidth(), engine.getHeight());
	engine.paint(image.getGraphics());
	assertEquals(0, engine.layout.lineLength);
	int[] pixels = new int[engine.getWidth()];
	// Row getHeight() - 8 lies inside the status line, which paint draws 12 pixels above the
	// bottom.
	image.getRGB(pixels, 0, pixels.length, 0, engine.getHeight() - 8, pixels.length, 1);
	int first = pixels.length, last = -1;
	for(int x = 0; x < pixels.length; ++x) {
	  if ((pixels[x] & 0xffffff) != 0xffffff) {
		first = Math.min(first, x);
		last = x;
	  }
	}
	return last - first + 1;
  }
}
