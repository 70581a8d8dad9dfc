/*
 * Wraps one MMAPI Player built from a stream and does its realize, prefetch and start on a
 * separate thread, so the caller does not block on media setup. load must run before start, and
 * start throws while no player exists. When the manager's forceWait flag is set, stop and release
 * leave a playing clip open but muted, and the end-of-media event closes it later. End of media or
 * a MediaException during setup hands this object back through manager.returnPlayer. Volume
 * changes that the player reports are copied back into the manager's volume and enabled settings.
 */
package app.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer implements Runnable, PlayerListener
{
	Player player;
	long startTime;
	/**
	 * Milliseconds left in a clip that stop muted under forceWait; getDuration and getMediaTime
	 * are in microseconds, so 5,000,000 minus 2,000,000 gives 3000 ms, and run sleeps that long
	 * before it plays.
	 */
	private long resumeDelayMs;
	VolumeControl volumeControl;
	private Thread thread;
	private boolean stopped;
	long durationMs;
	private AudioManager manager;

	AudioPlayer()
	{
		manager = AudioManager.getInstance();
	}

	public final String toString()
	{
		return "AudioPlayer@" + Integer.toHexString(hashCode());
	}

	final synchronized void load(InputStream stream, String mimeType) throws IOException, MediaException
	{
		player = Manager.createPlayer(stream, mimeType);
		player.addPlayerListener(this);
	}

	final synchronized void start()
	{
		if (player == null)
			throw new IllegalStateException("Reproductor no inicializado");

		// A live thread means playback is already being started, so no second thread is created.
		if (thread != null && thread.isAlive())
			return;

		stopped = false;
		thread = new Thread(this);
		thread.start();
	}

	final synchronized void stop() throws MediaException
	{
		stopped = true;
		if (player != null && player.getState() == Player.STARTED)
		{
			if (manager.forceWait)
			{
				// keep the clip running muted and remember how long until it ends
				resumeDelayMs = (player.getDuration() - player.getMediaTime()) / 1000L;
				volumeControl.setMute(true);
			}
			else
				player.stop();
		}

		// A stopped Player falls back to PREFETCHED, and a prefetched one that never started is
		// also in that state; deallocate frees what prefetch acquired.
		if (player != null && player.getState() == Player.PREFETCHED)
			player.deallocate();

		// The interrupt cuts short a resume-delay sleep in run, and the stopped flag then keeps
		// run from starting the player.
		if (thread != null && thread.isAlive())
			thread.interrupt();
	}

	final synchronized void release()
	{
		if (player != null && player.getState() != Player.CLOSED)
		{
			// Under forceWait a clip that is still playing stays open so it can finish muted, but
			// the references are cleared anyway; playerUpdate closes it at end of media.
			if (!manager.forceWait || player.getState() != Player.STARTED)
				player.close();

			player = null;
			volumeControl = null;
		}
	}

	public final void playerUpdate(Player source, String event, Object data)
	{
		VolumeControl volume;

		if (PlayerListener.END_OF_MEDIA.equals(event))
		{
			// Under forceWait, release may have skipped close on a playing clip, so the player is
			// closed here.
			if (manager.forceWait)
				source.close();

			manager.returnPlayer(this);
		}
		else if (PlayerListener.VOLUME_CHANGED.equals(event) && manager.handleVolumeEvents)
		{
			volume = (VolumeControl)data;
			// A level of zero is ignored, so a silent player neither overwrites the saved volume
			// nor switches sound back on.
			if (volume.getLevel() > 0)
				if (volume.getLevel() != manager.volume)
					manager.setVolume(volume.getLevel());
			if (volume.getLevel() > 0)
				if (!manager.enabled)
					manager.setEnabled(true);
		}
	}

	public final void run()
	{
		try
		{
			if (manager.forceWait && resumeDelayMs > 0L)
			{
				try
				{
					Thread.sleep(resumeDelayMs);
				}
				catch (InterruptedException _e) { }
				// Cleared even after an interrupt so that a later start does not wait again.
				resumeDelayMs = 0L;
			}

			synchronized(this)
			{
				// Only a fresh player is realized, and the check runs under the lock, so a stop
				// that has already set stopped prevents setup.
				if (player != null && player.getState() == Player.UNREALIZED && !stopped)
				{
					player.realize();
					player.prefetch();
					volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
					volumeControl.setLevel(manager.volume);
				}
			}

			synchronized(this)
			{
				if (player != null && player.getState() != Player.CLOSED && !stopped)
				{
					startTime = System.currentTimeMillis();
					player.start();
					volumeControl.setLevel(manager.volume);
					// Under forceStop, a thread waiting on the manager's monitor is woken once
					// playback has begun.
					if (manager.forceStop)
						synchronized(manager)
						{
							manager.notify();
						}
				}
			}
		}
		catch (MediaException _e)
		{
			// the clip cannot be played: hand it back as a finished one
			manager.returnPlayer(this);
		}
		catch (Throwable _t) { }
	}
}
