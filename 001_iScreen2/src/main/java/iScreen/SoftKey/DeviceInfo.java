package iScreen.SoftKey;

import javax.microedition.lcdui.Canvas;

/**
 * The device's screen size and soft-key codes, read once from the game canvas when it is made.
 * A soft key list stays null when the device names no such key.
 */
public class DeviceInfo
{
	public static int screenWidth;
	public static int screenHeight;
	public static int[] leftSoftKeys;
	public static int[] rightSoftKeys;

	public static void readFrom(Canvas canvas)
	{
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		leftSoftKeys = findSoftKeys(canvas, "1", "LEFT");
		rightSoftKeys = findSoftKeys(canvas, "2", "RIGHT");
	}

	/**
	 * Collects the key codes whose name holds "SOFT" and the key's number or side, such as "SOFT1"
	 * or "Left soft key".
	 */
	static int[] findSoftKeys(Canvas canvas, String number, String side)
	{
		int[] found = new int[4];
		int count = 0;
		for (int code = -64; code <= 64 && count < found.length; code++)
		{
			String name = null;
			try
			{
				name = canvas.getKeyName(code);
			}
			catch (Exception e) { }
			if (name == null)
				continue;
			name = name.toUpperCase();
			if (name.indexOf("SOFT") >= 0 && (name.indexOf(number) >= 0 || name.indexOf(side) >= 0))
				found[count++] = code;
		}
		if (count == 0)
			return null;
		int[] keys = new int[count];
		System.arraycopy(found, 0, keys, 0, count);
		return keys;
	}
}
