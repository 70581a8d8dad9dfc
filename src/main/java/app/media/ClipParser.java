/*
 * Builds a DocumentView from a clip-doc XML stream. parseClip reads the root attributes and hands
 * each child to parseLibrary, parseEventHandlers or parseElement, and those recurse through nested
 * clips, key frames and actions. Each parser reads attributes while the pull reader sits on its
 * start tag, then advances; callers check the matching END_TAG before moving on, so where a method
 * leaves the reader matters to its caller. Library resources are stored by id in doc.library and
 * later looked up through resolveLibraryRef, so a resource must appear before anything that
 * references it. Style names go to a per-instance StyleParser, and event names are normalized to
 * the "event:key" form that eventName and keyEventName also produce.
 */
package app.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;

import org.xmlpull.v1.XmlPullParser;

/**
 * One parser instance keeps a single StyleParser, so style registrations from every parseClip call
 * on the same instance collect in it.
 */
public final class ClipParser {
    /**
     * Parallel lookup tables: an attribute word is matched by String.equals against a names array,
     * and the entry at the same index in the paired values array is used. The class initializer
     * fills them, so each pair must keep equal length and order.
     */
    private static String[] keyNames;
    private static int[] keyCodes;
    private static String[] extendedKeyNames;
    private static int[] extendedKeyCodes;
    /**
     * Event prefixes used both when registering handlers (normalizeEventKey) and when naming
     * runtime events (eventName, keyEventName), so handler keys and lookups share one spelling.
     */
    private static String eventKeyDown;
    private static String eventKeyUp;
    private static String eventPointerDown;
    private static String eventPointerUp;
    private static String[] alignNames;
    private static int[] alignValues;
    private static String[] tweenNames;
    private static int[] tweenValues;
    private static String[] filterNames;
    private static int[] filterValues;
    private static String[] dragModeNames;
    private static byte[] dragModeValues;
    /**
     * Receives every style attribute met while parsing, mapping the expanded style name to the
     * widget, or to a sink for the key frame, that carries it.
     */
    private StyleParser styleSheet;
    /**
     * Context passed to ActionEvaluator.expand for src, style and text values.
     */
    private MultimediaPlayer player;

    public ClipParser(MultimediaPlayer player) {
        this.player = player;
        this.styleSheet = new StyleParser();
    }

    /**
     * Parses one whole document from the stream, decoded as ISO-8859-1; baseUrl is kept on the
     * document so that resources given by src can be loaded against it.
     */
    public final DocumentView parseClip(final InputStream stream, final String baseUrl) throws IOException, LoadException, ContentException {
        // A fresh reader is made per call; only the StyleParser and player are shared between
        // calls.
        final XmlParser parser = new XmlParser();
        try {
            parser.setInput(new InputStreamReader(stream, "ISO-8859-1"));
            // Moves to the first event, which must be the clip-doc start tag; expect rejects
            // anything else.
            parser.next();
            parser.expect(XmlPullParser.START_TAG, null, "clip-doc");
            final DocumentView doc = new DocumentView();
            // Stored before any child is parsed, because library loads read doc.baseUrl.
            doc.baseUrl = baseUrl;
            doc.name = parser.getAttribute(null, "name");
            doc.transition = parser.getAttribute(null, "transition");
            final String restartAttr = parser.getAttribute(null, "restart");
            // Boolean attributes here compare case-insensitively: "TRUE" or "True" gives true, any
            // other value false, and an absent attribute leaves the DocumentView default.
            if (restartAttr != null) {
                doc.restartFocus = "true".equals(restartAttr.toLowerCase());
            }
            final String historyAttr = parser.getAttribute(null, "history");
            if (historyAttr != null) {
                doc.inHistory = "true".equals(historyAttr.toLowerCase());
            }
            final String errorDocAttr = parser.getAttribute(null, "isErrorDoc");
            if (errorDocAttr != null) {
                doc.errorDocument = "true".equals(errorDocAttr.toLowerCase());
            }
            final String oneTimeAttr = parser.getAttribute(null, "audioOneTime");
            if (oneTimeAttr != null) {
                "true".equals(oneTimeAttr.toLowerCase());
            }
            // Lifecycle scripts are kept as raw text; unlike src and style values they are not
            // expanded here.
            doc.onInitScript = parser.getAttribute(null, "onInit");
            doc.onLoadScript = parser.getAttribute(null, "onLoad");
            doc.onShowScript = parser.getAttribute(null, "onShow");
            doc.onHideScript = parser.getAttribute(null, "onHide");
            // The root clip takes the common widget attributes (id, position, size, style and so
            // on) from the clip-doc tag itself.
            final Clip root = doc.getRootNode();
            this.parseCommonAttributes(root, doc, parser);
            // Each child parser returns with the reader on that child's END_TAG, which is checked
            // before the loop's next() moves on; the loop ends at the first event that is not a
            // start tag, expected to be clip-doc's own END_TAG.
            while (parser.next() == XmlPullParser.START_TAG) {
                final String type = parser.getName();
                if ("library".equals(type)) {
                    this.parseLibrary(doc, parser);
                }
                else if ("actions".equals(type)) {
                    // Top-level actions attach to the root clip, the same node that received the
                    // common attributes above.
                    parseEventHandlers(doc.getRootNode(), parser);
                }
                else {
                    // Any other tag, known widget or not, becomes a node of the document.
                    doc.addNode(this.parseElement(doc, parser));
                }
                parser.expect(XmlPullParser.END_TAG, null, type);
            }
            parser.expect(XmlPullParser.END_TAG, null, "clip-doc");
            // After the closing tag only END_DOCUMENT may follow, so trailing elements are
            // rejected.
            parser.next();
            parser.expect(XmlPullParser.END_DOCUMENT, null, null);
            return doc;
        }
        catch (XmlParseException e) {
            throw new ContentException("Error de parseo: " + e.toString());
        }
    }

    /**
     * Reads library children until the first non-start event, the library's END_TAG, which
     * parseClip then checks. "lib-image" and "image", "lib-audio" and "audio", "lib-font" and
     * "font" are accepted as the same kinds.
     */
    private void parseLibrary(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        while (true) {
            if (reader.next() == XmlPullParser.START_TAG) {
                Resource res = null;
                final String type = reader.getName();
                if ("lib-image".equals(type) || "image".equals(type)) {
                    res = this.parseImageResource(doc, reader);
                }
                else if ("lib-audio".equals(type) || "audio".equals(type)) {
                    res = this.parseAudioResource(doc, reader);
                }
                else if ("lib-font".equals(type) || "font".equals(type)) {
                    res = this.parseFontResource(doc, reader);
                }
                // Each parsed resource is stored under its id (basePath), the key
                // resolveLibraryRef later uses.
                if (res != null) {
                    doc.library.components.put(res.basePath, res);
                }
                reader.expect(XmlPullParser.END_TAG, null, type);
            }
            else {
                break;
            }
        }
    }

