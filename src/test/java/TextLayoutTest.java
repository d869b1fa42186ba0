/*
 * Checks TextLayout against the data resource's char maps, reloading both text tables before each
 * test. It covers table splitting and char 31 expansion, word wrapping, centring, label widths and
 * alignment, the style-0 glyph remap, when labelOffset is recorded, the line buffer, and appending
 * to entry 248. Tests that add labels or line glyphs reset labelCount or lineLength afterwards, so
 * later frames start empty.
 */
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
	// Entry 0 of table 0 spans exactly as many chars as the insert text.
	assertEquals("man09".length(), layout.offsets[0][1] - layout.offsets[0][0]);
	assertEquals("empty last entry, the log", layout.offsets[1][248], layout.offsets[1][249]);
	assertEquals("Player", engine.gameData.savedText);
	// Entry 0 of t0 starts "Welcome to " followed by char 31.
	for(int i = 0; i < engine.insertText.length(); ++i) {
	  // 11 is the length of "Welcome to ", so the expanded insert text begins there and the full
	  // stop follows it.
	  assertEquals(engine.tableData[engine.tableOffsets[204] + engine.insertText.charAt(i)], layout.glyphs[1][11 + i]);
	  assertEquals(engine.tableData[engine.tableOffsets[203] + engine.insertText.charAt(i)], layout.rows[1][11 + i]);
	}
	assertEquals(engine.tableData[engine.tableOffsets[204] + '.'], layout.glyphs[1][11 + engine.insertText.length()]);
  }

  @Test
  public void layoutWrapsAtSpacesAndAtForcedBreaks() throws Exception {
	layout.layoutText(0, 0, Game.width("ab cd"), 100, 0, Game.entry("ab cd ef"), 0);
	assertEquals(2, layout.lineTotal);
	assertEquals(6, ((short[])Game.privateField("lineStarts"))[1] - layout.offsets[1][248]);
	// Two & chars give three lines; the last starts at "cd", 4 chars into the entry.
	layout.layoutText(0, 0, 170, 100, 0, Game.entry("ab&&cd"), 0);
	assertEquals(3, layout.lineTotal);
	assertEquals(4, ((short[])Game.privateField("lineStarts"))[2] - layout.offsets[1][248]);
  }

  @Test
  public void wordWiderThanTheLineKeepsALineOfItsOwn() throws Exception {
	layout.layoutText(0, 0, 5, 100, 0, Game.entry("abcdefgh ij"), 0);
	assertEquals(2, layout.lineTotal);
	assertEquals(9, ((short[])Game.privateField("lineStarts"))[1] - layout.offsets[1][248]);
  }

  @Test
  public void centringAndAPlaceholderMeasuredByItsExpansion() throws Exception {
	layout.layoutText(10, 0, 100, 100, 0, Game.entry("ab"), 1);
	// Align 1 centres: the line starts at x plus half the free width.
	assertEquals(10 + (100 - Game.width("ab")) / 2, ((short[])Game.privateField("lineStartX"))[0]);
	engine.gameData.level = 1234;
	// With level 1234 the placeholder char is measured as the four digits it expands to.
	layout.layoutText(10, 0, 100, 100, 0, Game.entry("ab\u008f"), 1);
	assertEquals(10 + (100 - Game.width("ab1234")) / 2, ((short[])Game.privateField("lineStartX"))[0]);
	engine.gameData.level = 1;
  }

  @Test
  public void labelWidthsOverlapByOnePixelAndAlignMovesX() throws Exception {
	short[] labelX = (short[])Game.privateField("labelX");
	for(int align = 0; align < 3; ++align) {
	  layout.addLabel(100, 0, align, "ab", -1);
	  assertEquals(Game.width("ab") + 1, layout.labelWidths[align]);
	  // Align 0, 1 and 2 move x left by none, half or all of the width w: 100, 100 - w / 2 and 100
	  // - w.
	  assertEquals(100 - (Game.width("ab") + 1) * align / 2, labelX[align]);
	}
	engine.gameData.fixedWidth = 20;
	layout.addLabel(0, 0, 0, "ab", -1);
	engine.gameData.fixedWidth = 0;
	// With fixedWidth 20 the stored width is the text width less half of it, plus 20; for a width
	// of 11 that is 11 - 5 + 20 = 26.
	assertEquals(Game.width("ab") + 1 - (Game.width("ab") + 1) / 2 + 20, layout.labelWidths[3]);
	layout.labelCount = 0;
  }

  @Test
  public void styleZeroShiftsUpperRowsAndFoldsRowsFourAndFive() throws Exception {
	byte[][] labelRows = (byte[][])Game.privateField("labelRows");
	byte[][] labelGlyphs = (byte[][])Game.privateField("labelGlyphs");
	char shifted = 0, folded = 0;
	// Picks the first char whose glyph row is 1, and a char with glyph 2 on row 5.
	for(char c = '!'; c < 127; ++c) {
	  int row = engine.tableData[engine.tableOffsets[203] + c];
	  if (row == 1 && shifted == 0) {
		shifted = c;
	  } else if (row == 5 && engine.tableData[engine.tableOffsets[204] + c] == 2) {
		folded = c;
	  }
	}
	layout.addLabel(0, 0, 0, "" + shifted + folded, 0);
	// Style 0 moves row 1 by the first byte of section 205.
	assertEquals(1 + engine.tableData[engine.tableOffsets[205]], labelRows[0][0]);
	assertEquals(1, labelRows[0][1]);
	// The row-5 glyph must land on row 1, with its index shifted by the difference in column
	// counts of rows 4 and 0.
	assertEquals(2 + layout.glyphColumns[4].length - layout.glyphColumns[0].length, labelGlyphs[0][1]);
	layout.labelCount = 0;
  }

  @Test
  public void secondLabelOnScreensFiveAndOneHundredNineRecordsLabelOffset() {
	int[] screens = {5, 109, 190};
	for(int i = 0; i < screens.length; ++i) {
	  engine.gameData.screen = screens[i];
	  engine.gameData.labelOffset = -1;
	  layout.addLabel(0, 0, 0, "x", -1);
	  layout.addLabel(0, 0, 0, "abc", -1);
	  // Half the width up to the second-to-last glyph, plus the last glyph's width.
	  assertEquals(Game.width("ab") / 2 + Game.width("c") + 1, engine.gameData.labelOffset);
	  layout.labelCount = 0;
	}
	engine.gameData.screen = 0;
	engine.gameData.labelOffset = -1;
	layout.addLabel(0, 0, 0, "x", -1);
	layout.addLabel(0, 0, 0, "abc", -1);
	// On other screens labelOffset must stay untouched.
	assertEquals(-1, engine.gameData.labelOffset);
	layout.labelCount = 0;
  }

  @Test
  public void appendToLineMeasuresTheWholeLine() {
	layout.addLabel(0, 0, 0, "ab", -2);
	layout.addLabel(0, 0, 0, " 12", -2);
	// The second call appends to the line instead of restarting it, so "ab 12" gives 5 glyphs and
	// one width measured over all of them.
	assertEquals(5, layout.lineLength);
	assertEquals(Game.width("ab 12") + 1, layout.lineWidth);
	layout.lineLength = 0;
  }

  @Test
  public void appendMessageJoinsMessagesWithPrefixAndPlaceholders() {
	layout.appendMessage((byte)0, 7, 10, 1, 3, 4);
	// Prefix 0 is expected to give "Server" and prefix 1 "Phone", with && between appended
	// messages.
	assertTrue(Game.holds(248, "Server, 7': reward for Boots, money 3:4"));
	layout.appendMessage((byte)1, 0, 11, 0, 0, 0);
	assertTrue(Game.holds(248, "Server, 7': reward for Boots, money 3:4&&Phone, 0': SMS result"));
	layout.appendMessage((byte)-1, 0, 11, 0, 0, 0);
	// Prefix -1 adds neither a prefix nor the && separator.
	assertTrue(Game.holds(248, "Server, 7': reward for Boots, money 3:4&&Phone, 0': SMS resultSMS result"));
	// With the entry already reaching the end of the array, another append must leave its end
	// there and not run past the array.
	layout.offsets[1][249] = (short)layout.rows[1].length;
	layout.appendMessage((byte)0, 7, 10, 1, 3, 4);
	assertEquals(layout.rows[1].length, layout.offsets[1][249] & 0xffff);
  }

  @Test
  public void appendMessageCopiesAnEntryBeyondPosition32767() {
	int from = layout.offsets[1][11], length = layout.offsets[1][12] - from;
	System.arraycopy(layout.rows[1], from, layout.rows[1], 40000, length);
	System.arraycopy(layout.glyphs[1], from, layout.glyphs[1], 40000, length);
	// 40000 is stored in a short as -25536, so the copy only works if offsets are read as
	// unsigned.
	layout.offsets[1][246] = (short)40000;
	layout.offsets[1][247] = (short)(40000 + length);
	layout.appendMessage((byte)-1, 0, 246, 0, 0, 0);
	assertTrue(Game.holds(248, "SMS result"));
  }
}
