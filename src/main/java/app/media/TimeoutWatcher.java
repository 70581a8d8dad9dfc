package app.media;

/**
 * Watches for user inactivity. Once the time since the last input
 * exceeds the player's limit, the player is exited or, if it is no
 * longer shown, updates are disabled.
 */
final
class TimeoutWatcher extends Thread {

	private final MultimediaPlayer player;
	
	TimeoutWatcher( MultimediaPlayer player ) {
		this.player = player;
	}

	public
	void run() {
		while ( true ) {
			long now = System.currentTimeMillis();

			// Checked once per sleep: e.g. a 60 s limit with a 5 s minimum fires between 60 and
			// about 65 s after the last input.
			if (
				(
					now -
					MultimediaPlayer.getLastInputTime( player )
				) >
				MultimediaPlayer.getMaxInactivityTime( player )
			) {
				if ( !player.isShown() )
				{
					player.disableUpdates();
				}
				else {
					player.exit( false, 0 );
				}
				return;
			}
			// Interruption only cuts a sleep short. The thread ends only after the timeout has
			// been handled once.
			try {
				Thread.sleep(
					MultimediaPlayer.getMinInactivityTime(
							player
					)
				);
			}
			catch ( InterruptedException ignore ) {
			}
		}
	}
}
