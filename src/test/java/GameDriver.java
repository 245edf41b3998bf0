import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, as the README's start command runs it,
 * presses its keys and reads the game's state (the MIDlet's classes live in the emulator's class loader).
 */
final class GameDriver
{
	/**
	 * Key codes the emulated device reports.
	 */
	static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, SELECT = -20, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/**
	 * Values of the canvas's screen field.
	 */
	static final int MENU = 1, RACE = 4, RESULTS = 7, CHAMPIONSHIP_END = 8, HELP = 9, ABOUT = 10, CIRCUITS = 11, CONFIRM = 12, PROMO = 13;

	private GameDriver()
	{
	}

	static void start(String... extraArgs) throws Exception
	{
		final List<String> args = new ArrayList<String>(Arrays.asList(extraArgs));
		// The extra arguments go before the fixed ones; the MIDlet class name must come last.
		args.addAll(Arrays.asList("--device", "device/device.xml", "--propertiesjad", "src/main/jad/MotoRacing.jad", "MainClass"));
		Headless.main(args.toArray(new String[0]));
		// Waits until the emulator has created MainClass and the canvas has set its static
		// instance.
		waitFor("the canvas", () -> midlet().getClass().getName().equals("MainClass") && canvas() != null);
	}

	// answers the sound question and, on a first run, takes the offered language
	static void toMainMenu(int soundAnswer) throws Exception
	{
		waitFor("the sound question", () -> screen() == CONFIRM);
		press(soundAnswer);
		waitScreen("the menu", MENU);
		waitFor("the menu", () -> menuReady());
		// Menu 2 is the language menu, shown only on a first run.
		if (canvasInt("menuId") == 2)
			select();
		waitMenu(0);
	}

	static MIDlet midlet()
	{
		return MIDletBridge.getCurrentMIDlet();
	}

	static Object canvas() throws Exception
	{
		return get("RacingCanvas", "instance");
	}

	static Class<?> game(String className) throws Exception
	{
		// Game classes must come from the MIDlet's class loader. A class of the same name loaded
		// here would have its own statics.
		return midlet().getClass().getClassLoader().loadClass(className);
	}

	static Object get(String className, String name) throws Exception
	{
		// Reads a static field: no target.
		return access(game(className).getDeclaredField(name)).get(null);
	}

	static int getInt(String className, String name) throws Exception
	{
		return ((Number)get(className, name)).intValue();
	}

	static void set(String className, String name, Object value) throws Exception
	{
		// value must be boxed as the field's exact type, such as (byte)1 for a byte field.
		// Field.set rejects an Integer there.
		access(game(className).getDeclaredField(name)).set(null, value);
	}

	static Object field(Object target, String name) throws Exception
	{
		return access(target.getClass().getDeclaredField(name)).get(target);
	}

	static int intField(Object target, String name) throws Exception
	{
		return ((Number)field(target, name)).intValue();
	}

	static void setField(Object target, String name, Object value) throws Exception
	{
		access(target.getClass().getDeclaredField(name)).set(target, value);
	}

	static int canvasInt(String name) throws Exception
	{
		return intField(canvas(), name);
	}

	static Object call(Object target, String className, String method, Object... args) throws Exception
	{
		for (Method m : game(className).getDeclaredMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length)
				return access(m).invoke(target, args);
		throw new NoSuchMethodException(method);
	}

	static int screen() throws Exception
	{
		return canvasInt("screen");
	}

	// the screen, once the frame that changed to it has set it up
	static void waitScreen(String what, int screen) throws Exception
	{
		// A tickCount above 1 means at least one frame has run on the new screen.
		waitFor(what, () -> screen() == screen && getInt("RacingCanvas", "tickCount") > 1);
	}

	static boolean menuReady() throws Exception
	{
		return canvasInt("menuState") == 0;
	}

	static void waitMenu(int menuId) throws Exception
	{
		waitScreen("menu " + menuId, MENU);
		waitFor("menu " + menuId, () -> canvasInt("menuId") == menuId && menuReady());
	}

	static Object car(int index) throws Exception
	{
		return ((Object[])get("RacingCanvas", "cars"))[index];
	}

	static Object player() throws Exception
	{
		return car(getInt("RacingCanvas", "playerCar"));
	}

