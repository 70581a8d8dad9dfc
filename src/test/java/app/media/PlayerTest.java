package app.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The shell through the real player: links, history, errors, soft menu, variables, focus and keys. */
class PlayerTest {
    /**
     * Assigned before each test from PlayerHarness.start, which returns the running player or
     * starts one.
     */
    MultimediaPlayer player;

    /**
     * before is captured so that an a.mcd already on screen from an earlier test does not satisfy
     * the wait.
     */
    @BeforeEach
    void showA() throws Exception {
        player = PlayerHarness.start();
        DocumentView before = player.getCurrentDocument();
        player.navigate("resource:///t/a.mcd");
        PlayerHarness.waitUntil("a fresh a.mcd", () -> player.getCurrentDocument() != before
            && player.currentUrl.endsWith("/t/a.mcd"));
        Thread.sleep(100);
        PlayerHarness.run("history.clear");
    }

    @Test
    void linksResolveRelativeUrlsOpenOverlaysAndGoBack() throws Exception {
        PlayerHarness.run("player.link:b.mcd");
        PlayerHarness.waitForDocument("/t/b.mcd");
        PlayerHarness.run("history.back");
        PlayerHarness.waitForDocument("/t/a.mcd");

        // The ",true" argument opens b over a, so a stays reachable as the previous document until
        // player.close.
        PlayerHarness.run("player.link:b.mcd,true");
        PlayerHarness.waitUntil("overlay b over a", () -> player.getPreviousDocument() != null
            && "b".equals(player.getCurrentDocument().name) && "a".equals(player.getPreviousDocument().name));
        PlayerHarness.run("player.close");
        PlayerHarness.waitUntil("overlay closed", () -> "a".equals(player.getCurrentDocument().name));
        PlayerHarness.run("player.link:c.mcd");
        PlayerHarness.waitForDocument("/t/b.mcd");
    }

    @Test
    void fireFollowsTheFocusedClipsHref() throws Exception {
        // -5 is sent as the fire key. The focus starts on "uno", whose link leads to b.mcd.
        player.keyPressed(-5);
        PlayerHarness.waitForDocument("/t/b.mcd");
    }

    @Test
    void variablesExpandInActionsAndText() throws Exception {
        // Two setvar actions joined by ";". The second stores a relative URL that the next link
        // expands through ${destino}.
        PlayerHarness.run("player.setvar:nombre,Ana;player.setvar:destino,b.mcd");
        PlayerHarness.run("player.link:${destino}");
        PlayerHarness.waitForDocument("/t/b.mcd");
        // a is loaded again so its text is built while nombre is set.
        player.navigate("resource:///t/a.mcd");
        DocumentView a = PlayerHarness.waitForDocument("/t/a.mcd");
        assertEquals("Hola Ana", ((InfoLabel) a.findNode("saludo")).text);
    }

    @Test
    void keysAndFocusActionsMoveTheFocus() throws Exception {
        DocumentView a = player.getCurrentDocument();
        // "uno" holds the focus right after a.mcd is shown.
        assertTrue(a.findNode("uno").focused);
        // Down (-2) lands on "tres" and not "dos", as a's nextFocus attribute directs.
        player.keyPressed(-2);
        PlayerHarness.waitUntil("nextFocus attribute", () -> a.findNode("tres").focused);
        PlayerHarness.run("player.keypress:up");
        PlayerHarness.waitUntil("prevFocus attribute", () -> a.findNode("uno").focused);
        // gotoFocus is checked without waiting, so it is expected to move the focus before run
        // returns.
        PlayerHarness.run("document.gotoFocus:dos");
        assertTrue(a.findNode("dos").focused);
        assertFalse(a.findNode("uno").focused);
    }

    @Test
    void failedLoadsShowTheirErrorDocuments() throws Exception {
        // Three failures lead to three documents: bad.mcd shows content_error, a file missing from
        // the server shows the e404 document that the harness sets as player.errorDoc404, and
        // loopback port 1 with nothing listening shows a comm_error document.
        PlayerHarness.run("player.link:bad.mcd");
        PlayerHarness.waitUntil("content_error", () -> "content_error".equals(player.getCurrentDocument().name));
        PlayerHarness.run("player.close");
        PlayerHarness.waitUntil("back to a", () -> "a".equals(player.getCurrentDocument().name));
        PlayerHarness.run("player.link:" + PlayerHarness.base + "/res/generic/no_such.mcd");
        PlayerHarness.waitUntil("errorDoc404", () -> "e404".equals(player.getCurrentDocument().name));
        PlayerHarness.run("player.close");
        PlayerHarness.run("player.link:http://127.0.0.1:1/x.mcd");
        PlayerHarness.waitUntil("comm error", () -> player.getCurrentDocument().name.startsWith("comm_error"));
    }

    @Test
    void softKeyOpensTheSoftMenuWhoseItemsRunActions() throws Exception {
        // The soft menu is its own DocumentView, so its nodes keep their state while the document
        // under it changes.
        DocumentView menu = MultimediaPlayer.getSoftMenu(player);
        Widget panel = menu.findNode("panel");
        player.keyPressed(KeyCodes.SOFT_LEFT);
        PlayerHarness.waitUntil("menu shown", () -> panel.shown && menu.findNode("m_home").focused);
        // Starting from m_home, one down press reaches m_back and two more reach m_close, so there
        // is one item between them.
        player.keyPressed(-2);
        PlayerHarness.waitUntil("next item", () -> menu.findNode("m_back").focused);
        player.keyPressed(-2);
        player.keyPressed(-2);
        PlayerHarness.waitUntil("last item", () -> menu.findNode("m_close").focused);
        player.keyPressed(-5);
        PlayerHarness.waitUntil("menu closed", () -> !panel.shown);
        // Once the menu is closed, down moves the focus in a.mcd again, from uno to tres.
        player.keyPressed(-2);
        PlayerHarness.waitUntil("keys back on the document", () -> player.getCurrentDocument().findNode("tres").focused);
        // Only the nav keys listed after the colon get their indicators shown; left is expected to
        // stay hidden.
        PlayerHarness.run("menu.activeNavKeys:up,fire");
        assertTrue(menu.findNode("navKey_up").shown && menu.findNode("navKey_fire").shown);
        assertFalse(menu.findNode("navKey_left").shown);
    }

    @Test
    void bareEventNamesAndOptionalMaxCharsLoadAndRun() throws Exception {
        player.navigate("resource:///t/bare_event.mcd");
        PlayerHarness.waitForDocument("/t/bare_event.mcd");
        // A press and release at the same point, where the document's pointerup action is expected
        // to set tocado to "si".
        player.pointerPressed(100, 150);
        player.pointerReleased(100, 150);
        PlayerHarness.waitUntil("the pointerup action", () -> "si".equals(player.getAttribute("tocado")));
    }

    @Test
    void applicationRequestHandsTheUrlToThePhone() throws Exception {
        // Everything after the first colon, including the second colon, is handed to
        // platformRequest, which the test context records.
        PlayerHarness.run("application.request:tel:600000002");
        assertEquals("tel:600000002", MicroEmuTestSupport.lastPlatformRequest);
    }
}
