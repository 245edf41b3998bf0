import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest
{
	// qualifying lap, then the race, its results and the standings
	private static void raceCircuit(int circuit) throws Exception
	{
		// The circuit shown must be the next one in the championship.
		GameDriver.waitScreen("circuit " + circuit, GameDriver.CIRCUITS);
		assertEquals(circuit, GameDriver.getInt("RacingCanvas", "circuitIndex"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.raceStarted();
		// The qualifying lap is one lap whatever the lap setting.
		assertEquals("qualifying is one lap", 1, GameDriver.getInt("RacingCanvas", "raceLaps"));
		GameDriver.drive(() -> GameDriver.screen() != GameDriver.RACE);
		GameDriver.waitScreen("the results", GameDriver.RESULTS);
		assertEquals("Qualifying", GameDriver.get("RacingCanvas", "statusText"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.raceStarted();
		// Cuts the race to one lap to keep the run short.
		GameDriver.set("RacingCanvas", "raceLaps", (byte)1);
		GameDriver.drive(() -> GameDriver.screen() != GameDriver.RACE);
		GameDriver.waitScreen("the results", GameDriver.RESULTS);
		assertEquals("Championship race", GameDriver.get("RacingCanvas", "statusText"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		// The standings screen is the results screen with raceLevel 1.
		GameDriver.waitFor("the standings", () -> GameDriver.getInt("RacingCanvas", "raceLevel") == 1 && GameDriver.screen() == GameDriver.RESULTS);
		final byte[] standings = (byte[])GameDriver.get("RacingCanvas", "displayOrder");
		// displayOrder must list drivers by points, highest first.
		for (int i = 1; i < 6; ++i)
			assertTrue("standings by points", GameDriver.intField(GameDriver.car(standings[i - 1]), "points") >= GameDriver.intField(GameDriver.car(standings[i]), "points"));
		GameDriver.press(GameDriver.LEFT_SOFT);
	}

	// from the game modes, a championship being saved: continue (0) or new (1)
	private static void championshipMenu(int item) throws Exception
	{
		GameDriver.choose(2);
		GameDriver.waitMenu(4);
		GameDriver.choose(item);
	}

	@Test
	public void threeCircuitsInTurnSavedAndContinued() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu(GameDriver.LEFT_SOFT);
		GameDriver.choose(0);
		GameDriver.waitMenu(3);
		GameDriver.choose(2);
		raceCircuit(0);
		GameDriver.waitScreen("the next circuit", GameDriver.CIRCUITS);
		// After circuit 0, the next circuit is saved.
		assertEquals("progress saved", 1, GameDriver.getInt("RacingCanvas", "savedCircuit"));
		int points = 0;
		for (int value : (int[])GameDriver.get("RacingCanvas", "savedPoints"))
			points += value;
		// Every place's points are handed out: 10+8+6+4+2+1.
		assertEquals("every place's points", 31, points);

		// Leaves for the game modes with the championship still saved.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMenu(3);
		championshipMenu(1);
		GameDriver.waitFor("the new championship question", () -> GameDriver.screen() == GameDriver.CONFIRM && GameDriver.canvasInt("subMode") == 4);
		// Declining a new championship keeps the saved progress, which is continued next.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMenu(0);
		GameDriver.choose(0);
		GameDriver.waitMenu(3);
		championshipMenu(0);
		raceCircuit(1);
		raceCircuit(2);
		GameDriver.waitScreen("the end of the championship", GameDriver.CHAMPIONSHIP_END);
		// -1 once the last circuit is done: nothing left to continue.
		assertEquals(-1, GameDriver.getInt("RacingCanvas", "savedCircuit"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitScreen("the main menu", GameDriver.MENU);
	}
}
