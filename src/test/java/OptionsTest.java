import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest
{
	@Test
	public void vibrationVolumeHintsLapsAndResetRecords() throws Exception
	{
		GameDriver.start();
		// Declining sound sets the volume to 0.
		GameDriver.toMainMenu(GameDriver.RIGHT_SOFT);
		assertEquals("no silences the game", 0, GameDriver.getInt("RacingCanvas", "volumeLevel"));
		GameDriver.choose(1);
		GameDriver.waitMenu(1);

		// On the vibration item, RIGHT turns it off and LEFT turns it on.
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(0, GameDriver.getInt("RacingCanvas", "vibrateOn"));
		GameDriver.press(GameDriver.LEFT);
		assertEquals(1, GameDriver.getInt("RacingCanvas", "vibrateOn"));

		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.LEFT);
		assertEquals("the volume stops at 0", 0, GameDriver.getInt("RacingCanvas", "volumeLevel"));
		for (int i = 0; i < 7; ++i)
			GameDriver.press(GameDriver.RIGHT);
		assertEquals("the volume stops at 5", 5, GameDriver.getInt("RacingCanvas", "volumeLevel"));
		// The sound test starts only after the key is released.
		GameDriver.waitFor("the sound test once the key is released", () -> (Boolean)GameDriver.get("RacingCanvas", "soundTestPlaying"));

		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(0, GameDriver.getInt("RacingCanvas", "hintsOn"));
		// Hint states sit at even indices of HINTS.
		final byte[] hints = (byte[])GameDriver.get("CarTables", "HINTS");
		for (int i = 0; i < 18; i += 2)
			assertEquals("hints off marks every hint shown", 1, hints[i]);

		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		// Item 5 is the lap setting.
		assertEquals(5, GameDriver.canvasInt("menuIndex"));
		GameDriver.press(GameDriver.LEFT);
		assertEquals("laps stop at 3", 3, GameDriver.getInt("RacingCanvas", "lapSetting"));
		for (int i = 0; i < 7; ++i)
			GameDriver.press(GameDriver.RIGHT);
		assertEquals("laps stop at 9", 9, GameDriver.getInt("RacingCanvas", "lapSetting"));

		final int[] records = (int[])GameDriver.get("RacingCanvas", "bestScores");
		// A changed record shows whether the reset touched the records.
		records[1] = 1000;
		GameDriver.press(GameDriver.UP);
		// Already on the reset item, so select without moving.
		GameDriver.select();
		GameDriver.waitFor("the reset question", () -> GameDriver.screen() == GameDriver.CONFIRM && GameDriver.canvasInt("subMode") == 1);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMenu(1);
		assertEquals("no keeps the records", 1000, ((int[])GameDriver.get("RacingCanvas", "bestScores"))[1]);
		GameDriver.choose(4);
		GameDriver.waitScreen("the reset question", GameDriver.CONFIRM);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitMenu(1);
		assertArrayEquals((int[])GameDriver.get("CarTables", "DEFAULT_BEST_TIMES"), (int[])GameDriver.get("RacingCanvas", "bestScores"));
	}
}
