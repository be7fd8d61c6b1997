/*
 * Keeps the device's backlight on while the option is enabled. trigger takes a light, a level and
 * a duration; -1 means the default level and no time limit.
 */
import javax.microedition.lcdui.Display;

public class DeviceControl
{
	public static boolean enabled = false;

	public static void trigger(byte light, byte level, int duration)
	{
		if (!enabled)
			return;
		try
		{
			Display.getDisplay(GameScreen.canvas).flashBacklight(duration < 0 ? Integer.MAX_VALUE : duration);
		}
		catch (Throwable t) { }
	}
}
