package app.media;

import java.util.Vector;

public final class PrefixCursor {
    private T9Dictionary source;
    private int startIndex;
    private int endIndex;
    private int matchIndex;
    private int depth;
    private Vector seen = new Vector();

    public PrefixCursor(T9Dictionary model) {
        this.source = model;
        this.depth = 0;
        this.startIndex = 0;
        this.endIndex = model.words.size();
        this.matchIndex = 0;
    }

    // Narrows the range [startIndex, endIndex) to the entries whose key at the new depth equals key.
    public final void advance(int key) {
        seen.removeAllElements();
        depth++;
        int pos = this.startIndex;

        while (pos < this.endIndex) {
            DictionaryEntry holder = (DictionaryEntry) source.words.elementAt(pos);

            if (holder.keys.length > this.depth - 1) {
                if (holder.keys[this.depth - 1] == key) {
                    this.startIndex = pos;

                    this.matchIndex = pos;
                    pos = this.endIndex;
                }
            }
            pos++;
        }
        pos = this.matchIndex;
        while (pos < this.endIndex) {
            DictionaryEntry holder = (DictionaryEntry) source.words.elementAt(pos);

            if (holder.keys.length > this.depth - 1) {
                if (holder.keys[this.depth - 1] != key) {
                    this.endIndex = pos;
                    break;
                }
            }
            pos++;
        }
    }

    public final void reset() {
        try {
            if (this.depth <= 0) {
                this.matchIndex = 0;
                return;
            }

            int[] keys = new int[depth - 1];
            DictionaryEntry holder = (DictionaryEntry) source.words.elementAt(startIndex);

            for (int i = 0; i < depth - 1; i++) {
                keys[i] = holder.keys[i];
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

    public final boolean hasNext() {
        if (this.matchIndex >= this.endIndex) {
            return false;
        } else {
            int pos = this.matchIndex;

            while (this.matchIndex < this.endIndex) {
                DictionaryEntry holder = (DictionaryEntry) source.words.elementAt(this.matchIndex++);
                String label = holder.word;

                if (this.depth <= label.length()) {
                    String pre = label.substring(0, this.depth);

                    if (!this.seen.contains(pre)) {
                        this.matchIndex = pos;
                        return true;
                    }
                }
            }
        }

        return false;
    }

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

    public final String[] nextPair() {
        String result[] = new String[2];

        while (true) {
            if (this.matchIndex < this.endIndex) {
                DictionaryEntry holder = (DictionaryEntry) source.words.elementAt(matchIndex++);
                String label = holder.word;

                if (depth <= label.length()) {
                    String pre = label.substring(0, depth);

                    if (!seen.contains(pre)) {
                        seen.addElement(pre);
                        result[0] = pre;
                        result[1] = label;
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
