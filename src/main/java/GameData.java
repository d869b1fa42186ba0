/*
 * Holds the game's shared state on top of the engine's data resource. The constructor takes the
 * engine's byte table and section offsets, reads the game id from section 0, copies the offsets of
 * the name and item-name sections, and decodes the four item names. processData expects firstByte
 * and bodyBuffer to hold a decoded reply already. It adds the reward to money, logs a message
 * through the engine's layout, and switches screen through setStatus, which lays the screen's text
 * out again. formatNumber and formatTime turn values into display text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.wireless.messaging.TextMessage;

/**
 * The game's state: the data resource, what NetworkTask sends and receives, the SMS message, and
 * every value that TextLayout's placeholders show.
 */
public final class GameData {
  GameEngine engine;
  Config config;
  byte[] bytes;
  short[] offsets;
  // network
  int sessionId = (int)System.currentTimeMillis();
  int gameId;
  int flags;
  String[] itemNames = new String[4];
  int itemIndex;
  int itemCount;
  char[] charCodes;
  /**
   * processData reads bytes 1 to 4 of this buffer, so a reply needs at least five bytes here.
   */
  byte[] bodyBuffer = new byte[1024];
  int bodyLength;
  int firstByte;
  int state;
  int pos;
  int subPos;
  // SMS
  TextMessage smsMessage;
  // text placeholders and labels
  String savedText;
  int labelOffset;
  int screen;
  int fixedWidth;
  int editIndex = -1;
  byte[] nameBytes;
  short[] nameOffsets = new short[3];
  int selection;
  int amount;
  byte[] titleIndices = new byte[1];
  int mode;
  byte[] history = new byte[1];
  int historySize = 1;
  int reward;
  long money;
  int level = 1;
  byte[] types = new byte[1];
  int typeIndex;
  int time;
  int openTime;
  int closeTime;
  long clock;
  byte[] durations = new byte[1];
  int day;
  int target;
  byte[] itemBytes;
  /**
   * There is one more offset than there are names, so item i spans itemOffsets[i] to itemOffsets[i
   * + 1]; paint relies on the same pair.
   */
  short[] itemOffsets = new short[this.itemNames.length + 1];
  short[] shopItems = new short[1];
  short[] offers = new short[1];
  short[] itemIds = new short[this.itemNames.length];
  int slot;
  short[] spareItemIds = new short[1];
  int region;
  String[] contacts = {"", "", ""};
  int contactIndex;
  String[] prefixes = {""};
  int number;
  int counter;
  int language;

  GameData(GameEngine engine) {
	this.engine = engine;
	// All three arrays are the engine's single array, so every offset is a position in the whole
	// resource.
	this.bytes = this.nameBytes = this.itemBytes = engine.tableData;
	this.offsets = engine.tableOffsets;
	this.config = new Config(engine.midlet, this.bytes, this.offsets);
	this.gameId = this.bytes[this.offsets[0] + 2];
	// Names are sections 10 and 11, item names sections 20 to 23.
	System.arraycopy(this.offsets, 10, this.nameOffsets, 0, this.nameOffsets.length);
	System.arraycopy(this.offsets, 20, this.itemOffsets, 0, this.itemOffsets.length);
	for(int i = 0; i < this.itemNames.length; ++i) {
	  // Each name is decoded with the platform's default charset from the bytes between two
	  // consecutive section offsets.
	  this.itemNames[i] = new String(this.bytes, this.itemOffsets[i], this.itemOffsets[i + 1] - this.itemOffsets[i]);
	  this.itemIds[i] = (short)i;
	}
  }

  static void drawRegion(Graphics graphics, Image image, int sx, int sy, int width, int height, int x, int y, int anchor) {
	graphics.drawRegion(image, sx, sy, width, height, Sprite.TRANS_NONE, x, y, anchor);
  }

  // Groups the digits by three: 1234567 becomes "1,234,567".
  static String formatNumber(long value) {
	StringBuffer text = new StringBuffer(Long.toString(value));
	// For -123456 the text "-123456" gets a comma at index 4, giving "-123,456". The loop then
	// stops at i = 1, because negatives need i > 1, so no comma follows the minus sign.
	for(int i = text.length() - 3; i > (value < 0 ? 1 : 0); i -= 3) {
	  text.insert(i, ',');
	}

	return text.toString();
  }

  // time counts 5-minute steps from midnight: 99 is "08:15".
  final String formatTime(int time, int day, boolean withDay) {
	int minutes = time % 12 * 5;
	// A time below 120 means the hour is below 10, hence the leading zero; 287 gives 23:55. Values
	// of 288 and above are not wrapped into the next day.
	return (withDay ? "day " + day + ", " : "") + (time < 120 ? "0" : "") + time / 12 + (minutes < 10 ? ":0" : ":") + minutes;
  }

  final void setStatus(int screen, boolean layout) {
	this.screen = screen;
	if (layout) {
	  // The box is inset 4 pixels at the sides and 16 at the top, which leaves 14 pixels at the
	  // bottom for the status line that paint draws 12 pixels above the bottom.
	  this.engine.layout.layoutText(4, 16, this.engine.getWidth() - 8, this.engine.getHeight() - 30, 0, screen, 0);
	}
  }

  // Reads the decoded reply: byte 0 is the screen to show, bytes 1 to 4 the reward.
  final void processData() {
	this.reward = 0;
	for(this.pos = 1; this.pos < 5; ++this.pos) {
	  // Big-endian: bytes 00 00 00 FA give 250. The & 0xff stops sign extension, but a set top bit
	  // in byte 1 makes the reward negative.
	  this.reward = this.reward << 8 | this.bodyBuffer[this.pos] & 0xff;
	}

	this.money += this.reward;
	// Money before and after the reward are both passed on; the casts to int cut off money beyond
	// the int range.
	this.engine.layout.appendMessage((byte)0, this.reward, 10, this.itemIndex, (int)(this.money - this.reward), (int)this.money);
	// Masking makes the screen number 0 to 255.
	this.setStatus(this.firstByte & 0xff, true);
  }
}
