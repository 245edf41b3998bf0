import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and runs its thread.
 */
public final class MainClass extends MIDlet
{
	public static MainClass midlet;
	private RacingCanvas canvas;

	public MainClass()
	{
		// Kept static so quit() can reach the MIDlet.
		midlet = this;
	}// MainClass

	protected void startApp()
	{
		// startApp runs again after a pause; the canvas and its thread are made only once.
		if (canvas == null)
		{
			canvas = new RacingCanvas(true);
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}// startApp

	protected void pauseApp()
	{
	}// pauseApp

	protected void destroyApp(boolean unconditional)
	{
	}// destroyApp

	public static void quit()
	{
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}// quit
}// MainClass
