package app.media;

import com.nokia.mid.iapinfo.AccessPoint;
import com.nokia.mid.iapinfo.IAPInfo;
import com.syravik.micro.util.cache.CacheLoadHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * CacheManager is the access point to the cache system.
 * 
 * One cache can store multiple independent blocks of resources. Individual
 * resources are identified by their URL. Each block is identified by an ID,
 * and each block's content is identified by a release ID. The cache therefore
 * associates a block ID and one of the block's release ID to each resource.
 * This "background" information is used when the prefetch() method is called,
 * to build the x-ymobile-available-size header, or for the removeBlock()
 * method, to automatically delete the resources of a given block.
 */
public final class CacheManager {

    private static CacheManager instance;

    public static synchronized CacheManager getInstance() {
	if (instance == null) {
	    instance = new CacheManager();
	}
	return instance;
    }

    /**
     * The index of resources, based on their priority.
     */
    PriorityList index = new PriorityList();

    /**
     * The store used to hold the data. This is an implementation of the
     * CacheStore class that may be specified in the cache.storageMedium
     * configuration property.
     */
    private CacheStore store;

    private Hashtable blocks = new Hashtable();

    /**
     * The background worker thread.
     */
    private CacheWorker worker;

    private PrefetchThread prefetcher;
    
    private String storeClassName;

    private boolean enabled = true;

    private boolean initialized = false;

    private String resourceRoot;

    private String startPath;

    private String basePath;

    private ProgressListener listener;

    private String prefetchServiceUrl;

    private String upRelease; // up release, sent in requests once known

    public String prefetchAcceptEncoding;

    private boolean deflatePostData = true;

    private static final int FILL_SUBS = 0;

    private static final int FILL_TRIM = 1;

    private static final int FILL_FULL = 2;

    private static int fillMode = FILL_FULL;

    private static final int FREE_RESOURCE = 0;

    private static final int FREE_BLOCK = 1;

    private static int freeMode = FREE_RESOURCE;

    private static final int FETCH_EVERY = 0;
    private static final int FETCH_BLOCK = 1;
    private static final int FETCH_SESSION = 2;
    private static int launchMode = FETCH_EVERY;

    private static int httpRetries = 5;
    private static long httpRetryInterval = 200;

    private Vector launchedBlocks;

    private boolean sessionDone = false;
    
    private AccessPoint accessPoint;

    /**
     * Creates a new cache object using the configuration settings.
     */
    private CacheManager() {
	// An exception here leaves getInstance() without an instance, so the next call tries again.
	loadConfig();
	if (enabled) {
	    try {
		initStore();
	    } catch (ChainedException e) {
		throw new IllegalStateException("Error inicializando módulo caché: "
			+ e);
	    } catch (Throwable e) {
		throw new IllegalStateException(
			"Error inesperado iniciando caché: " + e);
	    }
	    new CacheLoadHandler().loadSettings();
	}
    }

    private void loadConfig() {
	AppConfig config = AppConfig.getInstance();
	if (config.containsKey("cache.active")) {
	    enabled = config.getBoolean("cache.active");
	}
	String sm = config.getPropertyOrDefault("cache.storageMedium", "app.media.RmsCache").trim();
	// "rms", in any case, is an alias for the default store class.
	if ("rms".equals(sm.toLowerCase())) {
	    sm = "app.media.RmsCache";
	}
	storeClassName = sm;
	if (config.containsKey("cache.resourceRoot")) {
	    resourceRoot = config.getProperty("cache.resourceRoot");
	}
	if (config.containsKey("cache.startPath")) {
	    startPath = config.getProperty("cache.startPath");
	}
	updateBasePath();
	if (config.containsKey("cache.prefetchServiceURL")) {
	    prefetchServiceUrl = config.getProperty("cache.prefetchServiceURL");
	}
	if (config.containsKey("cache.prefetchAcceptEncoding")) {
	    prefetchAcceptEncoding = config
		    .getProperty("cache.prefetchAcceptEncoding");
	}
	if (config.containsKey("cache.deflatePostData")) {
	    deflatePostData = config.getBoolean("cache.deflatePostData");
	}
	// Unknown values keep the current mode. These modes are static, so they apply to every
	// CacheManager.
	if (config.containsKey("cache.prefetchFillMode")) {
	    String propValue = config
		    .getProperty("cache.prefetchFillMode")
		    .trim().toLowerCase();
	    if ("subs".equals(propValue)) {
		fillMode = FILL_SUBS;
	    } else if ("trim".equals(propValue)) {
		fillMode = FILL_TRIM;
	    } else if ("full".equals(propValue)) {
		fillMode = FILL_FULL;
	    }
	}
	if (config.containsKey("cache.prefetchFreeMode")) {
	    String propValue = config
		    .getProperty("cache.prefetchFreeMode")
		    .trim().toLowerCase();
	    if ("resource".equals(propValue)) {
		freeMode = FREE_RESOURCE;
	    } else if ("block".equals(propValue)) {
		freeMode = FREE_BLOCK;
	    }
	}
	if (config.containsKey("cache.prefetchLaunchMode")) {
	    String propValue = config
		    .getProperty("cache.prefetchLaunchMode")
		    .trim().toLowerCase();
	    if ("every".equals(propValue)) {
		launchMode = FETCH_EVERY;
	    } else if ("block".equals(propValue)) {
		launchMode = FETCH_BLOCK;
	    } else if ("session".equals(propValue)) {
		launchMode = FETCH_SESSION;
	    }
	}
	if (config.containsKey("cache.prefetchHttpRetries")) {
	    httpRetries = config.getInt("cache.prefetchHttpRetries");
	}
	if (config.containsKey("cache.prefetchHttpRetriesInterval")) {
	    httpRetryInterval = config.getLong("cache.prefetchHttpRetriesInterval");
	}
	String apnName = AppConfig.getInstance().getProperty("loader.apnName", 0);
	if (apnName != null) {
	    apnName = apnName.toLowerCase();
	    try {
		IAPInfo iapInfo = IAPInfo.getIAPInfo();
		AccessPoint[] aps = iapInfo.getAccessPoints();
		for (int i = 0; i < aps.length; i++) {
		    AccessPoint accessPoint = aps[i];
		    // The first access point whose name contains the configured name, ignoring case, is
		    // used.
		    if (accessPoint.getName().toLowerCase().indexOf(apnName) >= 0) {
			this.accessPoint = accessPoint;
			break;
		    }
		}
	    } catch (Throwable t) {
		// Si IAPInfo no está disponible, el APN simplemente no se aplica.
	    }
	}
    }

