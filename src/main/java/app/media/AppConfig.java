/*
 * Holds one lazily created configuration, loaded once from the /config.properties resource through
 * the registered ResourceLoader. Typed accessors parse the property values. Required getters pass
 * 1 to getProperty. Getters that take a default pass 2 and return that default when the lookup
 * yields null. A value that fails to parse is reported as AppRuntimeException naming the key.
 */
package app.media;

import java.io.IOException;
import java.io.InputStream;

public final class AppConfig extends ConfigProperties {
    private static AppConfig instance;

    /**
     * A missing resource leaves the properties empty instead of failing. A read error becomes
     * IllegalStateException, and the stream is closed in either case with close errors ignored.
     */
    private AppConfig() {
        ResourceLoader loader =
                (ResourceLoader) ImplementationRegistry.getInstance().get(ResourceLoader.class);
        InputStream stream = loader.openResource(this.getClass(), "/config.properties");

        if (stream != null) {
            try {
                load(stream);
            } catch (IOException e) {
                throw new IllegalStateException("Error loading configuration file: /config.properties: " + e);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * synchronized so that concurrent first calls build only one instance; every later call
     * returns that same object.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }

        return instance;
    }

    /**
     * There is no null check here: a null value reaches Integer.parseInt, which throws
     * NumberFormatException, so it is reported just like a malformed value.
     */
    public final int getInt(String key) {
        String prop = getProperty(key, 1);

        try {
            return Integer.parseInt(prop);
        } catch (NumberFormatException e) {
            throw new AppRuntimeException("El formato de la propiedad " + key + " no es el adecuado: " + e);
        }
    }

    /**
     * Only a null lookup returns def; a value that is present but malformed still throws rather
     * than falling back.
     */
    public final int getIntOrDefault(String key, int def) {
        String prop = getProperty(key, 2);

        if (prop == null) {
            return def;
        }

        try {
            return Integer.parseInt(prop);
        } catch (NumberFormatException e) {
            throw new AppRuntimeException("El formato de la propiedad " + key + " no es el adecuado: " + e);
        }
    }

    public final long getLong(String key) {
        String prop = getProperty(key, 1);

        try {
            return Long.parseLong(prop);
        } catch (NumberFormatException e) {
            throw new AppRuntimeException("El formato de la propiedad " + key + " no es el adecuado: " + e);
        }
    }

    public final double getDouble(String key, double def) {
        String prop = getProperty(key, 2);

        if (prop == null) {
            return def;
        }

        try {
            return Double.parseDouble(prop);
        } catch (NumberFormatException e) {
            throw new AppRuntimeException("El formato de la propiedad " + key + " no es el adecuado: " + e);
        }
    }

    /**
     * The value is parsed at float precision and widened to double, so "0.1" returns
     * 0.10000000149011612.
     */
    public final double getFloat(String key, double def) {
        String prop = getProperty(key, 2);

        if (prop == null) {
            return def;
        }

        try {
            return Float.parseFloat(prop);
        } catch (NumberFormatException e) {
            throw new AppRuntimeException("El formato de la propiedad " + key + " no es el adecuado: " + e);
        }
    }

    /**
     * Only "true", in any letter case and with surrounding whitespace trimmed, counts as true, so
     * "yes" or "1" return false. A null value throws.
     */
    public final boolean getBoolean(String key) {
        String prop = getProperty(key, 1);

        if (prop == null) {
            throw new AppRuntimeException("No existe la propiedad " + key);
        } else {
            return "true".equals(prop.trim().toLowerCase());
        }
    }
}
