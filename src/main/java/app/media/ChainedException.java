/*
 * Unchecked exception that can be linked through the package-private next field, so that one error
 * reports several messages. Each constructor sets code to 0, and the two-argument one also keeps
 * the given cause in the public cause field.
 */
package app.media;

public final class ChainedException extends RuntimeException {
    int code;
    ChainedException next;
    public Throwable cause;

    public ChainedException() {
        this.code = 0;
    }

    public ChainedException(String msg) {
        super(msg);
        this.code = 0;
    }

    public ChainedException(String msg, Throwable cause) {
        super(msg);
        this.code = 0;
        this.cause = cause;
    }

    /**
     * With no linked exception, this returns the plain message; otherwise the chain is flattened
     * with appendMessages. For example, this→A→B gives "Multiple errors: [0] B; [1] A; [2] this".
     */
    public final String getMessage() {
        if (this.next == null) {
            return super.getMessage();
        }
        StringBuffer sb = new StringBuffer("Multiple errors: ");
        appendMessages(sb);
        return sb.toString();
    }

    /**
     * Recurses to the end of the chain first, so the last linked exception is numbered 0 and this
     * one gets the highest index. It uses super.getMessage so that the overridden getMessage is
     * not re-entered.
     */
    private int appendMessages(StringBuffer sb) {
        int index = 0;
        if (this.next != null) {
            index = this.next.appendMessages(sb) + 1;
            sb.append("; ");
        }
        sb.append("[" + index + "] " + super.getMessage());
        return index;
    }
}