    /**
     * Image data comes either inline as base64 text inside the element or from the src URL. The
     * cacheable default differs: inline data is cached only with cache="true", while a URL
     * resource is cached unless cache is present and not "true"; with cache absent, inline gives
     * false and URL gives true.
     */
    private ImageEntry parseImageResource(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final ImageEntry res = new ImageEntry(doc.library);
        this.parseResourceAttributes(res, reader);
        final String cacheAttr = reader.getAttribute(null, "cache");
        // Advancing moves past the start tag; a TEXT event means inline data, any other event
        // (normally the END_TAG) means the data is fetched from src.
        if (reader.next() == XmlPullParser.TEXT) {
            final byte[] rawbytes = decodeBase64(reader.getText());
            res.cacheable = (cacheAttr != null && "true".equals(cacheAttr));
            try {
                res.loadBytes(rawbytes, doc.baseUrl);
            }
            catch (Exception e) {
                throw new ContentException("Error cargando imágen " + res.url + ": " + e);
            }
            // Steps off the text so the reader sits on the END_TAG that parseLibrary expects.
            reader.next();
        }
        else {
            res.cacheable = (cacheAttr == null || "true".equals(cacheAttr));
            res.load(doc.baseUrl);
        }
        return res;
    }

    /**
     * Same inline/URL split as images, plus duration in milliseconds and contentType. Audio bytes
     * are decoded and loaded only when the AudioManager is enabled with volume above zero;
     * otherwise the resource is returned unloaded and parseLibrary still registers it under its
     * id.
     */
    private AudioResource parseAudioResource(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final AudioManager manager = AudioManager.getInstance();
        final AudioResource res = new AudioResource(doc.library);
        this.parseResourceAttributes(res, reader);
        final String cacheAttr = reader.getAttribute(null, "cache");
        final String timeAttr = reader.getAttribute(null, "duration");
        if (timeAttr != null) {
            // Long.parseLong throws NumberFormatException for a non-numeric duration, and that
            // exception propagates out of parseClip as it is.
            res.durationMs = Long.parseLong(timeAttr);
        }
        res.mimeType = reader.getAttribute(null, "contentType");
        if (reader.next() == XmlPullParser.TEXT) {
            if (manager.enabled && manager.volume > 0) {
                final byte[] rawbytes = decodeBase64(reader.getText());
                res.cacheable = (cacheAttr != null && "true".equals(cacheAttr));
                try {
                    res.loadBytes(rawbytes, doc.baseUrl);
                }
                catch (Exception e) {
                    throw new ContentException("Error cargando audio " + res.url + ": " + e);
                }
            }
            // Inline text is consumed even when audio is off, so the reader ends on the END_TAG in
            // both cases.
            reader.next();
        }
        else if (manager.enabled && manager.volume > 0) {
            res.cacheable = (cacheAttr == null || "true".equals(cacheAttr));
            res.load(doc.baseUrl);
        }
        return res;
    }

    /**
     * Fonts follow the image pattern; free stays true only when it was already true after
     * construction and the free attribute is not exactly "false", and register needs exactly
     * "true".
     */
    private FontResource parseFontResource(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final FontResource font = new FontResource(doc.library);
        this.parseResourceAttributes(font, reader);
        font.free = (font.free && !"false".equals(reader.getAttribute(null, "free")));
        final String cacheAttr = reader.getAttribute(null, "cache");
        font.register = "true".equals(reader.getAttribute(null, "register"));
        if (reader.next() == XmlPullParser.TEXT) {
            final byte[] rawbytes = decodeBase64(reader.getText());
            font.cacheable = (cacheAttr != null && "true".equals(cacheAttr));
            try {
                font.loadBytes(rawbytes, doc.baseUrl);
            }
            catch (Exception e) {
                throw new ContentException("Error cargando fuente " + font.url + ": " + e);
            }
            reader.next();
        }
        else {
            font.cacheable = (cacheAttr == null || "true".equals(cacheAttr));
            font.load(doc.baseUrl);
        }
        return font;
    }

    /**
     * Copies the attributes shared by every resource kind: id becomes basePath, src is expanded
     * against the player before any load uses it, and type goes to fileName.
     */
    private void parseResourceAttributes(final Resource res, final XmlReader reader) {
        res.basePath = reader.getAttribute(null, "id");
        res.url = reader.getAttribute(null, "src");
        // Expansion happens before the URL is stored, so loads and error messages both use the
        // expanded URL.
        res.url = res.url == null ? null : ActionEvaluator.expand(res.url, this.player);
        res.fileName = reader.getAttribute(null, "type");
    }

    /**
     * Wraps Base64 decoding so malformed inline data surfaces as ContentException carrying the
     * decoder's message.
     */
    private static byte[] decodeBase64(final String data) throws ContentException {
        try {
            return Base64.decode(data);
        }
        catch (IOException e) {
            throw new ContentException("Error decodificación base 64: " + e.getMessage());
        }
    }

    /**
     * Dispatches on the tag name; each specific parser reads attributes and any text, leaving the
     * reader on the next event. Remaining child start tags are handled here: keyFrame children are
     * added to the widget's animation, and any other child gets a single next() and must then be
     * at its END_TAG, so only empty children can be skipped this way.
     */
    private Widget parseElement(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        Widget result = null;
        final String nodeName = reader.getName();
        if ("clip".equals(nodeName)) {
            result = this.parseClipElement(doc, reader);
        }
        else if ("image".equals(nodeName)) {
            result = this.parseImage(doc, reader);
        }
        else if ("image-tile".equals(nodeName)) {
            result = this.parseImageTile(doc, reader);
        }
        else if ("text".equals(nodeName)) {
            result = this.parseText(doc, reader);
        }
        else if ("ui-textField".equals(nodeName)) {
            result = this.parseTextField(doc, reader);
        }
        else if ("ui-inputField".equals(nodeName)) {
            result = this.parseInputField(doc, reader);
        }
        else if ("ui-numericFormatedInputField".equals(nodeName)) {
            result = this.parseFormatedNumericField(doc, reader);
        }
        else if ("ui-checkBox".equals(nodeName)) {
            result = this.parseCheckBox(doc, reader);
        }
        else if ("ui-radioButton".equals(nodeName)) {
            result = this.parseRadioButton(doc, reader);
        }
        else if ("ui-button".equals(nodeName)) {
            result = this.parseButton(doc, reader);
        }
        else if ("ui-label".equals(nodeName)) {
            result = this.parseLabel(doc, reader);
        }
        else if ("ui-slideBar".equals(nodeName)) {
            result = this.parseSlideBar(doc, reader);
        }
        else {
            // Unknown tag names still yield a plain Widget with the common attributes, so
            // position, style and key frames still apply to it.
            result = new Widget();
            this.parseCommonAttributes(result, doc, reader);
            reader.next();
        }
        // The reader is on the event the specific parser left it on: a child start tag or this
        // element's END_TAG.
        while (reader.getEventType() == XmlPullParser.START_TAG) {
            final String type = reader.getName();
            if ("keyFrame".equals(type)) {
                // Passes the frame of the last key frame added so far, or 0 before the first, as
                // the base for a relative "+n" index.
                result.addKeyFrame(this.parseKeyFrame((result.animation == null || result.animation.tail == null) ? 0 : result.animation.tail.frame, reader));
            }
            else {
                reader.next();
            }
            reader.expect(XmlPullParser.END_TAG, null, type);
            // This loop tests the current event rather than calling next() in its condition, so it
            // must step past each child's END_TAG itself.
            reader.next();
        }
        // Leaves the reader on this element's END_TAG; the caller checks it again and then
        // advances.
        reader.expect(XmlPullParser.END_TAG, null, nodeName);
        return result;
    }