	static void keyDown(int keyCode)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	static void keyUp(int keyCode)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	// a press held over a few menu frames, then released
	static void press(int keyCode) throws Exception
	{
		keyDown(keyCode);
		// 250 ms down and 250 ms up spans several frames, so the canvas sees both edges.
		Thread.sleep(250);
		keyUp(keyCode);
		Thread.sleep(250);
	}

	// select on a menu item; pressed again if no frame took the press
	static void select() throws Exception
	{
		final int before = screen();
		for (int attempt = 0; attempt < 3; ++attempt)
		{
			press(SELECT);
			final long end = System.currentTimeMillis() + 1500;
			while (System.currentTimeMillis() < end)
			{
				// On a menu, starting a menu transition means the press was taken.
				if (screen() != before || before == MENU && !menuReady())
					return;
				Thread.sleep(20);
			}
			// A queued action also means the press was taken; pressing again would act twice.
			if (canvasInt("pendingAction") != 0)
				return;
		}
	}

	// moves down the current menu to the item and opens it
	static void choose(int item) throws Exception
	{
		// The item must exist in the current menu, because this loop has no time limit.
		while (canvasInt("menuIndex") != item)
			press(DOWN);
		select();
	}

	// from the main menu: Play, the mode, the circuit; returns once the race runs, without hints
	static void startRace(int mode, int circuit) throws Exception
	{
		choose(0);
		waitMenu(3);
		choose(mode);
		waitScreen("the circuits", CIRCUITS);
		while (getInt("RacingCanvas", "circuitIndex") != circuit)
			press(DOWN);
		press(LEFT_SOFT);
		raceStarted();
	}

	static void raceStarted() throws Exception
	{
		set("RacingCanvas", "hintsOn", (byte)0);
		// Also waits for the opening transition to end, so key presses reach the race.
		waitFor("the race", () -> screen() == RACE && getInt("RacingCanvas", "tickCount") > 2 && getInt("RacingCanvas", "transitionFrames") == 0);
	}

	/**
	 * Drives the player's bike as a player would: UP at the green light, the arrow of each curve
	 * held through it, back toward the middle on the straights.
	 */
	static void drive(Condition until) throws Exception
	{
		int held = 0;
		// Four minutes to reach the condition.
		final long end = System.currentTimeMillis() + 240000;
		try
		{
			while (!until.holds())
			{
				if (System.currentTimeMillis() > end)
					throw new AssertionError("the race did not get there");
				if (screen() == RACE && getInt("RacingCanvas", "paused") == 0)
				{
					final Object p = player();
					if (intField(p, "raceStatus") == 0)
					{
						// Taps UP once the lights timer reaches green.
						if (getInt("RacingCanvas", "lightsTimer") >= getInt("RacingCanvas", "greenLightTime"))
						{
							keyDown(UP);
							Thread.sleep(120);
							keyUp(UP);
						}
					}
					else
					{
						final int curve = intField(p, "curveDir");
						final float offset = ((float[])field(p, "laneOffsets"))[1];
						// curveDir 1 steers right and 2 steers left. On a straight, the bike is
						// steered back once the lane offset passes 60 either way.
						final int want = curve == 1 ? RIGHT : curve == 2 ? LEFT : offset > 60 ? LEFT : offset < -60 ? RIGHT : 0;
						// Keys change only when the wanted direction does, so a held key stays
						// down.
						if (want != held)
						{
							if (held != 0)
								keyUp(held);
							if (want != 0)
								keyDown(want);
							held = want;
						}
					}
				}
				Thread.sleep(20);
			}
		}
		finally
		{
			// Releases the key so it isn't still down when the next step starts.
			if (held != 0)
				keyUp(held);
		}
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception
	{
		final long end = System.currentTimeMillis() + 60000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " on screen " + screen() + ", menu " + canvasInt("menuId") + " item " + canvasInt("menuIndex") + " state " + canvasInt("menuState"));
			Thread.sleep(20);
		}
	}

	private static <T extends java.lang.reflect.AccessibleObject> T access(T member)
	{
		// Lets the driver reach private members of the game classes.
		member.setAccessible(true);
		return member;
	}
}