    /**
     * Initializes the data store that represents the cache.
     */
    private void initStore() throws ChainedException {
	if (!enabled) {
	    return;
	}
	if (!initialized) {
	    try {
		Class storeClass = Class.forName(storeClassName);
		store = (CacheStore) storeClass.newInstance();
	    } catch (IllegalAccessException e) {
		throw new ChainedException("Error creando el store "
			+ storeClassName, e);
	    } catch (InstantiationException e) {
		throw new ChainedException("Error creando el store "
			+ storeClassName, e);
	    } catch (ClassNotFoundException e) {
		throw new ChainedException("Error creando el store "
			+ storeClassName, e);
	    }
	    try {
		store.initialize(new Object[] { this });
	    } catch (ChainedException e) {
		throw e;
	    }
	    // Blocks are pruned only after the store is open, and initialized is set last, so a
	    // failure here lets a later call start over.
	    store.open();
	    dropUnusedBlocks();
	    initialized = true;
	}
	// Start or restart worker if needed.
	if ((worker == null) || !worker.isAlive()) {
	    worker = new CacheWorker();
	    worker.setPriority(Thread.MIN_PRIORITY);
	    worker.start();
	}
    }

    /**
     * Releases the resources used by this object. After this method has been
     * called the cache may be restarted by calling initStore() again.
     */
    public final void release() {
	if (initialized) {
	    store.flush();
	    store = null;
	    index.clear();
	    blocks.clear();
	    initialized = false;
	}
    }

    /**
     * Updates the value of basePath when resourceRoot and startPath change.
     * Must be invoked whenever either of these variables changes.
     */
    private void updateBasePath() {
	// startPath is ignored without resourceRoot. For example, "/res/" and "app/" give "/res/app/".
	StringBuffer temp = new StringBuffer();
	if (resourceRoot != null) {
	    temp.append(resourceRoot);
	    if (startPath != null) {
		temp.append(startPath);
	    }
	}
	if (temp.length() > 0) {
	    basePath = temp.toString();
	} else {
	    basePath = null;
	}
    }

    /**
     * Stores the specified resource into the cache, without last modification
     * time and without tag.
     * 
     * @param url
     *                The URL of the resource being stored.
     * @param contentType
     *                The content type of the resource.
     * @param lastModified
     *                Not used.
     * @param index
     *                Not used.
     * @param data
     *                The data of the resource.
     */
    public final void store(String url, String contentType,
	    String lastModified, String index, byte[] data) {
	// lastModified and index are ignored; the resource is stored with no tag.
	put(url, contentType, null, null, data, true);
    }

    /**
     * Stores the specified resource to the cache.
     * 
     * @param url
     *                The URL of the resource being stored.
     * @param contentType
     *                The content type of the resource.
     * @param lastModified
     *                Time of last modification of the resource.
     * @param tag
     *                Tag for this resource, holding the identifier of the
     *                block this resource belongs to and its priority.
     * @param data
     *                The data of the resource.
     * @return <code>true</code> if the resource was added to the cache, or
     *         <code>false</code> otherwise.
     */
    public final synchronized boolean put(String url, String contentType,
	    String lastModified, String tag, byte[] data, boolean quiet) {
	if (!enabled) {
	    return false;
	}
	if (!initialized) {
	    throw new IllegalStateException("Cache system not initialized");
	}
	String coreUrl = stripBase(url);
	CacheRecord record = new CacheRecord(coreUrl, contentType,
		lastModified, tag, data);
	// Compute the approximate size of this resource.
	int resourceSize = record.estimateSize();
	String block = record.block;
	short priority = record.priority;
	// Remove an existing entry for this url before storing the new one.
	boolean replacing = hasEntry(coreUrl);
	if (replacing) {
	    lookup(coreUrl);
	}
	// The existing entry has already been removed at this point, and replacing tells the store so.
	int availableSize = store.getAvailableSize(block, replacing);
	if (resourceSize > availableSize) {
	    // Some free space for current block is needed...
	    makeRoom(resourceSize - availableSize, priority, block);
	    // The size is queried again regardless of what makeRoom() returned. Only the actual free
	    // space decides whether the resource is stored.
	    availableSize = store.getAvailableSize(block, true);
	    if (resourceSize > availableSize) {
		return false;
	    }
	}
	try {
	    store.put(record);
	    recordEntry(record);
	    return true;
	} catch (ChainedException e) {
	    // Code 1 from the store is reported as "not stored"; any other code propagates.
	    if (e.code == 1) {
		return false;
	    }
	    throw e;
	}
    }