    /**
     * Nested clips read href, layout, actions, scrollToFocus and dragMode, then parse their own
     * children: keyFrame, actions, or any other tag through parseElement.
     */
    private Widget parseClipElement(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final Clip result = new Clip();
        this.parseCommonAttributes(result, doc, reader);
        result.href = reader.getAttribute(null, "href");
        final String layoutName = reader.getAttribute(null, "layout");
        if (layoutName != null) {
            result.clipLayout = ClipLayout.create(layoutName);
        }
        result.actions = reader.getAttribute(null, "actions");
        final String scroll = reader.getAttribute(null, "scrollToFocus");
        if (scroll != null) {
            result.scrollToFocus = "true".equals(scroll.toLowerCase());
        }
        final String drag = reader.getAttribute(null, "dragMode");
        if (drag != null) {
            // dragMode is "mode" or "mode;inside": "vertical;inside" gives 2 | 0x4 = 6, and an
            // unknown mode name gives 0 before the flag is added.
            final String[] pair = StringUtil.split(drag, ';');
            byte dragValue = 0;
            if (pair.length > 0) {
                for (int i = 0; i < ClipParser.dragModeNames.length; ++i) {
                    if (ClipParser.dragModeNames[i].equals(pair[0])) {
                        dragValue = ClipParser.dragModeValues[i];
                    }
                }
            }
            // "inside" keeps dragging within the parent bounds
            if (pair.length > 1 && "inside".equals(pair[1])) {
                dragValue |= 0x4;
            }
            result.dragMode = dragValue;
        }
        // The loop ends on the clip's END_TAG, which parseElement checks afterwards.
        while (reader.next() == XmlPullParser.START_TAG) {
            final String type = reader.getName();
            if ("keyFrame".equals(type)) {
                result.addKeyFrame(this.parseKeyFrame((result.animation == null || result.animation.tail == null) ? 0 : result.animation.tail.frame, reader));
            }
            else if ("actions".equals(reader.getName())) {
                // actions inside a nested clip attach to that clip, not to the document root.
                parseEventHandlers(result, reader);
            }
            else {
                // Child elements go back through parseElement, so clips can contain clips.
                result.addChild(this.parseElement(doc, reader));
            }
            reader.expect(XmlPullParser.END_TAG, null, type);
        }
        return result;
    }

    /**
     * Image widgets take a library image by ref; an id with no library entry throws
     * ContentException from resolveLibraryRef.
     */
    private Widget parseImage(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final ScaledImageView result = new ScaledImageView();
        this.parseCommonAttributes(result, doc, reader);
        final String imageId = reader.getAttribute(null, "ref");
        result.source = (ImageEntry)resolveLibraryRef(imageId, doc);
        final String filterName = reader.getAttribute(null, "filter");
        int filter = 0;
        // No match, including an absent filter attribute, leaves filter 0; "grayscale" gives 1 and
        // "sepia" gives 2.
        for (int i = 0; i < ClipParser.filterNames.length; ++i) {
            if (ClipParser.filterNames[i].equals(filterName)) {
                filter = ClipParser.filterValues[i];
            }
        }
        result.filter = filter;
        // A width or height of 0 after parseCommonAttributes falls back to the image's own size;
        // explicit nonzero values are kept.
        if (result.width == 0) {
            result.width = result.source.image.getWidth();
        }
        if (result.height == 0) {
            result.height = result.source.image.getHeight();
        }
        // resize changes only when present, compared case-insensitively.
        final String resizeAttr = reader.getAttribute(null, "resize");
        if (resizeAttr != null) {
            result.resize = "true".equals(resizeAttr.toLowerCase());
        }
        // Moves off the start tag so parseElement sees either a child start tag or this element's
        // END_TAG.
        reader.next();
        return result;
    }

    /**
     * Same as parseImage without filter or resize: the tile is sized from the image unless width
     * or height were given.
     */
    private Widget parseImageTile(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final ImageTile result = new ImageTile();
        this.parseCommonAttributes(result, doc, reader);
        final String imageId = reader.getAttribute(null, "ref");
        result.source = (ImageEntry)resolveLibraryRef(imageId, doc);
        if (result.width == 0) {
            result.width = result.source.image.getWidth();
        }
        if (result.height == 0) {
            result.height = result.source.image.getHeight();
        }
        reader.next();
        return result;
    }

    /**
     * Text element: common and font attributes, then the element text expanded against the player.
     */
    private Widget parseText(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final InfoLabel result = new InfoLabel();
        this.parseCommonAttributes(result, doc, reader);
        this.parseFontAttributes(result, doc, reader);
        this.parseTextContent(result, reader);
        return result;
    }

