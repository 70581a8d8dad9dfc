/*
 * MIDlet entry point that reads its JAD properties, registers itself as the handler for
 * "application" actions, and creates the MultimediaPlayer that startApp later attaches to the
 * display. Script actions reach handle, which can stop the player, open the update URL or issue a
 * platform request. Exits go through exitApp, where destroyApp releases the cache and audio before
 * notifyDestroyed.
 */
package com.syravik.micro.mmc;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import app.media.ActionEvaluator;
import app.media.AppConfig;
import app.media.AudioManager;
import app.media.CacheManager;
import app.media.ChainedException;
import app.media.MultimediaPlayer;
import app.media.ActionHandler;

public class MMClientMIDlet extends MIDlet implements ActionHandler {
	public String homeUrl = null;
	public String updateAppUrl = null;
	public String prefetchServiceUrl;
	public String resourceRoot;
	public String portingId;

	private Display display;
	private MultimediaPlayer appContext;

	public MMClientMIDlet() {
		super();

		getAppProperty("MIDlet-Version");
		homeUrl = getAppProperty("homeURL");
		updateAppUrl = getAppProperty("updateAppURL");
		prefetchServiceUrl = getAppProperty("prefetchServiceURL");
		resourceRoot = getAppProperty("resourceRoot");
		portingId = getAppProperty("portingId");
		getAppProperty("brandModel");
		getAppProperty("bucode");
		String apn;
		// The APN is copied into the shared configuration only when the property is present, so an
		// existing loader.apnName setting is kept otherwise.
		if ((apn = getAppProperty("APN")) != null) {
			AppConfig.getInstance().put("loader.apnName", apn);
		}

		ActionEvaluator.registerHandler("application", this);

		appContext = new MultimediaPlayer(this);
	}

	public void platformRequestAndExit(String url, boolean exitAfterRequest) {
		try {
			boolean requestResult = platformRequest(url);
			// platformRequest returns true when the platform needs the MIDlet to exit before it
			// can serve the request, so the app exits in that case even if exitAfterRequest is
			// false.
			boolean exit = exitAfterRequest || requestResult;
			if (exit)
				exitApp();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void updateApp() {
		if (updateAppUrl != null)
			platformRequestAndExit(updateAppUrl, true);
	}

	public void exitApp() {
		try {
			// notifyDestroyed sits in finally, so the MIDlet is reported destroyed even when
			// destroyApp throws.
			destroyApp(true);
		} catch (MIDletStateChangeException exc) {
		} finally {
			notifyDestroyed();
		}
	}

	protected void startApp() {
		display = Display.getDisplay(this);
		appContext.start(display);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		try {
			CacheManager.getInstance().release();
			AudioManager.getInstance().releaseAll();
		} catch (ChainedException e) {
			e.printStackTrace();
		}
	}

	public boolean handle(String prefix, final String qualifier, String method, String[] params, Object target) {
		// "exit" stops the player instead of calling exitApp directly; any method, known or not,
		// returns true.
		if ("exit".equals(method))
			this.appContext.stop();

		else if ("update".equals(method))
			updateApp();

		else if ("request".equals(method) && params.length > 0) {
			// The second parameter must equal "true" after trimming to force an exit; with one
			// parameter the exit depends only on the platform's answer.
			boolean okExit = params.length > 1
					? "true".equals(params[1].trim())
					: false;
			platformRequestAndExit(params[0].trim(), okExit);
		}
		return true;
	}
}
