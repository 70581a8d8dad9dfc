/*
 * STAND-IN for a player of the phone's sound device (made by the stand-in Manager beside it). It MAKES NO SOUND.
 * It reads the whole stream when made, keeps the MMAPI life-cycle (UNREALIZED -> REALIZED -> PREFETCHED -> STARTED,
 * stop, deallocate, close) and tells its PlayerListeners STARTED, STOPPED, END_OF_MEDIA, VOLUME_CHANGED and CLOSED
 * as a device does, each also logged as one line on standard output ("SilentPlayer audio/x-wav: started 0").
 * Its duration is the media's own where javax.sound.sampled reads the header (WAV): END_OF_MEDIA comes when that
 * time has passed while started; media of unknown length end as soon as they start.
 * It is its own VolumeControl (level 0-100 and mute). VOLUME_CHANGED is told when the level changes, not on mute:
 * MMClient's AudioPlayer takes a VOLUME_CHANGED with a level above 0 as the user turning sound on, so a device that
 * told mute too would undo audio.turnOff and audio.toggle.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

final class SilentPlayer implements Player, VolumeControl {
    private final String type;
    private final long duration; // microseconds, or TIME_UNKNOWN
    private final Vector<PlayerListener> listeners = new Vector<>();
    private int state = UNREALIZED;
    private long mediaTime; // microseconds played before the last start
    private long startedAt; // System.currentTimeMillis() at the last start
    private Thread timer; // ends the media of the current start
    private int level = 100;
    private boolean muted;

    SilentPlayer(InputStream stream, String type) throws IOException {
        this.type = type;
        byte[] media = stream.readAllBytes();
        long length = TIME_UNKNOWN;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(media))) {
            if (in.getFrameLength() > 0) {
                length = (long) (in.getFrameLength() * 1000000d / in.getFormat().getFrameRate());
            }
        } catch (UnsupportedAudioFileException e) {
            // a type javax.sound.sampled does not read: length unknown
        }
        duration = length;
    }

    public synchronized void realize() {
        check();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        Thread t;
        long at;
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            if (duration != TIME_UNKNOWN && mediaTime >= duration) {
                mediaTime = 0;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            long ms = duration == TIME_UNKNOWN ? 0 : (duration - mediaTime) / 1000;
            timer = t = new Thread(() -> end(ms), "SilentPlayer");
            t.setDaemon(true);
            at = mediaTime;
        }
        fire(PlayerListener.STARTED, at);
        t.start();
    }

    private void end(long ms) {
        long at;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            return;
        }
        synchronized (this) {
            if (timer != Thread.currentThread()) {
                return;
            }
            pause();
            if (duration != TIME_UNKNOWN) {
                mediaTime = duration;
            }
            at = mediaTime;
        }
        fire(PlayerListener.END_OF_MEDIA, at);
    }

    /** STARTED -> PREFETCHED, keeping the time played; the timer of that start no longer ends the media. */
    private void pause() {
        mediaTime = getMediaTime();
        state = PREFETCHED;
        timer = null;
    }

    public void stop() {
        long at;
        synchronized (this) {
            check();
            if (state != STARTED) {
                return;
            }
            pause();
            at = mediaTime;
        }
        fire(PlayerListener.STOPPED, at);
    }

    public void deallocate() {
        stop();
        synchronized (this) {
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            if (state == STARTED) {
                pause();
            }
            state = CLOSED;
        }
        fire(PlayerListener.CLOSED, null);
    }

    public synchronized long getMediaTime() {
        check();
        return state == STARTED ? mediaTime + (System.currentTimeMillis() - startedAt) * 1000 : mediaTime;
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("setMediaTime is not part of the stand-in");
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String name) {
        return name.endsWith("VolumeControl") ? this : null;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int value) {
        value = Math.max(0, Math.min(100, value));
        if (level != value) {
            level = value;
            fire(PlayerListener.VOLUME_CHANGED, this);
        }
        return level;
    }

    public int getLevel() {
        return level;
    }

    private void check() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    private void fire(String event, Object data) {
        System.out.println("SilentPlayer " + type + ": " + event + " " + (data == this ? "level " + level : data));
        for (PlayerListener l : listeners.toArray(new PlayerListener[0])) {
            l.playerUpdate(this, event, data);
        }
    }
}
