/*
 * Contract for the storage medium behind the cache. Records are put, fetched, checked and taken by
 * URI, and are grouped into named blocks that are created, updated and deleted by name. A single
 * filter string can be read, written or deleted. Eight of its fifteen methods declare
 * ChainedException.
 */
package app.media;

/**
 * Medio de almacenamiento de la caché (cache.storageMedium).
 */
public interface CacheStore {
    void initialize(Object[] params);

    void open() throws ChainedException;

    void flush();

    int getAvailableSize(String block, boolean closeFirst);

    void put(CacheRecord record) throws ChainedException;

    CacheRecord get(String uri) throws ChainedException;

    boolean contains(String uri);

    CacheRecord take(String uri) throws ChainedException;

    void updateBlockInfo(String name, ItemList block) throws ChainedException;

    void clear() throws ChainedException;

    ItemList createBlock(String name, String release, boolean complete) throws ChainedException;

    void deleteBlock(String name) throws ChainedException;

    String readFilter();

    void writeFilter(String filter);

    void deleteFilter();
}
