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
  Image[][] images = new Image[1][9];
  // textTable[k][language]
  String[][] textTable = {{"man09"}, {"+"}, {""}};
  TextLayout layout;
  private boolean running;

  GameEngine(man09 midlet) {
	this.midlet = midlet;
	try {
	  DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/0/d0"));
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
	this.layout.load(0);
	this.layout.load(1);
	this.gameData.setStatus(0, true);
  }

  final void startLoop() {
	this.midlet.display.setCurrent(this);
	this.running = true;
	new Thread(this).start();
  }

  public final void run() {
	while (this.running) {
	  this.repaint();
	  try {
		Thread.sleep(50);
	  } catch (InterruptedException e) {
	  }
	}
  }

  final void exit() {
	this.running = false;
  }

  protected final void paint(Graphics graphics) {
	graphics.setColor(0xffffff);
	graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
	this.layout.addEntryLabel(this.getWidth() / 2, 2, 1, this.gameData.screen, -1);
	this.layout.drawLabels(graphics);
	this.layout.drawText(graphics);
  }

  protected final void keyPressed(int key) {
	if (key == KEY_NUM0) {
	  this.midlet.destroyApp(true);
	  this.midlet.notifyDestroyed();
	} else if (this.getGameAction(key) == UP && !this.layout.atTop) {
	  --this.layout.firstLine;
	} else if (this.getGameAction(key) == DOWN && !this.layout.atBottom) {
	  ++this.layout.firstLine;
	}
  }
}
