/*
 * Turns game text into glyphs from a sprite font and draws them. The load method reads two tables
 * of entries from coded resources: table 0 holds short strings and table 1 holds longer texts.
 * Each character is mapped through the canvas lookup tables to a row byte and a glyph index,
 * stored in parallel arrays, and each entry's start is recorded in an offsets array. Short labels
 * are queued by addLabel or addEntryLabel, then drawn and cleared by drawLabels. Longer text is
 * wrapped by layoutText into line starts and x positions, and drawText then draws those lines from
 * firstLine. Placeholder characters are swapped for live game values both when measuring and when
 * drawing. load must run before any entry is read, and layoutText before drawText.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TextLayout {
  GameEngine canvas;
  /**
   * Shared lookup data from the canvas: tableOffsets[203] and [204] start the maps from a
   * character code to its row byte and its glyph index, and [205] starts the per-style row shifts.
   */
  private byte[] tableData;
  private short[] tableOffsets;
  /**
   * For each font row, the x boundaries of its glyphs in the strip image: glyph g of row r spans
   * glyphColumns[r][g] to glyphColumns[r][g + 1], so row 0 glyph 2 is 21 - 14 = 7 pixels wide.
   */
  short[][] glyphColumns;
  byte[] rowHeights;
  /**
   * Top of each font row in the strip, equal to the sum of the heights above it; for example row 2
   * starts at 10 + 9 = 19.
   */
  byte[] rowY;
  /**
   * Extra vertical offset of 0 or 1 added to a glyph's top for each row.
   */
  byte[] rowBaseline;
  /**
   * Only hosts[0] is read, as the text of placeholder 28.
   */
  private String[] hosts = {
	"wap.portal.example", "www.portal.example", ""
  };
  /**
   * Row byte for each table-0 character: the low nibble picks the font row and the high nibble
   * picks the strip image, index 7 plus that nibble, in canvas.images[0].
   */
  private byte[] stringRows = new byte[4507];
  private byte[] stringGlyphs = new byte[4507];
  /**
   * Entry n of table 0 spans stringOffsets[n] up to stringOffsets[n + 1].
   */
  private short[] stringOffsets = new short[465];
  /**
   * Table-1 positions run past the short range, so every read of textOffsets is masked with 0xffff
   * and treated as unsigned.
   */
  private byte[] textRows = new byte[41255];
  private byte[] textGlyphs = new byte[41255];
  /**
   * Entry starts for table 1; index 249 also holds the write end used when appendMessage extends
   * entry 248.
   */
  private short[] textOffsets = new short[250];
  /**
   * Separator count of the strings file; entry stringCount is the scratch slot that addLabel,
   * addLabelBytes, measureString and measureBytes overwrite on every call.
   */
  private int stringCount;
  /**
   * Indexed by table number, 0 for strings and 1 for texts; these are the same arrays as the
   * fields above.
   */
  byte[][] rows = {stringRows, textRows};
  byte[][] glyphs = {stringGlyphs, textGlyphs};
  short[][] offsets = {stringOffsets, textOffsets};
  /**
   * Resource names are built as "/0" + name + "0", so table 0 reads /0/s0.
   */
  private String[] fileNames = {"/s", "/t"};
  /**
   * Label queue of up to 80 labels with up to 35 glyphs each, filled by addEntryLabel and emptied
   * by drawLabels.
   */
  private byte[][] labelGlyphs = new byte[80][35];
  private byte[][] labelRows = new byte[80][35];
  private byte[] labelLengths = new byte[80];
  short[] labelWidths = new short[80];
  private short[] labelY = new short[80];
  private short[] labelX = new short[80];
  byte labelCount = 0;
  /**
   * Single-line buffer of up to 150 glyphs built by appendToLine; lineWidth holds its total width.
   */
  byte[] lineGlyphs = new byte[150];
  byte[] lineRows = new byte[150];
  int lineLength;
  int lineWidth;
  /**
   * Loop counter shared by most methods here, so calling one of them overwrites any value a caller
   * left in it.
   */
  private int index;
  private InputStream input = null;
  private int current;
  private int position;
  private int entryCount;
  private int charIndex;
  // XOR key for the text resources
  private byte[] key = {
	0, 0, 0, 0, 0, 0, 0, 0
  };
  /**
   * Position in key for the next byte; load resets it so each file starts at key[0].
   */
  private int keyIndex;
  int labelIndex;
  private int lineIndex;
  int charPos;
  int drawX;
  int glyphTop;
  int glyphWidth;
  int glyphLeft;
  /**
   * Line i of the layout runs from lineStarts[i] up to lineStarts[i + 1], so lineTotal + 1 entries
   * are used.
   */
  private short[] lineStarts = new short[250];
  private short[] lineStartX = new short[250];
  /**
   * Y of the first drawn line; each later line sits 11 pixels lower.
   */
  private int textTop;
  private int table;
  /**
   * Scroll state: visibleLines is how many 11-pixel lines fit the height, firstLine is the top
   * line drawn, and drawText sets atTop and atBottom from them.
   */
  int visibleLines;
  int lineTotal;
  int firstLine;
  boolean atTop;
  boolean atBottom;
  /**
   * Working state of layoutText: scanPos is the character being measured, breakPos the position
   * after the last break candidate, breakWidth the run width before that candidate, and runWidth
   * the width of the current line so far.
   */
  private int scanPos;
  private int breakPos;
  private int runWidth;
  private int breakWidth;

  /**
   * The canvas must already hold tableData and tableOffsets, because this copies the references
   * and every lookup uses them.
   */
  public TextLayout(GameEngine canvas) {
	this.canvas = canvas;
	this.tableData = this.canvas.tableData;
	this.tableOffsets = this.canvas.tableOffsets;
	this.glyphColumns = new short[][]{{0, 7, 14, 21, 27, 35, 41, 51, 57, 64, 71, 78, 86, 95, 102, 109, 116, 123}, {0, 7, 13, 20, 30, 37, 45, 52, 62, 73, 81, 91, 98, 104, 114, 121}, {0, 6, 12, 18, 23, 30, 35, 42, 47, 53, 59, 65, 71, 78, 84, 90, 96, 102, 108, 115}, {0, 6, 11, 17, 24, 30, 37, 43, 50, 58, 64, 71, 76, 81, 88, 94, 101, 108}, {0, 5, 10, 15, 20, 26, 31, 38, 43, 48, 53, 58, 64, 71, 76, 81, 86, 91, 96, 101, 107}, {0, 7, 12, 18, 23, 30, 38, 44, 51, 56, 61, 68, 73, 77, 84, 91, 100, 109, 114}, {0, 5, 10, 15, 21, 26, 31, 36, 41, 46, 51, 56, 61, 64, 67, 70, 73, 76, 82, 87, 90, 94, 98, 104, 111}, {0, 5, 10, 15, 21, 26, 31, 36, 41, 46, 51, 57, 62, 68, 73, 77, 82, 88, 94, 100, 106, 112, 118}, {0, 6, 14, 22, 29, 37, 45, 53, 61, 69, 77, 81}};
	this.rowHeights = new byte[]{10, 9, 10, 9, 11, 9, 10, 8, 9};
	this.rowY = new byte[]{0, 10, 19, 29, 38, 49, 58, 68, 76};
	this.rowBaseline = new byte[]{0, 1, 0, 1, 0, 1, 0, 1, 0};
  }

  /**
   * Reads one byte and XORs it with the next key byte, cycling through the key. Returns -1 at end
   * of stream; if the read throws, it returns 0 and the key does not advance.
   */
  private int readDecoded() {
	int value = 0;

	try {
	  if ((value = this.input.read()) == -1) {
		return -1;
	  }

	  value ^= this.key[this.keyIndex];
	  this.keyIndex = (this.keyIndex + 1) % this.key.length;
	} catch (IOException e) {
	}

	return value;
  }

  /**
   * Parses one table. Decoded code 124 ends an entry and records the next start, and every other
   * code is mapped to a row byte and a glyph index at the next free position. For example, the
   * bytes a|b| give offsets 0, 1, 2 and entryCount 2.
   */
  final void load(int tableIndex) {
	// Entry 460 of table 0 is collected into savedText during loading, so savedText is cleared
	// first.
	if (tableIndex == 0) {
	  this.canvas.gameData.savedText = "";
	}

	this.keyIndex = 0;

	try {
	  // getResourceAsStream returns null for a missing resource, and then no offsets are written.
	  this.input = this.getClass().getResourceAsStream("/0" + this.fileNames[tableIndex] + "0");
	  if (this.input != null) {
		this.entryCount = 0;
		this.offsets[tableIndex][0] = 0;
		this.position = 0;

		while ((this.current = this.readDecoded()) != -1) {
		  // 124 separates entries
		  if (this.current == 124) {
			++this.entryCount;
			this.offsets[tableIndex][this.entryCount] = (short)this.position;
			continue;
		  }

		  // 31 is replaced by the canvas insert text
		  if (this.current == 31) {
			// Each insert character is narrowed to a byte before the lookup.
			for(this.charIndex = 0; this.charIndex < this.canvas.insertText.length(); ++this.charIndex) {
			  this.rows[tableIndex][this.position] = this.tableData[this.tableOffsets[203] + (byte)this.canvas.insertText.charAt(this.charIndex)];
			  this.glyphs[tableIndex][this.position] = this.tableData[this.tableOffsets[204] + (byte)this.canvas.insertText.charAt(this.charIndex)];
			  ++this.position;
			}

			// The loop leaves position one past the inserted text; stepping back lets the shared
			// increment below finish the count, so an empty insert adds nothing.
			--this.position;
		  } else {
			this.rows[tableIndex][this.position] = this.tableData[this.tableOffsets[203] + this.current];
			this.glyphs[tableIndex][this.position] = this.tableData[this.tableOffsets[204] + this.current];
			// The raw decoded codes of table-0 entry 460 are also kept as a String.
			if (tableIndex == 0 && this.entryCount == 460) {
			  this.canvas.gameData.savedText = this.canvas.gameData.savedText + (char)this.current;
			}
		  }

		  ++this.position;
		}

		if (tableIndex == 0) {
		  // The scratch entry starts at the offset recorded at the last separator.
		  this.stringCount = this.entryCount;
		}
	  }

	  this.input.close();
	  this.input = null;
	} catch (IOException e) {
	  return;
	} catch (Exception e) {
	}
  }

  /**
   * Converts text into the scratch entry of table 0. A style of -1 or above queues it as a label;
   * a style below -1 appends it to the line buffer instead. Codes above 500 are lowered by 848
   * before the lookup, so 1040 reads slot 192.
   */
  final void addLabel(int x, int y, int align, String text, int style) {
	for(this.index = 0; this.index < text.length(); ++this.index) {
	  int code = text.charAt(this.index);
	  if (code > 500) {
		code -= 848;
	  }

	  this.stringRows[this.stringOffsets[this.stringCount] + this.index] = this.tableData[this.tableOffsets[203] + code];
	  this.stringGlyphs[this.stringOffsets[this.stringCount] + this.index] = this.tableData[this.tableOffsets[204] + code];
	}

	this.stringOffsets[this.stringCount + 1] = (short)(this.stringOffsets[this.stringCount] + text.length());
	if (style >= -1) {
	  this.addEntryLabel(x, y, align, this.stringCount, style);
	} else {
	  this.appendToLine(this.stringCount);
	}
  }

  /**
   * Works like addLabel but reads length bytes from offset, each taken as a value from 0 to 255,
   * with no code shift.
   */
  final void addLabelBytes(int x, int y, int align, byte[] bytes, int offset, int length, int style) {
	for(this.index = 0; this.index < length; ++this.index) {
	  int code = bytes[offset + this.index] & 0xff;
	  this.stringRows[this.stringOffsets[this.stringCount] + this.index] = this.tableData[this.tableOffsets[203] + code];
	  this.stringGlyphs[this.stringOffsets[this.stringCount] + this.index] = this.tableData[this.tableOffsets[204] + code];
	}

	this.stringOffsets[this.stringCount + 1] = (short)(this.stringOffsets[this.stringCount] + length);
	if (style >= -1) {
	  this.addEntryLabel(x, y, align, this.stringCount, style);
	} else {
	  this.appendToLine(this.stringCount);
	}
  }

  /**
   * Copies a table-0 entry into the next label slot, restyles each glyph and sums the width. The
   * width starts at -(length - 1) because neighbouring glyphs overlap by one pixel, so two 7-pixel
   * glyphs give 14 - 1 = 13. Align 0 keeps x as the left edge, 1 centres the label on x, and 2
   * ends it at x.
   */
  final void addEntryLabel(int x, int y, int align, int entry, int style) {
	this.labelIndex = this.labelCount;
	boolean measured = false;
	// The second label on screens 5, 109 and 190 also reports labelOffset to gameData.
	if (this.labelIndex == 1 && (this.canvas.gameData.screen == 5 || this.canvas.gameData.screen == 109 || this.canvas.gameData.screen == 190)) {
	  measured = true;
	}

	this.labelLengths[this.labelIndex] = (byte)(this.stringOffsets[entry + 1] - this.stringOffsets[entry]);
	this.labelWidths[this.labelIndex] = (short)(-(this.labelLengths[this.labelIndex] - 1));
	this.labelX[this.labelIndex] = (short)x;
	this.labelY[this.labelIndex] = (short)y;
	if (measured) {
	  this.canvas.gameData.labelOffset = 0;
	}

	for(this.index = 0; this.index < this.labelLengths[this.labelIndex]; ++this.index) {
	  this.labelRows[this.labelIndex][this.index] = this.stringRows[this.stringOffsets[entry] + this.index];
	  this.labelGlyphs[this.labelIndex][this.index] = this.stringGlyphs[this.stringOffsets[entry] + this.index];
	  // Style 0 and styles 1 and 2 move glyphs to other rows or indices; any other style leaves
	  // them as they are.
	  switch (style) {
		case 0:
		  if (this.labelRows[this.labelIndex][this.index] < 3 || this.labelRows[this.labelIndex][this.index] == 3 && this.labelGlyphs[this.labelIndex][this.index] < 15) {
			// Rows below 3, and row 3 below glyph 15, are shifted by the row offset stored for
			// this style.
			this.labelRows[this.labelIndex][this.index] += this.tableData[this.tableOffsets[205] + style];
		  } else if (this.labelRows[this.labelIndex][this.index] == 4 || this.labelRows[this.labelIndex][this.index] == 5 && this.labelGlyphs[this.labelIndex][this.index] < 12) {
			this.labelRows[this.labelIndex][this.index] = (byte)(this.labelRows[this.labelIndex][this.index] & 1);
			if (this.labelRows[this.labelIndex][this.index] == 1) {
			  this.labelGlyphs[this.labelIndex][this.index] += this.glyphColumns[4].length - this.glyphColumns[0].length;
			} else if (this.labelRows[this.labelIndex][this.index] == 0 && this.labelGlyphs[this.labelIndex][this.index] + 1 >= this.glyphColumns[0].length) {
			  this.labelRows[this.labelIndex][this.index] = 1;
			  this.labelGlyphs[this.labelIndex][this.index] -= this.glyphColumns[0].length - 1;
			}
		  }
		  break;
		case 1:
		case 2:
		  // Row 6 below glyph 10 gets this style's row shift; any other glyph moves to the next
		  // index, except row 5 glyph 12.
		  if (this.labelRows[this.labelIndex][this.index] == 6 && this.labelGlyphs[this.labelIndex][this.index] < 10) {
			this.labelRows[this.labelIndex][this.index] += this.tableData[this.tableOffsets[205] + style];
		  } else if (this.labelRows[this.labelIndex][this.index] != 5 || this.labelGlyphs[this.labelIndex][this.index] != 12) {
			++this.labelGlyphs[this.labelIndex][this.index];
		  }
		  break;
		default:
		  break;
	  }

	  this.labelWidths[this.labelIndex] += this.glyphColumns[this.labelRows[this.labelIndex][this.index] & 0xf][this.labelGlyphs[this.labelIndex][this.index] + 1] - this.glyphColumns[this.labelRows[this.labelIndex][this.index] & 0xf][this.labelGlyphs[this.labelIndex][this.index]];
	  // After the second-to-last glyph, half the width so far goes into labelOffset; for example,
	  // 30 pixels gives 15.
	  if (measured && this.index == this.labelLengths[this.labelIndex] - 2) {
		this.canvas.gameData.labelOffset = this.labelWidths[this.labelIndex] / 2;
	  }
	}

	if (this.canvas.gameData.fixedWidth > 0) {
	  // With fixedWidth set, the width becomes width + fixedWidth - width / 2, so 40 with
	  // fixedWidth 30 gives 50.
	  this.labelWidths[this.labelIndex] += this.canvas.gameData.fixedWidth - this.labelWidths[this.labelIndex] / 2;
	}

	// Example: a width of 50 moves x left by 25 with align 1 and by 50 with align 2.
	this.labelX[this.labelIndex] -= this.labelWidths[this.labelIndex] * align / 2;
	// When no edit is active, the width of the last glyph is added to labelOffset.
	if (measured && this.canvas.gameData.editIndex < 0 && this.labelLengths[this.labelIndex] > 0) {
	  this.canvas.gameData.labelOffset += this.glyphColumns[this.labelRows[this.labelIndex][this.labelLengths[this.labelIndex] - 1] & 0xf][this.labelGlyphs[this.labelIndex][this.labelLengths[this.labelIndex] - 1] + 1] - this.glyphColumns[this.labelRows[this.labelIndex][this.labelLengths[this.labelIndex] - 1] & 0xf][this.labelGlyphs[this.labelIndex][this.labelLengths[this.labelIndex] - 1]];
	}

	++this.labelCount;
  }

  /**
   * Appends a table-0 entry to the line buffer and recomputes lineWidth over the whole buffer.
   * lineLength keeps growing across calls and is not reset here.
   */
  final void appendToLine(int entry) {
	int start = this.lineLength;
	this.lineLength += this.stringOffsets[entry + 1] - this.stringOffsets[entry];
	this.lineWidth = -(this.lineLength - 1);

	for(this.index = 0; this.index < this.lineLength - start; ++this.index) {
	  this.lineRows[this.index + start] = this.stringRows[this.stringOffsets[entry] + this.index];
	  this.lineGlyphs[this.index + start] = this.stringGlyphs[this.stringOffsets[entry] + this.index];
	}

	for(this.index = 0; this.index < this.lineLength; ++this.index) {
	  this.lineWidth += this.glyphColumns[this.lineRows[this.index] & 0xf][this.lineGlyphs[this.index] + 1] - this.glyphColumns[this.lineRows[this.index] & 0xf][this.lineGlyphs[this.index]];
	}

  }

  /**
   * Writes text into the scratch entry and returns its width from measureEntry, drawing it when
   * graphics is given. Each character indexes the tables by its full char code, without the shift
   * that addLabel applies.
   */
  private int measureString(String text, Graphics graphics) {
	for(this.index = 0; this.index < text.length(); ++this.index) {
	  char ch = text.charAt(this.index);
	  this.stringRows[this.stringOffsets[this.stringCount] + this.index] = this.tableData[this.tableOffsets[203] + ch];
	  this.stringGlyphs[this.stringOffsets[this.stringCount] + this.index] = this.tableData[this.tableOffsets[204] + ch];
	}

	this.stringOffsets[this.stringCount + 1] = (short)(this.stringOffsets[this.stringCount] + text.length());
	return this.measureEntry(this.stringCount, graphics);
  }

  /**
   * Works like measureString but reads length bytes from offset, each taken as a value from 0 to
   * 255.
   */
  private int measureBytes(byte[] bytes, int offset, int length, Graphics graphics) {
	for(this.index = 0; this.index < length; ++this.index) {
	  int code = bytes[offset + this.index] & 0xff;
	  this.stringRows[this.stringOffsets[this.stringCount] + this.index] = this.tableData[this.tableOffsets[203] + code];
	  this.stringGlyphs[this.stringOffsets[this.stringCount] + this.index] = this.tableData[this.tableOffsets[204] + code];
	}

	this.stringOffsets[this.stringCount + 1] = (short)(this.stringOffsets[this.stringCount] + length);
	return this.measureEntry(this.stringCount, graphics);
  }

  // Returns the entry width; also draws it when graphics is given
  private int measureEntry(int entry, Graphics graphics) {
	int length = this.stringOffsets[entry + 1] - this.stringOffsets[entry];
	// Glyphs overlap by one pixel, so n glyphs measure their summed widths minus n - 1.
	int width = -(length - 1);

	for(this.index = 0; this.index < length; ++this.index) {
	  width += this.glyphColumns[this.stringRows[this.stringOffsets[entry] + this.index] & 0xf][this.stringGlyphs[this.stringOffsets[entry] + this.index] + 1] - this.glyphColumns[this.stringRows[this.stringOffsets[entry] + this.index] & 0xf][this.stringGlyphs[this.stringOffsets[entry] + this.index]];
	  if (graphics != null) {
		// Drawing relies on the textTop, lineIndex, firstLine and drawX values that drawText sets;
		// anchor 20 is Graphics.TOP | Graphics.LEFT.
		this.glyphTop = this.textTop + (this.lineIndex - this.firstLine) * 11 + this.rowBaseline[this.stringRows[this.stringOffsets[entry] + this.index] & 0xf];
		this.glyphWidth = this.glyphColumns[this.stringRows[this.stringOffsets[entry] + this.index] & 0xf][this.stringGlyphs[this.stringOffsets[entry] + this.index] + 1] - this.glyphColumns[this.stringRows[this.stringOffsets[entry] + this.index] & 0xf][this.stringGlyphs[this.stringOffsets[entry] + this.index]];
		this.glyphLeft = this.drawX;
		GameData.drawRegion(graphics, this.canvas.images[0][7 + (this.stringRows[this.stringOffsets[entry] + this.index] >> 4)], this.glyphColumns[this.stringRows[this.stringOffsets[entry] + this.index] & 0xf][this.stringGlyphs[this.stringOffsets[entry] + this.index]], this.rowY[this.stringRows[this.stringOffsets[entry] + this.index] & 0xf], this.glyphWidth, this.rowHeights[this.stringRows[this.stringOffsets[entry] + this.index] & 0xf], this.glyphLeft, this.glyphTop, 20);
		// The next glyph starts one pixel before the right edge of this one.
		this.drawX += this.glyphWidth - 1;
	  }
	}

	return width;
  }

  /**
   * Draws every queued label at its stored x and y, then empties the queue, so labels must be
   * queued again before each draw. It uses lineIndex and charPos as counters, the same fields
   * drawText uses.
   */
  final void drawLabels(Graphics graphics) {
	for(this.lineIndex = 0; this.lineIndex < this.labelCount; ++this.lineIndex) {
	  this.drawX = this.labelX[this.lineIndex];

	  for(this.charPos = 0; this.charPos < this.labelLengths[this.lineIndex]; ++this.charPos) {
		// Row byte 126 draws nothing and moves the next glyph one pixel left.
		if (this.labelRows[this.lineIndex][this.charPos] == 126) {
		  --this.drawX;
		} else {
		  this.glyphTop = this.labelY[this.lineIndex] + this.rowBaseline[this.labelRows[this.lineIndex][this.charPos] & 0xf];
		  this.glyphLeft = this.drawX;
		  this.glyphWidth = this.glyphColumns[this.labelRows[this.lineIndex][this.charPos] & 0xf][this.labelGlyphs[this.lineIndex][this.charPos] + 1] - this.glyphColumns[this.labelRows[this.lineIndex][this.charPos] & 0xf][this.labelGlyphs[this.lineIndex][this.charPos]];
		  GameData.drawRegion(graphics, this.canvas.images[0][7 + (this.labelRows[this.lineIndex][this.charPos] >> 4)], this.glyphColumns[this.labelRows[this.lineIndex][this.charPos] & 0xf][this.labelGlyphs[this.lineIndex][this.charPos]], this.rowY[this.labelRows[this.lineIndex][this.charPos] & 0xf], this.glyphWidth, this.rowHeights[this.labelRows[this.lineIndex][this.charPos] & 0xf], this.glyphLeft, this.glyphTop, 20);
		  this.drawX += this.glyphWidth - 1;
		}
	  }
	}

	this.labelCount = 0;
  }

  /**
   * Appends a message at offsets[1][249], which extends table-1 entry 248. If nameIndex is not -1,
   * a name from nameBytes and the number come first. The characters of entry are then copied:
   * placeholder glyph 1 becomes the item name for itemSlot, glyph 2 becomes left:right, and any
   * other placeholder is dropped.
   */
  final void appendMessage(byte nameIndex, int number, int entry, int itemSlot, int left, int right) {
	if (nameIndex != -1) {
	  // If entry 248 already holds text, the new message is preceded by the characters &&.
	  if (this.offsets[1][248] != this.offsets[1][249]) {
		this.appendText("&&");
	  }

	  this.appendBytes(this.canvas.gameData.nameBytes, this.canvas.gameData.nameOffsets[nameIndex & 0xff], this.canvas.gameData.nameOffsets[(nameIndex & 0xff) + 1] - this.canvas.gameData.nameOffsets[nameIndex & 0xff]);
	  this.appendText(", " + number + "': ");
	}

	// Copying stops at the end of the entry, or when the write end reaches the array length.
	for(int pos = this.offsets[1][entry] & 0xffff; pos < (this.offsets[1][entry + 1] & 0xffff) && (this.offsets[1][249] & 0xffff) < this.textRows.length; ++pos) {
	  if (this.rows[1][pos] == 32) {
		switch (this.glyphs[1][pos]) {
		  case 1:
			this.appendBytes(this.canvas.gameData.itemBytes, this.canvas.gameData.itemOffsets[this.canvas.gameData.itemIds[itemSlot]] & 0xffff, (this.canvas.gameData.itemOffsets[this.canvas.gameData.itemIds[itemSlot] + 1] & 0xffff) - (this.canvas.gameData.itemOffsets[this.canvas.gameData.itemIds[itemSlot]] & 0xffff));
			break;
		  case 2:
			this.appendText(String.valueOf(left) + ":" + right);
			break;
		  default:
			break;
		}
	  } else {
		this.rows[1][this.offsets[1][249] & 0xffff] = this.rows[1][pos];
		this.glyphs[1][this.offsets[1][249] & 0xffff] = this.glyphs[1][pos];
		++this.offsets[1][249];
	  }
	}

  }

  /**
   * Maps each character through the tables, writes it at the table-1 write end and advances that
   * end. The whole text is skipped if it would reach textRows.length: a write end of 41250 plus 5
   * characters is 41255, so nothing is written.
   */
  private void appendText(String text) {
	if ((this.offsets[1][249] & 0xffff) + text.length() >= this.textRows.length) {
	  return;
	}

	for(int i = 0; i < text.length(); ++i) {
	  this.rows[1][i + (this.offsets[1][249] & 0xffff)] = this.tableData[this.tableOffsets[203] + text.charAt(i)];
	  this.glyphs[1][i + (this.offsets[1][249] & 0xffff)] = this.tableData[this.tableOffsets[204] + text.charAt(i)];
	}

	this.offsets[1][249] += text.length();
  }

  /**
   * Same as appendText for length bytes from offset, each taken as a value from 0 to 255.
   */
  private void appendBytes(byte[] bytes, int offset, int length) {
	if ((this.offsets[1][249] & 0xffff) + length >= this.textRows.length) {
	  return;
	}

	for(int i = 0; i < length; ++i) {
	  int code = bytes[offset + i] & 0xff;
	  this.rows[1][i + (this.offsets[1][249] & 0xffff)] = this.tableData[this.tableOffsets[203] + code];
	  this.glyphs[1][i + (this.offsets[1][249] & 0xffff)] = this.tableData[this.tableOffsets[204] + code];
	}

	this.offsets[1][249] += length;
  }

  // Splits a text entry into lines that fit the given width
  final void layoutText(int x, int y, int width, int height, int extra, int entry, int align) {
	// Always lays out table 1. Each character adds its glyph width minus one to runWidth. A break
	// candidate stores the position after it in breakPos and the width before it in breakWidth. A
	// line ends at breakPos when runWidth passes width and that candidate lies inside the current
	// line, or when a row -1 character forces a break.
	this.breakPos = 0;
	this.lineTotal = 0;
	this.table = 1;
	this.lineStarts[0] = this.offsets[this.table][entry];
	this.runWidth = 0;
	this.scanPos = this.offsets[this.table][entry] & 0xffff;

	while (this.scanPos < (this.offsets[this.table][entry + 1] & 0xffff)) {
	  // Candidates checked before the character is measured: row 5 glyph 12 when the next glyph is
	  // below 90 or at least 112, and any row -1 character.
	  if (this.rows[this.table][this.scanPos] == 5 && this.glyphs[this.table][this.scanPos] == 12 && (this.glyphs[this.table][this.scanPos + 1] < 90 || this.glyphs[this.table][this.scanPos + 1] >= 112) || this.rows[this.table][this.scanPos] == -1) {
		this.breakPos = this.scanPos + 1;
		this.breakWidth = this.runWidth;
	  }

	  // Row 32 is a placeholder whose glyph number selects a live value; that value's text is
	  // measured in the scratch entry without drawing, minus one pixel for the overlap.
	  if (this.rows[this.table][this.scanPos] == 32) {
		--this.runWidth;
		switch (this.glyphs[this.table][this.scanPos]) {
		  case 8:
			this.runWidth += this.measureEntry(462, null);
			break;
		  case 9:
			this.runWidth += this.measureEntry(461, null);
			break;
		  case 10:
			this.runWidth += this.measureBytes(this.canvas.gameData.nameBytes, this.canvas.gameData.nameOffsets[this.canvas.gameData.selection], this.canvas.gameData.nameOffsets[this.canvas.gameData.selection + 1] - this.canvas.gameData.nameOffsets[this.canvas.gameData.selection], null);
			break;
		  case 11:
			this.runWidth += this.measureString("" + this.canvas.gameData.amount, null);
			break;
		  case 12:
			this.runWidth += this.measureEntry(434 + this.canvas.gameData.titleIndices[this.canvas.gameData.selection], null);
			break;
		  case 13:
			// Mode 0 maps the last history item through table 9 to an entry from 312 on; other
			// modes use the entries from 303 on.
			this.runWidth += this.measureEntry(this.canvas.gameData.mode == 0 ? 312 + this.tableData[this.tableOffsets[9] + this.canvas.gameData.history[this.canvas.gameData.historySize - 1]] : 303 + this.canvas.gameData.history[this.canvas.gameData.historySize - 1], null);
			break;
		  case 14:
			this.runWidth += this.measureString(GameData.formatNumber(this.canvas.gameData.screen == 157 ? this.canvas.gameData.reward : this.canvas.gameData.money), null);
			break;
		  case 15:
			this.runWidth += this.measureString("" + this.canvas.gameData.level, null);
			break;
		  case 16:
			this.runWidth += this.measureEntry(250 + this.canvas.gameData.types[this.canvas.gameData.typeIndex], null);
			break;
		  case 17:
			// On screens 156, 157, 158 and 171 the time is the clock (screen 171) or time plus the
			// selected duration, taken modulo a per-day table value. Screens 94 and 96 show
			// openTime until it passes and closeTime after. All other screens show 243 when time
			// is in 59..242, and 59 otherwise.
			int time = this.canvas.gameData.screen != 156 && this.canvas.gameData.screen != 157 && this.canvas.gameData.screen != 158 && this.canvas.gameData.screen != 171 ? (this.canvas.gameData.screen != 94 && this.canvas.gameData.screen != 96 ? (this.canvas.gameData.time >= 59 && this.canvas.gameData.time < 243 ? 243 : 59) : (this.canvas.gameData.time < this.canvas.gameData.openTime ? this.canvas.gameData.openTime : this.canvas.gameData.closeTime)) : (this.canvas.gameData.screen == 171 ? (int)this.canvas.gameData.clock : this.canvas.gameData.time + (this.canvas.gameData.durations[this.canvas.gameData.selection] & 0xff)) % this.canvas.tableData[this.canvas.tableOffsets[2] + (this.canvas.gameData.day & 3) * 12 + 11];
			// A time no later than the current time is shown for the next day.
			this.runWidth += this.measureString(this.canvas.gameData.formatTime(time, this.canvas.gameData.day + (time <= this.canvas.gameData.time ? 1 : 0), true), null);
			break;
		  case 18:
			if (this.canvas.gameData.screen != 64 && this.canvas.gameData.screen != 142) {
			  this.runWidth += this.measureBytes(this.canvas.gameData.nameBytes, this.canvas.gameData.nameOffsets[this.canvas.gameData.target], this.canvas.gameData.nameOffsets[this.canvas.gameData.target + 1] - this.canvas.gameData.nameOffsets[this.canvas.gameData.target], null);
			} else {
			  this.runWidth += this.measureEntry(261 + this.canvas.gameData.selection, null);
			}
			break;
		  case 19:
			if (this.canvas.gameData.screen == 142) {
			  this.runWidth += this.measureBytes(this.canvas.gameData.itemBytes, this.canvas.gameData.itemOffsets[this.canvas.gameData.shopItems[this.canvas.gameData.selection]] & 0xffff, (this.canvas.gameData.itemOffsets[this.canvas.gameData.shopItems[this.canvas.gameData.selection] + 1] & 0xffff) - (this.canvas.gameData.itemOffsets[this.canvas.gameData.shopItems[this.canvas.gameData.selection]] & 0xffff), null);
			} else if (this.canvas.gameData.screen == 92) {
			  // Offer choices start at selection 31.
			  short offer = this.canvas.gameData.offers[this.canvas.gameData.selection - 31];
			  this.runWidth += this.measureBytes(this.canvas.gameData.itemBytes, this.canvas.gameData.itemOffsets[this.canvas.gameData.itemIds[offer]] & 0xffff, (this.canvas.gameData.itemOffsets[this.canvas.gameData.itemIds[offer] + 1] & 0xffff) - (this.canvas.gameData.itemOffsets[this.canvas.gameData.itemIds[offer]] & 0xffff), null);
			} else if (this.canvas.gameData.screen == 65) {
			  this.runWidth += this.measureEntry(356 + this.canvas.gameData.selection, null);
			} else {
			  // A negative item id in the slot falls back to spareItemIds.
			  short item = this.canvas.gameData.itemIds[this.canvas.gameData.slot] >= 0 ? this.canvas.gameData.itemIds[this.canvas.gameData.slot] : this.canvas.gameData.spareItemIds[this.canvas.gameData.slot];
			  this.runWidth += this.measureBytes(this.canvas.gameData.itemBytes, this.canvas.gameData.itemOffsets[item] & 0xffff, (this.canvas.gameData.itemOffsets[item + 1] & 0xffff) - (this.canvas.gameData.itemOffsets[item] & 0xffff), null);
			}
			break;
		  case 20:
		  case 21:
			break;
		  case 22:
			// Region 6 shows a stored contact field. Any other region builds the text from
			// textTable[1], "45", the region prefix and gameData.number.
			this.runWidth += this.measureString(this.canvas.gameData.region == 6 ? this.canvas.gameData.contacts[this.canvas.gameData.contactIndex * 3 + 2] : this.canvas.textTable[1][this.canvas.gameData.language] + "45" + this.canvas.gameData.prefixes[this.canvas.gameData.region] + this.canvas.gameData.number, null);
			break;
		  case 23:
			this.runWidth += this.measureString("" + this.canvas.gameData.number, null);
			break;
		  case 24:
			this.runWidth += this.measureString("" + this.canvas.gameData.counter, null);
			break;
		  case 25:
			this.runWidth += this.measureString("" + -this.canvas.status.amount, null);
			break;
		  case 28:
			this.runWidth += this.measureString(this.hosts[0], null);
			break;
		  case 29:
			this.runWidth += this.measureString(this.canvas.textTable[0][this.canvas.gameData.language], null);
			break;
		  case 30:
			this.runWidth += this.measureString(this.canvas.textTable[2][this.canvas.gameData.language], null);
			break;
		  default:
			// Unlisted placeholder codes are measured as a fixed literal string.
			this.runWidth += this.measureString("nullissimo", null);
			break;
		}
	  } else if (this.rows[this.table][this.scanPos] != -1) {
		--this.runWidth;
		this.runWidth += this.glyphColumns[this.rows[this.table][this.scanPos] & 0xf][this.glyphs[this.table][this.scanPos] + 1] - this.glyphColumns[this.rows[this.table][this.scanPos] & 0xf][this.glyphs[this.table][this.scanPos]];
	  }

	  // The check on breakPos keeps a line from ending before its first candidate, so a word wider
	  // than the area overflows until the next candidate. Example: width 100, align 1 and
	  // breakWidth 80 place the line at x + (100 - 80) * 1 / 2 = x + 10; an even align keeps x.
	  // Setting scanPos to breakPos - 1 lets the increment below resume at breakPos.
	  if (this.runWidth > width && this.breakPos > (this.lineStarts[this.lineTotal] & 0xffff) || this.rows[this.table][this.scanPos] == -1) {
		++this.lineTotal;
		this.lineStarts[this.lineTotal] = (short)this.breakPos;
		this.lineStartX[this.lineTotal - 1] = (short)(x + (width - this.breakWidth) * (align & 1) / 2);
		this.scanPos = this.breakPos - 1;
		this.runWidth = 0;
	  }

	  // Row 6 glyphs 12 and 13 mark a break after themselves, with their own width counted in the
	  // line.
	  if (this.rows[this.table][this.scanPos] == 6 && (this.glyphs[this.table][this.scanPos] == 12 || this.glyphs[this.table][this.scanPos] == 13)) {
		this.breakPos = this.scanPos + 1;
		this.breakWidth = this.runWidth;
	  }

	  ++this.scanPos;
	}

	// Any width left over closes a last line that ends at the entry's end, so an empty entry gives
	// lineTotal 0.
	if (this.runWidth > 0) {
	  ++this.lineTotal;
	  this.lineStartX[this.lineTotal - 1] = (short)(x + (width - this.runWidth) * (align & 1) / 2);
	  this.lineStarts[this.lineTotal] = this.offsets[this.table][entry + 1];
	}

	// Align 3 also centres vertically when the lines fit: 3 lines in a height of 66 give a top of
	// y + (66 - 33) / 2 = y + 16, and 66 / 11 = 6 lines are visible.
	this.textTop = y + (align == 3 && this.lineTotal * 11 < height ? (height - this.lineTotal * 11) / 2 : 0);
	this.visibleLines = height / 11;
	this.firstLine = 0;
  }

  /**
   * Draws the visible lines of the last layout, reading placeholder values at draw time.
   */
  final void drawText(Graphics graphics) {
	try {
	  this.lineIndex = this.firstLine;

	  // Drawing also stops at lineTotal, so a short text leaves the rest of the area blank.
	  while (this.lineIndex < this.firstLine + this.visibleLines && this.lineIndex < this.lineTotal) {
		this.drawX = this.lineStartX[this.lineIndex];

		for(this.charPos = this.lineStarts[this.lineIndex] & 0xffff; this.charPos < (this.lineStarts[this.lineIndex + 1] & 0xffff); ++this.charPos) {
		  // Row -1 break characters draw nothing.
		  if (this.rows[this.table][this.charPos] != -1) {
			this.glyphTop = this.textTop + (this.lineIndex - this.firstLine) * 11 + this.rowBaseline[this.rows[this.table][this.charPos] & 0xf];
			this.glyphLeft = this.drawX;
			// Placeholders draw through the measure methods, which move drawX themselves; drawX
			// then steps back one more pixel.
			if (this.rows[this.table][this.charPos] == 32) {
			  switch (this.glyphs[this.table][this.charPos]) {
				case 8:
				  this.runWidth += this.measureEntry(462, graphics);
				  break;
				case 9:
				  this.runWidth += this.measureEntry(461, graphics);
				  break;
				case 10:
				  this.runWidth += this.measureBytes(this.canvas.gameData.nameBytes, this.canvas.gameData.nameOffsets[this.canvas.gameData.selection], this.canvas.gameData.nameOffsets[this.canvas.gameData.selection + 1] - this.canvas.gameData.nameOffsets[this.canvas.gameData.selection], graphics);
				  break;
				case 11:
				  this.runWidth += this.measureString("" + this.canvas.gameData.amount, graphics);
				  break;
				case 12:
				  this.runWidth += this.measureEntry(434 + this.canvas.gameData.titleIndices[this.canvas.gameData.selection], graphics);
				  break;
				case 13:
				  this.runWidth += this.measureEntry(this.canvas.gameData.mode == 0 ? 312 + this.tableData[this.tableOffsets[9] + this.canvas.gameData.history[this.canvas.gameData.historySize - 1]] : 303 + this.canvas.gameData.history[this.canvas.gameData.historySize - 1], graphics);
				  break;
				case 14:
				  this.runWidth += this.measureString(GameData.formatNumber(this.canvas.gameData.screen == 157 ? this.canvas.gameData.reward : this.canvas.gameData.money), graphics);
				  break;
				case 15:
				  this.runWidth += this.measureString("" + this.canvas.gameData.level, graphics);
				  break;
				case 16:
				  this.runWidth += this.measureEntry(250 + this.canvas.gameData.types[this.canvas.gameData.typeIndex], graphics);
				  break;
				case 17:
				  int time = this.canvas.gameData.screen != 156 && this.canvas.gameData.screen != 157 && this.canvas.gameData.screen != 158 && this.canvas.gameData.screen != 171 ? (this.canvas.gameData.screen != 94 && this.canvas.gameData.screen != 96 ? (this.canvas.gameData.time >= 59 && this.canvas.gameData.time < 243 ? 243 : 59) : (this.canvas.gameData.time < this.canvas.gameData.openTime ? this.canvas.gameData.openTime : this.canvas.gameData.closeTime)) : (this.canvas.gameData.screen == 171 ? (int)this.canvas.gameData.clock : this.canvas.gameData.time + (this.canvas.gameData.durations[this.canvas.gameData.selection] & 0xff)) % this.canvas.tableData[this.canvas.tableOffsets[2] + (this.canvas.gameData.day & 3) * 12 + 11];
				  this.runWidth += this.measureString(this.canvas.gameData.formatTime(time, this.canvas.gameData.day + (time <= this.canvas.gameData.time ? 1 : 0), true), graphics);
				  break;
				case 18:
				  if (this.canvas.gameData.screen != 64 && this.canvas.gameData.screen != 142) {
					this.runWidth += this.measureBytes(this.canvas.gameData.nameBytes, this.canvas.gameData.nameOffsets[this.canvas.gameData.target], this.canvas.gameData.nameOffsets[this.canvas.gameData.target + 1] - this.canvas.gameData.nameOffsets[this.canvas.gameData.target], graphics);
				  } else {
					this.runWidth += this.measureEntry(261 + this.canvas.gameData.selection, graphics);
				  }
				  break;
				case 19:
				  if (this.canvas.gameData.screen == 142) {
					this.runWidth += this.measureBytes(this.canvas.gameData.itemBytes, this.canvas.gameData.itemOffsets[this.canvas.gameData.shopItems[this.canvas.gameData.selection]] & 0xffff, (this.canvas.gameData.itemOffsets[this.canvas.gameData.shopItems[this.canvas.gameData.selection] + 1] & 0xffff) - (this.canvas.gameData.itemOffsets[this.canvas.gameData.shopItems[this.canvas.gameData.selection]] & 0xffff), graphics);
				  } else if (this.canvas.gameData.screen == 92) {
					short offer = this.canvas.gameData.offers[this.canvas.gameData.selection - 31];
					this.runWidth += this.measureBytes(this.canvas.gameData.itemBytes, this.canvas.gameData.itemOffsets[this.canvas.gameData.itemIds[offer]] & 0xffff, (this.canvas.gameData.itemOffsets[this.canvas.gameData.itemIds[offer] + 1] & 0xffff) - (this.canvas.gameData.itemOffsets[this.canvas.gameData.itemIds[offer]] & 0xffff), graphics);
				  } else if (this.canvas.gameData.screen == 65) {
					this.runWidth += this.measureEntry(356 + this.canvas.gameData.selection, graphics);
				  } else {
					short item = this.canvas.gameData.itemIds[this.canvas.gameData.slot] >= 0 ? this.canvas.gameData.itemIds[this.canvas.gameData.slot] : this.canvas.gameData.spareItemIds[this.canvas.gameData.slot];
					this.runWidth += this.measureBytes(this.canvas.gameData.itemBytes, this.canvas.gameData.itemOffsets[item] & 0xffff, (this.canvas.gameData.itemOffsets[item + 1] & 0xffff) - (this.canvas.gameData.itemOffsets[item] & 0xffff), graphics);
				  }
				  break;
				case 20:
				case 21:
				  break;
				case 22:
				  this.runWidth += this.measureString(this.canvas.gameData.region == 6 ? this.canvas.gameData.contacts[this.canvas.gameData.contactIndex * 3 + 2] : this.canvas.textTable[1][this.canvas.gameData.language] + "45" + this.canvas.gameData.prefixes[this.canvas.gameData.region] + this.canvas.gameData.number, graphics);
				  break;
				case 23:
				  this.runWidth += this.measureString("" + this.canvas.gameData.number, graphics);
				  break;
				case 24:
				  this.runWidth += this.measureString("" + this.canvas.gameData.counter, graphics);
				  break;
				case 25:
				  this.runWidth += this.measureString("" + -this.canvas.status.amount, graphics);
				  break;
				case 28:
				  this.runWidth += this.measureString(this.hosts[0], graphics);
				  break;
				case 29:
				  this.runWidth += this.measureString(this.canvas.textTable[0][this.canvas.gameData.language], graphics);
				  break;
				case 30:
				  this.runWidth += this.measureString(this.canvas.textTable[2][this.canvas.gameData.language], graphics);
				  break;
				default:
				  this.measureString("nullissimo", graphics);
				  break;
			  }

			  --this.drawX;
			} else {
			  this.glyphWidth = this.glyphColumns[this.rows[this.table][this.charPos] & 0xf][this.glyphs[this.table][this.charPos] + 1] - this.glyphColumns[this.rows[this.table][this.charPos] & 0xf][this.glyphs[this.table][this.charPos]];
			  GameData.drawRegion(graphics, this.canvas.images[0][7 + (this.rows[this.table][this.charPos] >> 4)], this.glyphColumns[this.rows[this.table][this.charPos] & 0xf][this.glyphs[this.table][this.charPos]], this.rowY[this.rows[this.table][this.charPos] & 0xf], this.glyphWidth, this.rowHeights[this.rows[this.table][this.charPos] & 0xf], this.glyphLeft, this.glyphTop, 20);
			  this.drawX += this.glyphWidth - 1;
			}
		  }
		}

		++this.lineIndex;
	  }

	  // atTop is set when the first line is shown, and atBottom when the last line is in view. An
	  // exception anywhere in this pass ends it before these two are updated.
	  this.atTop = this.firstLine == 0;
	  this.atBottom = this.firstLine + this.visibleLines >= this.lineTotal;
	} catch (Exception e) {
	}
  }

}