    /**
     * Text field: each optional image attribute is resolved only when present, so an absent one
     * leaves the field's default, while the alpha and dimension attributes are passed to
     * StyleParser even when absent.
     */
    private Widget parseTextField(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final TextFieldScreen result = new TextFieldScreen();
        this.parseCommonAttributes(result, doc, reader);
        this.parseFontAttributes(result, doc, reader);
        parseInputAttributes(result, reader);
        final String imgRef = reader.getAttribute(null, "imageTextField");
        if (imgRef != null) {
            result.imageTextField = (ImageEntry)resolveLibraryRef(imgRef, doc);
        }
        final String imgFocRef = reader.getAttribute(null, "imageTextFieldFocused");
        if (imgFocRef != null) {
            result.imageTextFieldFocused = (ImageEntry)resolveLibraryRef(imgFocRef, doc);
        }
        final String imgDisRef = reader.getAttribute(null, "imageTextFieldDisabled");
        if (imgDisRef != null) {
            result.imageTextFieldDisabled = (ImageEntry)resolveLibraryRef(imgDisRef, doc);
        }
        final String imgEmptyRef = reader.getAttribute(null, "imageTextFieldUnselectedAndClean");
        if (imgEmptyRef != null) {
            result.imageTextFieldUnselectedAndClean = (ImageEntry)resolveLibraryRef(imgEmptyRef, doc);
        }
        final String pressToEditRef = reader.getAttribute(null, "nombrePressToEdit");
        if (pressToEditRef != null) {
            result.pressToEditImage = (ImageEntry)resolveLibraryRef(pressToEditRef, doc);
        }
        final String upArrowRef = reader.getAttribute(null, "imageUpArrow");
        if (upArrowRef != null) {
            result.upArrowImage = (ImageEntry)resolveLibraryRef(upArrowRef, doc);
        }
        final String downArrowRef = reader.getAttribute(null, "imageDownArrow");
        if (downArrowRef != null) {
            result.downArrowImage = (ImageEntry)resolveLibraryRef(downArrowRef, doc);
        }
        final String noWordInT9Ref = reader.getAttribute(null, "imageNoWordInT9");
        if (noWordInT9Ref != null) {
            result.noWordInT9Image = (ImageEntry)resolveLibraryRef(noWordInT9Ref, doc);
        }
        // selectForEdition, paintOnlyFocused and overwriteMode are set here whether or not the
        // attribute exists, so absent means false; parseTextFieldAttributes instead leaves
        // defaults alone when absent.
        result.selectForEdition = "true".equals(reader.getAttribute(null, "selectForEdition"));
        result.suggestOpacity = StyleParser.parseAlpha(reader.getAttribute(null, "suggestOpacity"));
        result.unfocusedOpacity = StyleParser.parseAlpha(reader.getAttribute(null, "unfocusedOpacity"));
        final String maxCharsAttr = reader.getAttribute(null, "maxChars");
        if (maxCharsAttr != null) {
            // maxChars must be a decimal integer; otherwise Integer.parseInt throws
            // NumberFormatException.
            result.maxChars = Integer.parseInt(maxCharsAttr);
        }
        result.padding = StyleParser.parseDimension(reader.getAttribute(null, "padding"));
        result.indented = StyleParser.parseDimension(reader.getAttribute(null, "indented"));
        result.paintOnlyFocused = "true".equals(reader.getAttribute(null, "paintOnlyFocused"));
        result.overwriteMode = "true".equals(reader.getAttribute(null, "overwriteMode"));
        result.modesPermitted = reader.getAttribute(null, "modesPermited");
        result.dictionaryT9 = reader.getAttribute(null, "dictionaryT9");
        // drawMode is compared case-insensitively, while the other flags here need exactly "true".
        result.drawMode = "true".equalsIgnoreCase(reader.getAttribute(null, "drawMode"));
        // layout() runs before the text is read, the reverse of parseInputField and
        // parseFormatedNumericField.
        result.layout();
        this.parseTextContent(result, reader);
        return result;
    }

    /**
     * Input field: shared text-field attributes first, then one optional icon per input mode, each
     * resolved from the library only when its attribute is present.
     */
    private Widget parseInputField(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final TextInputField result = new TextInputField();
        this.parseTextFieldAttributes(result, doc, reader);
        final String alphaLcIconRef = reader.getAttribute(null, "alphanumeric_lc_inputModeIcon");
        if (alphaLcIconRef != null) {
            result.alphaMinEntry = (ImageEntry)resolveLibraryRef(alphaLcIconRef, doc);
        }
        final String alphaUcIconRef = reader.getAttribute(null, "alphanumeric_uc_inputModeIcon");
        if (alphaUcIconRef != null) {
            result.alphaMayEntry = (ImageEntry)resolveLibraryRef(alphaUcIconRef, doc);
        }
        final String t9LcIconRef = reader.getAttribute(null, "t9_lc_inputModeIcon");
        if (t9LcIconRef != null) {
            result.t9MinEntry = (ImageEntry)resolveLibraryRef(t9LcIconRef, doc);
        }
        final String t9UcIconRef = reader.getAttribute(null, "t9_uc_inputModeIcon");
        if (t9UcIconRef != null) {
            result.t9MayEntry = (ImageEntry)resolveLibraryRef(t9UcIconRef, doc);
        }
        final String numericIconRef = reader.getAttribute(null, "numeric_inputModeIcon");
        if (numericIconRef != null) {
            result.numericEntry = (ImageEntry)resolveLibraryRef(numericIconRef, doc);
        }
        final String passwordAlphaIconRef = reader.getAttribute(null, "password_alphanumeric_inputModeIcon");
        if (passwordAlphaIconRef != null) {
            result.passwordAlphaEntry = (ImageEntry)resolveLibraryRef(passwordAlphaIconRef, doc);
        }
        final String passwordNumericIconRef = reader.getAttribute(null, "password_numeric_inputModeIcon");
        if (passwordNumericIconRef != null) {
            result.passwordNumericEntry = (ImageEntry)resolveLibraryRef(passwordNumericIconRef, doc);
        }
        String auxRef = reader.getAttribute(null, "dictionary");
        if (auxRef != null) {
            result.dictionary = reader.getAttribute(null, "dictionary");
        }
        auxRef = reader.getAttribute(null, "modesPermited");
        if (auxRef != null) {
            result.modes = reader.getAttribute(null, "modesPermited");
        }
        auxRef = reader.getAttribute(null, "dictionary");
        if (auxRef != null) {
            result.dictionary = reader.getAttribute(null, "dictionary");
        }
        // layout() runs after the initial text has been set.
        this.parseTextContent(result, reader);
        result.layout();
        return result;
    }

    /**
     * Formatted numeric field: shared text-field attributes, then exitWhenInvalidFormat (exact
     * "true") and allowedFormats, both left at their defaults when absent.
     */
    private Widget parseFormatedNumericField(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final NumericInputField result = new NumericInputField();
        this.parseTextFieldAttributes(result, doc, reader);
        String auxRef = reader.getAttribute(null, "exitWhenInvalidFormat");
        if (auxRef != null) {
            result.exitWhenInvalidFormat = "true".equals(reader.getAttribute(null, "exitWhenInvalidFormat"));
        }
        auxRef = reader.getAttribute(null, "allowedFormats");
        if (auxRef != null) {
            result.allowedFormats = reader.getAttribute(null, "allowedFormats");
        }
        this.parseTextContent(result, reader);
        result.layout();
        return result;
    }

