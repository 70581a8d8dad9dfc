/*
 * Each test starts or restarts the player through PlayerHarness, triggers one way of ending (the
 * end script, inactivity, an exit with saved navigation state, or the update request) and then
 * waits for the expected document or for the MIDlet to exit. Configuration keys are put in before
 * a start and removed in finally, so the next start sees the defaults.
 */
package app.media;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** What ends the MIDlet: exit, the saved navigation state and the application update. */
class ExitTest {
    @Test
    void endAsksThenShowsEndWhichExits() throws Exception {
        PlayerHarness.start();
        PlayerHarness.run("player.end");
        PlayerHarness.waitForDocument("resource:///exit_confirm.mcd");
        // Answering the confirm document with end:false goes on to end.mcd, which exits.
        PlayerHarness.run("player.end:false");
        PlayerHarness.waitForDocument("resource:///end.mcd");
        PlayerHarness.awaitExit();
    }

    @Test
    void inactivityEndsTheApplication() throws Exception {
        AppConfig.getInstance().put("player.maxInactivityTime", "4000");
        AppConfig.getInstance().put("player.minInactivityTime", "200");
        try {
            // The inactivity limits are read during the restart, so removing them right after does
            // not cancel this run's timeout.
            PlayerHarness.restart();
        } finally {
            AppConfig.getInstance().remove("player.maxInactivityTime");
            AppConfig.getInstance().remove("player.minInactivityTime");
        }
        PlayerHarness.waitForDocument("resource:///end.mcd");
        PlayerHarness.awaitExit();
    }

    @Test
    void savedNavigationStateIsRestoredAtStart() throws Exception {
        MultimediaPlayer player = PlayerHarness.start();
        player.navigate("resource:///t/a.mcd");
        PlayerHarness.waitForDocument("/t/a.mcd");
        PlayerHarness.run("player.link:b.mcd");
        PlayerHarness.waitForDocument("/t/b.mcd");
        // Saves the navigation state, with 60000 as its argument, and then exits in the same
        // script.
        PlayerHarness.run("player.savenavstate:60000;application.exit");
        PlayerHarness.awaitExit();
        AppConfig.getInstance().put("player.recoverNavState", "true");
        try {
            PlayerHarness.start();
        } finally {
            AppConfig.getInstance().remove("player.recoverNavState");
        }
        // The start URL is the saved b.mcd, and history still holds a.mcd behind it.
        assertEquals("resource:///t/b.mcd", PlayerHarness.startUrls.get(0));
        PlayerHarness.run("history.back");
        PlayerHarness.waitForDocument("/t/a.mcd");
    }

    @Test
    void updateOpensTheJadUpdateUrlAndEnds() throws Exception {
        MultimediaPlayer player = PlayerHarness.start();
        PlayerHarness.run("application.update");
        // The update is handed to the platform as the JAD's URL beside the content.
        assertEquals(PlayerHarness.base + "/res/generic/MMClient.jad", MicroEmuTestSupport.lastPlatformRequest);
        player.stop();
        PlayerHarness.awaitExit();
    }
}
