/*
 * Drives audio actions through PlayerHarness and checks the AudioManager singleton, its players
 * and the AUDIO_VOL record store. It also covers a clip action with and without its argument, and
 * the release of a player that was never started.
 */
package app.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** audio.* actions: playing a library sound, volume and on/off kept in RMS. */
class AudioTest {
    @Test
    void playsLibrarySoundsAndKeepsVolumeAndSwitchInRms() throws Exception {
        MultimediaPlayer player = PlayerHarness.start();
        AudioManager audio = AudioManager.getInstance();
        // Sound is switched on before the volume is set, so the play action below has an enabled
        // manager.
        PlayerHarness.run("audio.turnOn");
        audio.setVolume(80);
        player.navigate("resource:///t/snd.mcd");
        PlayerHarness.waitForDocument("/t/snd.mcd");
        assertTrue(PlayerHarness.run("audio.play:beep"));
        // players is private, so it is read by reflection. Its last element is the player that
        // audio.play just created.
        Field players = AudioManager.class.getDeclaredField("players");
        players.setAccessible(true);
        AudioPlayer made = (AudioPlayer) ((Vector<?>) players.get(audio)).lastElement();
        PlayerHarness.waitUntil("the sound started", () -> made.player.getState() == Player.STARTED);
        assertEquals(storedInt("AUDIO_VOL"), made.volumeControl.getLevel());

        // One volumeDown step goes from 80 to 60, and the new value reaches the field, the record
        // store and the live player.
        PlayerHarness.run("audio.volumeDown");
        assertEquals(60, audio.volume);
        assertEquals(60, storedInt("AUDIO_VOL"));
        assertEquals(60, made.volumeControl.getLevel());
        PlayerHarness.run("audio.stop");
        // Stopping leaves the player REALIZED rather than closed.
        assertEquals(Player.REALIZED, made.player.getState());
        PlayerHarness.run("audio.toggle");
        assertFalse(audio.enabled);
        PlayerHarness.run("audio.turnOn");
        // After turning on again, one volumeUp step goes from 60 back to 80.
        PlayerHarness.run("audio.volumeUp");
        assertTrue(audio.enabled);
        assertEquals(80, audio.volume);
    }

    @Test
    void missingVolumeClipFailsTheActionAndUnstartedForceWaitPlayersClose() throws Exception {
        MultimediaPlayer player = PlayerHarness.start();
        player.navigate(PlayerHarness.base + "/res/generic/audio.mcd");
        Widget pantalla = PlayerHarness.waitForDocument("/audio.mcd").findNode("pantalla");
        assertTrue(ActionEvaluator.evaluate("audio.updateAudioClip:barras", pantalla));
        // The same action without its clip name returns false.
        assertFalse(ActionEvaluator.evaluate("audio.updateAudioClip", pantalla));

        AudioManager audio = AudioManager.getInstance();
        // forceWait lives on a shared singleton, so it is reset in finally to keep later tests
        // unaffected.
        audio.forceWait = true;
        try {
            AudioPlayer unstarted = new AudioPlayer();
            unstarted.load(AudioTest.class.getResourceAsStream("/t/beep.wav"), "audio/x-wav");
            Player made = unstarted.player;
            unstarted.release();
            assertEquals(Player.CLOSED, made.getState());
        } finally {
            audio.forceWait = false;
        }
    }

    private static int storedInt(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // Reads the first record in enumeration order and decodes its first four bytes as an
            // int.
            byte[] rec = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
            return new java.io.DataInputStream(new java.io.ByteArrayInputStream(rec)).readInt();
        } finally {
            rs.closeRecordStore();
        }
    }
}
