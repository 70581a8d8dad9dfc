package com.syravik.micro.mmc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.media.ClipParser;
import app.media.ContentException;
import app.media.ReleaseMemoryEvent;
import app.media.GzipDecoder;
import app.media.LoadException;
import app.media.LoadTask;
import app.media.MultimediaPlayer;
import app.media.DocumentLoader;
import app.media.StreamReader;

public class ClipLoader extends DocumentLoader implements StreamReader {

	private static ClipParser xmlParser;
	private final MultimediaPlayer appContext;

	public ClipLoader(MultimediaPlayer appContext) {
		super();
		loadSettings();

		this.appContext = appContext;

		// The parser is static, so each newly constructed loader replaces the parser that every
		// instance uses.
		ClipLoader.xmlParser = new ClipParser(appContext);
	}

	public Object load(final LoadTask task) throws IOException, LoadException {
		String url = task.getUri();
		if (url.startsWith("control://")) {
			if (appContext.controller == null)
				return null;
			url.substring("control://".length());
			return null;
		}
		return super.load(task);
	}

	protected InputStream openStream(final byte[] rawData, final String contentType) {
		byte[] data = rawData;

		if ("application/vnd.syravik.multimedia-content-descriptor-z".equals(contentType))
			data = GzipDecoder.inflate(data);
		return new ByteArrayInputStream(data);
	}

	public String getDefaultContentType() {
		return "application/vnd.syravik.multimedia-content-descriptor";
	}

	public Object read(InputStream is, LoadTask task) throws IOException, LoadException {
		Integer modInt = (Integer) task.getParam("modifiers");
		int mods = modInt == null ? 0 : modInt.intValue();
		// Bit 8 of the modifiers asks for memory release and bit 2 narrows it: modifiers 8 posts
		// allDocuments=true, while 10 (8|2) posts allDocuments=false; a missing parameter counts
		// as 0 and posts nothing.
		if ((mods & 8) != 0) {
			boolean allDocuments = (mods & 2) == 0;
			appContext.postEvent(new ReleaseMemoryEvent(allDocuments));
		}
		// The original URI is preferred as the base passed to the parser, and the task's current
		// URI is the fallback.
		String base = task.getOriginalUri();
		if (base == null) {
			base = task.getUri();
		}
		try {
			return xmlParser.parseClip(is, base);
		} catch (ContentException e) {
			throw new LoadException("Error de parseo XML: " + e.toString(), e);
		}
	}

	public void loadSettings() {
		DocumentLoader.registerParser("application/vnd.syravik.multimedia-content-descriptor", this);
		DocumentLoader.registerParser("application/vnd.syravik.multimedia-content-descriptor-z", this);
		DocumentLoader.registerContentType("application/vnd.syravik.multimedia-content-descriptor", "mcd");
		DocumentLoader.registerContentType("application/vnd.syravik.multimedia-content-descriptor-z", "mcdz");
	}
}
