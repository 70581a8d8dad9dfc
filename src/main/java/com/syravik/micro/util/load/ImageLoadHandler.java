package com.syravik.micro.util.load;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import app.media.LoadTask;
import app.media.ResourceLoader3;
import app.media.StreamReader;

/**
 * Parser de imágenes: el resultado es un Image.
 */
public class ImageLoadHandler implements StreamReader {
    public void loadSettings() {
        ResourceLoader3.registerParser("image/png", this);
        ResourceLoader3.registerContentType("image/png", "png");
        ResourceLoader3.registerParser("image/jpeg", this);
        ResourceLoader3.registerContentType("image/jpeg", "jpg");
        ResourceLoader3.registerParser("image/gif", this);
        ResourceLoader3.registerContentType("image/gif", "gif");
    }

    public Object read(InputStream is, LoadTask task) throws IOException {
        return Image.createImage(is);
    }
}
