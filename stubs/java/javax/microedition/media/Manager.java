/*
 * STAND-IN for the phone's sound device (MMAPI Manager) under MicroEmulator, whose Manager lists no content type
 * and whose players never leave CLOSED. Placed on the class path before the MicroEmulator jar, this one makes a
 * SilentPlayer (beside it) for the audio types MMClient's documents declare. It makes no sound. Only the members
 * MMClient calls (app.media.AudioManager, AudioPlayer); not shipped in the app jar.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    private static final String[] TYPES = {"audio/x-wav", "audio/amr", "audio/midi", "audio/mpeg"};

    public static String[] getSupportedContentTypes(String protocol) {
        return TYPES.clone();
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        for (String t : TYPES) {
            if (t.equalsIgnoreCase(type)) {
                return new SilentPlayer(stream, t);
            }
        }
        throw new MediaException("Unsupported content type: " + type);
    }
}
