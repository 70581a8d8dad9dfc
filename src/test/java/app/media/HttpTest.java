/*
 * Starts the operator server on a free port over a temporary content folder holding a gzipped
 * document and a plain one, then loads them through the player or through DocumentLoader directly.
 * load expects the task to have finished when schedule returns, so any failure reports the URL and
 * the task's error. The server, base URL and player are shared by every test; the tests that
 * change configuration, system output or static fields of CacheManager and DocumentLoader put them
 * back in finally.
 */
package app.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import operator.OperatorServer;

/** Content over HTTP from the operator's server stand-in, the cache, prefetch, the access point and SMS push. */
class HttpTest {
    @TempDir
    static File content;
    static HttpServer server;
    static String base;
    static MultimediaPlayer player;

    @BeforeAll
    static void start() throws Exception {
        player = PlayerHarness.start();
        File dir = new File(content, "res/generic");
        dir.mkdirs();
        String doc = "<clip-doc name=\"z\"><text id=\"t\" x=\"0\" y=\"0\" width=\"176\" height=\"20\">comprimido</text></clip-doc>";
        // Only the ".mcdz" file is written through GZIP, so the player has to inflate it before
        // parsing.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "z.mcdz")))) {
            out.write(doc.getBytes("ISO-8859-1"));
        }
        Files.write(new File(dir, "v.mcd").toPath(), "<clip-doc name=\"v1\"/>".getBytes());
        // Port 0 lets the system pick a free port, which the next line reads back.
        server = OperatorServer.start(0, content);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/res/generic/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void gzippedDocumentIsInflatedAndShown() throws Exception {
        player.navigate(base + "z.mcdz");
        DocumentView z = PlayerHarness.waitForDocument("z.mcdz");
        assertEquals("comprimido", ((InfoLabel) z.findNode("t")).text);
    }

    @Test
    void cachedDocumentIsRevalidatedWithIfModifiedSince() throws Exception {
        File v = new File(content, "res/generic/v.mcd");
        LoadTask first = load(base + "v.mcd");
        // The first load is a full 200 response and is stored in the RMS cache.
        assertEquals(200, first.getResponseCode());
        assertNotNull(CacheManager.getInstance().getEntry(base + "v.mcd"), "stored in the RMS cache");
        LoadTask again = load(base + "v.mcd");
        // The second request carries If-Modified-Since; the 304 reply still yields the cached
        // document, v1.
        assertEquals(304, again.getResponseCode());
        assertEquals("v1", ((DocumentView) again.getResult()).name);

        Files.write(v.toPath(), "<clip-doc name=\"v2\"/>".getBytes());
        // The modification time is set 5 s ahead, so the server's Last-Modified is later than the
        // cached copy even within the same second.
        v.setLastModified(System.currentTimeMillis() + 5000);
        LoadTask changed = load(base + "v.mcd");
        assertEquals(200, changed.getResponseCode());
        assertEquals("v2", ((DocumentView) changed.getResult()).name);
    }

