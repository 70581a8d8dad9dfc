/*
 * Restarts the shared player and checks its first two documents: the bundled intro first, then the
 * home page named in the JAD properties.
 */
package app.media;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlayerSmokeTest {
    @Test
    void startsIntroThenHome() throws Exception {
        PlayerHarness.restart();
        assertEquals("resource:///intro.mcd", PlayerHarness.startUrls.get(0));
        assertEquals(PlayerHarness.base + "/res/generic/home.mcd", PlayerHarness.startUrls.get(1));
    }
}
