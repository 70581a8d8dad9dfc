package app.media;

/**
 * Represent an in-memory index entry
 */
final class IndexedEntry {

    /**
     * URI String.
     */
    String value;

    /**
     * Position entry in the RMS.
     */
    int index;

    /**
     * Create a IndexedEntry
     * 
     * @param value
     *            Label for record a specific entry in the RMS
     * @param index
     *            Specific entry in the RMS
     */
    public IndexedEntry(RmsCache cache, String value, int index) {
        this.value = value;
        this.index = index;
    }
}
