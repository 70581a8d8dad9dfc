package app.media;

/**
 * A key event, made of an event type and a key code.
 */
public final
class KeyEvent implements Event {

	/** The type of the event. */
	public int type;
	
	/** The key code that identifies the key. */
	public int keyCode;
	
	public KeyEvent() {
	}
	
	public KeyEvent(int type, int keyCode) {
		this.type = type;
		this.keyCode = keyCode;
	}
	
	public
	String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("KeyEvent[type=").append(type)
			.append(",keyCode=").append(keyCode)
			.append("]");
		
		return buf.toString();
	}
}
