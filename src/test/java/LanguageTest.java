import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class LanguageTest
{
	@Test
	public void firstRunFollowsTheLocaleAndTheMenuSwitchesEveryText() throws Exception
	{
		// Set before start: on a first run the game picks the text file from the locale.
		Locale.setDefault(new Locale("es", "ES"));
		GameDriver.start();
		GameDriver.waitScreen("the sound question", GameDriver.CONFIRM);
		assertEquals("/text_es.txt", GameDriver.get("RacingCanvas", "textFile"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		// On a first run, yes to sound leads to the language menu.
		GameDriver.waitMenu(2);
		assertEquals("Jugar", ((String[])GameDriver.field(GameDriver.canvas(), "labels"))[0]);
		GameDriver.choose(1);
		GameDriver.waitMenu(0);
		assertEquals(1, GameDriver.getInt("RacingCanvas", "languageIndex"));

		GameDriver.choose(1);
		GameDriver.waitMenu(1);
		GameDriver.choose(3);
		GameDriver.waitMenu(2);
		// Only the first two languages have text files.
		assertArrayEquals("the languages whose text file exists", new byte[] { 1, 1, 0, 0, 0, 0 }, (byte[])GameDriver.field(GameDriver.canvas(), "languageAvailable"));
		GameDriver.choose(0);
		GameDriver.waitMenu(1);
		assertEquals("/text_en.txt", GameDriver.get("RacingCanvas", "textFile"));
		assertEquals("Play", ((String[])GameDriver.field(GameDriver.canvas(), "labels"))[0]);
	}
}
