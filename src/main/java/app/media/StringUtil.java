/*
 * Static string helpers for splitting on one delimiter, checking for digits only, and counting
 * encoded bytes. Each instance also carries a name, a priority and a next link, so it can act as a
 * node in a singly linked list.
 */
package app.media;

import java.util.Vector;

public class StringUtil {

    short priority;
    String name;
    StringUtil next;

    StringUtil(String name, short priority) {
        this.priority = 1;
        this.name = name;
        this.priority = priority;
    }

    public StringUtil() {
    }

    /**
     * Runs of delimiters collapse, and leading or trailing delimiters produce no empty tokens. For
     * example, "a,,b," gives ["a","b"]. A null text gives null, and an empty text gives
     * ArrayUtil.EMPTY.
     */
    public static String[] split(String text, char delimiter) {
        char[] delims = {delimiter};
        if (text == null) {
            return null;
        }
        int len = text.length();
        if (len == 0) {
            return ArrayUtil.EMPTY;
        }
        Vector result = new Vector();
        int start = 0;
        boolean prevWasToken = false;
        for (int end = 0; end < len; end++) {
            if (ArrayUtil.contains(text.charAt(end), delims)) {
                if (prevWasToken) {
                    result.addElement(text.substring(start, end));
                    prevWasToken = false;
                }
                start = end + 1;
            } else {
                prevWasToken = true;
            }
        }
        if (prevWasToken) {
            result.addElement(text.substring(start, len));
        }
        String[] arr = new String[result.size()];
        result.copyInto(arr);
        return arr;
    }

    /**
     * An empty string counts as numeric. Only ASCII digits '0'–'9' pass, so signs and decimal
     * points fail.
     */
    public static boolean isNumeric(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] < '0' || chars[i] > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * The count starts at 2 for the length prefix and matches modified UTF-8 as written by
     * DataOutputStream.writeUTF. Char 0 takes two bytes and every surrogate takes three. For
     * example, "aé" gives 2+1+2=5.
     */
    public static int utf8Length(String text) {
        int len = 2;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] > 0 && chars[i] <= 127) {
                len++;
            }
            if (chars[i] == 0 || (chars[i] >= 128 && chars[i] <= 2047)) {
                len += 2;
            }
            if (chars[i] >= 2048 && chars[i] <= 65535) {
                len += 3;
            }
        }
        return len;
    }
}
