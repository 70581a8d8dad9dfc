/*
 * Builds ClipLayout subclasses from a key of the form name or name:parameter, looking the name up
 * in a static table of registered classes.
 */
package app.media;

import java.util.Hashtable;

public abstract class ClipLayout {
	/**
	 * Map of factory keys to their class instances.
	 */
	private final static Hashtable factories;

	static {
		factories = new Hashtable();
		factories.put("grid", GridLayout.class);
		factories.put("list", ListLayout.class);
	}

	public static ClipLayout create(String key) {
		String suffix = null;
		String className;
		int colonIndex;

		// For "grid:3" the name is "grid" and the parameter "3"; without a colon the parameter
		// stays null.
		if ((colonIndex = key.indexOf(':')) == -1) {
			className = key;
		}
		else {
			className = key.substring(0, colonIndex);
			suffix = key.substring(colonIndex + 1);
		}
		ClipLayout result = null;
		Class cls;
		if ((cls = (Class)factories.get(className)) != null) {

			// An unknown name returns null, and since exceptions are swallowed, a failed
			// instantiation also returns null.
			try {
				result = (ClipLayout)cls.newInstance();
				result.setParameter(suffix);
			}
			catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Receives the text after the first colon, or null; this default ignores it.
	 */
	public void setParameter(String param) {
	}

	public abstract void attach(Clip clip);
}
