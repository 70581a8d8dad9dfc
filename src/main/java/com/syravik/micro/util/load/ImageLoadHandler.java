/*
 * Registers one instance as the parser for PNG, JPEG and GIF and maps each type to its file
 * extension. read decodes the whole stream with Image.createImage and ignores the task.
 */
package com.syravik.micro.util.load;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import app.media.LoadTask;
import app.media.DocumentLoader;
import app.media.StreamReader;

/**
 * Parser de imágenes: el resultado es un Image.
 */
public class ImageLoadHandler implements StreamReader {
    public void loadSettings() {
        DocumentLoader.registerParser("image/png", this);
        DocumentLoader.registerContentType("image/png", "png");
        DocumentLoader.registerParser("image/jpeg", this);
        DocumentLoader.registerContentType("image/jpeg", "jpg");
        DocumentLoader.registerParser("image/gif", this);
        DocumentLoader.registerContentType("image/gif", "gif");
    }

    public Object read(InputStream is, LoadTask task) throws IOException {
        return Image.createImage(is);
    }
}
