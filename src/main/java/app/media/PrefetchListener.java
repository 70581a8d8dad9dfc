package app.media;

/**
 * Processes events occurring during prefetch of resources.
 */
public class PrefetchListener implements ProgressListener {

	/**
	 * Flag indicating whether or not processing should be halted immediately.
	 */
	boolean cancelled;

	/**
	 * The player upon which event processing and callback invocation will occur.
	 */
	private MultimediaPlayer player;

	/**
	 * Converts a status code into a readable text representation.
	 * 
	 * @param code the status code to map to a string
	 */
	private static String stateName(int code) {
		switch (code) {
		case -2:
			return "onprefetch:store_full_error";
		case -1:
			return "onprefetch:error";
		case 0:
			return "onprefetch:ready";
		case 1:
			return "onprefetch:start";
		case 2:
			return "onprefetch:connecting";
		case 3:
			return "onprefetch:sending_state";
		case 4:
			return "onprefetch:evaluating_response";
		case 5:
			return "onprefetch:reading_resource";
		case 6:
			return "onprefetch:validating_blocks";
		case 7:
			return "onprefetch:validating_resources";
		case 8:
			return "onprefetch:completed";
		case 9:
			return "onprefetch:not_enough_size";
		case 10:
			return "onprefetch:avoid";
		case 11:
			return "onprefetch:cancelled";
		case 12:
			return "onprefetch:end";
		// Codes outside -2 to 12 give null, which accept passes to fireEvent as is.
		default:
			return null;
		}
	}

	/**
	 * Constructs a PrefetchListener for the specified multimedia player.
	 * 
	 * @param player the player that owns this listener
	 */
	public PrefetchListener(MultimediaPlayer player) {
		this.player = player;
	}

	/**
	 * player stays null here, and accept dereferences it before anything else.
	 */
	public PrefetchListener() {
	}

	/**
	 * Processes a status update of the prefetch.
	 * 
	 * @param code the generic status code indicating what type of event this refers to
	 * @param progress the progress value shown on the progress bar
	 * @param processedSize the amount of bytes that have been processed thus far
	 * @param totalSize the total amount of bytes for the current download
	 */
	public final boolean accept(int code, int progress, int processedSize, int totalSize) {
		// the player's controller gets the update first; stop if it rejects it
		if (player.controller != null && !player.controller.accept(code, progress, processedSize, totalSize)) {
			return false;
		}
		// if processing has been cancelled, do not report progress
		if (cancelled) {
			return false;
		}
		DocumentView rootDocument = player.getRootDocument();
		DocumentView activeDocument = player.getCurrentDocument();
		if (activeDocument != null && !activeDocument.isDisposed()) {
			Widget progressBar = activeDocument.findNode("__prefetch-progressbar");
			if (progressBar != null && progressBar instanceof Clip) {
				Clip clip = (Clip) progressBar;
				// progress is used directly as the clip's frame number.
				clip.gotoFrame(progress);
			}
			Widget sizeUpdate = activeDocument.findNode("__prefetch-sizes");
			if (sizeUpdate != null && sizeUpdate instanceof InfoLabel) {
				InfoLabel infoLabel = (InfoLabel) sizeUpdate;
				// Integer division rounds down: 153600 of 512000 bytes shows "150/500 Kbs", and
				// anything under 1024 bytes shows 0.
				int processedKb = processedSize / 1024;
				int totalKb = totalSize / 1024;
				infoLabel.setText((new StringBuffer()).append(processedKb).append("/").append(totalKb).append(" Kbs").toString());
				infoLabel.refresh();
			}
		}
		boolean handled = false;
		// report the prefetch status to the root document first, then to the current document
		// if the root document did not take it
		if (rootDocument != null && activeDocument != null && !activeDocument.isDisposed()) {
			try {
				handled = rootDocument.fireEvent(stateName(code));
			}
			catch (AppException e) {
			}
		}
		if (activeDocument != null && !activeDocument.isDisposed() && !handled) {
			try {
				activeDocument.fireEvent(stateName(code));
			}
			catch (AppException e) {
			}
		}
		// The result is true whenever the controller accepted and the listener is not cancelled,
		// whether or not a document handled the event.
		return true;
	}
}