    /**
     * Label: like a text element plus input attributes; init() runs last, after the text is set.
     */
    private LabelWidget parseLabel(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final LabelWidget result = new LabelWidget();
        this.parseCommonAttributes(result, doc, reader);
        this.parseFontAttributes(result, doc, reader);
        parseInputAttributes(result, reader);
        this.parseTextContent(result, reader);
        result.init();
        return result;
    }

    /**
     * Builds one key frame; keyIndex is the frame of the preceding key frame and is used only for
     * a relative index.
     */
    private KeyFrame parseKeyFrame(final int keyIndex, final XmlReader reader) throws IOException, LoadException {
        final KeyFrame result = new KeyFrame();
        String indexAttr = reader.getAttribute(null, "index");
        if (indexAttr != null) {
            int offset = 0;
            // a leading '+' makes the index relative to the previous key frame
            if (indexAttr.charAt(0) == '+') {
                indexAttr = indexAttr.substring(1);
                offset = keyIndex;
            }
            // Example: with the previous key frame at 10, index "+5" gives 15 while "5" gives 5.
            // An absent index leaves the KeyFrame default.
            result.frame = Integer.parseInt(indexAttr) + offset;
        }
        result.label = reader.getAttribute(null, "label");
        final String xAttr = reader.getAttribute(null, "x");
        if (xAttr != null) {
            result.x = StyleParser.parseDimension(xAttr);
        }
        final String yAttr = reader.getAttribute(null, "y");
        if (yAttr != null) {
            result.y = StyleParser.parseDimension(yAttr);
        }
        final String widthAttr = reader.getAttribute(null, "width");
        if (widthAttr != null) {
            result.resolvedWidth = StyleParser.parseDimension(widthAttr);
        }
        final String heightAttr = reader.getAttribute(null, "height");
        if (heightAttr != null) {
            result.resolvedHeight = StyleParser.parseDimension(heightAttr);
        }
        final String opaqAttr = reader.getAttribute(null, "alpha");
        if (opaqAttr != null) {
            result.alpha = StyleParser.parseAlpha(opaqAttr);
        }
        final String visAttr = reader.getAttribute(null, "visible");
        if (visAttr != null) {
            // Visibility is stored as 1 or 0, only when the attribute is present; absent leaves
            // the KeyFrame default.
            result.visibility = ("true".equals(visAttr.toLowerCase()) ? 1 : 0);
        }
        final String animateAttr = reader.getAttribute(null, "animate");
        if (animateAttr != null) {
            result.animate = "true".equals(animateAttr.toLowerCase());
        }
        final String tweenAttr = reader.getAttribute(null, "tween");
        if (tweenAttr != null) {
            int tween = 0;
            // The first matching tween name wins: "linear" gives 1, "ease-in-cubic" gives 3, and
            // an unknown name gives 0.
            for (int i = 0; i < ClipParser.tweenNames.length; ++i) {
                if (ClipParser.tweenNames[i].equals(tweenAttr)) {
                    tween = ClipParser.tweenValues[i];
                    break;
                }
            }
            result.tween = tween;
        }
        final String breakupAttr = reader.getAttribute(null, "breakup");
        if (breakupAttr != null) {
            result.breakup = "true".equals(breakupAttr.toLowerCase());
        }
        final String cssAttr = reader.getAttribute(null, "style");
        if (cssAttr != null) {
            final String cssName = ActionEvaluator.expand(cssAttr, this.player);
            // The style sheet holds a KeyFrameStyleSink wrapping this frame under the expanded
            // style name.
            this.styleSheet.put(cssName, new KeyFrameStyleSink(result));
        }
        // Raw actions text from the attribute; nested actions children without an event are added
        // to it through appendActions.
        result.actions = reader.getAttribute(null, "actions");
        // Only actions children are used; any other child gets one next() and must then be at its
        // END_TAG. The loop stops on the keyFrame's END_TAG, which the caller checks.
        while (reader.next() == XmlPullParser.START_TAG) {
            final String type = reader.getName();
            if ("actions".equals(type)) {
                parseEventHandlers(result, reader);
            }
            else {
                reader.next();
            }
            reader.expect(XmlPullParser.END_TAG, null, type);
        }
        return result;
    }

    /**
     * Shared setup for TextInputField and NumericInputField: common, font and input attributes in
     * that order, then optional library images and overrides that touch the field only when their
     * attribute is present.
     */
    private void parseTextFieldAttributes(final TextFieldBase result, final DocumentView doc, final XmlReader reader) throws ContentException {
        this.parseCommonAttributes(result, doc, reader);
        this.parseFontAttributes(result, doc, reader);
        parseInputAttributes(result, reader);
        final String disabledBgRef = reader.getAttribute(null, "disabledBackground");
        if (disabledBgRef != null) {
            result.disabledBackgroundEntry = (ImageEntry)resolveLibraryRef(disabledBgRef, doc);
        }
        final String enabledBgRef = reader.getAttribute(null, "enabledBackground");
        if (enabledBgRef != null) {
            result.enabledBackgroundEntry = (ImageEntry)resolveLibraryRef(enabledBgRef, doc);
        }
        final String focusedFgRef = reader.getAttribute(null, "focusedForeground");
        if (focusedFgRef != null) {
            result.focusedForegroundEntry = (ImageEntry)resolveLibraryRef(focusedFgRef, doc);
        }
        final String editionFgRef = reader.getAttribute(null, "editionForeground");
        if (editionFgRef != null) {
            result.editionForegroundEntry = (ImageEntry)resolveLibraryRef(editionFgRef, doc);
        }
        final String cleanFgRef = reader.getAttribute(null, "cleanForeground");
        if (cleanFgRef != null) {
            result.cleanForegroundEntry = (ImageEntry)resolveLibraryRef(cleanFgRef, doc);
        }
        final String pressToEditFgRef = reader.getAttribute(null, "pressToEditForeground");
        if (pressToEditFgRef != null) {
            result.pressToEditForegroundEntry = (ImageEntry)resolveLibraryRef(pressToEditFgRef, doc);
        }
        final String promptImageRef = reader.getAttribute(null, "promptImage");
        if (promptImageRef != null) {
            result.promptImageEntry = (ImageEntry)resolveLibraryRef(promptImageRef, doc);
        }
        // Each override below reads its attribute once to test presence and again to parse it,
        // leaving the field default when absent.
        String auxRef = reader.getAttribute(null, "selectForEdition");
        if (auxRef != null) {
            result.selectForEdition = "true".equals(reader.getAttribute(null, "selectForEdition"));
        }
        auxRef = reader.getAttribute(null, "maxChars");
        if (auxRef != null) {
            result.maxChars = Integer.parseInt(reader.getAttribute(null, "maxChars"));
        }
        auxRef = reader.getAttribute(null, "padding");
        if (auxRef != null) {
            result.padding = StyleParser.parseDimension(reader.getAttribute(null, "padding"));
        }
        auxRef = reader.getAttribute(null, "paintOnlyFocused");
        if (auxRef != null) {
            result.paintOnlyFocused = "true".equals(reader.getAttribute(null, "paintOnlyFocused"));
        }
        auxRef = reader.getAttribute(null, "overwriteMode");
        if (auxRef != null) {
            result.overwriteMode = "true".equals(reader.getAttribute(null, "overwriteMode"));
        }
        auxRef = reader.getAttribute(null, "fontUnfocusedRef");
        if (auxRef != null) {
            // The unfocused font is resolved from the library and its free flag cleared, as
            // parseInputAttributes does for the main font.
            result.unfocusedFontResource = (FontResource)resolveLibraryRef(auxRef, doc);
            result.unfocusedFontResource.free = false;
        }
        auxRef = reader.getAttribute(null, "indented");
        if (auxRef != null) {
            // The indented value is parsed as a dimension and narrowed to short into stateCode;
            // the cast keeps only the low 16 bits.
            result.stateCode = (short)StyleParser.parseDimension(auxRef);
        }
    }

