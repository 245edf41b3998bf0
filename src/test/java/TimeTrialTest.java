/*
 * Runs a one-lap time trial with one bike. It checks that raceLaps starts at the Options setting
 * and that the bike waits for UP. One lap makes bestLapTime, lastLapTime and totalTime equal and
 * ends the race. On the results screen, that lap beats the default best time for slot 0, so it is
 * flagged as a new record and stored in bestScores[0].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeTrialTest
{
	@Test
	public void oneBikeLapsAndABetterLapBecomesTheRecord() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu(GameDriver.LEFT_SOFT);
		GameDriver.startRace(0, 0);
		assertEquals(1, GameDriver.getInt("RacingCanvas", "carCount"));
		assertEquals("the laps set in Options", GameDriver.getInt("RacingCanvas", "lapSetting"), GameDriver.getInt("RacingCanvas", "raceLaps"));
		// One lap is forced after checking the setting, so the race ends quickly.
		GameDriver.set("RacingCanvas", "raceLaps", (byte)1);
		final Object bike = GameDriver.player();
		Thread.sleep(500);
		assertEquals("the bike waits for the up key", 0, GameDriver.intField(bike, "raceStatus"));

		GameDriver.drive(() -> GameDriver.intField(bike, "raceStatus") == 2);
		// When raceStatus reaches 2 the first crossing has been counted, so lapCount is already 1.
		assertEquals(1, GameDriver.intField(bike, "lapCount"));
		GameDriver.drive(() -> GameDriver.intField(bike, "lapCount") == 2);
		final int lap = GameDriver.intField(bike, "bestLapTime");
		assertEquals("the lap just run is the best", lap, GameDriver.intField(bike, "lastLapTime"));
		// With a single lap, the total time equals that lap.
		assertEquals(lap, GameDriver.intField(bike, "totalTime"));
		assertEquals("the race ends after its laps", 1, GameDriver.intField(bike, "lapState"));

		GameDriver.drive(() -> GameDriver.screen() != GameDriver.RACE);
		GameDriver.waitScreen("the results", GameDriver.RESULTS);
		assertEquals("Time trial", GameDriver.get("RacingCanvas", "statusText"));
		assertTrue(lap < ((int[])GameDriver.get("CarTables", "DEFAULT_BEST_TIMES"))[0]);
		assertEquals(Boolean.TRUE, GameDriver.field(GameDriver.canvas(), "newRecord"));
		assertEquals(lap, ((int[])GameDriver.get("RacingCanvas", "bestScores"))[0]);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitScreen("the main menu", GameDriver.MENU);
	}
}
