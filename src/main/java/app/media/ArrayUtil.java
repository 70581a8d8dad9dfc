/*
 * Static helpers for linear search over arrays, plus a shared empty string array.
 */
package app.media;

public final class ArrayUtil {

    public static final String[] EMPTY;

    static {
        EMPTY = new String[0];
    }

    public static int indexOf(Object element, Object[] arr) {
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            // Calls equals on each element, so a null element throws; a null target never matches
            // and yields -1.
            if (arr[i].equals(element)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(char ch, char[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == ch) {
                return true;
            }
        }
        return false;
    }
}
