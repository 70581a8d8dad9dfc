/*
 * Walks a dictionary's word list by key sequence, with public range fields and a next method that
 * returns prefixes alone. Each advance shrinks [startIndex, endIndex) to the first contiguous run
 * of entries whose key at the new depth matches. next then yields each distinct prefix of length
 * depth once, recording it in seen, and wraps back to the range start after all of them have been
 * returned.
 */
package app.media;

import java.util.Vector;

public final class PrefixIterator {
    public T9Dictionary source;
    public int startIndex;
    public int endIndex;
    public int matchIndex;
    public int depth;
    private Vector seen = new Vector();

    public PrefixIterator(T9Dictionary dictionary) {
        this.source = dictionary;
        this.depth = 0;
        this.startIndex = 0;
        this.endIndex = source.words.size();
        this.matchIndex = 0;
    }

    // Narrows the range [startIndex, endIndex) to the entries whose key at the new depth equals key.
    public final void advance(int key) {
        // seen is cleared because prefixes grow by one character. For entries [4,3],[4,6],[5],
        // advance(4) then advance(6) first gives [0,2) and then [1,2), where the entry [4,6] is
        // the only one left.
        seen.removeAllElements();
        depth++;

        int pos;

        pos = this.startIndex;

        while (pos < this.endIndex) {
            DictionaryEntry entry = (DictionaryEntry) source.words.elementAt(pos);

            if (entry.keys.length > this.depth - 1) {
                if (entry.keys[this.depth - 1] == key) {
                    this.startIndex = pos;
                    this.matchIndex = pos;
                    // Ends the search at the first matching entry; the pos++ below pushes pos past
                    // endIndex.
                    pos = this.endIndex;
                }
            }
            pos++;
        }

        // The run is cut at the first later entry whose key at this depth differs; entries with
        // too few keys do not cut it.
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

    public final void reset() {
        // With no keys entered, or an empty word list, only the scan position rewinds. Otherwise
        // the first depth-1 keys of the entry at startIndex are replayed over the full list, which
        // leaves the iterator one key shallower.
        if (this.depth <= 0 || source.words.isEmpty()) {
            this.matchIndex = 0;

            return;
        }

        int keys[] = new int[this.depth - 1];
        DictionaryEntry entry = (DictionaryEntry) source.words.elementAt(this.startIndex);

        for (int i = 0; i < this.depth - 1; i++) {
            keys[i] = entry.keys[i];
        }

        this.depth = 0;
        this.startIndex = 0;
        this.endIndex = source.words.size();
        this.matchIndex = 0;

        for (int j = 0; j < keys.length; j++) {
            advance(keys[j]);
        }
    }

    /**
     * A peek only: matchIndex is restored on success and left at endIndex on failure.
     */
    public final boolean hasNext() {
        if (this.matchIndex >= this.endIndex) {
            return false;
        }

        int i = this.matchIndex;

        while (this.matchIndex < this.endIndex) {
            DictionaryEntry entry = (DictionaryEntry) source.words.elementAt(this.matchIndex++);
            String word = entry.word;

            if (depth <= word.length()) {
                String pre = word.substring(0, depth);

                if (!seen.contains(pre)) {
                    this.matchIndex = i;

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the next unseen prefix and records it, or null when the range yields no prefix at
     * all. Because hasNext rewinds matchIndex, the loop rescans from the same point and stops at
     * the entry hasNext found.
     */
    public final Object next() {
        String result = null;

        if (this.hasNext()) {
            while (this.matchIndex < this.endIndex && result == null) {
                DictionaryEntry entry = (DictionaryEntry) source.words.elementAt(this.matchIndex++);
                String word = entry.word;

                if (depth <= word.length()) {
                    String pre = word.substring(0, depth);

                    if (!seen.contains(pre)) {
                        seen.addElement(pre);

                        result = pre;
                    }
                }
            }
        } else if (this.seen.size() > 0) {
            // Start over from the beginning of the current range.
            this.matchIndex = this.startIndex;
            this.seen.removeAllElements();
            result = (String) next();
        }

        return result;
    }
}