    /**
     * Similar to lookup(), but doesn't modify the contents of the cache.
     */
    public final synchronized CacheRecord getEntry(String url) {
	if (!enabled) {
	    return null;
	}
	if (!initialized) {
	    throw new IllegalStateException("Cache system not initialized");
	}
	String coreUrl = stripBase(url);
	CacheRecord result = store.get(coreUrl);
	if (result != null) {
	    // The priority index is refreshed without removing the entry.
	    index.put(result.uri, result.priority);
	}
	return result;
    }

    /**
     * @return <code>true</code> if the cache contains an entry for this
     *         resource, or <code>false</code> otherwise.
     */
    private synchronized boolean hasEntry(String url) {
	if (!enabled) {
	    return false;
	}
	if (!initialized) {
	    throw new IllegalStateException("Cache system not initialized");
	}
	String coreUrl = stripBase(url);
	return store.contains(coreUrl);
    }

    /**
     * Checks if the cache contains an entry for the specified resource, and
     * removes it.
     * 
     * @param url
     *                The URL of the resource to lookup.
     * @return The data of the resource, or <code>null</code> if the resource
     *         is not in the cache.
     */
    public final synchronized CacheRecord lookup(String url) {
	return findEntry(url, true);
    }

    /**
     * Checks if the cache contains an entry for the specified resource, and
     * removes it.
     * 
     * @param url
     *                The URL of the resource to lookup.
     * @param reopen
     *                Whether the RMS store reopens the block's store after
     *                taking the record out.
     * @return The data of the resource, or <code>null</code> if the resource
     *         is not in the cache.
     */
    private synchronized CacheRecord findEntry(String url, boolean reopen) {
	if (!enabled) {
	    return null;
	}
	if (!initialized) {
	    throw new IllegalStateException("Cache system not initialized");
	}
	String coreUrl = stripBase(url);
	CacheRecord result;
	if (store instanceof RmsCache) {
	    result = ((RmsCache) store).removeEntry(coreUrl, reopen);
	} else {
	    result = store.take(coreUrl);
	}
	if (result != null) {
	    index.remove(result.uri);
	    String block = result.block;
	    String uri = result.uri;
	    ItemList blockData = (ItemList) blocks.get(block);
	    if (blockData != null) {
		blockData.items.removeElement(uri);
		// Removing one resource from a complete block marks it incomplete and persists that, so a
		// later prefetch requests the block again.
		if (blockData.complete) {
		    blockData.complete = false;
		    store.updateBlockInfo(block, blockData);
		}
	    }
	}
	return result;
    }

    /**
     * Removes and returns a resource from the cache, or returns
     * <code>null</code> if no resource can be removed. This method is used by
     * the caching system to free space for new resources.
     */
    private synchronized CacheRecord findVictim(int priority, String ignoreBlock) {
	if (!enabled) {
	    return null;
	}
	if (!initialized) {
	    throw new IllegalStateException("Cache system not initialized");
	}
	CacheRecord result = null;
	StringUtil node = index.head;
	String block;
	while (node != null) {
	    // The walk stops at the first node whose priority is below the given one, so only entries
	    // at or above it, in index order, are evicted.
	    if (node.priority < priority) {
		return null;
	    }
	    block = findBlockOf(node.name);
	    // Skip resources of blocks being prefetched.
	    if ((ignoreBlock != null) && (block != null)
		    && (!ignoreBlock.equals("default"))
		    && prefetcher != null && (ArrayUtil.indexOf(block, prefetcher.blockIds) != -1)) {
		node = node.next;
		continue;
	    }
	    result = lookup(node.name);
	    break;
	}
	return result;
    }

    /**
     * Removes the block of the first removable resource in the priority
     * index, or that resource alone if it belongs to no block. This method is
     * used by the caching system to free space for new resources.
     * 
     * @return true if removal was possible
     */
    private synchronized boolean evictOne(int priority, String ignoreBlock) {
	if (!enabled) {
	    return false;
	}
	if (!initialized) {
	    throw new IllegalStateException("Cache system not initialized");
	}
	StringUtil node = index.head;
	String block;
	while (node != null) {
	    if (node.priority < priority) {
		return false;
	    }
	    block = findBlockOf(node.name);
	    if ((ignoreBlock != null) && (block != null)
		    && (!ignoreBlock.equals("default"))
		    && prefetcher != null && (ArrayUtil.indexOf(block, prefetcher.blockIds) != -1)) {
		node = node.next;
		continue;
	    }
	    break;
	}
	if (node != null) {
	    block = findBlockOf(node.name);
	    // The whole block of the first eligible resource is removed. A resource with no block is
	    // removed alone, together with the store's "default" entry.
	    if (block != null) {
		removeBlock(block);
	    } else {
		// lookup and take
		lookup(node.name);
		store.take("default");
	    }
	    return true;
	}
	return false;
    }

    /**
     * Removes resources whose priority is not lower than the specified one,
     * skipping those of blocks being prefetched, to free space for new
     * resources.
     * 
     * @return true if enough space was freed (or, when freeing by block, if a
     *         block could be removed)
     */
    private synchronized boolean makeRoom(int minSpace, int priority,
	    String ignoreBlock) {
	if (!enabled) {
	    return false;
	}
	if (!initialized) {
	    throw new IllegalStateException("Cache system not initialized");
	}
	int recovered = 0;
	boolean stat = false;
	CacheRecord victim;
	if (freeMode == FREE_RESOURCE) {
	    while ((victim = findVictim(priority, ignoreBlock)) != null) {
		recovered += victim.estimateSize();
		// Freeing stops once strictly more than minSpace has been recovered. It returns false if
		// no victim is left first.
		if (recovered > minSpace) {
		    return true;
		}
	    }
	} else {
	    // Block mode removes at most one whole block per call.
	    stat = evictOne(priority, ignoreBlock);
	}
	return stat;
    }