    /**
     * Check box: margin and the selected flag (exact "true"), then three state images from the
     * library; loadImages() runs before the text is read, whereas parseRadioButton reads the text
     * first.
     */
    private CheckBox parseCheckBox(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final CheckBox result = new CheckBox();
        this.parseCommonAttributes(result, doc, reader);
        this.parseFontAttributes(result, doc, reader);
        parseInputAttributes(result, reader);
        result.margin = StyleParser.parseDimension(reader.getAttribute(null, "margin"));
        result.selected = "true".equals(reader.getAttribute(null, "selected"));
        result.selectedEntry = (ImageEntry)resolveLibraryRef(reader.getAttribute(null, "imageSelected"), doc);
        result.unselectedEntry = (ImageEntry)resolveLibraryRef(reader.getAttribute(null, "imageUnselected"), doc);
        result.disabledEntry = (ImageEntry)resolveLibraryRef(reader.getAttribute(null, "imageDisabled"), doc);
        result.loadImages();
        this.parseTextContent(result, reader);
        return result;
    }

    private RadioButton parseRadioButton(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final RadioButton result = new RadioButton();
        this.parseCommonAttributes(result, doc, reader);
        this.parseFontAttributes(result, doc, reader);
        parseInputAttributes(result, reader);
        result.margin = StyleParser.parseDimension(reader.getAttribute(null, "margin"));
        result.selected = "true".equals(reader.getAttribute(null, "selected"));
        result.selectedEntry = (ImageEntry)resolveLibraryRef(reader.getAttribute(null, "imageSelected"), doc);
        result.unselectedEntry = (ImageEntry)resolveLibraryRef(reader.getAttribute(null, "imageUnselected"), doc);
        result.disabledEntry = (ImageEntry)resolveLibraryRef(reader.getAttribute(null, "imageDisabled"), doc);
        this.parseTextContent(result, reader);
        result.loadImages();
        return result;
    }

    /**
     * Button: pressed, released and disabled images from the library, loaded before the text is
     * set.
     */
    private Button parseButton(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final Button result = new Button();
        this.parseCommonAttributes(result, doc, reader);
        this.parseFontAttributes(result, doc, reader);
        parseInputAttributes(result, reader);
        result.pressedEntry = (ImageEntry)resolveLibraryRef(reader.getAttribute(null, "imagePressed"), doc);
        result.releasedEntry = (ImageEntry)resolveLibraryRef(reader.getAttribute(null, "imageReleased"), doc);
        result.disabledEntry = (ImageEntry)resolveLibraryRef(reader.getAttribute(null, "imageDisabled"), doc);
        result.loadImages();
        this.parseTextContent(result, reader);
        return result;
    }

    /**
     * Slide bar: the numeric attributes are required, since each goes straight to
     * Integer.parseInt, which throws NumberFormatException on a missing or malformed value.
     */
    private SlideBar parseSlideBar(final DocumentView doc, final XmlReader reader) throws IOException, LoadException, ContentException {
        final SlideBar result = new SlideBar();
        this.parseCommonAttributes(result, doc, reader);
        this.parseFontAttributes(result, doc, reader);
        parseInputAttributes(result, reader);
        result.valueMax = Integer.parseInt(reader.getAttribute(null, "valueMax"));
        result.valueMin = Integer.parseInt(reader.getAttribute(null, "valueMin"));
        result.valueInitial = Integer.parseInt(reader.getAttribute(null, "valueInitial"));
        // Colors are hexadecimal without a prefix: "ff0000" gives 16711680.
        result.colorBar = Integer.parseInt(reader.getAttribute(null, "colorBar"), 16);
        result.numInterDrawing = Integer.parseInt(reader.getAttribute(null, "numInterDrawing"));
        result.numSubInterMoving = Integer.parseInt(reader.getAttribute(null, "numSubInterMoving"));
        result.barWidth = StyleParser.parseDimension(reader.getAttribute(null, "anchoBar"));
        result.colorSelected = Integer.parseInt(reader.getAttribute(null, "colorSelected"), 16);
        result.drawScale = "true".equalsIgnoreCase(reader.getAttribute(null, "drawScale"));
        result.drawBorders = "true".equalsIgnoreCase(reader.getAttribute(null, "drawBorders"));
        result.orientation = reader.getAttribute(null, "orientation");
        // The renderer gets the widget bounds through a Rect, and the Rect's values after
        // setScreen are copied back, so any change it makes becomes the widget's geometry.
        final Rect bounds = new Rect(result.x, result.y, result.width, result.height);
        result.renderer.setScreen(bounds);
        result.x = bounds.x;
        result.y = bounds.y;
        result.width = bounds.width;
        result.height = bounds.height;
        // configure runs only after the screen is set, and the widget registers as the renderer's
        // listener before its text is read.
        result.renderer.configure(result.valueMax, result.valueMin, result.valueInitial, result.numInterDrawing, result.numSubInterMoving, result.barWidth, result.colorBar, result.colorSelected, result.drawScale, result.drawBorders, result.orientation);
        result.renderer.addListener(result);
        this.parseTextContent(result, reader);
        return result;
    }

