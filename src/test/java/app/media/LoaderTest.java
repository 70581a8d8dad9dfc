/*
 * Exercises document loading, the RMS-backed cache, multipart reading, zlib compression, URL
 * resolution and chained errors against the real classes inside a headless MicroEmulator. The
 * cache tests null out the CacheManager singleton by reflection and reset the in-memory record
 * stores, so the next getInstance call does not hand back the shared cache. The @AfterEach hook
 * then puts back the shared cache and record store manager and drops the size limit, leaving the
 * player's state intact for other tests in the same JVM.
 */
package app.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.zip.Inflater;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Loading, the RMS cache and the data utilities, through the real classes. */
class LoaderTest {
    /**
     * lcdui images and RMS only work once the emulator is up; init returns the existing emulator
     * after its first call, so booting here costs nothing if another test already did it.
     */
    @BeforeAll
    static void boot() {
        MicroEmuTestSupport.init();
    }

    /**
     * Holds the player's cache while a test works on its own; it is only restored when sharedRms
     * shows that freshCacheManager ran.
     */
    private CacheManager shared;
    /**
     * Stays null unless freshCacheManager ran, so restoreSharedCache leaves untouched the tests
     * that never swapped anything.
     */
    private org.microemu.RecordStoreManager sharedRms;

    /** A cache of its own in a fresh RecordStore; the player's cache and RMS come back afterwards. */
    private CacheManager freshCacheManager() throws Exception {
        // The shared cache is taken out before the stores are reset, so it is not the one that
        // getInstance returns afterwards.
        shared = swapCacheManager(null);
        // The current manager is captured before resetRecordStores replaces it, because the reset
        // discards the reference.
        sharedRms = MicroEmuTestSupport.init().getRecordStoreManager();
        // The reset has to come before getInstance, so the new cache opens its stores in the empty
        // manager rather than the player's.
        MicroEmuTestSupport.resetRecordStores();
        return CacheManager.getInstance();
    }

    @AfterEach
    void restoreSharedCache() throws Exception {
        // The limit is removed after every test, since only some tests set it and a leftover value
        // would shrink the player's cache.
        AppConfig.getInstance().remove("cache.rms.maxStoreSize");
        if (sharedRms != null) {
            swapCacheManager(shared);
            MicroEmuTestSupport.init().setRecordStoreManager(sharedRms);
        }
    }

    /**
     * Reads and writes the private static field with a null receiver and returns the previous
     * value. It is used both to clear the singleton and to restore it.
     */
    private static CacheManager swapCacheManager(CacheManager other) throws Exception {
        Field instance = CacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        CacheManager old = (CacheManager) instance.get(null);
        instance.set(null, other);
        return old;
    }

    @Test
    void jarResourceLoadsThroughTheParserOfItsType() throws Exception {
        // The test expects the task to be complete as soon as schedule returns. The 8-pixel width
        // shows that the bytes were decoded as a PNG Image.
        LoadTask task = DocumentLoader.getInstance().newRequest("resource:///images/ui/slide_vertical.png");
        task.schedule();
        assertTrue(task.isCompleted());
        assertEquals(8, ((Image) task.getResult()).getWidth());

        // The error codes are checked for two cases: 2 for a resource that is missing from the
        // classpath, and 1 for a URL scheme the loader does not handle.
        task = DocumentLoader.getInstance().newRequest("resource:///no/such.png");
        task.schedule();
        assertEquals(2, ((LoadException) task.getError()).code);
        task = DocumentLoader.getInstance().newRequest("ftp://host/x.png");
        task.schedule();
        assertEquals(1, ((LoadException) task.getError()).code);
    }

    @Test
    void rmsCacheStoresLooksUpAndEvictsWithinItsBudget() throws Exception {
        // With a 3000-byte budget, two 1200-byte records (2400) fit, but a third would make 3600.
        // So putting /c.png has to evict the oldest one, /a.png.
        AppConfig.getInstance().put("cache.rms.maxStoreSize", "3000");
        CacheManager cache = freshCacheManager();
        byte[] data = new byte[1200];
        assertTrue(cache.put("/a.png", "image/png", "Tue, 01 May 2007 10:00:00 GMT", null, data, true));
        assertTrue(cache.put("/b.png", null, null, null, data, true));
        assertEquals("image/png", cache.getEntry("/a.png").getType());
        assertNull(cache.getEntry("/b.png").getType());
        assertTrue(cache.put("/c.png", "image/png", null, null, data, true));
        assertNull(cache.getEntry("/a.png"), "oldest entry evicted to stay within cache.rms.maxStoreSize");
        assertNotNull(cache.getEntry("/c.png"));
        assertNotNull(cache.lookup("/c.png"));
        assertNull(cache.getEntry("/c.png"), "lookup takes the entry out");

        cache.clear();
        assertNull(cache.getEntry("/b.png"));
        // The 2800 bytes fit only if /b.png's 1200 are gone too (1200 + 2800 = 4000 > 3000).
        assertTrue(cache.put("/d.png", null, null, null, new byte[2800], true), "clear frees the whole budget");
    }

