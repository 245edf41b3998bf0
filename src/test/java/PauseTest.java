/*
 * Runs one race and checks its pause rules in order on the same game. The right soft key sets
 * paused to -1 and freezes tickCount, and the left soft key sets it back to 0. Hiding the canvas
 * behind another screen also pauses. The second pause entry, taken with the left soft key, returns
 * to menu 0.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest
{
	@Test
	public void softKeyOrHidingPausesContinueResumesQuitLeaves() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu(GameDriver.LEFT_SOFT);
		GameDriver.startRace(0, 1);
		// The race must have begun, with the player's raceStatus off 0, before a pause can be
		// tested.
		GameDriver.drive(() -> GameDriver.intField(GameDriver.player(), "raceStatus") != 0);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(-1, GameDriver.getInt("RacingCanvas", "paused"));
		// tickCount is read, then read again 500 ms later, and it must be unchanged, which shows
		// no frames ran while paused.
		final int tick = GameDriver.getInt("RacingCanvas", "tickCount");
		Thread.sleep(500);
		assertEquals("the race stands still", tick, GameDriver.getInt("RacingCanvas", "tickCount"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(0, GameDriver.getInt("RacingCanvas", "paused"));

		final Display display = Display.getDisplay(GameDriver.midlet());
		final Displayable game = display.getCurrent();
		// A plain Form takes the display, so the game canvas is no longer shown.
		display.setCurrent(new Form("call"));
		GameDriver.waitFor("the pause", () -> GameDriver.getInt("RacingCanvas", "paused") == -1);
		display.setCurrent(game);
		GameDriver.waitFor("the game back on the screen", () -> display.getCurrent() == game);
		Thread.sleep(300);
		GameDriver.press(GameDriver.DOWN);
		// DOWN moves the pause cursor from entry 0 to entry 1.
		assertEquals(1, GameDriver.getInt("RacingCanvas", "pauseChoice"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitMenu(0);
	}
}
