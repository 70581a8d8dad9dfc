package com.syravik.micro.gui.font;

import java.io.InputStream;

import app.media.BitmapFont;
import app.media.LoadException;
import app.media.LoadTask;
import app.media.ResourceLoader3;
import app.media.StreamReader;

public class GenericFontLoadHandler implements StreamReader {
public void loadSettings() {
ResourceLoader3.registerParser("application/vnd.syravik.multimedia-bitmap-font", this);
ResourceLoader3.registerContentType("application/vnd.syravik.multimedia-bitmap-font", "mbf");
}

public Object read(InputStream is, LoadTask task) throws LoadException {
try {
return BitmapFont.load(is);
} catch (Throwable th) {
throw new LoadException("Error de carga: " + th, th);
}
}
}
