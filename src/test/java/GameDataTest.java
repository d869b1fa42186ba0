/*
 * Checks formatNumber's digit grouping, including a negative value, and formatTime's five-minute
 * clock with and without the day prefix.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameDataTest {
  @Test
  public void formatNumberGroupsDigitsByThree() {
	assertEquals("999", GameData.formatNumber(999));
	assertEquals("1,234,567", GameData.formatNumber(1234567));
	assertEquals("-123,456", GameData.formatNumber(-123456));
  }

  @Test
  public void formatTimeCountsFiveMinuteSteps() throws Exception {
	GameData data = Game.engine().gameData;
	assertEquals("08:15", data.formatTime(99, 3, false));
	assertEquals("day 3, 23:55", data.formatTime(287, 3, true));
  }
}
