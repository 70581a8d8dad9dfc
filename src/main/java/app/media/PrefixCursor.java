/*
 * Walks a dictionary's word list by key sequence. Each advance narrows a contiguous index range to
 * the entries whose key at the next position matches, keeping only the first run of such entries.
 * nextPair then yields each distinct prefix of length depth in that range, paired with the first
 * word that produced it. The seen list stops a prefix from repeating until the range is used up,
 * and then the walk starts over from the range start.
 */
package app.media;

import java.util.Vector;

public final class PrefixCursor {
    private T9Dictionary source;
    private int startIndex;
    private int endIndex;
    /**
     * Next position to examine; it always stays between startIndex and endIndex.
     */
    private int matchIndex;
    private int depth;
    /**
     * Prefixes already returned since the last advance or wrap-around.
     */
    private Vector seen = new Vector();

    public PrefixCursor(T9Dictionary dictionary) {
        this.source = dictionary;
        this.depth = 0;
        this.startIndex = 0;
        this.endIndex = dictionary.words.size();
        this.matchIndex = 0;
    }

    // Narrows the range [startIndex, endIndex) to the entries whose key at the new depth equals key.
    public final void advance(int key) {
        // seen is cleared because every prefix grows one character longer. Starting fresh over
        // [2],[2],[3] at depth 0, advance(2) moves startIndex to 0 and stops endIndex at 2, where
        // the key 3 differs. Entries with too few keys are skipped by both loops.
        seen.removeAllElements();
        depth++;
        int pos = this.startIndex;

        while (pos < this.endIndex) {
            DictionaryEntry entry = (DictionaryEntry) source.words.elementAt(pos);

            if (entry.keys.length > this.depth - 1) {
                if (entry.keys[this.depth - 1] == key) {
                    this.startIndex = pos;

                    this.matchIndex = pos;
                    // Setting pos to endIndex, followed by pos++, ends the loop at the first
                    // match.
                    pos = this.endIndex;
                }
            }
            pos++;
        }
        // The second scan starts from the match and cuts the range at the first later entry with a
        // different key at this depth.
        pos = this.matchIndex;
        while (pos < this.endIndex) {
            DictionaryEntry entry = (DictionaryEntry) source.words.elementAt(pos);

            if (entry.keys.length > this.depth - 1) {
                if (entry.keys[this.depth - 1] != key) {
                    this.endIndex = pos;
                    break;
                }
            }
            pos++;
        }
    }

    /**
     * Rebuilds the range from the full list by replaying the first depth-1 keys of the entry at
     * startIndex, which leaves the cursor one key shallower (depth 3 becomes depth 2). At depth 0
     * or below only the scan position is rewound. Any exception, such as an empty list, returns
     * quietly with the cursor in whatever state it had reached.
     */
    public final void reset() {
        try {
            if (this.depth <= 0) {
                this.matchIndex = 0;
                return;
            }

            int[] keys = new int[depth - 1];
            DictionaryEntry entry = (DictionaryEntry) source.words.elementAt(startIndex);

            for (int i = 0; i < depth - 1; i++) {
                keys[i] = entry.keys[i];
            }

            this.depth = 0;
            this.startIndex = 0;
            this.endIndex = source.words.size();
            this.matchIndex = 0;

            for (int k = 0; k < keys.length; k++) {
                advance(keys[k]);
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Looks ahead for an entry whose depth-length prefix is not in seen yet, without consuming it:
     * on success matchIndex is put back where the scan began. On failure matchIndex is left at
     * endIndex.
     */
    public final boolean hasNext() {
        if (this.matchIndex >= this.endIndex) {
            return false;
        } else {
            int pos = this.matchIndex;

            while (this.matchIndex < this.endIndex) {
                DictionaryEntry entry = (DictionaryEntry) source.words.elementAt(this.matchIndex++);
                String word = entry.word;

                // Words shorter than depth have no prefix of that length and are skipped.
                if (this.depth <= word.length()) {
                    String pre = word.substring(0, this.depth);

                    if (!this.seen.contains(pre)) {
                        this.matchIndex = pos;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * An empty range has no matches. Once any prefix has been returned, matches are reported even
     * when the scan is used up, because nextPair will wrap around.
     */
    public final boolean hasMatches() {
        if (this.startIndex == this.endIndex) {
            return false;
        } else {
            if (seen.size() > 0) {
                return true;
            }

            return this.hasNext();
        }
    }

    /**
     * Returns {prefix, word}. At endIndex after at least one hit, seen is cleared and the scan
     * restarts at startIndex, so prefixes cycle. Words "ab", "ac", "b" at depth 1 give {"a","ab"},
     * then {"b","b"}, then {"a","ab"} again. If nothing is ever found, two empty strings are
     * returned.
     */
    public final String[] nextPair() {
        String result[] = new String[2];

        while (true) {
            if (this.matchIndex < this.endIndex) {
                DictionaryEntry entry = (DictionaryEntry) source.words.elementAt(matchIndex++);
                String word = entry.word;

                if (depth <= word.length()) {
                    String pre = word.substring(0, depth);

                    if (!seen.contains(pre)) {
                        seen.addElement(pre);
                        result[0] = pre;
                        result[1] = word;
                        break;
                    }
                }
            } else if (seen.size() > 0) {
                this.seen.removeAllElements();
                this.matchIndex = this.startIndex;
            } else {
                result[0] = "";
                result[1] = "";
                break;
            }
        }

        return result;
    }
}
