/*
 * The backlight option. The options screen calls flashBacklight when it switches enabled on, to
 * keep the backlight on. flashBacklight takes a light, a level and a duration; -1 means the default
 * level and no time limit.
 */
import javax.microedition.lcdui.Display;

public class DeviceControl
{
	public static boolean enabled = false;

	public static void flashBacklight(byte light, byte level, int duration)
	{
		try
		{
			Display.getDisplay(GameScreen.canvas).flashBacklight(duration < 0 ? Integer.MAX_VALUE : duration);
		}
		catch (Throwable t) { }
	}
}
