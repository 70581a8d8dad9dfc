/*
 * Dispatches three cache and prefetch commands to the player by method name. The prefix, qualifier
 * and target are not used, unknown methods do nothing, and true is returned in every case.
 */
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
		String prefix, String qualifier, String method, String[] params, Object target
	) {
			if ( "clear".equals( method ) ) {
				MultimediaPlayer.clearCache();
			}
			else if ( "launchprefetch".equals( method ) ) {
				String blocks = null;
				boolean wait = false;
				// The first parameter is the trimmed block list, or null when it is absent.
				// Waiting turns on only if the second parameter is exactly "true" after trimming.
				if ( params.length > 0 ) {
					blocks = params[ 0 ].trim();
					if ( params.length > 1 ) {
						wait = "true".equals( params[ 1 ].trim() );
					}
				}
				player.prefetch( blocks, wait );
			}
			else if ( "cancelprefetch".equals( method ) ) {
				player.cancelPrefetch();
			}
		
		return true;
	}
}
