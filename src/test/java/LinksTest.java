import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class LinksTest
{
	@Test
	public void moreGamesPagesAndLinksAfterTheConfirm() throws Exception
	{
		final List<String> requests = new Vector<String>();
		// The emulator reports each platformRequest URL as a message. A Vector is used because the
		// listener runs outside the test thread.
		Message.addListener((level, title, text, throwable) -> requests.add(text));
		GameDriver.start();
		GameDriver.toMainMenu(GameDriver.LEFT_SOFT);
		GameDriver.choose(4);
		GameDriver.waitScreen("more games", GameDriver.PROMO);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.LEFT);
		// Right, right, left from the first page ends on index 1.
		assertEquals(1, GameDriver.canvasInt("promoIndex"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitScreen("the link question", GameDriver.CONFIRM);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor("the link", () -> requests.size() == 1);
		// The link opened is that of the promo at index 1, and only after the confirm.
		assertEquals("MIDlet requests that the device handle the following URL: http://localhost/games/2", requests.get(0));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitScreen("more games", GameDriver.PROMO);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMenu(0);

		GameDriver.choose(5);
		// linkMode 1 is the club page on the same promo screen.
		GameDriver.waitFor("club games", () -> GameDriver.screen() == GameDriver.PROMO && GameDriver.canvasInt("linkMode") == 1);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitScreen("the link question", GameDriver.CONFIRM);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor("the club link", () -> requests.size() == 2);
		assertEquals("MIDlet requests that the device handle the following URL: http://localhost/club", requests.get(1));
	}
}
