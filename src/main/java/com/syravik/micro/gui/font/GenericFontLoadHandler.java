/*
 * Registers itself as the stream reader for the bitmap-font content type, mapped to extension mbf,
 * and decodes each stream it is handed into a BitmapFont.
 */
package com.syravik.micro.gui.font;

import java.io.InputStream;

import app.media.BitmapFont;
import app.media.LoadException;
import app.media.LoadTask;
import app.media.DocumentLoader;
import app.media.StreamReader;

public class GenericFontLoadHandler implements StreamReader {
public void loadSettings() {
DocumentLoader.registerParser("application/vnd.syravik.multimedia-bitmap-font", this);
DocumentLoader.registerContentType("application/vnd.syravik.multimedia-bitmap-font", "mbf");
}

public Object read(InputStream is, LoadTask task) throws LoadException {
try {
return BitmapFont.load(is);
} catch (Throwable th) {
throw new LoadException("Error de carga: " + th, th);
}
}
}