    /**
     * Resets the cache, by removing all the records in it.
     */
    private synchronized void resetState() {
	if (!enabled) {
	    return;
	}
	if (index != null) {
	    index.clear();
	}
	if (blocks != null) {
	    blocks.clear();
	}
	// The store last: it throws when some block could not be deleted.
	if (store != null) {
	    store.clear();
	}
    }

    /**
     * Resets the cache, by removing all the records in it.
     */
    public final void clear() {
	resetState();
    }

    /**
     * Record a new entry in info stores.
     */
    final void recordEntry(CacheRecord record) {
	indexEntry(record.uri, record.priority, record.block);
    }

    final void indexEntry(String uri, short priority, String block) {
	index.put(uri, priority);
	ItemList blockData;
	// A URI is listed only under a known block, and only once.
	if ((blockData = (ItemList) blocks.get(block)) != null) {
	    if (!blockData.items.contains(uri)) {
		blockData.items.addElement(uri);
	    }
	}
    }

    final ItemList getBlock(String name) {
	return (ItemList) blocks.get(name);
    }

    /**
     * Create a new ItemList and its associated info store for one given block.
     */
    private ItemList createBlock(String name, String release, boolean complete) {
	ItemList result = store.createBlock(name, release, false);
	this.putBlock(name, result);
	return result;
    }

    /**
     * Update entry for one given block.
     */
    private void updateBlock(String name, String release, boolean complete) {
	ItemList entry = getBlock(name);
	if (entry != null) {
	    entry.release = release;
	    entry.complete = complete;
	    store.updateBlockInfo(name, entry);
	}
    }

    private void applyBlockState(String blockName, ItemList block,
	    String release, int percent) {
	if (block != null) {
	    boolean modif = false;
	    if ((release != null) && (!release.equals(block.release))) {
		block.release = release;
		modif = true;
	    }
	    boolean wasComplete = block.complete;
	    // Complete is true only at exactly 100 percent. The block info is written whenever the
	    // block is complete now or was complete before, so a drop from complete is also saved.
	    if ((block.complete = (percent == 100)) || wasComplete) {
		modif = true;
	    }
	    if (modif) {
		updateBlock(blockName, block.release, block.complete);
	    }
	}
    }

    /**
     * Remove all resources of a given block in the cache.
     */
    private void removeBlock(String name) {
	ItemList block;
	if ((block = (ItemList) blocks.get(name)) == null) {
	    return;
	}
	// The URIs are copied first because findEntry() removes them from block.items during the loop.
	String uris[] = block.toArray();
	for (int i = 0; i < uris.length; i++) {
	    // lookup and take
	    findEntry(uris[i], false);
	}
	store.deleteBlock(name);
	blocks.remove(name);
    }

    /**
     * @return the id of the block containing this resource, null if no block
     *         contains this resource.
     */
    private String findBlockOf(String url) {
	Enumeration keys = blocks.keys();
	String key;
	ItemList entry;
	while (keys.hasMoreElements()) {
	    key = (String) keys.nextElement();
	    if ((entry = (ItemList) blocks.get(key)).items.contains(url)) {
		return key;
	    }
	}
	return null;
    }

    /**
     * Put the new ItemList associated to a block id.
     */
    final void putBlock(String name, ItemList list) {
	blocks.put(name, list);
    }

    /**
     * Removes from store blocks without associated resources.
     */
    private void dropUnusedBlocks() {
	// The keys are copied first because removeBlock() changes the Hashtable. "default" is never
	// dropped.
	String[] keyValues = new String[blocks.size()];
	int cursor = 0;
	for (Enumeration e = blocks.keys(); e.hasMoreElements();) {
	    keyValues[cursor] = (String) e.nextElement();
	    cursor++;
	}
	ItemList blockInfo;
	for (int i = 0; i < keyValues.length; i++) {
	    if (!keyValues[i].equals("default")
		    && ((blockInfo = getBlock(keyValues[i])) != null)
		    && (blockInfo.items.size() == 0)) {
		removeBlock(keyValues[i]);
	    }
	}
    }

