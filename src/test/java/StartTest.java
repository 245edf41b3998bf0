import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void reachesTheMainMenu() throws Exception
	{
		GameDriver.start();
		GameDriver.waitFor("the sound question", () -> GameDriver.screen() == 12);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor("the main menu", () -> GameDriver.screen() == 1);
		assertEquals(0, GameDriver.number(GameDriver.field(GameDriver.canvas(), "menuId")));
	}
}
