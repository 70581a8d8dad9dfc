/*
 * loadSettings, called on an instance from the public constructor, registers two further
 * instances, each bound to one validation-list content type. read hands the stream to the
 * CacheManager singleton as an update log or a resource list, according to that type, and returns
 * null.
 */
package com.syravik.micro.util.cache;

import java.io.InputStream;

import app.media.CacheManager;
import app.media.LoadTask;
import app.media.DocumentLoader;
import app.media.StreamReader;

/**
 * Parser de las listas de validación de la caché (bloques y recursos).
 */
public class CacheLoadHandler implements StreamReader {
    private static final String BLOCK_LIST = "application/vnd.syravik.validate-block-list";
    private static final String RESOURCE_LIST = "application/vnd.syravik.validate-resource-list";

    private String contentType;

    public CacheLoadHandler() {
    }

    private CacheLoadHandler(String contentType) {
        this.contentType = contentType;
    }

    public void loadSettings() {
        DocumentLoader.registerParser(BLOCK_LIST, new CacheLoadHandler(BLOCK_LIST));
        DocumentLoader.registerParser(RESOURCE_LIST, new CacheLoadHandler(RESOURCE_LIST));
    }

    public Object read(InputStream is, LoadTask task) {
        if (BLOCK_LIST.equals(contentType)) {
            CacheManager.getInstance().applyUpdateLog(is);
        } else {
            CacheManager.getInstance().applyResourceList(is);
        }
        return null;
    }
}
