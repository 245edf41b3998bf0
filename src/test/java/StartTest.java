/*
 * Follows a first start: the sound question, where yes turns a volume of 0 up to 3, then the
 * loading screen and a language menu on index 0. Selecting a language leads to menu 0, its second
 * entry opens menu 1, and the right soft key returns to menu 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void introSoundQuestionLoadingAndMainMenu() throws Exception
	{
		GameDriver.start();
		GameDriver.waitScreen("the sound question", GameDriver.CONFIRM);
		// The volume is set to 0 first, so a 3 afterwards can only come from answering yes.
		GameDriver.set("RacingCanvas", "volumeLevel", 0);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor("the loading bar", () -> GameDriver.screen() == 2);
		assertEquals("yes turns a silent volume up to 3", 3, GameDriver.getInt("RacingCanvas", "volumeLevel"));
		// a first run offers the language of the handset's locale
		GameDriver.waitFor("the language menu", () -> GameDriver.screen() == GameDriver.MENU && GameDriver.canvasInt("menuId") == 2);
		assertEquals(0, GameDriver.getInt("RacingCanvas", "languageIndex"));
		GameDriver.select();
		GameDriver.waitMenu(0);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, GameDriver.canvasInt("menuIndex"));
		GameDriver.select();
		GameDriver.waitMenu(1);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMenu(0);
	}
}
