import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas. It loads the data resource, the glyph strips and the text tables, shows the
 * current screen's title and text, and repaints in its own thread until exit is called.
 */
public final class GameEngine extends Canvas implements Runnable {
  man09 midlet;
  // The data resource: section n spans tableOffsets[n] to tableOffsets[n+1] in tableData.
  byte[] tableData;
  short[] tableOffsets;
  GameData gameData;
  GameData status;
  // The text that char 31 stands for in the tables.
  String insertText = "man09";
  /**
   * Only slots 7 and 8 are loaded; paint uses slot 7 plus a row's high nibble, which must be 0 or
   * 1.
   */
  Image[][] images = new Image[1][9];
  // textTable[k][language]
  String[][] textTable = {{"man09"}, {"+"}, {""}};
  TextLayout layout;
  NetworkTask network = new NetworkTask();
  // The SMS being sent, until the loop has shown its result.
  SmsSender sms;
  private boolean running;

  GameEngine(man09 midlet) {
	this.midlet = midlet;
	try {
	  DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/0/d0"));
	  // The first value is the section count; one extra offset marks where the last section ends.
	  // Offsets are read signed, so the data must stay under 32768 bytes.
	  this.tableOffsets = new short[input.readUnsignedShort() + 1];
	  for(int i = 0; i < this.tableOffsets.length; ++i) {
		this.tableOffsets[i] = input.readShort();
	  }

	  this.tableData = new byte[this.tableOffsets[this.tableOffsets.length - 1]];
	  input.readFully(this.tableData);
	  input.close();
	  this.images[0][7] = Image.createImage("/0/i7.png");
	  this.images[0][8] = Image.createImage("/0/i8.png");
	} catch (IOException e) {
	  throw new RuntimeException(e.toString());
	}

	this.gameData = this.status = new GameData(this);
	this.layout = new TextLayout(this);
	// Both tables load before setStatus lays out screen 0.
	this.layout.load(0);
	this.layout.load(1);
	this.network.data = this.gameData;
	this.gameData.setStatus(0, true);
  }

  final void startLoop() {
	this.midlet.display.setCurrent(this);
	this.running = true;
	new Thread(this).start();
  }

  public final void run() {
	do {
	  // Each result is taken once; clearing sms lets key 2 send again.
	  if (this.sms != null && !this.sms.sending) {
		this.gameData.counter = this.sms.result;
		this.layout.appendMessage((byte)1, this.sms.result, 11, this.gameData.itemIndex, 0, 0);
		// Result 0 shows screen 7; any other result shows screen 8.
		this.gameData.setStatus(this.sms.result == 0 ? 7 : 8, true);
		this.sms = null;
	  }

	  this.repaint();
	  try {
		Thread.sleep(50);
	  } catch (InterruptedException e) {
	  }
	} while (this.running);
  }

  final void exit() {
	// The loop sees this after its current sleep; being a do-while, it always runs at least once.
	this.running = false;
  }

  protected final void paint(Graphics graphics) {
	graphics.setColor(0xffffff);
	graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
	this.layout.addEntryLabel(this.getWidth() / 2, 2, 1, this.gameData.screen, 0);
	this.layout.drawLabels(graphics);
	this.layout.drawText(graphics);
	// The status line: the selected item and the money, through the line buffer.
	this.layout.addLabelBytes(0, 0, 0, this.gameData.itemBytes, this.gameData.itemOffsets[this.gameData.itemIndex], this.gameData.itemOffsets[this.gameData.itemIndex + 1] - this.gameData.itemOffsets[this.gameData.itemIndex], -2);
	this.layout.addLabel(0, 0, 0, " " + GameData.formatNumber(this.gameData.money), -2);
	int x = (this.getWidth() - this.layout.lineWidth) / 2;
	for(int i = 0; i < this.layout.lineLength; ++i) {
	  // The low nibble picks the glyph row, the high nibble the strip image.
	  int row = this.layout.lineRows[i] & 0xf;
	  int width = this.layout.glyphColumns[row][this.layout.lineGlyphs[i] + 1] - this.layout.glyphColumns[row][this.layout.lineGlyphs[i]];
	  // Anchor 20 is TOP | LEFT; the line sits 12 pixels above the bottom.
	  GameData.drawRegion(graphics, this.images[0][7 + (this.layout.lineRows[i] >> 4)], this.layout.glyphColumns[row][this.layout.lineGlyphs[i]], this.layout.rowY[row], width, this.layout.rowHeights[row], x, this.getHeight() - 12 + this.layout.rowBaseline[row], 20);
	  // Neighbouring glyphs overlap by one pixel.
	  x += width - 1;
	}

	// Empties the line buffer for the next frame.
	this.layout.lineLength = 0;
  }

  protected final void keyPressed(int key) {
	int action = this.getGameAction(key);
	// Digits are tested before game actions, so a digit that the device also maps to an action
	// acts as the digit.
	if (key == KEY_NUM0) {
	  this.midlet.destroyApp(true);
	  this.midlet.notifyDestroyed();
	} else if (key == KEY_NUM1) {
	  // One request at a time: status is 2 or 1 while a request runs.
	  if (this.network.status < 1) {
		this.network.requestType = 2;
		this.network.startRequest((byte)0);
	  }
	} else if (key == KEY_NUM2) {
	  // Each message gets its own sender, which the loop drops once it has shown the result.
	  if (this.sms == null) {
		SmsSender sender = new SmsSender();
		sender.address = "sms://" + this.midlet.getAppProperty("SMS-Number");
		sender.startSending(this);
		this.sms = sender;
	  }
	} else if (key == KEY_NUM3) {
	  this.gameData.setStatus(248, true);
	} else if (key == KEY_NUM5) {
	  this.gameData.setStatus(0, true);
	} else if (action == LEFT || action == RIGHT) {
	  // Adding length - 1 steps back without going negative: from 0, LEFT gives 3.
	  this.gameData.itemIndex = (this.gameData.itemIndex + (action == LEFT ? this.gameData.itemNames.length - 1 : 1)) % this.gameData.itemNames.length;
	} else if (action == UP && !this.layout.atTop) {
	  --this.layout.firstLine;
	} else if (action == DOWN && !this.layout.atBottom) {
	  ++this.layout.firstLine;
	}
  }
}
