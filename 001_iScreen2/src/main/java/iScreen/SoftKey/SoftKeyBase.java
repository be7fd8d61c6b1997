package iScreen.SoftKey;

/**
 * Base of the soft keys. Each kind of key registers the name it shows under its id.
 */
public abstract class SoftKeyBase
{
	protected static String[] names = new String[32];

	public SoftKeyBase()
	{
	}

	public static String displayName(int id, String name)
	{
		names[id] = name;
		return name;
	}
}