    @Test
    void rmsCacheKeepsItsIndexAndReportsWhatItCannotDo() throws Exception {
        AppConfig.getInstance().put("cache.rms.maxStoreSize", "3000");
        CacheManager cache = freshCacheManager();
        // A null body is stored and comes back as an empty array, not null.
        assertTrue(cache.put("/e.mcd", null, null, null, null, true), "a record without data");
        assertEquals(0, cache.getEntry("/e.mcd").getData().length);

        assertTrue(cache.put("/a.png", null, null, null, new byte[1200], true));
        // Reaches the private RmsCache to put a record straight into a named block.
        Field field = CacheManager.class.getDeclaredField("store");
        field.setAccessible(true);
        RmsCache store = (RmsCache) field.get(cache);
        store.createBlock("b", "1.0", false);
        // The record reuses /a.png's key but is tagged for block "b". Its 3000 bytes of data alone
        // take the whole budget, so the put is expected to fail with code 1.
        CacheRecord moved = new CacheRecord("/a.png", null, null, CacheRecord.encodeTag("b", (short) 1), new byte[3000]);
        assertEquals(1, assertThrows(ChainedException.class, () -> store.put(moved)).code);
        assertNull(cache.getEntry("/a.png"), "the record taken out of its old block is no longer indexed");

        // Keeping x.blk open makes clear fail to delete it; the finally block closes it so later
        // tests find the stores usable.
        javax.microedition.rms.RecordStore open = javax.microedition.rms.RecordStore.openRecordStore("x.blk", true);
        try {
            assertThrows(ChainedException.class, cache::clear, "a block store that is still open is not deleted");
        } finally {
            open.closeRecordStore();
        }
    }

    @Test
    void multipartBodyIsReadPartByPart() throws Exception {
        // The preamble before the first boundary is skipped. The first part's Content-Length of 5
        // bounds "hello". The second part has no length, so its body runs up to the next boundary
        // and keeps its inner CRLF: "ab\r\ncd" is 6 bytes. The closing "--B--" makes the third
        // nextPart return false.
        String body = "preamble\r\n--B\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello\r\n"
            + "--B\r\ncontent-type: image/png\r\nx-ymobile-resource-path: /x.png\r\n\r\nab\r\ncd\r\n--B--\r\n";
        // The boundary parameter is given in quotes, which the reader has to strip.
        MultipartReader reader = new MultipartReader(new ByteArrayInputStream(body.getBytes()),
            "multipart/mixed; boundary=\"B\"");
        assertTrue(reader.nextPart());
        assertEquals("text/plain", reader.getPartType());
        assertEquals("hello", new String(reader.getBody()));
        assertTrue(reader.nextPart());
        // The header is sent in lower case and asked for in mixed case, so header names are
        // matched regardless of case.
        assertEquals("/x.png", reader.getHeader("X-Ymobile-Resource-Path"));
        assertEquals("ab\r\ncd", new String(reader.getBody()));
        assertEquals(6, reader.getLength());
        assertFalse(reader.nextPart());
    }

    @Test
    void compressedPostBodyIsZlib() throws Exception {
        // 70000 bytes of a repeating 9-character line; the index i % 9 walks the string over and
        // over.
        byte[] text = new byte[70000];
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) ("main 1.0\n".charAt(i % 9));
        }
        byte[] zlib = DocumentLoader.compress(text);
        // java.util.zip.Inflater in its default mode expects the zlib header and checks the
        // Adler-32 trailer. finished() turns true only after that check passes.
        Inflater inflater = new Inflater();
        inflater.setInput(zlib);
        // The 10 spare bytes let inflate show that it produces exactly text.length bytes and no
        // more.
        byte[] out = new byte[text.length + 10];
        assertEquals(text.length, inflater.inflate(out));
        assertTrue(inflater.finished(), "Adler-32 trailer accepted");
        byte[] back = new byte[text.length];
        System.arraycopy(out, 0, back, 0, text.length);
        assertArrayEquals(text, back);
    }

    @Test
    void relativeUrlsResolveAgainstTheirDocument() {
        // "../" climbs from /res/cont/ to /res/.
        assertEquals("http://h/res/card/legal_card.mcd", UrlUtils.resolve("../card/legal_card.mcd", "http://h/res/cont/x.mcd"));
        // A leading slash replaces the whole base path, and the base's query is dropped.
        assertEquals("http://h/y.mcd", UrlUtils.resolve("/y.mcd", "http://h/res/x.mcd?a=1"));
        assertEquals("resource:///t/b.mcd", UrlUtils.resolve("b.mcd", "resource:///t/a.mcd"));
        // A reference that has its own scheme comes back unchanged.
        assertEquals("tel:123", UrlUtils.resolve("tel:123", "http://h/x.mcd"));
        assertNull(UrlUtils.resolve(null, "http://h/x.mcd"));
        // The extension is lower-cased, and the ";" parameters after it are ignored.
        assertEquals("mcdz", UrlUtils.getExtension("http://h/A.MCDZ;nokia_apnid=1"));
        // A space becomes "+", ñ becomes its two UTF-8 bytes %C3%B1, and ":" is escaped as %3A.
        assertEquals("a+b%C3%B1%3A", UrlUtils.encode("a b\u00f1:"));
    }

    @Test
    void chainedErrorsReportEveryMessage() {
        ChainedException first = new ChainedException("uno");
        ChainedException second = new ChainedException("dos");
        // The message lists the linked error as [0] and the head as [1].
        second.next = first;
        assertEquals("Multiple errors: [0] uno; [1] dos", second.getMessage());
    }
}
