/*
 * Checks that the game's state survives a restart. It starts the game with a file-backed record
 * store under a per-test id, changes an option and plants a best score, a saved circuit and saved
 * points, then quits through the exit confirmation. It then starts again on the same id and reads
 * every value back. Last, it shrinks the settings record to one byte and reloads it. The key masks
 * must keep their values and the game's store must end closed. The @After hook deletes the store's
 * directory so that no later run reads this data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class RestartTest
{
	/**
	 * System.nanoTime gives each test instance its own store name, so two runs never share
	 * records.
	 */
	private final String id = "racing-test-" + System.nanoTime();

	@After
	public void removeStore()
	{
		delete(new File(System.getProperty("user.home"), ".microemulator/" + id));
	}

	/**
	 * Depth-first delete: listFiles returns null for a plain file or a missing path, which ends
	 * the recursion there. Children go first because File.delete does not remove a non-empty
	 * directory.
	 */
	private static void delete(File file)
	{
		final File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	@Test
	public void exitConfirmsAndSettingsRecordsAndChampionshipSurviveARestart() throws Exception
	{
		GameDriver.start("--rms", "file", "--id", id);
		GameDriver.toMainMenu(GameDriver.LEFT_SOFT);
		GameDriver.choose(1);
		GameDriver.waitMenu(1);
		// The RIGHT press in menu 1 changes the option whose result is checked through vibrateOn
		// after the restart.
		GameDriver.press(GameDriver.RIGHT);
		((int[])GameDriver.get("RacingCanvas", "bestScores"))[2] = 21000;
		GameDriver.set("RacingCanvas", "savedCircuit", (byte)1);
		((int[])GameDriver.get("RacingCanvas", "savedPoints"))[3] = 8;
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMenu(0);

		// Entry 6 asks for confirmation. The right soft key declines and returns to menu 0. The
		// second time, the left soft key accepts and ends the MIDlet.
		GameDriver.choose(6);
		GameDriver.waitScreen("the exit question", GameDriver.CONFIRM);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMenu(0);
		GameDriver.choose(6);
		GameDriver.waitScreen("the exit question", GameDriver.CONFIRM);
		GameDriver.press(GameDriver.LEFT_SOFT);
		// The game has ended once midlet() no longer returns a MainClass instance.
		GameDriver.waitFor("the MIDlet to end", () -> !GameDriver.midlet().getClass().getName().equals("MainClass"));

		GameDriver.start("--rms", "file", "--id", id);
		GameDriver.waitScreen("the sound question", GameDriver.CONFIRM);
		assertEquals(0, GameDriver.getInt("RacingCanvas", "vibrateOn"));
		assertEquals(21000, ((int[])GameDriver.get("RacingCanvas", "bestScores"))[2]);
		assertEquals(1, GameDriver.getInt("RacingCanvas", "savedCircuit"));
		assertEquals(8, ((int[])GameDriver.get("RacingCanvas", "savedPoints"))[3]);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitScreen("the main menu, the language being known", GameDriver.MENU);
		// A stored language skips the language menu, so menuId must not be 2.
		assertNotEquals(2, GameDriver.canvasInt("menuId"));

		// a short settings record still sets the lean keys and closes the store
		final int left = GameDriver.getInt("RacingCanvas", "leftKeyMask"), right = GameDriver.getInt("RacingCanvas", "rightKeyMask");
		final RecordStore store = RecordStore.openRecordStore("HiScore", false);
		// Record 1 is replaced by a single byte, shorter than the record the game writes.
		store.setRecord(1, new byte[] { 0 }, 0, 1);
		store.closeRecordStore();
		// The masks are zeroed before loadAssets, so equal values afterwards can only come from
		// that reload.
		GameDriver.set("RacingCanvas", "leftKeyMask", 0);
		GameDriver.set("RacingCanvas", "rightKeyMask", 0);
		GameDriver.call(GameDriver.canvas(), "RacingCanvas", "loadAssets");
		assertEquals(left, GameDriver.getInt("RacingCanvas", "leftKeyMask"));
		assertEquals(right, GameDriver.getInt("RacingCanvas", "rightKeyMask"));
		final Object gameStore = GameDriver.get("RacingCanvas", "hiScoreStore");
		assertFalse((Boolean)gameStore.getClass().getMethod("isOpen").invoke(gameStore));
	}
}