    /**
     * Reads the attributes every widget kind shares; absent position, size, alpha and flag
     * attributes leave the widget's defaults, and owner binds the widget to its document.
     */
    private void parseCommonAttributes(final Widget result, final DocumentView doc, final XmlReader reader) {
        result.id = reader.getAttribute(null, "id");
        result.key = reader.getAttribute(null, "key");
        final String xAttr = reader.getAttribute(null, "x");
        if (xAttr != null) {
            result.x = StyleParser.parseDimension(xAttr);
        }
        final String yAttr = reader.getAttribute(null, "y");
        if (yAttr != null) {
            result.y = StyleParser.parseDimension(yAttr);
        }
        final String alignAttr = reader.getAttribute(null, "translate");
        if (alignAttr != null) {
            // translate is "vertical-horizontal": "bottom-center" gives anchorY 2 and anchorX 1;
            // with a single part only anchorY is set.
            final String[] posAlign = StringUtil.split(alignAttr, '-');
            result.anchorY = ClipParser.parseAlignment(posAlign[0]);
            if (posAlign.length > 1) {
                result.anchorX = ClipParser.parseAlignment(posAlign[1]);
            }
        }
        final String widthAttr = reader.getAttribute(null, "width");
        if (widthAttr != null) {
            result.width = StyleParser.parseDimension(widthAttr);
        }
        final String heightAttr = reader.getAttribute(null, "height");
        if (heightAttr != null) {
            result.height = StyleParser.parseDimension(heightAttr);
        }
        // alpha goes through setAlpha instead of a direct field write.
        final String opaqAttr = reader.getAttribute(null, "alpha");
        if (opaqAttr != null) {
            result.setAlpha(StyleParser.parseAlpha(opaqAttr));
        }
        final String visAttr = reader.getAttribute(null, "visible");
        if (visAttr != null) {
            // Flags compare case-insensitively; any value other than "true" turns the flag off.
            result.shown = "true".equals(visAttr.toLowerCase());
        }
        final String focusAttr = reader.getAttribute(null, "focusable");
        if (focusAttr != null) {
            result.focusable = "true".equals(focusAttr.toLowerCase());
        }
        final String disabledAttr = reader.getAttribute(null, "disabled");
        if (disabledAttr != null) {
            result.disabled = "true".equals(disabledAttr.toLowerCase());
        }
        final String cssAttr = reader.getAttribute(null, "style");
        if (cssAttr != null) {
            final String cssName = ActionEvaluator.expand(cssAttr, this.player);
            // The widget itself is registered in the style sheet as the target of the expanded
            // style name.
            this.styleSheet.put(cssName, result);
        }
        // Focus handlers and focus neighbours are stored as raw strings, null when absent.
        result.focusHandler = reader.getAttribute(null, "onFocus");
        result.blurHandler = reader.getAttribute(null, "onBlur");
        result.focusBackHandler = reader.getAttribute(null, "onFocusBack");
        result.prevFocus = reader.getAttribute(null, "prevFocus");
        result.nextFocus = reader.getAttribute(null, "nextFocus");
        result.owner = doc;
    }

    /**
     * Sets the font only when fontRef is present; an id with no library entry throws
     * ContentException.
     */
    private void parseFontAttributes(final InfoLabel result, final DocumentView doc, final XmlReader reader) throws ContentException {
        final String fontRef = reader.getAttribute(null, "fontRef");
        if (fontRef != null) {
            result.font = (FontResource)resolveLibraryRef(fontRef, doc);
        }
    }

    /**
     * Advances off the start tag; if the next event is text, it is expanded against the player and
     * stored, then the reader moves past it. Either way the reader ends on the first event after
     * the text, which parseElement inspects.
     */
    private void parseTextContent(final InfoLabel result, final XmlReader reader) throws IOException, LoadException {
        if (reader.next() == XmlPullParser.TEXT) {
            final String text = reader.getText();
            result.setText(ActionEvaluator.expand(text, this.player));
            reader.next();
        }
    }

    /**
     * Must run after parseFontAttributes, because it clears free on the font that call assigned;
     * every caller keeps that order. Name, value and the onEdit, onChange and onKeyDown scripts
     * are then passed on as given, null when absent.
     */
    private static void parseInputAttributes(final InputWidget result, final XmlReader reader) {
        if (result.font != null) {
            result.font.free = false;
        }
        result.name = reader.getAttribute(null, "name");
        result.setValue(reader.getAttribute(null, "value"));
        result.setEditScript(reader.getAttribute(null, "onEdit"));
        result.setChangeScript(reader.getAttribute(null, "onChange"));
        result.setKeyDownScript(reader.getAttribute(null, "onKeyDown"));
    }

    /**
     * Looks an id up in the document library and never returns null: an id with no entry throws
     * ContentException naming it. Callers cast the result, so a ref to a resource of another kind
     * fails with ClassCastException.
     */
    private static Resource resolveLibraryRef(final String refName, final DocumentView doc) throws ContentException {
        final Resource entry = doc.library.getComponent(refName);
        if (entry == null) {
            throw new ContentException("Referencia de librer\u00eda no encontrada: " + refName);
        }
        return entry;
    }

    /**
     * Attaches the text of an actions element to a Clip or KeyFrame target; other targets are
     * ignored. Without an event attribute the text joins the target's general actions; with one,
     * it is registered under each normalized event name listed.
     */
    private static void parseEventHandlers(final Object target, final XmlReader reader) throws IOException, LoadException {
        final String eventAttr = reader.getAttribute(null, "event");
        if (reader.next() == XmlPullParser.TEXT) {
            final String handlerCode = reader.getText();
            if (handlerCode != null) {
                if (eventAttr == null) {
                    if (target instanceof Clip) {
                        final Clip clip = (Clip)target;
                        if (clip.actions == null) {
                            clip.actions = handlerCode;
                        }
                        else {
                            // Appended scripts are joined with one semicolon: existing "a()" plus
                            // "b()" gives "a();b()", and existing "a();" gets no second one.
                            String join = clip.actions.trim();
                            if (join.charAt(join.length() - 1) != ';') {
                                join = join + ';';
                            }
                            clip.actions = join + handlerCode;
                        }
                    }
                    else if (target instanceof KeyFrame) {
                        ((KeyFrame)target).appendActions(handlerCode);
                    }
                }
                else {
                    final String ev = eventAttr.trim();
                    // event may list several names: "key:up;key:down" registers the same code
                    // under both normalized keys.
                    final String[] evNames = StringUtil.split(ev, ';');
                    for (int i = 0; i < evNames.length; ++i) {
                        // Each name is trimmed before normalizing, so spaces around the semicolons
                        // are allowed.
                        final String name = normalizeEventKey(evNames[i].trim());
                        if (target instanceof Clip) {
                            ((Clip)target).setProperty(name, handlerCode);
                        }
                        else if (target instanceof KeyFrame) {
                            ((KeyFrame)target).handlers.put(name, handlerCode);
                        }
                    }
                }
            }
            // Moves past the text so the caller finds the END_TAG; an empty actions element leaves
            // the reader already on it.
            reader.next();
        }
    }

