import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class TextLayoutTest {
  GameEngine engine;
  TextLayout layout;

  @Before
  public void reload() throws Exception {
	engine = Game.engine();
	layout = engine.layout;
	layout.load(0);
	layout.load(1);
  }

  @Test
  public void loadSplitsEntriesAndExpandsInsertText() {
	assertEquals("man09".length(), layout.offsets[0][1] - layout.offsets[0][0]);
	assertEquals("empty last entry, the log", layout.offsets[1][248], layout.offsets[1][249]);
	assertEquals("Player", engine.gameData.savedText);
	// Entry 0 of t0 starts "Welcome to " followed by char 31.
	for(int i = 0; i < engine.insertText.length(); ++i) {
	  assertEquals(engine.tableData[engine.tableOffsets[204] + engine.insertText.charAt(i)], layout.glyphs[1][11 + i]);
	  assertEquals(engine.tableData[engine.tableOffsets[203] + engine.insertText.charAt(i)], layout.rows[1][11 + i]);
	}
	assertEquals(engine.tableData[engine.tableOffsets[204] + '.'], layout.glyphs[1][11 + engine.insertText.length()]);
  }

  @Test
  public void layoutWrapsAtSpacesAndAtForcedBreaks() throws Exception {
	layout.layoutText(0, 0, Game.width("ab cd"), 100, 0, Game.entry("ab cd ef"), 0);
	assertEquals(2, layout.lineTotal);
	assertEquals(6, Game.privateShorts("lineStarts")[1] - layout.offsets[1][248]);
	layout.layoutText(0, 0, 170, 100, 0, Game.entry("ab&&cd"), 0);
	assertEquals(3, layout.lineTotal);
	assertEquals(4, Game.privateShorts("lineStarts")[2] - layout.offsets[1][248]);
  }

  @Test
  public void wordWiderThanTheLineKeepsALineOfItsOwn() throws Exception {
	layout.layoutText(0, 0, 5, 100, 0, Game.entry("abcdefgh ij"), 0);
	assertEquals(2, layout.lineTotal);
	assertEquals(9, Game.privateShorts("lineStarts")[1] - layout.offsets[1][248]);
  }

  @Test
  public void centringAndAPlaceholderMeasuredByItsExpansion() throws Exception {
	layout.layoutText(10, 0, 100, 100, 0, Game.entry("ab"), 1);
	assertEquals(10 + (100 - Game.width("ab")) / 2, Game.privateShorts("lineStartX")[0]);
	engine.gameData.level = 1234;
	layout.layoutText(10, 0, 100, 100, 0, Game.entry("ab\u008f"), 1);
	assertEquals(10 + (100 - Game.width("ab1234")) / 2, Game.privateShorts("lineStartX")[0]);
	engine.gameData.level = 1;
  }
}
