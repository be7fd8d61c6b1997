package iScreen2;

import iScreen.SoftKey.DeviceInfo;
import javax.microedition.lcdui.Canvas;

/**
 * The full-screen canvas a game draws on. Its size, taken when it is made, also goes to
 * DeviceInfo together with the device's soft-key codes.
 */
public abstract class BaseScreen extends Canvas
{
	public int canvasWidth;
	public int canvasHeight;

	public BaseScreen()
	{
		setFullScreenMode(true);
		DeviceInfo.readFrom(this);
		canvasWidth = DeviceInfo.screenWidth;
		canvasHeight = DeviceInfo.screenHeight;
	}
}