    /**
     * Maps left/top to 0, center/middle to 1 and right/bottom to 2; an unknown or null word gives
     * 0.
     */
    private static int parseAlignment(final String alignAttr) {
        for (int i = 0; i < ClipParser.alignNames.length; ++i) {
            if (ClipParser.alignNames[i].equals(alignAttr)) {
                return ClipParser.alignValues[i];
            }
        }
        return 0;
    }

    /**
     * Turns "event:key" into the lower-case form used as handler keys: "key:fire" becomes
     * "keydown:" plus the value of Canvas.FIRE, "keyup:num5" becomes "keyup:53" through
     * Canvas.KEY_NUM5, an unknown key stays as text, and a name without a colon gets an empty key,
     * so "pointerdown" gives "pointerdown:".
     */
    private static String normalizeEventKey(final String name) {
        final String lowerCase = name.toLowerCase();
        // Only the first colon splits event from key.
        final int colP = lowerCase.indexOf(':');
        String event;
        String key;
        if (colP == -1) {
            event = lowerCase;
            key = "";
        }
        else {
            event = lowerCase.substring(0, colP);
            key = lowerCase.substring(colP + 1);
        }
        // Only key events translate their key part; a bare "key" means keydown.
        if (event.startsWith("key")) {
            if (event.equals("key")) {
                event = ClipParser.eventKeyDown;
            }
            int keyVal = 0;
            for (int i = 0; i < ClipParser.keyNames.length; ++i) {
                if (ClipParser.keyNames[i].equals(key)) {
                    keyVal = ClipParser.keyCodes[i];
                    break;
                }
            }
            // A zero result means no game-action match, since none of the listed Canvas
            // game-action constants is 0; the extended key table is tried next.
            if (keyVal == 0) {
                int xkeyVal = 0;
                for (int j = 0; j < ClipParser.extendedKeyNames.length; ++j) {
                    if (ClipParser.extendedKeyNames[j].equals(key)) {
                        xkeyVal = ClipParser.extendedKeyCodes[j];
                        break;
                    }
                }
                if (xkeyVal != 0) {
                    key = String.valueOf(xkeyVal);
                }
            }
            else {
                key = String.valueOf(keyVal);
            }
        }
        return event + ':' + key;
    }

    /**
     * Builds the handler key for a runtime event in the same form normalizeEventKey produces, so a
     * registered handler is found by string lookup; touch events have an empty key part, and
     * events of other classes give null.
     */
    public static String eventName(final Event event) {
        if (event instanceof KeyEvent) {
            return keyEventName(((KeyEvent)event).type, ((KeyEvent)event).keyCode);
        }
        if (event instanceof TouchEvent) {
            final int type = ((TouchEvent)event).type;
            String name = null;
            if (type == 1) {
                name = ClipParser.eventPointerDown;
            }
            else if (type == 2) {
                name = ClipParser.eventPointerUp;
            }
            return name + ':';
        }
        return null;
    }

    /**
     * Types 1 and 3 both map to keydown and 2 to keyup, followed by the numeric key code: type 2
     * with code 53 gives "keyup:53".
     */
    public static String keyEventName(final int type, final int keyCode) {
        String name = null;
        if (type != 1 && type != 3) {
            if (type == 2) {
                name = ClipParser.eventKeyUp;
            }
        }
        else {
            name = ClipParser.eventKeyDown;
        }
        return name + ':' + keyCode;
    }

    /**
     * Resolves a key name to its code, trying the game-action table first and then the extended
     * key table; an unknown name returns 0.
     */
    public static int keyCode(final String name) {
        int keyVal = 0;
        for (int i = 0; i < ClipParser.keyNames.length; ++i) {
            if (ClipParser.keyNames[i].equals(name)) {
                keyVal = ClipParser.keyCodes[i];
                break;
            }
        }
        if (keyVal == 0) {
            for (int j = 0; j < ClipParser.extendedKeyNames.length; ++j) {
                if (ClipParser.extendedKeyNames[j].equals(name)) {
                    return ClipParser.extendedKeyCodes[j];
                }
            }
            return keyVal;
        }
        return keyVal;
    }

    static {
        ClipParser.keyNames = new String[] { "up", "right", "down", "left", "fire", "game_a", "game_b", "game_c", "game_d" };
        ClipParser.keyCodes = new int[] { Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.FIRE, Canvas.GAME_A, Canvas.GAME_B, Canvas.GAME_C, Canvas.GAME_D };
        ClipParser.extendedKeyNames = new String[] { "num0", "num1", "num2", "num3", "num4", "num5", "num6", "num7", "num8", "num9", "pound", "star", "sk_left", "sk_right", "cancel", "back", "clear", "menu" };
        ClipParser.extendedKeyCodes = new int[] { Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_POUND, Canvas.KEY_STAR, KeyCodes.SOFT_LEFT, KeyCodes.SOFT_RIGHT, KeyCodes.CANCEL, KeyCodes.BACK, KeyCodes.CLEAR, KeyCodes.MENU };
        ClipParser.eventKeyDown = "keydown";
        ClipParser.eventKeyUp = "keyup";
        ClipParser.eventPointerDown = "pointerdown";
        ClipParser.eventPointerUp = "pointerup";
        // Horizontal and vertical words share the codes 0, 1 and 2, and parseAlignment accepts any
        // of them in either position of translate.
        ClipParser.alignNames = new String[] { "left", "center", "right", "top", "middle", "bottom" };
        ClipParser.alignValues = new int[] { 0, 1, 2, 0, 1, 2 };
        ClipParser.tweenNames = new String[] { "linear", "ease-in-quad", "ease-in-cubic", "ease-in-quart", "ease-in-quint", "ease-out-quad", "ease-out-cubic", "ease-out-quart", "ease-out-quint", "ease-inout-quad", "ease-inout-cubic", "ease-inout-quart", "ease-inout-quint" };
        // Tween codes are index plus one, so 0 stays free for the no-match case in parseKeyFrame.
        ClipParser.tweenValues = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
        ClipParser.filterNames = new String[] { "grayscale", "sepia" };
        ClipParser.filterValues = new int[] { 1, 2 };
        // Drag mode codes fit in the low two bits, leaving 0x4 free for the inside flag set in
        // parseClipElement.
        ClipParser.dragModeNames = new String[] { "none", "horizontal", "vertical", "free" };
        ClipParser.dragModeValues = new byte[] { 0, 1, 2, 3 };
    }
}
