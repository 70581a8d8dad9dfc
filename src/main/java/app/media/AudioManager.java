/*
 * Keeps one shared pool of audio players for the app, caps how many exist at once, and persists
 * the volume level and the on/off switch in two record stores. Construction reads limits and
 * defaults from AppConfig, then replaces volume and enabled with any saved values, so a stored
 * user choice wins over configuration. createPlayer recycles the player at the front of the pool
 * when the cap is reached, and returnPlayer moves a player to that front slot. When forceStop is
 * set, a background thread stops players whose declared duration has elapsed.
 */
package app.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AudioManager implements Runnable {
    
    private static AudioManager instance;
    public int volume = 100;
    public boolean enabled = true;
    /**
     * Pooled AudioPlayer objects; createPlayer reuses the one at index 0 once the pool is full,
     * and returnPlayer moves players there.
     */
    private Vector players = new Vector();
    private int maxPlayers = 1;
    boolean forceStop = false;
    private Thread thread;
    boolean forceWait = false;
    boolean handleVolumeEvents = true;
    
    /**
     * Synchronized so concurrent first calls cannot build two managers, each reading the stores
     * and possibly starting its own thread.
     */
    public static synchronized AudioManager getInstance() {
        if (instance == null)
            instance = new AudioManager();
        return instance;
    }
    
    private AudioManager() {
        super();
        AppConfig settings = AppConfig.getInstance();
        if (settings.containsKey("audio.maxPlayers"))
            maxPlayers = settings.getInt("audio.maxPlayers");
        
        if (settings.containsKey("audio.defaultAudioVolume"))
            volume = settings.getInt("audio.defaultAudioVolume");
        
        if (settings.containsKey("audio.defaultAudioEnabled"))
            enabled = settings.getBoolean("audio.defaultAudioEnabled");
        
        if (settings.containsKey("audio.forceStop"))
            forceStop = settings.getBoolean("audio.forceStop");
        
        if (settings.containsKey("audio.forceWait")) {
            forceWait = settings.getBoolean("audio.forceWait");
            // Checked after audio.maxPlayers, so it overrides it: maxPlayers=3 with forceWait=true
            // leaves a cap of 1.
            if (forceWait)
                maxPlayers = 1;
        }
        
        if (settings.containsKey("audio.handleVolumeEvents"))
            handleVolumeEvents = settings.getBoolean("audio.handleVolumeEvents");
        
        // Stored values load after configuration, so a volume saved by setVolume replaces
        // audio.defaultAudioVolume on the next start.
        loadVolume();
        loadEnabled();
        
        // Only with forceStop does a thread run run(); without it, nothing in this class stops a
        // player when its duration ends.
        if (forceStop) {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    /**
     * Returns null when the content type is not among the platform's supported types, compared
     * ignoring case, or when loading throws; otherwise returns the started player, already added
     * to the pool.
     */
    public final synchronized AudioPlayer createPlayer(InputStream inputStream, String contentType, long durationMs) {
        String[] supported = Manager.getSupportedContentTypes(null);
        boolean found = false;
        for (int i = 0; i < supported.length; i++) {
            if (contentType.toLowerCase().equals(supported[i].toLowerCase())) {
                found = true;
                break;
            }
        }
        if (!found)
            return null;
        
        AudioPlayer player;
        // Below the cap a new player is built; at the cap the player at index 0 is released and
        // removed first, so with maxPlayers 1 each call ends the previous sound.
        if (players.size() < maxPlayers) {
            player = new AudioPlayer();
        } else {
            player = (AudioPlayer) players.elementAt(0);
            player.release();
            players.removeElement(player);
        }
        try {
            player.load(inputStream, contentType);
        } catch (IOException e) {
            return null;
        } catch (MediaException e) {
            return null;
        }
        // Zero leaves the player's own duration; a nonzero value is what run() compares against to
        // stop it.
        if (durationMs != 0)
            player.durationMs = durationMs;
        players.addElement(player);
        player.start();
        return player;
    }
    
    /**
     * A MediaException from stop is ignored, so the player is moved to the front of the pool even
     * if stopping failed, making it the next one recycled.
     */
    private synchronized void releasePlayer(AudioPlayer player) {
        try {
            player.stop();
        } catch (MediaException e) {
        }
        returnPlayer(player);
    }
    
    public final synchronized void releaseAll() {
        Enumeration enumeration = players.elements();
        while (enumeration.hasMoreElements())
            releasePlayer((AudioPlayer) enumeration.nextElement());
    }
    
    public final void setVolume(int volume) {
        this.volume = volume;
        saveVolume();
    }
    
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        saveEnabled();
    }
    
    /**
     * Only a player still in the pool moves to index 0; for any other, removeElement returns false
     * and the pool is unchanged.
     */
    final void returnPlayer(AudioPlayer player) {
        if (players.removeElement(player))
            players.insertElementAt(player, 0);
    }
    
    /**
     * Writes volume as one 4-byte big-endian int to the AUDIO_VOL store, creating the store if
     * needed, and overwrites the first record so the store keeps a single value; loadVolume reads
     * it back with readInt.
     */
    private synchronized void saveVolume() {
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;
        try {
            recordStore = RecordStore.openRecordStore("AUDIO_VOL", true);
            if (recordStore == null)
                throw new IllegalStateException("No se pudo abrir el almacen de registros: AUDIO_VOL");
            ByteArrayOutputStream bout = new ByteArrayOutputStream(4);
            DataOutputStream dos = new DataOutputStream(bout);
            dos.writeInt(volume);
            dos.close();
            byte[] data = bout.toByteArray();
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement()) {
                int recId = recordEnum.nextRecordId();
                recordStore.setRecord(recId, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            if (recordEnum != null)
                recordEnum.destroy();
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        // Aplicar el nuevo volumen a las pistas de audio actuales
        Enumeration enumeration = players.elements();
        while (enumeration.hasMoreElements()) {
            AudioPlayer player = (AudioPlayer) enumeration.nextElement();
            // Runs even if saving failed; only players in STARTED state get the new level, others
            // are not touched here.
            if (player.volumeControl != null && player.player != null
            && player.player.getState() == Player.STARTED) {
                player.volumeControl.setLevel(volume);
            }
        }
    }
    
    private synchronized void saveEnabled() {
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;
        try {
            recordStore = RecordStore.openRecordStore("AUDIO_ENABLED", true);
            if (recordStore == null)
                throw new IllegalStateException("No se pudo abrir el almacen de registros: AUDIO_ENABLED");
            // Stored as one byte: 1 when enabled, 0 when not; loadEnabled treats only 1 as
            // enabled.
            byte[] data = new byte[] {enabled ? (byte)1 : (byte)0};
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement()) {
                int recId = recordEnum.nextRecordId();
                recordStore.setRecord(recId, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
        } finally {
            if (recordEnum != null)
                recordEnum.destroy();
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        // Aplicar el nuevo estado a las pistas de audio actuales
        Enumeration enumeration = players.elements();
        while (enumeration.hasMoreElements()) {
            AudioPlayer player = (AudioPlayer) enumeration.nextElement();
            // Unlike the volume update, muting reaches every player with a volume control,
            // whatever its state.
            if (player.volumeControl != null) {
                player.volumeControl.setMute(!enabled);
            }
        }
    }
    
    /**
     * Opens AUDIO_VOL without creating it; when absent the platform throws RecordStoreException,
     * which is caught, leaving volume unchanged. Only the first enumerated record is read.
     */
    private void loadVolume() {
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;
        byte[] data;
        try {
            recordStore = RecordStore.openRecordStore("AUDIO_VOL", false);
            if (recordStore == null)
                return;
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement() && (data = recordEnum.nextRecord()) != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                volume = dis.readInt();
                dis.close();
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            if (recordEnum != null)
                recordEnum.destroy();
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }
    
    private void loadEnabled() {
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;
        byte[] data;
        try {
            recordStore = RecordStore.openRecordStore("AUDIO_ENABLED", false);
            if (recordStore == null)
                return;
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement() && (data = recordEnum.nextRecord()) != null) {
                // Only a first byte of 1 means enabled; any other value turns audio off.
                enabled = data[0] == 1;
            }
        } catch (RecordStoreException e) {
        } finally {
            if (recordEnum != null)
                recordEnum.destroy();
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }
    
    /**
     * Each pass, under the manager's lock, stops started players whose startTime plus durationMs
     * has passed and tracks the earliest end still ahead, then waits until then, or with no such
     * end until notified or interrupted.
     */
    public final void run() {
        while (true) {
            synchronized (this) {
                long next = 0;
                Enumeration enumeration = players.elements();
                while (enumeration.hasMoreElements()) {
                    AudioPlayer player = (AudioPlayer) enumeration.nextElement();
                    // A player not in STARTED state counts as start time 0 and is skipped.
                    // Example: start 10000, duration 3000 gives end 13000; at 12500 the thread
                    // waits 500 ms, at 13000 or later the player is released.
                    long startTime = player.player != null
                    && player.player.getState() == Player.STARTED ? player.startTime : 0;
                    if (startTime != 0 && player.durationMs != 0) {
                        long endTime = startTime + player.durationMs;
                        if (endTime <= System.currentTimeMillis()) {
                            releasePlayer(player);
                        } else if (next == 0 || endTime < next) {
                            next = endTime;
                        }
                    }
                }
                long time;
                // wait gives up the lock, so createPlayer and other synchronized methods can run
                // while the thread sleeps; an interrupt just begins the next pass.
                if (next != 0 && (time = next - System.currentTimeMillis()) > 0) {
                    try {
                        wait(time);
                    } catch (InterruptedException e) {
                        // Hilo interrumpido
                    }
                } else {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // Hilo interrumpido
                    }
                }
            }
        }
    }
    
    
}
