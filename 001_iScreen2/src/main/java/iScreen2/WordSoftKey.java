/*
 * Abstract soft key whose constructor marks each instance enabled and registers its display name.
 */
package iScreen2;

public abstract class WordSoftKey extends iScreen.SoftKey.SoftKeyBase {
	protected boolean enabled;
	/**
	 * Static, so this one flag is shared by every instance and subclass.
	 */
	protected static boolean active = false;
	
	public WordSoftKey() { 
		enabled = true;
		iScreen.SoftKey.SoftKeyBase.displayName(16, "Слово");
	}
}
