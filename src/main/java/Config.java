/**
 * Settings from section 0 of the data resource, the count of message parts sent, and the SMS text
 * from the MIDlet's application properties.
 */
public final class Config {
  private man09 midlet;
  int dataVersion;
  int versionCode;
  int messageCount;

  Config(man09 midlet, byte[] bytes, short[] offsets) {
	this.midlet = midlet;
	// Bytes 0 and 1 of section 0, read as signed bytes, so each lies in -128 to 127.
	this.dataVersion = bytes[offsets[0]];
	this.versionCode = bytes[offsets[0] + 1];
  }

  final String loadProperties() {
	return this.midlet.getAppProperty("SMS-Text");
  }
}
