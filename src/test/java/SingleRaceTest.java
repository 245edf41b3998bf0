/*
 * Runs a one-lap single race with six bikes, five of them driven by the game. Holding UP while the
 * lights are red must earn a jump-start penalty and must not start the player's bike. The test
 * then drives until every bike has started and until the player finishes a lap, and checks that
 * the lap flash shows the last lap time. Finally it checks that the standings are frozen from the
 * moment the results screen is chosen, and that the rank order lists the finishers before the
 * bikes still racing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SingleRaceTest
{
	@Test
	public void sixBikesStartAtTheLightsAndFinishInOrder() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu(GameDriver.LEFT_SOFT);
		GameDriver.startRace(1, 2);
		assertEquals(6, GameDriver.getInt("RacingCanvas", "carCount"));
		for (int i = 1; i < 6; ++i)
			assertEquals("five bikes ride themselves", 1, GameDriver.intField(GameDriver.car(i), "controlType"));
		GameDriver.set("RacingCanvas", "raceLaps", (byte)1);
		// lightsTimer below greenLightTime means the race is still on red.
		assertTrue("the lights are red", GameDriver.getInt("RacingCanvas", "lightsTimer") < GameDriver.getInt("RacingCanvas", "greenLightTime"));
		GameDriver.keyDown(GameDriver.UP);
		Thread.sleep(200);
		GameDriver.keyUp(GameDriver.UP);
		assertTrue("revving before the green costs speed at the launch", GameDriver.getInt("RacingCanvas", "jumpStartPenalty") > 0);
		// Despite the revving, the player's raceStatus stays 0 until the lights change.
		assertEquals(0, GameDriver.intField(GameDriver.player(), "raceStatus"));

		GameDriver.drive(() -> {
			for (int i = 0; i < 6; ++i)
				if (GameDriver.intField(GameDriver.car(i), "raceStatus") == 0)
					return false;
			return true;
		});
		GameDriver.drive(() -> GameDriver.intField(GameDriver.player(), "lapCount") == 2);
		// A one-element array lets the lambda pass the gapValue it read out to the assertion.
		final int[] shown = new int[1];
		// a frame has drawn the lap's flash, and no gap has replaced it since
		GameDriver.waitFor("the lap time flash", () -> {
			// boostTimer is read on both sides of gapValue. If a frame restarted the timer in
			// between, after would exceed before and the check fails.
			final int before = GameDriver.getInt("RacingCanvas", "boostTimer");
			shown[0] = GameDriver.getInt("RacingCanvas", "gapValue");
			final int after = GameDriver.getInt("RacingCanvas", "boostTimer");
			return before > 0 && before < 30 && GameDriver.getInt("RacingCanvas", "overtakeState") == 0 && after > 0 && after <= before;
		});
		assertEquals("the flash after a lap shows the lap just run", GameDriver.intField(GameDriver.player(), "lastLapTime"), shown[0]);
		GameDriver.drive(() -> GameDriver.canvasInt("nextScreen") == GameDriver.RESULTS);
		// The standings are captured as soon as nextScreen turns to RESULTS and must match those
		// read once the results screen shows.
		final String atTheCutoff = standings();
		GameDriver.waitScreen("the results", GameDriver.RESULTS);
		assertEquals("the bikes stand still and keep their times once the results are fixed", atTheCutoff, standings());
		assertEquals("Single race", GameDriver.get("RacingCanvas", "statusText"));
		final byte[] order = (byte[])GameDriver.get("RacingCanvas", "rankOrder");
		int finished = 0;
		// finished counts the leading entries of rankOrder whose lapState is 1.
		while (finished < 6 && GameDriver.intField(GameDriver.car(order[finished]), "lapState") == 1)
			++finished;
		assertTrue("the player finished", finished > 0);
		// each bike's clock starts at its own launch, so only the winner's time is held to the runner-up's
		assertTrue("the winner's time is not above the runner-up's", GameDriver.intField(GameDriver.car(order[0]), "totalTime") <= GameDriver.intField(GameDriver.car(order[1]), "totalTime"));
		for (int i = finished; i < 6; ++i)
		{
			assertEquals("finishers lead the table", 0, GameDriver.intField(GameDriver.car(order[i]), "lapState"));
			assertTrue("a bike still racing gets a total time", GameDriver.intField(GameDriver.car(order[i]), "totalTime") > 0);
		}
	}

	/**
	 * Joins four fields of each of the six bikes into one string, so two moments can be compared
	 * in a single equality check.
	 */
	private static String standings() throws Exception
	{
		final StringBuilder s = new StringBuilder();
		for (int i = 0; i < 6; ++i)
			for (String name : new String[] { "totalTime", "lapState", "segment", "segmentFraction" })
				s.append(name).append(' ').append(GameDriver.intField(GameDriver.car(i), name)).append(", ");
		return s.toString();
	}
}
