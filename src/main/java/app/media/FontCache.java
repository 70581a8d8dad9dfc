package app.media;

import java.util.Hashtable;

/**
 * Singleton cache of bitmap fonts, keyed by family and style.
 */
public final class FontCache {
	
	private static FontCache instance = null;
	
	private Hashtable cache = new Hashtable();
	
	/**
	 * Synchronized so that concurrent first calls create only one shared cache.
	 */
	public static synchronized FontCache getInstance() {
        if (FontCache.instance == null) {
        	FontCache.instance = new FontCache();
        }
        return FontCache.instance;
    }
	
	private FontCache() {}
	
    /**
     * Provide the cache an instance of a font that was created.
     */
    public final void put(BitmapFont f) {
    	// System fonts are never stored, because get() builds them from their face on every call.
    	if(f.isSystemFont())
    		return;
    	    	
    	String key = cacheKey(f.getFamily(), f.getStyle());
    	
    	// The entry is kept at size 12; get() derives the requested size from it, so the size of
    	// the font passed in is not kept.
    	f = f.derive(f.getStyle(), 12);
    	
    	cache.put(key, f);
    }

    /**
     * Return a font that is equal to the given font from the cache, if present.
     */
    public final BitmapFont get(String name, int style, int size) {
    	
    	int face;
    	if((face = BitmapFont.faceFromName(name)) != -1) {
    		//a system font was passed in -create the font on the fly
    		return BitmapFont.create(face, style, BitmapFont.nearestSizeConstant(size));
    	}
    	else {
    		BitmapFont f;
    		String key = cacheKey(name, style);
        	if((f = (BitmapFont)(cache.get(key))) != null) {
        		//..derive a font instance from the cached one
        		f = f.derive(style, size);
        	}
        	// Null when no font was put under this name and style.
        	return f;
    	}
        
    }

    /**
     * Construct a key caching a font given a name and a style.
     */
    private static String cacheKey(String name, int style) {
    	// The name is lowercased so lookups ignore case, e.g. "Serif" with style 1 gives
    	// "serif-1".
    	return name.toLowerCase() + "-" + style;
    }
}
