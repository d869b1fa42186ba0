import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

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
	assertEquals(0, engine.layout.firstLine);
	for(int i = 0; i < engine.layout.lineTotal; ++i) {
	  Game.press(Canvas.DOWN);
	  Game.paint();
	}
	assertEquals(engine.layout.lineTotal - engine.layout.visibleLines, engine.layout.firstLine);
	assertTrue(engine.layout.atBottom);
	Game.press(Canvas.UP);
	assertEquals(engine.layout.lineTotal - engine.layout.visibleLines - 1, engine.layout.firstLine);
  }
}
