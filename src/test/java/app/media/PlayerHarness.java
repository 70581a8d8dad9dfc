package app.media;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Display;

import com.sun.net.httpserver.HttpServer;
import com.syravik.micro.mmc.MMClientMIDlet;

import org.microemu.MIDletBridge;

import operator.OperatorServer;

/**
 * Starts MMClient as the emulator does (JAD properties, startApp) against the operator's server stand-in on a
 * loopback port; one player is shared by the tests of the JVM until a test makes it exit.
 */
final class PlayerHarness {
    static HttpServer server;
    static MMClientMIDlet midlet;
    static MultimediaPlayer player;
    static String base;
    static int smsPort;
    /** The documents shown while the player started, in order. */
    static final java.util.List<String> startUrls = new java.util.ArrayList<String>();

    private PlayerHarness() {
    }

    static synchronized MultimediaPlayer start() throws Exception {
        if (player != null) {
            return player;
        }
        MicroEmuTestSupport.init();
        // The server, base and SMS port are made once and survive restart(), so every player of
        // the JVM sees the same base URL.
        if (server == null) {
            server = OperatorServer.start(0, new File("stubs/content"));
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Binds port 0 to get a free local port for the SMS push registration, then releases
            // it.
            try (ServerSocket s = new ServerSocket(0)) {
                smsPort = s.getLocalPort();
            }
        }
        String[][] jad = {{"homeURL", base + "/res/generic/home.mcd"}, {"resourceRoot", base + "/res"},
            {"portingId", "generic"}, {"serviceURLBase", base + "/svc/"}, {"prefetchServiceURL", base + "/prefetch"},
            {"updateAppURL", base + "/res/generic/MMClient.jad"}, {"TM_user_msisdn", "600000001"},
            {"brand", "MicroEmulator"}, {"model", "Default"}, {"version", "1.0"},
            {"MIDlet-Push-1", "sms://:" + smsPort + ", com.syravik.micro.mmc.MMClientMIDlet, *"}};
        for (int i = 0; i < jad.length; i++) {
            MicroEmuTestSupport.setAppProperty(jad[i][0], jad[i][1]);
        }
        // Set before the MIDlet starts. PlayerTest expects a missing page under base to show e404.
        AppConfig.getInstance().put("player.errorDoc404", "resource:///t/e404.mcd");
        midlet = new MMClientMIDlet();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitUntil("the player on the display", () -> Display.getDisplay(midlet).getCurrent() != null);
        player = (MultimediaPlayer) Display.getDisplay(midlet).getCurrent();
        // Cleared only once the player is on the display. It then records up to two distinct URLs
        // within 10 s, polling every 2 ms so that a short intro is not missed.
        startUrls.clear();
        long end = System.currentTimeMillis() + 10000;
        String last = null;
        while (System.currentTimeMillis() < end && startUrls.size() < 2) {
            String url = player.currentUrl;
            if (url != null && !url.equals(last)) {
                startUrls.add(last = url);
            }
            Thread.sleep(2);
        }
        settle();
        return player;
    }

    /** Waits until the shown document has not changed for a second (start-up navigation done). */
    static void settle() throws InterruptedException {
        String url;
        long end = System.currentTimeMillis() + 15000;
        do {
            url = player.currentUrl;
            Thread.sleep(1000);
        } while ((url == null || !url.equals(player.currentUrl) || url.startsWith("resource:///intro"))
            && System.currentTimeMillis() < end);
    }

    /** Ends the shared player, if any, and starts a new one. */
    static synchronized MultimediaPlayer restart() throws Exception {
        // awaitExit() clears player; otherwise start() would hand back the old, stopped player.
        if (player != null) {
            player.stop();
            awaitExit();
        }
        return start();
    }

    /** Waits for the player to exit, then lets the next start() begin a new one as a new VM would. */
    static synchronized void awaitExit() throws Exception {
        // The player counts as ended once no live thread named PLAYER_MAIN remains.
        waitUntil("the player to exit", () -> !playerThreadAlive());
        player = null;
        // Resets CacheManager's static instance by reflection so the next player builds its own
        // cache. Renaming that field breaks this line.
        Field instance = CacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static boolean playerThreadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("PLAYER_MAIN".equals(t.getName()) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** Runs a script on the current document, as a document's action would. */
    static boolean run(String script) throws ActionException {
        return ActionEvaluator.evaluate(script, player.getCurrentDocument());
    }

    /** Waits until the current document has the given URL suffix. */
    static DocumentView waitForDocument(String urlSuffix) throws InterruptedException {
        // Matches by suffix, so "/t/b.mcd" is safer than "b.mcd", which would also match names
        // such as "ab.mcd".
        waitUntil("document " + urlSuffix, () -> player.getCurrentDocument() != null
            && player.currentUrl != null && player.currentUrl.endsWith(urlSuffix));
        return player.getCurrentDocument();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 20 ms for up to 10 s. An exception from the condition counts as "not yet", so a
     * condition may dereference a document that is still null.
     */
    static void waitUntil(String what, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + "; current " + player.currentUrl);
    }
}
