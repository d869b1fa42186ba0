import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once, in MicroEmulator's headless device as org.microemu.app.Headless does,
 * with the game's classes on the test's own class loader, and stops its repaint loop so that each
 * test paints when it wants to.
 */
final class Game {
  static GameEngine engine;

  /**
   * Synchronized so that concurrent tests start the MIDlet only once.
   */
  static synchronized GameEngine engine() throws InterruptedException {
	if (engine == null) {
	  Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/main/man09.jad", "man09"});
	  // Waits up to 100 × 50 ms for the MIDlet's canvas to become current.
	  for(int i = 0; i < 100 && engine == null; ++i) {
		Thread.sleep(50);
		if (MIDletBridge.getCurrentMIDlet() != null) {
		  engine = (GameEngine)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
	  }
	  // Ends the repaint thread after its current pass, so tests call paint and run themselves. If
	  // no canvas appeared, this throws NullPointerException.
	  engine.exit();
	}
	return engine;
  }

  static void paint() {
	engine.paint(Image.createImage(engine.getWidth(), engine.getHeight()).getGraphics());
  }

  static void press(int gameAction) {
	// keyPressed takes key codes, so the game action is mapped back to the device's code.
	engine.keyPressed(engine.getKeyCode(gameAction));
  }

  // Writes text into text entry 248 through the data resource's char maps, and returns 248.
  static int entry(String text) {
	TextLayout layout = engine.layout;
	for(int i = 0; i < text.length(); ++i) {
	  // Overwrites entry 248 from its start; each char indexes the maps in section 203 (row) and
	  // section 204 (glyph).
	  layout.rows[1][layout.offsets[1][248] + i] = engine.tableData[engine.tableOffsets[203] + text.charAt(i)];
	  layout.glyphs[1][layout.offsets[1][248] + i] = engine.tableData[engine.tableOffsets[204] + text.charAt(i)];
	}
	layout.offsets[1][249] = (short)(layout.offsets[1][248] + text.length());
	return 248;
  }

  // Width of text as layoutText counts it: each glyph's width less the one-pixel overlap.
  static int width(String text) {
	int width = 0;
	for(int i = 0; i < text.length(); ++i) {
	  int row = engine.tableData[engine.tableOffsets[203] + text.charAt(i)] & 0xf;
	  int glyph = engine.tableData[engine.tableOffsets[204] + text.charAt(i)];
	  width += engine.layout.glyphColumns[row][glyph + 1] - engine.layout.glyphColumns[row][glyph] - 1;
	}
	return width;
  }

  // Whether text entry holds text, char by char through the char maps.
  static boolean holds(int entry, String text) {
	TextLayout layout = engine.layout;
	// & 0xffff reads the offsets as unsigned, so entries past 32767 compare correctly.
	boolean same = (layout.offsets[1][entry + 1] & 0xffff) - (layout.offsets[1][entry] & 0xffff) == text.length();
	for(int i = 0; same && i < text.length(); ++i) {
	  same = layout.rows[1][layout.offsets[1][entry] + i] == engine.tableData[engine.tableOffsets[203] + text.charAt(i)]
		  && layout.glyphs[1][layout.offsets[1][entry] + i] == engine.tableData[engine.tableOffsets[204] + text.charAt(i)];
	}
	return same;
  }

  static Object privateField(String name) throws Exception {
	Field field = TextLayout.class.getDeclaredField(name);
	field.setAccessible(true);
	return field.get(engine.layout);
  }
}
