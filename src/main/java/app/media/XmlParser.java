/*
 * Wraps a KXmlParser. Setup, next, getEventType and require turn any exception into an
 * XmlParseException that carries the exception's text. next additionally skips whitespace-only
 * text events. The name, text and attribute accessors delegate directly, without that wrapping.
 */
package app.media;

import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/** XmlReader sobre kxml2: salta el texto de solo espacios y da los errores como XmlParseException. */
public final class XmlParser implements XmlReader {
    private final KXmlParser parser = new KXmlParser();

    public void setInput(Reader reader) {
        try {
            parser.setInput(reader);
        } catch (Exception e) {
            throw new XmlParseException(e.toString());
        }
    }

    public void defineEntity(String name, String value) {
        try {
            parser.defineEntityReplacementText(name, value);
        } catch (Exception e) {
            throw new XmlParseException(e.toString());
        }
    }

    /** Avanza al siguiente evento que no sea texto de solo espacios. */
    public int next() {
        try {
            int type = parser.next();
            // Loops so that several whitespace-only TEXT events in a row are all skipped. Text
            // with any non-whitespace character is returned.
            while (type == XmlPullParser.TEXT && parser.isWhitespace()) {
                type = parser.next();
            }
            return type;
        } catch (Exception e) {
            throw new XmlParseException(e.toString());
        }
    }

    public int getEventType() {
        try {
            return parser.getEventType();
        } catch (Exception e) {
            throw new XmlParseException(e.toString());
        }
    }

    public void expect(int type, String namespace, String name) {
        try {
            // require throws when the current event does not match. A null namespace or name is
            // not checked.
            parser.require(type, namespace, name);
        } catch (Exception e) {
            throw new XmlParseException(e.toString());
        }
    }

    public String getName() {
        return parser.getName();
    }

    public String getText() {
        return parser.getText();
    }

    public String getAttribute(String namespace, String name) {
        // Returns null when the attribute is absent.
        return parser.getAttributeValue(namespace, name);
    }

    public int getAttributeCount() {
        return parser.getAttributeCount();
    }

    public String getAttributeName(int index) {
        return parser.getAttributeName(index);
    }

    public String getAttributeValue(int index) {
        return parser.getAttributeValue(index);
    }
}
