/*
 * Checks that a hint shows at the start of a time trial and is recorded in HINTS. A curve sign
 * flashes blue for a right curve, then a sign with flashAlt 1 also flashes, and the curve sign
 * brings its own hint, index 6. After leaving to the main menu and starting a second time trial,
 * hint 0 must not appear again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SignsAndHintsTest
{
	private static byte hint(int index) throws Exception
	{
		return ((byte[])GameDriver.get("CarTables", "HINTS"))[index];
	}

	/**
	 * Menu entry 0 opens menu 3, whose entry 0 opens the circuit screen, and the left soft key
	 * starts the race.
	 */
	private static void timeTrial() throws Exception
	{
		GameDriver.choose(0);
		GameDriver.waitMenu(3);
		GameDriver.choose(0);
		GameDriver.waitScreen("the circuits", GameDriver.CIRCUITS);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitScreen("the race", GameDriver.RACE);
	}

	@Test
	public void signsFlashBeforeCurvesAndEachHintShowsOnce() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu(GameDriver.LEFT_SOFT);
		timeTrial();
		GameDriver.waitFor("the first hint", () -> GameDriver.getInt("RacingCanvas", "hintTimer") > 0);
		assertEquals(0, GameDriver.getInt("RacingCanvas", "hintIndex"));
		// HINTS[0] reads 1 once the first hint has shown, and the second run relies on that mark.
		assertEquals(1, hint(0));
		GameDriver.waitFor("the hint to go", () -> GameDriver.getInt("RacingCanvas", "hintTimer") == 0);

		GameDriver.drive(() -> GameDriver.getInt("RacingCanvas", "flashTimer") > 0);
		assertEquals("a blue sign for the first right curve", 0, GameDriver.getInt("RacingCanvas", "flashAlt"));
		assertEquals(0, GameDriver.getInt("RacingCanvas", "flashIndex"));
		GameDriver.drive(() -> GameDriver.getInt("RacingCanvas", "hintTimer") > 0);
		assertEquals("the curve sign's hint", 6, GameDriver.getInt("RacingCanvas", "hintIndex"));
		GameDriver.drive(() -> GameDriver.getInt("RacingCanvas", "flashTimer") > 0 && GameDriver.getInt("RacingCanvas", "flashAlt") == 1);

		// This key sequence leaves the race and returns to menu 0 on the same game, so HINTS keeps
		// its marks.
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitMenu(0);
		timeTrial();
		// The 1.5 seconds give the first hint time to appear if it were going to.
		Thread.sleep(1500);
		final boolean firstHintAgain = GameDriver.getInt("RacingCanvas", "hintTimer") > 0 && GameDriver.getInt("RacingCanvas", "hintIndex") == 0;
		assertFalse("a hint once shown stays away", firstHintAgain);
	}
}