    @Test
    void cookieGoesBackAsNameValueOnlyToTheHostThatSetIt() throws Exception {
        java.util.List<String> sent = new java.util.ArrayList<String>();
        server.createContext("/ck", ex -> {
            sent.add(ex.getRequestHeaders().getFirst("Cookie"));
            // Each reply sets sid to the number of requests so far, with attributes that must not
            // be sent back; no-cache makes every load reach the server.
            ex.getResponseHeaders().add("Set-Cookie", "sid=" + sent.size() + "; Path=/; HttpOnly");
            ex.getResponseHeaders().add("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        String ck = "http://127.0.0.1:" + server.getAddress().getPort() + "/ck";
        load(ck);
        load(ck);
        load(ck);
        load(ck.replace("127.0.0.1", "localhost"));
        // The first request has no cookie, the next two send back only the previous name=value,
        // and localhost counts as another host, so it gets none.
        assertEquals(java.util.Arrays.asList(null, "sid=1", "sid=2", null), sent);
    }

    private static LoadTask load(String url) {
        LoadTask task = DocumentLoader.getInstance().newRequest(url);
        task.schedule();
        assertTrue(task.isCompleted(), "loaded " + url + ": " + task.getError());
        return task;
    }

    @Test
    void prefetchFillsTheCacheAndReportsItsProgress() throws Exception {
        player.navigate("resource:///t/pf.mcd");
        DocumentView pf = PlayerHarness.waitForDocument("/t/pf.mcd");
        // The cache is cleared first, so the prefetch really fetches the "main" block.
        PlayerHarness.run("cache.clear;cache.launchPrefetch:main,true");
        PlayerHarness.waitUntil("prefetch completed", () -> "si".equals(player.getAttribute("pf_done")));
        assertEquals("si", player.getAttribute("pf_start"));
        assertNotNull(CacheManager.getInstance().getEntry(CacheManager.getInstance().resolveUrl("/home.mcd")));
        assertTrue(((InfoLabel) pf.findNode("__prefetch-sizes")).text.endsWith(" Kbs"));
    }

    @Test
    void blockLaunchModeFetchesEachBlockOnce() throws Exception {
        java.util.List<Integer> events = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
        CacheManager cm = CacheManager.getInstance();
        java.lang.reflect.Field mode = CacheManager.class.getDeclaredField("launchMode");
        mode.setAccessible(true);
        // launchMode is a static field set through reflection, and it goes back to 0 in finally so
        // other tests keep the default mode.
        mode.setInt(null, 1);
        try {
            cm.setListener((code, percent, bytes, total) -> events.add(code));
            cm.prefetch(new String[] {"main"}, true);
            // Event code 12 ends the first prefetch; a repeated prefetch of the same block reports
            // only code 10.
            PlayerHarness.waitUntil("prefetch end", () -> events.contains(12));
            events.clear();
            cm.prefetch(new String[] {"main"}, true);
            assertEquals(java.util.Arrays.asList(10), events, "avoided: block already launched");
        } finally {
            mode.setInt(null, 0);
        }
    }

    @Test
    void accessPointRoutesEveryConnection() throws Exception {
        System.setProperty("iapinfo.accessPoints", "3:internet,7:movistar.es");
        // The configured name MOVISTAR is expected to select id 7 from the access point list set
        // just above.
        AppConfig.getInstance().put("loader.apnName", "MOVISTAR");
        java.lang.reflect.Method load = DocumentLoader.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        PrintStream stdout = System.out;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        try {
            // loadSettings is private and static and reads these values; it is invoked before
            // stdout is captured.
            load.invoke(null);
            // The operator server logs each request line to standard output, which shows the URL
            // the loader really requested.
            System.setOut(new PrintStream(log, true));
            load(base + "v.mcd");
            PlayerHarness.waitUntil("the server's log line", () -> log.toString().contains("v.mcd"));
        } finally {
            System.setOut(stdout);
            AppConfig.getInstance().remove("loader.apnName");
            java.lang.reflect.Field ap = DocumentLoader.class.getDeclaredField("accessPoint");
            ap.setAccessible(true);
            // The chosen access point is a static field; clearing it keeps later connections
            // without the suffix.
            ap.set(null, null);
        }
        // Each connection URL carries the chosen id as ";nokia_apnid=7".
        assertTrue(log.toString().contains("v.mcd;nokia_apnid=7"), log.toString());
    }

    @Test
    void smsLinkOpensTheUrl() throws Exception {
        // With exitOnAppRequest false, the application keeps running after it opens the pushed
        // link.
        AppConfig.getInstance().put("sms.exitOnAppRequest", "false");
        try (Socket s = new Socket("127.0.0.1", PlayerHarness.smsPort)) {
            // a link that is no web address is not handed on
            s.getOutputStream().write("movistar link: http://127.0.0.1/promo\nmovistar link: tel:22233\n".getBytes());
            s.shutdownOutput();
            s.getInputStream().read(); // the stand-in closes once it has delivered every line
        }
        try {
            assertEquals("http://127.0.0.1/promo", MicroEmuTestSupport.lastPlatformRequest);
            assertEquals("y", player.getAttribute("pushWakeUp"));
        } finally {
            AppConfig.getInstance().remove("sms.exitOnAppRequest");
            // Turns updates back on for the player after the push has woken it.
            player.enableUpdates();
        }
    }
}