    /**
     * Requests the download of a number of cache blocks by starting the
     * prefetching thread.
     * 
     * @param blockIds
     *                ids of the blocks to be downloaded.
     * @param forceFirst
     *                passed to the prefetching thread.
     */
    public final synchronized void prefetch(String[] blockIds, boolean forceFirst) {
	if (!enabled) {
	    if (listener != null) {
		// Event 10 means nothing needs fetching; event 11 means a prefetch is already running.
		listener.accept(10, 100, 0, 0);
	    }
	    return;
	}
	if ((prefetchServiceUrl == null) || (prefetchServiceUrl.length() == 0)) {
	    throw new IllegalArgumentException(
		    "URL del servicio de precarga no especificada en configuración (cache.prefetchServiceURL)");
	}
	if ((prefetcher != null) && prefetcher.isAlive()) {
	    if (listener != null) {
		listener.accept(11, 100, 0, 0);
	    }
	    return;
	}
	if (sessionDone) {
	    if (listener != null) {
		listener.accept(10, 100, 0, 0);
	    }
	    return;
	}
	// In FETCH_BLOCK mode the first call records its ids and proceeds. Later calls proceed only if
	// they bring an id not launched before.
	if (launchMode == FETCH_BLOCK) {
	    if (launchedBlocks != null) {
		boolean processed = true;
		for (int i = 0; i < blockIds.length; i++) {
		    if (!launchedBlocks.contains(blockIds[i])) {
			launchedBlocks.addElement(blockIds[i]);
			processed = false;
		    }
		}
		if (processed) {
		    if (listener != null) {
			listener.accept(10, 100, 0, 0);
		    }
		    return;
		}
	    } else {
		launchedBlocks = new Vector();
		for (int i = 0; i < blockIds.length; i++) {
		    launchedBlocks.addElement(blockIds[i]);
		}
	    }
	}
	prefetcher = new PrefetchThread(this, forceFirst);
	// forceFirst requests every block. Otherwise only blocks that are unknown or incomplete are
	// requested.
	if (prefetcher.forceFirst) {
	    for (int i = 0; i < blockIds.length; i++) {
		prefetcher.add(blockIds[i]);
	    }
	} else {
	    ItemList block;
	    for (int i = 0; i < blockIds.length; i++) {
		if (((block = getBlock(blockIds[i])) == null)
			|| (!block.complete)) {
		    prefetcher.add(blockIds[i]);
		}
	    }
	    if (prefetcher.pending.size() == 0) {
		if (listener != null) {
		    listener.accept(10, 100, 0, 0);
		}
		return;
	    }
	    // With no up release known yet, the first request is forced so that the response can
	    // supply one.
	    if (upRelease == null) {
		prefetcher.forceFirst = true;
	    }
	}
	// Calls the listener...
	if ((listener != null) && !listener.accept(1, 0, 0, 0)) {
	    return;
	}
	// The ids are set before start so that eviction skips these blocks while they are fetched.
	prefetcher.blockIds = blockIds;
	prefetcher.start();
    }

