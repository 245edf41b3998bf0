import java.lang.reflect.Field;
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
	static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, SELECT = -20, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private GameDriver()
	{
	}

	static void start(String... extraArgs) throws Exception
	{
		final List<String> args = new ArrayList<String>(Arrays.asList(extraArgs));
		args.addAll(Arrays.asList("--device", "device/device.xml", "--propertiesjad", "src/main/jad/MotoRacing.jad", "MainClass"));
		if (Boolean.getBoolean("gui")) org.microemu.app.Main.main(args.toArray(new String[0])); else Headless.main(args.toArray(new String[0]));
		waitFor("the canvas", () -> canvas() != null);
	}

	static MIDlet midlet()
	{
		return MIDletBridge.getCurrentMIDlet();
	}

	static Object canvas()
	{
		try
		{
			return staticField("RacingCanvas", "instance").get(null);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	static Object get(String className, String name) throws Exception
	{
		return staticField(className, name).get(null);
	}

	static void set(String className, String name, Object value) throws Exception
	{
		staticField(className, name).set(null, value);
	}

	static Object field(Object target, String name) throws Exception
	{
		final Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static int number(Object value)
	{
		return ((Number)value).intValue();
	}

	static int screen() throws Exception
	{
		return number(field(canvas(), "screen"));
	}

	static Object car(int index) throws Exception
	{
		return ((Object[])get("RacingCanvas", "cars"))[index];
	}

	static Object player() throws Exception
	{
		return car(number(get("RacingCanvas", "playerCar")));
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
		Thread.sleep(250);
		keyUp(keyCode);
		Thread.sleep(250);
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
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	private static Field staticField(String className, String name) throws Exception
	{
		final Field field = midlet().getClass().getClassLoader().loadClass(className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
