/*
 * Static string helpers for URLs. getExtension and resolve first cut the query, fragment and ';'
 * parameters with stripQuery. resolve joins a relative URL to the base's directory and collapses
 * "." and ".." with normalizePath. encode percent-escapes the UTF-8 bytes of a value.
 */
package app.media;

/**
 * Utilidades de URLs: extensión, resolución de URLs relativas y codificación.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * @return la extensión del recurso en minúsculas (sin consulta ni fragmento), o null
     */
    public static String getExtension(String uri) {
        if (uri == null) {
            return null;
        }
        // Example: "a/b.png?x=1" is cut to "a/b.png" and gives "png".
        String path = stripQuery(uri);
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // The dot must be inside the last path segment and must not be the final character, so
        // "a.b/c" and "file." both give null.
        if (dot <= slash || dot == path.length() - 1) {
            return null;
        }
        return path.substring(dot + 1).toLowerCase();
    }

    /**
     * Resuelve una URL relativa contra la URL base.
     */
    public static String resolve(String url, String base) {
        // URLs that carry a scheme are returned unchanged.
        if (url == null || base == null || hasScheme(url)) {
            return url;
        }
        base = stripQuery(base);
        int start = base.indexOf("://");
        // start skips the "://" separator. root is then the first slash of the path, so
        // base.substring(0, root) is the scheme and authority.
        start = start < 0 ? 0 : start + 3;
        int root = base.indexOf('/', start);
        if (root < 0) {
            root = base.length();
            // A base with no path gets a trailing slash, so its directory is "/".
            base = base + "/";
        }
        String path;
        if (url.startsWith("/")) {
            path = url;
        } else {
            path = base.substring(root, base.lastIndexOf('/') + 1) + url;
        }
        return base.substring(0, root) + normalizePath(path);
    }

    /**
     * Codifica un valor como application/x-www-form-urlencoded (UTF-8).
     */
    public static String encode(String value) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking keeps each byte in 0..255, so the negative bytes of non-ASCII characters get
            // correct hex digits.
            int c = bytes[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                // Example: 'ñ' is UTF-8 C3 B1 and is written as "%C3%B1".
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4))
                        .append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    private static boolean hasScheme(String url) {
        int colon = url.indexOf(':');
        int slash = url.indexOf('/');
        // A colon before any slash, and not at index 0, counts as a scheme. "mailto:x" has one and
        // "a/b:c" does not.
        return colon > 0 && (slash < 0 || colon < slash);
    }

    private static String stripQuery(String url) {
        int end = url.length();
        int i;
        // The cut falls at whichever of '?', '#' or ';' comes first.
        if ((i = url.indexOf('?')) >= 0 && i < end) {
            end = i;
        }
        if ((i = url.indexOf('#')) >= 0 && i < end) {
            end = i;
        }
        if ((i = url.indexOf(';')) >= 0 && i < end) {
            end = i;
        }
        return url.substring(0, end);
    }

    /** Quita los segmentos "." y ".." de una ruta absoluta. */
    private static String normalizePath(String path) {
        String[] segments = StringUtil.split(path.substring(1), '/');
        String[] out = new String[segments.length];
        int n = 0;
        for (int i = 0; i < segments.length; i++) {
            if ("..".equals(segments[i])) {
                // A ".." at the root is dropped instead of climbing above it.
                if (n > 0) {
                    n--;
                }
            } else if (!".".equals(segments[i])) {
                out[n++] = segments[i];
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append('/').append(out[i]);
        }
        String last = segments.length > 0 ? segments[segments.length - 1] : "";
        // A trailing slash is kept when the path ended in "/", "." or "..", and an empty result
        // becomes "/". Example: "/a/b/.." gives "/a/".
        if (sb.length() == 0 || path.endsWith("/") || "..".equals(last) || ".".equals(last)) {
            sb.append('/');
        }
        return sb.toString();
    }
}
