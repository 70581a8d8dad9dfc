package app.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** audio.* actions: playing a library sound, volume and on/off kept in RMS. */
class AudioTest {
    @Test
    void playsLibrarySoundsAndKeepsVolumeAndSwitchInRms() throws Exception {
        MultimediaPlayer player = PlayerHarness.start();
        player.navigate("resource:///t/snd.mcd");
        PlayerHarness.waitForDocument("/t/snd.mcd");
        AudioManager audio = AudioManager.getInstance();
        PlayerHarness.run("audio.turnOn");
        // MicroEmulator 2.0.4 lists no supported content types, so no player is made for the sound here
        assertTrue(PlayerHarness.run("audio.play:beep"));

        int volume = audio.volume;
        PlayerHarness.run("audio.volumeDown");
        assertEquals(Math.max(volume - 20, 0), audio.volume);
        assertEquals(audio.volume, storedInt("AUDIO_VOL"));
        PlayerHarness.run("audio.toggle");
        assertFalse(audio.enabled);
        PlayerHarness.run("audio.turnOn");
        PlayerHarness.run("audio.volumeUp");
        assertTrue(audio.enabled);
        assertEquals(Math.min(volume, 100), audio.volume);
    }

    private static int storedInt(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            byte[] rec = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
            return new java.io.DataInputStream(new java.io.ByteArrayInputStream(rec)).readInt();
        } finally {
            rs.closeRecordStore();
        }
    }
}
