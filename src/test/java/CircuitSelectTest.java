import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CircuitSelectTest
{
	@Test
	public void upAndDownPickACircuitOutsideTheChampionship() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu(GameDriver.LEFT_SOFT);
		GameDriver.choose(0);
		GameDriver.waitMenu(3);
		GameDriver.choose(1);
		GameDriver.waitScreen("the circuits", GameDriver.CIRCUITS);
		final String[] labels = (String[])GameDriver.field(GameDriver.canvas(), "labels");
		// Circuit names sit in labels 4..6; labels 2 and 3 name the columns.
		assertArrayEquals(new String[] { "Costa Circuit", "Sierra Ring", "Puerto Speedway" }, Arrays.copyOfRange(labels, 4, 7));
		assertEquals("Length", labels[2]);
		assertEquals("Record", labels[3]);
		assertEquals(0, GameDriver.getInt("RacingCanvas", "circuitIndex"));
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		// Two DOWN presses from circuit 0 reach the last circuit, and one more wraps back to 0.
		assertEquals(2, GameDriver.getInt("RacingCanvas", "circuitIndex"));
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, GameDriver.getInt("RacingCanvas", "circuitIndex"));
		GameDriver.press(GameDriver.UP);
		// UP wraps the other way.
		assertEquals(2, GameDriver.getInt("RacingCanvas", "circuitIndex"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMenu(3);
		GameDriver.choose(2);
		GameDriver.waitScreen("the championship's circuit", GameDriver.CIRCUITS);
		// The championship always begins at circuit 0.
		assertEquals(0, GameDriver.getInt("RacingCanvas", "circuitIndex"));
		GameDriver.press(GameDriver.DOWN);
		// The keys don't change the circuit in a championship.
		assertEquals("the championship keeps its order", 0, GameDriver.getInt("RacingCanvas", "circuitIndex"));
	}
}