    /**
     * Requests the download of a block of resources and the distribution of the
     * resources in them into the cache.
     * 
     * @param blockId
     *                The id of the block to request.
     * @param startRequest
     *                whether this is the first request, which also sends the
     *                state of the complete blocks.
     * @return false if the download was cancelled or failed, true otherwise.
     */
    private boolean fetchBlock(String blockId, boolean startRequest) {
	if (!enabled) {
	    return false;
	}
	if (blockId == null) {
	    throw new IllegalArgumentException(
		    "Identificador de bloque a precargar no especificado");
	}
	HttpConnection conn = null;
	InputStream in = null;
	ItemList block = getBlock(blockId);
	String release = null;
	int blockLen = 0, total = 0, partials = 0, previousPartials = 0, percent = 0;
	try {
	    boolean first = startRequest;
	    String urlParam = prefetchServiceUrl;
	    if (first) {
		urlParam += "?start=true";
	    }
	    if (DocumentLoader.connectionBlocked) {
		throw new SecurityException("Connection not allowed");
	    }
	    String networkAvail = System.getProperty("com.nokia.mid.networkavailability");
	    if ("unavailable".equals(networkAvail)) {
		throw new IOException("Network unavailable");
	    }
	    // URL selected by access point needs to be wrapped by access point
	    // object.
	    if (accessPoint != null) {
		urlParam = accessPoint.getURL(urlParam);
	    }
	    int retries = 0;
	    controlloop: while (true) {
		if (!notifyProgress(2, percent,
			partials, total)) {
		    return false;
		}
		StringBuffer contentBuf = new StringBuffer();
		byte[] contentData = null;
		// The first request lists each complete block as "id release" on its own line, ending with
		// a blank line.
		if (first) {
		    ItemList bl;
		    Enumeration keys = blocks.keys();
		    String key;
		    while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			if ((bl = getBlock(key)).complete) {
			    contentBuf.append(key + ' ' + bl.release + "\n");
			}
		    }
		    contentBuf.append("\n");
		}
		// Resources already held for an incomplete block are listed one per line, relative to
		// basePath.
		if (block != null && !block.complete
			&& block.size() > 0) {
		    String[] items = block.toArray();
		    String uri;
		    for (int i = 0; i < items.length; i++) {
			uri = items[i];
			if ((basePath != null) && uri.startsWith(basePath)) {
			    uri = uri.substring(basePath.length());
			}
			contentBuf.append(uri + "\n");
		    }
		}
		if (contentBuf.length() > 0) {
		    contentData = contentBuf.toString().getBytes();
		    if (deflatePostData) {
			contentData = DocumentLoader.compress(contentData);
		    }
		}
		String blockFilter = store.readFilter();
		int attempts = 0;
		int httpStatus;
		while (true) {
		    try {
			conn = (HttpConnection) Connector.open(urlParam);
			String cookie = DocumentLoader.getCookie(conn.getHost());
			if (cookie != null) {
			    conn.setRequestProperty("Cookie", cookie);
			}
			conn.setRequestProperty("Cache-Control", "no-transform");
			if (prefetchAcceptEncoding != null) {
			    conn.setRequestProperty("Accept-Encoding",
				    prefetchAcceptEncoding);
			}
			if (startPath != null) {
			    conn.setRequestProperty("x-ymobile-start-path",
				    startPath);
			}
			if (upRelease != null) {
			    conn.setRequestProperty("x-ymobile-up-release",
				    upRelease);
			}
			if (first && (blockFilter != null)) {
			    conn.setRequestProperty("x-ymobile-filter-id",
				    blockFilter);
			}
			conn.setRequestProperty("x-ymobile-block-id", blockId);
			// A block seen for the first time gets release "0.0.0". This happens only once,
			// because block is not null afterwards.
			if (block == null) {
			    block = createBlock(blockId, "0.0.0", false);
			}
			conn.setRequestProperty("x-ymobile-block-release", block.release);
			long availSize = store.getAvailableSize(blockId, true);
			// FILL_TRIM sends only the free size, FILL_FULL appends ";full-size", and FILL_SUBS
			// sends no size header.
			if (fillMode != CacheManager.FILL_SUBS) {
			    StringBuffer val = new StringBuffer(
				    String.valueOf(availSize));
			    if (fillMode == CacheManager.FILL_FULL) {
				val.append(";full-size");
			    }
			    conn.setRequestProperty(
				    "x-ymobile-available-size", val.toString());
			    if (DocumentLoader.cacheGzipData) {
				conn.setRequestProperty(
					"x-ymobile-cache-encoding", "gzip");
			    }
			}
			if (contentData != null) {
			    if (!notifyProgress(3,
				    percent, partials, total)) {
				return false;
			    }
			    conn.setRequestMethod("POST");
			    if (deflatePostData) {
				conn.setRequestProperty("Content-Encoding",
					"deflate");
			    }
			    DocumentLoader.writeBody(conn, contentData, false);
			}
			// A temporary redirect resolves Location against the current URL and is then sent
			// through the IOException path. The next attempt uses the new URL, and each redirect
			// uses up one retry.
			if ((httpStatus = conn.getResponseCode()) == HttpConnection.HTTP_MOVED_TEMP) {
			    String redir = conn.getHeaderField("Location");
			    urlParam = UrlUtils.resolve(redir, urlParam);
			    throw new IOException("Invalid HTTP response code");
			}
		    } catch (IOException e) {
			// Close connection if something happened and
			// loop to retry.
			if (conn != null) {
			    try {
				conn.close();
			    } catch (Throwable t) {
				// Ignore
			    }
			}
			if (DocumentLoader.connectionBlocked) {
			    throw new SecurityException("Connection not allowed");
			}
			// Each exchange opens at most httpRetries + 1 connections, sleeping httpRetryInterval
			// ms between them. After that, the IOException reaches the outer handler.
			if (attempts < CacheManager.httpRetries) {
			    try {
				Thread.sleep(httpRetryInterval);
			    } catch (InterruptedException f) {
				// Ignore
			    }
			    attempts++;
			} else {
			    throw e;
			}
			continue;
		    }
		    break;
		}
		if (!notifyProgress(4,
			percent, partials, total)) {
		    return false;
		}
		if (httpStatus == HttpConnection.HTTP_OK) {
		    String contentType = conn.getType();
		    String date = conn.getHeaderField("Date");
		    String lastModified;
		    if ((lastModified = conn.getHeaderField("Last-Modified")) == null) {
			lastModified = date;
		    }
		    if ((contentType != null)
			    && contentType.startsWith("multipart")) {
			String s = conn.getHeaderField("x-ymobile-total-length");
			if (s != null) {
			    // previousPartials holds the bytes counted before the last repeated request, so
			    // total stays comparable to partials, which keeps growing across repeats. For
			    // example, 400 of 1000 bytes arrive, the request is repeated and reports 600, so
			    // total is again 1000.
			    total = Integer.parseInt(s) + previousPartials;
			}
			if ((s = conn.getHeaderField("x-ymobile-data-length")) != null) {
			    blockLen = Integer.parseInt(s);
			    if (DocumentLoader.cacheGzipData) {
				// When the cache keeps data gzipped, the space check compares against the total
				// length rather than the data length.
				blockLen = total;
			    }
			}
			release = conn.getHeaderField("x-ymobile-up-release");
			// Only the first release reported in this session is kept and sent in later requests.
			if (upRelease == null) {
			    upRelease = release;
			}
			// The filter is handled only on the first request. An empty or missing header deletes
			// the stored one.
			if (first) {
			    String newFilter = conn.getHeaderField("x-ymobile-filter-id");
			    if ((newFilter != null) && (newFilter.length() != 0)) {
				if (!newFilter.equals(blockFilter)) {
				    store.writeFilter(newFilter);
				}
			    } else {
				store.deleteFilter();
			    }
			}
			// Resources get priority 1 unless the response gives a non-empty block priority.
			short blockPriority = 1;
			if (((s = conn.getHeaderField("x-ymobile-block-priority")) != null)
				&& (s.length() > 0)) {
			    try {
				blockPriority = Short.parseShort(s);
			    } catch (NumberFormatException e) {
				throw e;
			    }
			}
			in = conn.openInputStream();
			MultipartReader reader = new MultipartReader(in,
				contentType);
			boolean specialBlock;
			int partialsInBlock = 0;
			while (true) {
			    boolean hasPart;
			    try {
				hasPart = reader.nextPart();
			    } catch (IOException e) {
				// Retry the whole request once more if some
				// data arrived since the last failure.
				if ((retries <= 0)
					|| (previousPartials != partials)) {
				    previousPartials = partials;
				    retries++;
				    // Close the broken exchange before repeating it.
				    try {
					in.close();
				    } catch (Throwable t) {
				    }
				    try {
					conn.close();
				    } catch (Throwable t) {
				    }
				    continue controlloop;
				}
				throw e;
			    }
			    if (!hasPart) {
				// Ending with no stored part while the block does not fit is handled like the
				// check at the first resource. FILL_FULL always aborts, FILL_TRIM aborts only if
				// the listener rejects event 9, and FILL_SUBS goes on without notifying.
				if (partialsInBlock == 0 && blockLen != 0
					&& store.getAvailableSize(blockId,
						true) < blockLen) {
				    if (launchMode == FETCH_SESSION) {
					sessionDone = true;
				    }
				    if ((fillMode != CacheManager.FILL_SUBS)
					    && (!notifyProgress(9,
						    percent, partials, total) || (fillMode == CacheManager.FILL_FULL))) {
					return false;
				    }
				}
				if (partials >= total) {
				    percent = 100;
				}
				// The listener's answer to event 8 does not change the result; the block counts as
				// fetched either way.
				if (!notifyProgress(8,
					percent, partials, total)) {
				    return true;
				}
				return true;
			    }
			    String resourceType = reader
				    .getHeader("x-ymobile-content-type");
			    if (resourceType == null) {
				resourceType = reader.getPartType();
			    }
			    specialBlock = false;
			    boolean blockList = false, resourceList = false;
			    if (resourceType != null) {
				if (resourceType
					.startsWith("application/vnd.syravik.validate-block-list")) {
				    specialBlock = true;
				    blockList = true;
				} else if (resourceType
					.startsWith("application/vnd.syravik.validate-resource-list")) {
				    specialBlock = true;
				    resourceList = true;
				}
			    }
			    int length = reader.getLength();
			    byte[] partBody = reader.getBody();
			    String encoding = reader.getHeader("Content-Encoding");
			    // Special lists are always inflated because they are parsed here. Other parts stay
			    // gzipped only when the cache stores gzip data, and their type then carries the
			    // encoding.
			    if ((length > 0) && "gzip".equals(encoding)) {
				// Keep gzipped data only if the cache stores it
				// that way; otherwise decompress it.
				if (DocumentLoader.cacheGzipData && !specialBlock) {
				    resourceType += "; encoding" + '=' + encoding;
				} else {
				    partBody = GzipDecoder.inflate(reader.getBody());
				}
			    }
			    if (blockList) {
				if (!notifyProgress(
					6,
					percent, partials, total)) {
				    return false;
				}
				applyUpdateLog(new ByteArrayInputStream(partBody));
			    } else if (resourceList) {
				if (!notifyProgress(
					7,
					percent, partials, total)) {
				    return false;
				}
				applyResourceList(new ByteArrayInputStream(partBody));
				applyBlockState(blockId, block, release, percent);
			    } else {
				applyBlockState(blockId, block, release, percent);
				if (partialsInBlock == 0) {
				    // The space check runs once per response, at its first resource. In
				    // FETCH_SESSION mode an overflow also stops all later prefetch() calls.
				    if (blockLen != 0
					    && store.getAvailableSize(blockId, true) < blockLen) {
					if (launchMode == FETCH_SESSION) {
					    sessionDone = true;
					}
					if ((fillMode != CacheManager.FILL_SUBS)
						&& (!notifyProgress(
							9,
							percent, partials, total) || (fillMode == CacheManager.FILL_FULL))) {
					    return false;
					}
				    }
				    if (!notifyProgress(
					    5,
					    percent, partials, total)) {
					return false;
				    }
				}
				String resourcePath = reader
					.getHeader("x-ymobile-resource-path");
				StringBuffer temp = new StringBuffer();
				if (resourceRoot != null) {
				    temp.append(resourceRoot);
				}
				if (startPath != null) {
				    temp.append(startPath);
				}
				// The full URL is resourceRoot + startPath + path. put() strips basePath again, so
				// the stored key is the relative path whenever resourceRoot is set.
				temp.append(resourcePath);
				String tag = CacheRecord.encodeTag(blockId, blockPriority);
				boolean ret = put(temp.toString(), resourceType,
					lastModified, tag, partBody, true);
				// A resource that does not fit ends the fetch with event -2 and a false result.
				if (!ret) {
				    notifyProgress(-2,
					    percent, partials, total);
				    return false;
				}
				partials += length;
				if (total > 0) {
				    // For example, 300 of 1200 bytes gives 25. The value stays 0 until the
				    // response gives a total length.
				    percent = partials * 100 / total;
				}
				if (percent < 100) {
				    if (!notifyProgress(
					    5,
					    percent, partials, total)) {
					return false;
				    }
				}
				partialsInBlock++;
			    }
			}
		    }
		    // This is a 200 response whose type is not multipart. If the listener cancels on event
		    // -1, the call returns false instead of throwing.
		    if (!notifyProgress(-1, percent,
			    partials, total)) {
			return false;
		    }
		    throw new IllegalStateException(
			    "Formato de respuesta del servicio de precarga de recursos (prefetching) no válido: "
				    + contentType);
		}
		// This is any status other than 200. The same cancel-or-throw rule applies as above.
		if (!notifyProgress(-1, percent,
			partials, total)) {
		    return false;
		}
		throw new IllegalStateException(
			"Respuesta no válida del servicio de precarga de recursos (prefetching): "
				+ conn.getResponseMessage()
				+ " (" + conn.getResponseCode()
				+ ")");
	    }
	} catch (IOException e) {
	    // A listener that cancels on event -1 turns an I/O failure into a plain false result.
	    if (!notifyProgress(-1, percent,
		    partials, total)) {
		return false;
	    }
	    throw new IllegalStateException(
		    "Error I/O solicitando precarga de recursos: " + e);
	} finally {
	    if (in != null) {
		try {
		    in.close();
		} catch (Throwable th) {
		}
	    }
	    if (conn != null) {
		try {
		    conn.close();
		} catch (Throwable e2) {
		}
	    }
	    // must be always done to keep updated info.
	    applyBlockState(blockId, block, release, percent);
	}
    }

    public final void applyUpdateLog(InputStream in) {
	LineReader lines = new LineReader(new InputStreamReader(in));
	String line;
	try {
	    while ((line = lines.readLine()) != null) {
		line = line.trim();
		if (line.length() == 0) {
		    continue;
		}
		// Each line is "op blockId". Malformed lines and unknown blocks are skipped.
		String[] data = StringUtil.split(line, ' ');
		if (data.length != 2) {
		    continue;
		}
		String op = data[0];
		String blockId = data[1];
		ItemList block;
		if ((block = getBlock(blockId)) == null) {
		    continue;
		}
		if ("U".equals(op)) {
		    // "U" marks the block incomplete while keeping its release; "D" removes the block with
		    // its resources.
		    updateBlock(blockId, block.release, false);
		} else if ("D".equals(op)) {
		    removeBlock(blockId);
		}
	    }
	} catch (IOException e) {
	    // Ignore read errors in the update log.
	}
    }

    public final void applyResourceList(InputStream in) {
	String line;
	LineReader lines = new LineReader(new InputStreamReader(in));
	try {
	    while ((line = lines.readLine()) != null) {
		line = line.trim();
		if (line.length() == 0) {
		    continue;
		}
		if (basePath != null) {
		    // Each listed path is relative to basePath. Removing a resource also marks its block
		    // incomplete.
		    line = basePath + line;
		}
		if (hasEntry(line)) {
		    try {
			lookup(line);
		    } catch (ChainedException e) {
			// Ignore error
		    }
		}
	    }
	} catch (IOException e) {
	    // Ignore read errors in the resource list.
	}
    }

    /**
     * Notifies the listener of the prefetching progress, scaling the progress
     * of the current block over all the blocks being fetched.
     * 
     * @param event
     *                Event identifier.
     * @param percent
     *                Progress percentage of the current block.
     * @param received
     *                Number of bytes received.
     * @param total
     *                Number of bytes requested.
     * @return <code>true</code> to continue preloads, or
     *         <code>false</code> to cancel preloading.
     */
    private boolean notifyProgress(int event, int percent, int received,
	    int total) {
	if (prefetcher != null) {
	    PrefetchThread fetcher = prefetcher;
	    if (fetcher.cache.listener != null
		    && (event != 8 || !fetcher.hasPending())) {
		// Integer arithmetic spreads the current block's percent over all requested blocks. With 3
		// blocks, the second block processed and 50 percent done, this gives 100/3*1 + 50/3 = 33 +
		// 16 = 49. Event 8 reaches the listener only once no blocks are pending.
		int progress = 100 / fetcher.blockCount * (fetcher.processed - 1)
			+ percent / fetcher.blockCount;
		return fetcher.cache.listener.accept(event, progress, received,
			total);
	    }
	    return true;
	}
	return true;
    }

    /**
     * Sets a listener that will be notified whenever the status of the cache
     * loading process changes.
     * 
     * @param listener
     *                The listener to notify of state changes.
     */
    public final void setListener(ProgressListener listener) {
	this.listener = listener;
    }

    /**
     * Sets the base path to add to relative URLs associated with this cache.
     * 
     * @param root
     *                The path, or <code>null</code> if the path is the root
     *                one.
     */
    public final void setResourceRoot(String root) {
	resourceRoot = root;
	updateBasePath();
    }

    /**
     * Sets the start path to add to relative URLs associated with this cache.
     * This middle path is appended to the resource root and before each
     * resource path.
     * 
     * @param startPath
     *                The path, or <code>null</code> if the path is the root
     *                one.
     */
    public final void setStartPath(String startPath) {
	this.startPath = startPath;
	updateBasePath();
    }

    /**
     * Converts a relative URL to an absolute one, based on the resource root
     * configured on this cache.
     * 
     * @param url
     *                The relative URL.
     * @return The absolute URL, or <code>null</code> if no base path is set.
     */
    public final String resolveUrl(String url) {
	// Without a base path, no absolute URL can be built.
	if (basePath == null) {
	    return null;
	}
	return new StringBuffer().append(basePath).append(url).toString();
    }

    /**
     * Strips the base path from the URL, to convert it into a relative URL
     * within the cache.
     * 
     * @see #setResourceRoot
     * @see #setStartPath
     */
    private String stripBase(String url) {
	// For example, basePath "/res/app/" turns "/res/app/a.png" into "a.png". Other URLs are
	// returned unchanged.
	if ((basePath == null) || !url.startsWith(basePath)) {
	    return url;
	}
	return url.substring(basePath.length());
    }

    /**
     * Configures the URL of the prefetching service.
     * 
     * @param url
     *                The URL of the service.
     */
    public final void setPrefetchServiceUrl(String url) {
	this.prefetchServiceUrl = url;
    }

    /**
     * Returns the up release reported by the prefetch service.
     * 
     * @return The release of the cache block data.
     */
    public final String getUpRelease() {
	return upRelease;
    }

    /**
     * Lets the prefetch thread run a block fetch on the given manager.
     */
    static boolean fetchBlockFor(CacheManager manager, String blockId,
	    boolean startRequest) {
	return manager.fetchBlock(blockId, startRequest);
    }

    static ProgressListener listenerOf(CacheManager manager) {
	return manager.listener;
    }
}
