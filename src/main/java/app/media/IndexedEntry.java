package app.media;

/**
 * Represent an in-memory index entry
 */
final class IndexedEntry {

    /**
     * Block whose store holds the record.
     */
    String block;

    /**
     * Position entry in the RMS.
     */
    int recordId;

    /**
     * Create a IndexedEntry
     * 
     * @param block
     *            Block whose store holds the record
     * @param recordId
     *            Specific entry in the RMS
     */
    public IndexedEntry(String block, int recordId) {
        // Fields are package-visible and not final, so other classes in the package can update an
        // entry in place.
        this.block = block;
        this.recordId = recordId;
    }
}
