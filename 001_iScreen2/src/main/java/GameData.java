/*
 * Fixed tables and the settings GraphicsUtil keeps in its own record. sinTable holds a quarter turn
 * of 1024 steps scaled to 4096, so sinTable[1024] is 4096.
 */
public class GameData
{
	public static final int[] sinTable = new int[1025];

	/**
	 * Names of the entries of the settings record; settings holds their values, and a value of 1
	 * is the default that is not written.
	 */
	public static final String[] records = {"sound", "vibration"};
	public static int[] settings = {1, 1};

	static
	{
		for (int i = 0; i <= 1024; i++)
			sinTable[i] = (int) (Math.sin(i * Math.PI / 2048) * 4096 + 0.5);
	}
}
