package app.media;

/**
 * Handles the prefetch commands "clear", "launchprefetch" and
 * "cancelprefetch".
 */
final
class PrefetchCommandHandler implements ActionHandler {

	private final MultimediaPlayer player;
	
	PrefetchCommandHandler( MultimediaPlayer player ) {
		this.player = player;
	}
	
	public
	boolean handle(
		String user, String server, String command, String[] args, Object cookie
	) {
			if ( "clear".equals( command ) ) {
				MultimediaPlayer.releaseResources();
			}
			else if ( "launchprefetch".equals( command ) ) {
				String baseURL = null;
				boolean saveTalkForCar = false;
				if ( args.length > 0 ) {
					baseURL = args[ 0 ].trim();
					if ( args.length > 1 ) {
						saveTalkForCar = "true".equals( args[ 1 ].trim() );
					}
				}
				player.loadResources( baseURL, saveTalkForCar );
			}
			else if ( "cancelprefetch".equals( command ) ) {
				player.cancelLoading();
			}
		
		return true;
	}
}
