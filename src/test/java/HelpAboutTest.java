import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest
{
	@Test
	public void helpScrollsAndAboutShowsTheDescriptor() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu(GameDriver.LEFT_SOFT);
		GameDriver.choose(2);
		GameDriver.waitScreen("help", GameDriver.HELP);
		final int top = GameDriver.canvasInt("scrollOffset");
		GameDriver.press(GameDriver.DOWN);
		// One DOWN scrolls by 16; the offset becomes more negative going down.
		assertEquals(top - 16, GameDriver.canvasInt("scrollOffset"));
		for (int i = 0; i < 30; ++i)
			GameDriver.press(GameDriver.DOWN);
		// Thirty presses are more than the text needs, so the offset must stop at -scrollMax.
		assertEquals("help stops at its last line", -GameDriver.canvasInt("scrollMax"), GameDriver.canvasInt("scrollOffset"));
		GameDriver.press(GameDriver.UP);
		assertTrue(GameDriver.canvasInt("scrollOffset") > -GameDriver.canvasInt("scrollMax"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMenu(0);

		GameDriver.choose(3);
		GameDriver.waitScreen("about", GameDriver.ABOUT);
		final Object canvas = GameDriver.canvas();
		// getAppProperty is static, so the target is null; the values come from the jad given in
		// start().
		assertEquals("Moto Racing 3D", GameDriver.call(null, "RacingCanvas", "getAppProperty", "MIDlet-Name"));
		assertEquals("1.0.0", GameDriver.call(null, "RacingCanvas", "getAppProperty", "MIDlet-Version"));
		assertEquals("Moto Racing", GameDriver.call(null, "RacingCanvas", "getAppProperty", "MIDlet-Vendor"));
		assertEquals("support: http://localhost/support", GameDriver.call(null, "RacingCanvas", "getAppProperty", "Support"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMenu(0);
		// Leaving About keeps the same canvas instance.
		assertEquals(canvas, GameDriver.canvas());
	}
}
