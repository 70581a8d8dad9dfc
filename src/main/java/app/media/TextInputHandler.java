/*
 * Holds state shared by text input handlers, such as the screen rectangle, cursor, padding, flags
 * and label. It also passes screen, change, edit and key-down notifications to registered
 * ScriptHooks listeners. A static keypad map is built once at class load from built-in rows, and
 * each key's row can be replaced by a gui.mappings.key entry in AppConfig.
 */
package app.media;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Base for text input handlers: keeps the input state, the listeners
 * and the keypad character map.
 */
public abstract
class TextInputHandler {

	protected
	Rect screen;
	
	protected
	int cursor, padding;

	protected
	boolean enabled = false, locked = false;
	
	protected
	String label;
	
	private Vector listeners = new Vector();
	
	public final
	void addListener( ScriptHooks listener ) {
		// Duplicates are skipped, so a listener gets each notification once.
		if ( !listeners.contains( listener ) )
			listeners.addElement( listener );
	}
	
	public final
	synchronized void notifyScreenChanged( Rect screen ) {
		// Null entries in the list are skipped.
		for ( Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
			ScriptHooks s = (ScriptHooks) e.nextElement();
			if ( s != null ) {
				s.screenChanged();
			}
		}
	}
	
	public final
	synchronized void notifyChange() {
		for ( Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
			ScriptHooks s = (ScriptHooks) e.nextElement();
			if ( s != null ) {
				s.runChangeScript();
			}
		}
	}
	
	public final
	synchronized void notifyEdit() {
		for ( Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
			ScriptHooks s = (ScriptHooks) e.nextElement();
			if ( s != null ) {
				s.runEditScript();
			}
		}
	}
	
	public final
	synchronized void notifyKeyDown() {
		for ( Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
			ScriptHooks s = (ScriptHooks) e.nextElement();
			if ( s != null ) {
				s.runKeyDownScript();
			}
		}
	}
	
	public final
	void setLocked( boolean locked ) {
		this.locked = locked;
	}
	
	public final
	boolean isEnabled() {
		return enabled;
	}
	
	public
	void setEnabled( boolean enabled ) {
		this.enabled = enabled;
	}
	
	public final
	Rect getScreen() {
		return this.screen;
	}
	
	public final
	void setScreen( Rect screen ) {
		this.screen = screen;
	}
	
	/**
	 * The characters of each keypad key: keys 0 to 9, then star
	 * and pound. Defaults can be replaced in the configuration.
	 */
	protected static final
	char[][] keyMap;

	/**
	 * The key whose configured mapping contains the space character.
	 */
	protected static int spaceKey = '0';

	static {
		// Rows 0 to 9 are the digit keys, 10 is star and 11 is pound; star and pound stay empty
		// unless configured.
		final char[][] defaultKeyMap = {
			{ ' ', '0' },
			{ ',', '.', ';', '/', '@', '(', ')', '?', '\u00BF', '*', '#', '%', '\\', '1' },
			{ 'a', 'b', 'c', '\u00E1', '2' },
			{ 'd', 'e', 'f', '\u00E9', '3' },
			{ 'g', 'h', 'i', '\u00ED', '4' },
			{ 'j', 'k', 'l', '5' },
			{ 'm', 'n', '\u00F1', 'o', '\u00F3', '6' },
			{ 'p', 'q', 'r', 's', '7' },
			{ 't', 'u', 'v', '\u00FA', '8' },
			{ 'w', 'x', 'y', 'z', '9' },
			{},	// star
			{}	// pound
		};
		
		// km is the same array as defaultKeyMap, so configured rows replace default rows in place.
		char[][] km = defaultKeyMap;
		
		AppConfig conf = AppConfig.getInstance();
		char[] chars;
		for ( int i = 0; i <= 9; ++i ) {
			if ( (chars = lookupKeys( conf, i + "" )) != null ) {
				km[ i ] = chars;
			}
		}
		
		if ( (chars = lookupKeys( conf, "Star"  )) != null ) {
			km[ 10 ] = chars;
		}
		if ( (chars = lookupKeys( conf, "Pound" )) != null ) {
			km[ 11 ] = chars;
		}
		
		keyMap = km;
	}
	
	/**
	 * Returns null when the key is not configured, which keeps the default row. Otherwise the
	 * value is split on commas and each entry is trimmed. "space" and "coma" (any case) become ' '
	 * and ','; any other entry becomes its first character, e.g. "a, b, space" gives {'a','b','
	 * '}.
	 */
	private static
	char[] lookupKeys( AppConfig conf, String key ) {
		char[] chars = null;
		String fullKey = "gui.mappings.key" + key;
		if ( conf.containsKey( fullKey ) ) {
			// The words "space" and "coma" stand for ' ' and ','
			// in the comma separated list
			String[] letters = StringUtil.split(
				conf.getProperty( fullKey ), ','
			);
			chars = new char[ letters.length ];
			for ( int i = 0; i < letters.length; ++i ) {
				if ( letters[ i ].trim().equalsIgnoreCase( "space" ) )	{
					chars[ i ] = ' ';
					// Records '#' or '*' for Pound or Star, otherwise the digit. Digits are read
					// first, then Star, then Pound, so the last configured key holding a space
					// wins.
					spaceKey = key.equalsIgnoreCase( "Pound" ) ? '#' :
								  key.equalsIgnoreCase( "Star" ) ? '*'  :
								            key.charAt( 0 );
				}
				else if ( letters[ i ].trim().equalsIgnoreCase( "coma" ) )	{
	                 chars[ i ] = ',';
	             }
				else { 
					chars[ i ] = letters[ i ].trim().charAt( 0 );
				}
			}
		}

	    return chars;
	}
	
	public
	void reset() {
		// Only screen and label are cleared; cursor, padding and the flags keep their values.
		screen = null;
		label = null;
	}
}
