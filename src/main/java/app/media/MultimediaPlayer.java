package app.media;

import com.syravik.micro.mmc.ClipLoader;
import com.syravik.micro.mmc.MMClientMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Canvas principal de la aplicación que controla el ciclo de vida general, la 
 * carga de documentos, los navegadores, la interacción con el usuario y los
 * diversos callbacks a HttpListener. Este es el centro neurálgico del cliente.
 */
public final class MultimediaPlayer extends GameCanvas implements Runnable, HttpListener {

    /*
     * Lista de documentos que se usan como alias para las primeras pantalla del
     * ciclo de vida de la aplicación
     */
    private static String[][] documentAliases = new String[][] {
        {"intro", "resource:///intro.mcd"},
        {"end", "resource:///end.mcd"},
        {"exit_confirm", "resource:///exit_confirm.mcd"},
        {"not_found", "resource:///not_found.mcd"},
        {"not_available", "resource:///not_available.mcd"},
        {"content_error", "resource:///content_error.mcd"},
        {"comm_reject", "resource:///comm_reject.mcd"},
        {"comm_error1", "resource:///comm_error1.mcd"},
        {"comm_error2", "resource:///comm_error2.mcd"},
        {"comm_error3", "resource:///comm_error3.mcd"},
        {"sys_error", "resource:///sys_error.mcd"},
    };

    /**
     * ¿Cuántos documentos habilitados en historia es posible tener? 
     * un típico valor para este método es 2, lo que significa en terminos sencillos
     * que es posible tener el documento previo  y el documento actual.
     */
    private static int maxDocLayers = 2;
 
    /**
     * Factor de escala del reproductor y sus pantallas (desde su tamaño nominal).
     */
    public static float scaleFactor;

    public MMClientMIDlet midlet;
    private ClipLoader clipLoader;
    public BaseController controller;

    /** Manejador de las acciones de audio */
    private AudioCommandHandler audioHandler;

    /** Configuración del reproductor */
    private AppConfig settings = AppConfig.getInstance();

    /** Pila de documentos */
    private ListItem rootNode; // Base node
    private ListItem currentNode; // El node activo

    /** Menú SoftKey en uso */
    private DocumentView softMenu;
    private DocumentView loadingDocument;

    /** Apariencia */
    private int backgroundColor;
    private Image backgroundImage;
    private int frameRate = 24;

    /** Buffer gráfico de la pantalla y sus opciones de volcado */
    private GraphicsContext screenBuffer = new GraphicsContext();
    private boolean useOffScreenBuffer = false;
    private boolean needsFlush = false;
    private boolean partialFlush = true;
    private boolean mergeFlush = false;
    private boolean avoidDuplicateKeys = false;
    
    public String currentUrl; // URL actual
    private Vector dirtyAreas;
    private Vector eventQueue;

    /**
     * Historial de navegación.
     */
    private Stack history;
    private HistoryEntry restoredEntry;

    /** Pantallas */
    private Transition transition;
    private SplashScreen splashScreen;

    /** Estado del Application UI Manager */
    private boolean readyFlag = false;
    private boolean started = false;
    private boolean resetPending = false;
    private boolean paused = false;
    private boolean repaintPending = false;
    private boolean navigatingBack = false;
    private boolean exiting = false;
    private boolean running;
    private boolean updatesEnabled = true;

    /** Ejecución del Application UI Manager (threading) */
    private Thread mainThread;
    private Boolean startLock = new Boolean(true);
    private Boolean stateLock = new Boolean(true);

    /**
     * Requerimiento en progreso.
     */
    private LoadTask pendingRequest;
    /**
     * Hilo que vigila la inactividad del usuario.
     */
    private Thread timerThread;

    /**
     * Documentos de error por código
     */
    private Hashtable errorDocuments;

    /** Receptor del avance de la precarga */
    private PrefetchListener prefetchListener;

    /** variables globales */
    private Hashtable attributes = new Hashtable();

    /**
     * Opciones de memoria y de conexión.
     */
    private boolean captureLayers = true;
    private boolean freeDocsOnLoad = false;
    private boolean disableLoadingDocument = false;
    public static boolean freeBitmapFonts = false;
    private int maxConnectAttempts = 2;
    /**
     * The defaults are 30 minutes (1,800,000 ms) of maximum inactivity and 1 minute (60,000 ms) of
     * minimum. Both can be read through the static getters.
     */
    private long maxInactivityTime = 1000 * 60 * 30;
    private long minInactivityTime = 1000 * 60;
    private boolean recoverNavState = false;

    public boolean isTouchScreen = false;
    private boolean useUpdateAreas = true;

    public String homeUrl = null;

    private int connectErrorCount = 0;

    private long lastInputTime, lastKeyTime, lastPointerTime;
    private TouchEvent lastPointerEvent;

    /**
     * Variables para la corrección de la rotación del canvas.
     */
    private Image rotationBuffer;
    private boolean rotated = false;
    private boolean navKeysRotated = false;
    private boolean canvasRotationBugFix = false;

    private boolean overrideSize = false;
    private int fullWidth = -1;
    private int fullHeight = -1;

    /** Nombre en las llaves de navegación */
    private static String navKeyNames[] = {
        "up", "right", "down", "left", "fire"
    };

    /**
     * Inicializar las variables del reproductor y lanzar el hilo
     * de inicialización.
     */

    public MultimediaPlayer(MMClientMIDlet midlet) {
        // Passing false keeps key events coming to keyPressed, keyReleased and keyRepeated, which
        // feed the event queue.
        super(false);
	
	this.midlet = midlet;
        clipLoader = new ClipLoader(this);
        history = new Stack();
        dirtyAreas = new Vector();
        eventQueue = new Vector();

        setFullScreenMode(true);

        // se guardan las dimensiones tras pasar a pantalla completa
        fullWidth = super.getWidth();
        fullHeight = super.getHeight();
        // The size is overridden only after it has been captured in full-screen mode. Earlier
        // getWidth and getHeight calls go to the platform.
        overrideSize = true;

        applySettings();

        // The rotation buffer always has portrait shape. On a landscape screen the width and
        // height are swapped, so the buffer can be drawn turned by TRANS_ROT270.
        if (canvasRotationBugFix) {
            int width = getWidth();
            int height = getHeight();

            if (width > height) {
                rotationBuffer = Image.createImage(height, width);
                rotated = true;
                navKeysRotated = true;
            }
            else {
                rotationBuffer = Image.createImage(width, height);
            }
        }

        // INITIALIZATION

        InitThread initThread = new InitThread(this);
        initThread.start();
    }

    /**
     * Asigna las opciones de la aplicación  player to the current settings.
     */
    private void applySettings() {
        if (settings.containsKey("player.backgroundColor")) {
            String color = settings.getProperty("player.backgroundColor");
            backgroundColor = StyleParser.parse(color);
        }

        if (settings.containsKey("player.backgroundImage")) {
            String filename = settings.getProperty("player.backgroundImage");

            try {
                backgroundImage = Image.createImage(filename);
            }
            catch (IOException e) {
                throw new IllegalStateException("Error I/O cargando imagen de fondo: " + filename + ", error: " + e);
            }

        }

        // player.defaultFPS must be positive, because the main loop divides 1000 by it.
        if (settings.containsKey("player.defaultFPS")) frameRate = settings.getInt("player.defaultFPS");

        if (settings.containsKey("player.partialFlushGraphics")) {
            partialFlush = settings.getBoolean("player.partialFlushGraphics");
        }

        if (settings.containsKey("player.mergeFlushGraphics")) {
            mergeFlush = settings.getBoolean("player.mergeFlushGraphics");
        }

        if (settings.containsKey("player.avoidDuplicateKeyEvents")) {
            avoidDuplicateKeys = settings.getBoolean("player.avoidDuplicateKeyEvents");
        }

        if (settings.containsKey("player.captureLayers")) {
            captureLayers = settings.getBoolean("player.captureLayers");
        }

        if (settings.containsKey("player.freeDocsWhenLoad")) {
            freeDocsOnLoad = settings.getBoolean("player.freeDocsWhenLoad");
        }

        if (settings.containsKey("player.disableLoadingDocument")) {
            disableLoadingDocument = settings.getBoolean("player.disableLoadingDocument");
        }

        if (settings.containsKey("player.useCanvasOffScreenBuffer")) {
            useOffScreenBuffer = settings.getBoolean("player.useCanvasOffScreenBuffer");
        }
        else {
            // If not configured, an off-screen buffer is used only when the platform does not
            // double buffer the canvas.
            useOffScreenBuffer = !isDoubleBuffered();
        }

        if (settings.containsKey("player.freeBitmapFonts")) {
            freeBitmapFonts = settings.getBoolean("player.freeBitmapFonts");
        }

        if (settings.containsKey("player.maxInactivityTime")) {
            maxInactivityTime = settings.getLong("player.maxInactivityTime");
        }

        if (settings.containsKey("player.minInactivityTime")) {
            minInactivityTime = settings.getLong("player.minInactivityTime");
        }

        if (settings.containsKey("player.maxConnectAttemps")) {
            maxConnectAttempts = settings.getInt("player.maxConnectAttemps");
        }

        if (settings.containsKey("player.recoverNavState")) {
            recoverNavState = settings.getBoolean("player.recoverNavState");
        }

        if (settings.containsKey("player.isTouchScreen")) {
            isTouchScreen = settings.getBoolean("player.isTouchScreen");
        }

        if (settings.containsKey("player.useUpdateAreas")) {
            useUpdateAreas = settings.getBoolean("player.useUpdateAreas");
        }

        if (settings.containsKey("player.canvasRotationBugFix")) {
            canvasRotationBugFix = settings.getBoolean("player.canvasRotationBugFix");
        }

        if (settings.containsKey("player.navigationKeysRotation")) {
            navKeysRotated = settings.getBoolean("player.navigationKeysRotation");
        }

        scaleFactor = (float)settings.getFloat("player.scaleFactor", 1.0);

        if (settings.containsKey("player.maxDocLayers")) {
           // maxDocLayers is static, so this setting applies to every player instance.
           maxDocLayers = settings.getInt("player.maxDocLayers");
        }

        // inicialización de URL
        homeUrl = midlet.homeUrl;

        // A home URL from the MIDlet takes priority over player.homeURL.
        if (homeUrl == null && settings.containsKey("player.homeURL")) {
          homeUrl = settings.getProperty("player.homeURL");
        }

        // la URL de logging se lee pero no se utiliza
        if (settings.containsKey("player.loggingURL")) {
          settings.getProperty("player.loggingURL");
        }

        // cargar documentos para mostrar errores
        String key = "player.errorDoc";
        int keyLength = key.length();
        errorDocuments = new Hashtable();
        Enumeration keys = settings.keys();

        while (keys.hasMoreElements()) {
          String code;
          key = (String)keys.nextElement();

          if (key.startsWith("player.errorDoc")) {
            // The text after the prefix is the key. Example: player.errorDoc404 is stored under
            // "404", which handleResponse looks up with String.valueOf(responseCode).
            code = key.substring(keyLength);
            String url = settings.getProperty(key);

            if (code == null || url == null) continue;
            errorDocuments.put(code, url);
          }
        }
    }

    /**
     * Muestra el reproductor en el display, presenta la pantalla de inicio y
     * arranca el hilo principal.
     */
    public final void start(Display display) {
        display.setCurrent(this);

        // Si el reproductor ya estaba iniciado solo se fuerza un repintado completo
        if (started) {
            markFullRepaint();

            return;
        }

        splashScreen = SplashScreen.create(this);
        splashScreen.show();

        getWidth();
        getHeight();

        // Inicializar el thread de la aplicación
        if (!started) {
            if (mainThread == null || !mainThread.isAlive()) {
                mainThread = new Thread(this, "PLAYER_MAIN");
                mainThread.setPriority(Thread.NORM_PRIORITY);
                mainThread.start();
            }

            started = true;
        }
    }

    /**
     * MIDP 2 hook to adjust the component's width and height.
     */
    public final void sizeChanged(int width, int height) {
        // Keep the larger of the reported and current sizes. A smaller report, for example while a
        // system bar is shown, does not shrink the layout.
        fullWidth = super.getWidth();
        fullHeight = super.getHeight();

        fullWidth = Math.max(width, fullWidth);
        fullHeight = Math.max(height, fullHeight);

        // A width greater than the height means landscape. The buffered frame is redrawn at once
        // in the new orientation and flushed.
        if (canvasRotationBugFix) {
            if (width > height) {
                rotated = true;
            }
            else {
                rotated = false;
            }

            navKeysRotated = rotated;
            Graphics g = getGraphics();

            if (rotationBuffer != null) {
                if (rotated) {
                    g.drawRegion(rotationBuffer, 0, 0, rotationBuffer.getWidth(),
                        rotationBuffer.getHeight(), Sprite.TRANS_ROT270, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                else {
                    g.drawImage(rotationBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
            }

            flushGraphics();
        }
    }

    public final int getHeight() {
        if (!overrideSize) {
            return super.getHeight();
        }

        // While rotated, width and height are swapped so documents always lay out in portrait.
        return rotated ? fullWidth : fullHeight;
    }

    public final int getWidth() {
        if (!overrideSize) {
            return super.getWidth();
        }

        return rotated ? fullHeight : fullWidth;
    }

    /**
     * Rutina principal de pintado de la aplicación.
     */
    public final void paint(Graphics g) {
        Graphics saved = null;

        try {
            Graphics vg = g;

            // With the rotation fix, every layer draws into rotationBuffer. The buffer is then
            // copied to the screen, rotated when the display is landscape. The previous buffer
            // Graphics is kept so the finally block can put it back.
            if (canvasRotationBugFix) {
                saved = screenBuffer.graphics;
                screenBuffer.setGraphics(rotationBuffer.getGraphics());
                vg = rotationBuffer.getGraphics();
            }

            if (splashScreen != null) {
                splashScreen.paint(vg);
            }
            else if (started) {
                // Without an off-screen buffer or a rotation buffer, draw straight into the
                // Graphics passed to paint.
                if (!useOffScreenBuffer && !canvasRotationBugFix) {
                    screenBuffer.setGraphics(g);
                }

                synchronized (stateLock) {
                    // ¿Debe ser pintado enteramente el repinte?
                    if (!useUpdateAreas || (repaintPending || transition != null)) {
                        GraphicsContext buffer = screenBuffer;

                        if (currentNode.isValid()) {
                            if (transition == null) {
                                paintDocuments(buffer);
                            }
                            else {
                                transition.paint(buffer.graphics);
                            }

                            softMenu.paint(buffer);

                            if (resetPending && !disableLoadingDocument) {
                                loadingDocument.paint(buffer);
                            }

                            if (needsFlush) {
                                flushGraphics();
                            }

                            // repaintPending is cleared only when a valid document was painted.
                            // Until then every frame keeps taking the full-repaint path.
                            repaintPending = false;
                        }
                    }
                    else {
                        GraphicsContext buffer = screenBuffer;

                        // Obtener el arreglo para las partes modificadas y vaciar el vector
                        Rect[] areas = null;

                        // Take a snapshot of the dirty areas and empty the list under its lock.
                        // Areas added while this frame paints are kept for the next frame.
                        synchronized (dirtyAreas) {
                            int size = dirtyAreas.size();

                            if(size > 0) {
                                areas = new Rect[size];
                                dirtyAreas.copyInto(areas);
                            }

                            dirtyAreas.removeAllElements();
                        }

                        if(areas != null) {
                            // Guardar el recorte actual del buffer
                            int clipX = buffer.getClipX();
                            int clipY = buffer.getClipY();
                            int clipW = buffer.graphics.getClipWidth();
                            int clipH = buffer.graphics.getClipHeight();

                            // Rectángulo que acumula las áreas a volcar
                            Rect flushRect = null;
                            // When partial flushing is merged, all dirty areas are joined into one
                            // rectangle and flushed once after the loop. Otherwise each area is
                            // flushed on its own.
                            if (partialFlush && mergeFlush) {
                                flushRect = new Rect();
                            }

                            for(int i = 0; i < areas.length; i++) {
                                // Establecer el recorte en el buffer a un área modificada
                                buffer.setClip(areas[i].x, areas[i].y, areas[i].width, areas[i].height);

                                if (currentNode.isValid()) {
                                    Rect area = areas[i];

                                    // Walk down through next, towards older documents, to find the
                                    // newest layer that has a captured image. Everything under
                                    // that image is already baked into it, so painting starts
                                    // there.
                                    ListItem node = currentNode;
                                    while (node != null && node.image == null) {
                                        node = node.next;
                                    }

                                    if (node == null) {
                                        buffer.setColor(backgroundColor);
                                        buffer.fillRect(area.x, area.y, area.width, area.height);

                                        if (backgroundImage != null) {
                                            int w = getWidth(), h = getHeight();
                                            int bw = backgroundImage.getWidth();
                                            int bh = backgroundImage.getHeight();
                                            // Centre the background image. With a 240 px screen
                                            // and a 200 px image, x = (240 - 200) / 2 = 20. An
                                            // image larger than the screen gives a negative
                                            // offset.
                                            int x = (w - bw) / 2;
                                            int y = (h - bh) / 2;

                                            // Intersect into a copy so the dirty area keeps its
                                            // bounds for the layers painted after the background.
                                            Rect r = Rect.intersectInto(x, y, bw, bh, (Rect)area.copy());

                                            if (r.width > 0 && r.height > 0) {
                                                // r.x - x and r.y - y turn screen coordinates into
                                                // coordinates inside the image. Example: with x = 20
                                                // and r.x = 50, copying starts at column 30 of the
                                                // image.
                                                buffer.drawRegion(backgroundImage,
                                                    r.x - x, r.y - y, r.width, r.height, 0,
                                                    r.x, r.y, Graphics.TOP|Graphics.LEFT);
                                            }
                                        }

                                        // No layer has an image, so paint the background first and
                                        // then every layer from the root up.
                                        node = rootNode;
                                    }

                                    // Renderizar los estados actuales
                                    while (node != null) {
                                        // Captures are full-screen images, so source and
                                        // destination use the same coordinates. Only the dirty
                                        // rectangle is copied.
                                        if (node.image != null) {
                                            buffer.drawRegion(node.image, area.x, area.y, area.width, area.height,
                                                0, area.x, area.y,
                                                Graphics.TOP|Graphics.LEFT);
                                        }
                                        else if (!node.model.isDisposed()) {
                                            node.model.paintArea(buffer, area);
                                        }

                                        // parent points to the layer stacked above, so this paints
                                        // bottom to top and ends at currentNode. Example: root A
                                        // at depth 0 with overlay B at depth 1 gives B.next == A
                                        // and A.parent == B.
                                        node = node.parent;
                                    }
                                }

                                softMenu.paintArea(buffer, areas[i]);

                                if (resetPending && !disableLoadingDocument) {
                                    loadingDocument.paintArea(buffer, areas[i]);
                                }

                                // Volcar o acumular el área
                                if(needsFlush && partialFlush) {
                                    if(mergeFlush) {
                                        flushRect.union(areas[i]);
                                    }
                                    else {
                                        flushGraphics(areas[i].x, areas[i].y, areas[i].width, areas[i].height);
                                    }
                                }
                            }

                            // Volcar el contenido acumulado del buffer
                            if(needsFlush) {
                                if(!partialFlush) {
                                    flushGraphics();
                                }
                                else if(mergeFlush) {
                                    flushGraphics(flushRect.x, flushRect.y, flushRect.width, flushRect.height);
                                }
                            }

                            // Restore clipping region on the buffer
                            buffer.setClip(clipX, clipY, clipW, clipH);
                        }
                    }
                }
            }

            // Copy the rotation buffer to the screen. In landscape the buffer has portrait shape
            // and is drawn turned by TRANS_ROT270.
            if (canvasRotationBugFix) {
                if (rotated) {
                    g.drawRegion(rotationBuffer, 0, 0, rotationBuffer.getWidth(),
                        rotationBuffer.getHeight(), Sprite.TRANS_ROT270, 0, 0, Graphics.TOP|Graphics.LEFT);
                }
                else {
                    g.drawImage(rotationBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
                }
            }
        }
        catch (Throwable e) {
        }
        finally {
            // Always put the original buffer Graphics back, even when painting failed. Any
            // Throwable thrown while painting is ignored, and the frame is simply drawn again on
            // the next cycle.
            if (canvasRotationBugFix) {
                screenBuffer.setGraphics(saved);
            }
        }
    }

    /**
     * Pintar la pila completa de documentos, desde el primer documento con imagen
     * capturada (o el fondo y la raíz si no hay ninguno) hasta el documento actual.
     */
    private void paintDocuments(GraphicsContext g) {

        // Buscar el primer documento con imagen capturada
        ListItem node = currentNode;
        while (node != null && node.image == null) {
            node = node.next;
        }

        if (node == null) {
            // Renderizar el fondo del documento
            paintBackground(g);
            node = rootNode;
        }

        // Renderizar el documento de pintado de capas

        while (node != null) {
            if (node.image != null) {
                g.drawImage(node.image, 0, 0, Graphics.TOP|Graphics.LEFT);
            }
            else if (!node.model.isDisposed()) {
                node.model.paint(g);
            }

            node = node.parent;
        }
    }

    /**
     * Renderizar el fondo de imagen
     */
    private void paintBackground(GraphicsContext g) {
        int w = getWidth(), h = getHeight();

        g.setColor(backgroundColor);
        g.fillRect(0, 0, w, h);

        if (backgroundImage != null) {
            int x = (w - backgroundImage.getWidth()) / 2;
            int y = (h - backgroundImage.getHeight()) / 2;

            g.drawImage(backgroundImage, x, y, Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * Captura una imagen de la presentación actual, o del fondo si no hay documento.
     * Si la captura de capas está inhabilitada devuelve null.
     */
    private Image captureScreen() {
        // Returns null when layer capture is off. Callers then freeze the layer without an image.
        if (captureLayers) {
            Image img = Image.createImage(getWidth(), getHeight());
            GraphicsContext g = new GraphicsContext(img.getGraphics());

            if (currentNode == null) {
                paintBackground(g);
            }
            else {
                paintDocuments(g);
            }

            // The temporary context lets go of the image Graphics once the capture is painted.
            g.graphics = null;
            return img;
        }

        return null;
    }

    /**
     * Actualizar el cronómetro de los documentos. La actualización del documento en
     * el proceso puede ser mutada usando el método {@link #disableUpdates()}.
     */

    private void updateDocuments() {
        if (transition == null) {
            if (updatesEnabled) {
                ListItem node = currentNode;

                // Timers run from the top layer downwards and stop at the first frozen layer.
                // Layers shown only as captured images do not update.
                while (node != null && !node.frozen) {
                    try {
                        if (node.model.loaded) {
                            node.model.tickTimers();
                        }
                    }
                    catch (NullPointerException e) {}

                    node = node.next;
                }
            }
        }
        else {
            transition.step();

            if (transition.isFinished()) {
                transition.dispose();
                transition = null;

                // When a transition ends the document becomes active, unless the player is paused.
                if (!paused) {
                    activateDocument();
                }

                // Se fuerza el renderizado, incluida la capa de documentos
                markFullRepaint();
            }
        }

        // actualizar el documento de carga

        if (resetPending && !disableLoadingDocument) {
            loadingDocument.tickTimers();
        }

        // actualizar el menú soft

        softMenu.tickTimers();
    }

    /**
     * Habilida la actualización de documentos en el ciclo.
     */
    public final void enableUpdates() {
        updatesEnabled = true;
    }

    /**
     * Deshabilita la actualización de documentos en el ciclo.
     */
    public final void disableUpdates() {
        updatesEnabled = false;
    }

    /**
     * Terminar el thread del reproductor. Al salir del ciclo se ejecuta
     * MMClientMIDlet.exitApp().
     */
    public final void stop() {
        running = false;
    }

    /**
     * Navega al URL indicado reiniciando la pantalla. La carga no tiene lugar
     * hasta que se procesa el evento, por lo que este método regresa enseguida.
     */
    public final void navigate(String url) {
        navigateWithFlags(url, 1);
    }

    /**
     * Navega a un URL con las banderas de navegación indicadas. Cualquier referencia
     * URL puede ser utilizada, incluyendo alias y URL como resource:///.
     */
    public final void navigateWithFlags(String url, int flags) {
        // If we are set to free documents when a new url is loaded
        if (freeDocsOnLoad) flags |= 8;

        Event ev = new LoadEvent(url, -1, flags);
        postEvent(ev);
    }

    /**
     * Programa la carga de un URL con el índice de foco y las banderas indicadas.
     * Si hay una petición en curso se aborta.
     */
    private void loadUrl(String url, int focusIndex, int navFlags) {
        synchronized (stateLock) {
            // este url puede ser un url alias, una url con recurso absoluto o realativo
            url = resolveUrl(url);

            AudioManager.getInstance().releaseAll();

            // Flag 1 is a reset. The current screen is frozen into an image and a full repaint is
            // requested, so the loading document can be drawn over it while the request runs.
            if ((navFlags & 1) != 0) {

                if (!disableLoadingDocument) {
                    captureCurrentImage();
                    markFullRepaint();
                }

                resetPending = true;
            }

            // Only one request is active at a time. A new load aborts the one in progress.
            if (pendingRequest != null && pendingRequest.isActive()) {
                pendingRequest.abort();
                pendingRequest = null;
            }

            // Relative URLs are resolved against the root document's baseUrl if it has one,
            // otherwise against the current URL.
            String baseUrl = currentUrl;

            if (rootNode != null) {
                DocumentView root = rootNode.model;

                if (root != null && root.baseUrl != null) {
                    baseUrl = root.baseUrl;
                }
            }

            url = baseUrl == null ? url : UrlUtils.resolve(url, baseUrl);

            // programar la petición del URL
            if ((navFlags & 4) != 0) {
                // Flag 4 schedules the request without a listener, and the response is handled
                // right here in the same call. This is used for the first screen.
                pendingRequest = clipLoader.newRequest(url);
            }
            else {
                pendingRequest = clipLoader.newRequestWithListener(url, this);
            }


            if(focusIndex != -1) {
                pendingRequest.setParam("focusIndex", new Integer(focusIndex));
            }

            pendingRequest.setParam("modifiers", new Integer(navFlags));
            pendingRequest.schedule();

            // carga inmediata: se procesa la respuesta sin esperar al listener
            if ((navFlags & 4) != 0) {
                handleResponse(pendingRequest);
            }
        }
    }


    /**
     * Muestra un documento recibido, añadiéndolo a la pila de documentos.
     */
    private void showDocument(DocumentView doc, String url, int focusIndex, boolean overlay) {
        synchronized (stateLock) {
            // Eliminar los eventos pendientes, pertenecen al documento anterior
            synchronized (eventQueue) {
                // Events still queued were meant for the document being replaced, so they are
                // discarded.
                eventQueue.removeAllElements();
            }

            String transitionName = null;
            Image oldCapture = null;

            // A forward navigation uses the new document's transition. A back navigation replays
            // the transition of the page being left, run in reverse.
            if(!navigatingBack) {
                transitionName = doc.transition;
            }
            else {
                // .. pero para navegaciones hacia atrás no, usar el antiguo nombre.
                if(currentNode != null) {
                    transitionName = currentNode.model.transition;
                }
            }

            // The old screen is captured before the new document starts. Overlays need it as the
            // frozen layer under them, and transitions need it as the start image.
            if (transitionName != null || overlay) {
                oldCapture = captureCurrentImage();
            }

            doc.setSurface(this);

            try {
                if (canvasRotationBugFix && getWidth() > getHeight()) {
                    rotated = true;
                }

                // Exceptions thrown while the document starts are ignored. The document is still
                // pushed and shown.
                doc.start(focusIndex);
            }
            catch (AppException e) {}

            resetNavKeys();

            // Agregar el módulo antiguo a las historia o salvar para futuras navegaciones

            if (!overlay && !navigatingBack && (currentUrl != null) && !url.equals(currentUrl) &&
                (rootNode != null) && rootNode.model.inHistory)
            {
                // The page being left goes into history only when all of these hold: it is a full
                // navigation (not an overlay or a back navigation), the URL changes, and the root
                // document is marked inHistory.
                history.push(new HistoryEntry(currentUrl, rootNode.model.getFocusIndex()));
            }

            // Agregar el nuevo contenido

            ListItem newNode = new ListItem(this, doc);

            if (currentNode != null) {
                // .. no ponerse infinito
                if (overlay) {
                    // Cap the stack at maxDocLayers layers. Example: with maxDocLayers = 2, an
                    // overlay over a depth-1 overlay first pops that overlay, so the new one takes
                    // depth 1 again. With maxDocLayers = 1 the root itself is popped and
                    // currentNode becomes null.
                    if (currentNode.depth == maxDocLayers - 1) {
                        popNode();
                    }

                    // .. agregar el nuevo documento encima del actual
                    if (currentNode != null) {
                        // Link the new layer on top: currentNode.parent points up to it, and
                        // newNode.next points down to the old layer.
                        currentNode.parent = newNode;
                        newNode.next = currentNode;
                        newNode.depth = currentNode.depth + 1;
                    }
                }
                else {
                    //... o vaciar la pila de nodos
                    while (popNode());
                }
            }

            // Configurar el nuevo nodo, es decir currentNode..
            currentNode = newNode;

            // rootNode is null when the stack is empty, either at first load or after every node
            // was popped.
            if (rootNode == null) {
                rootNode = currentNode;
            }

            if (!overlay) {
                currentUrl = url;
            }

            // A transition runs only when a capture exists. If layer capture is off, captureScreen
            // gives null and the page switches without animation.
            if (transitionName != null && oldCapture != null) {
                startTransition(transitionName, oldCapture, captureScreen(), navigatingBack);
            }
            else {
                markFullRepaint();
            }

            // Resetear los indicadores cargados

            navigatingBack = false;

            // After a reset load the document is activated here, unless a transition is running or
            // the player is paused. In that case activation waits for the transition to end or for
            // resumeDocument.
            if (resetPending) {
                resetPending = false;

                if (transition == null && !paused) {
                    activateDocument();
                }

                if (!disableLoadingDocument) {
                    markFullRepaint();
                }
            }
            else if (!freeDocsOnLoad && transition == null && !paused) {
                // Without a reset, the document is activated here only when documents are not
                // freed on load.
                activateDocument();
            }

            // Ejecutar la instrucción onload

            if (doc.onLoadScript != null) {
                try {
                    ActionEvaluator.evaluate(doc.onLoadScript, doc);
                }
                catch (AppException e) {}
            }

            // Liberar las fuentes de mapa de bits que ya no se usan
            if (freeBitmapFonts) {
                Resource r;

                for (Enumeration e = doc.library.components.elements(); e.hasMoreElements(); ) {
                    r = (Resource)e.nextElement();

                    // Only fonts marked free and not registered are unloaded. They are also
                    // removed from the document's library.
                    if (r instanceof FontResource && ((FontResource)r).free && !((FontResource)r).register) {
                        doc.library.components.remove(r.basePath);
                        r.loaded = false;
                        r.unload();
                    }
                }

                System.gc();
            }
        }
    }

    /**
     * Captura la imagen del documento actual y la asigna al nodo actual,
     * marcándolo como congelado.
     */
    private Image captureCurrentImage() {
        Image image = null;

        // An existing capture is reused. Freezing the layer stops its timers and its input until
        // activateDocument.
        if (currentNode != null) {
            if (currentNode.image == null) {
                currentNode.image = captureScreen();
            }

            image = currentNode.image;
            currentNode.frozen = true;
        }

        resetNavKeys();

        return image;
    }

    /**
     * Activa el documento actual, liberando su imagen capturada y estableciendo
     * sus teclas de navegación.
     */
    private void activateDocument() {
        // Activation drops the captured image, so the live document is painted again.
        if (currentNode != null && currentNode.frozen) {
            currentNode.image = null;
            currentNode.frozen = false;
        }

        // Establecer las teclas de navegación
        DocumentView doc = currentNode.model;

        if (doc != null) {
            // Nav keys stored by setNavKeys are shown again each time the document becomes active.
            String[] keys = (String[])doc.getProperty("navKeys");

            if (keys != null) {
                setNavKeys(keys, null);
            }
        }

        try {
            currentNode.model.focusBack(true);
        }
        catch (ActionException e) {}
    }

    /**
     * Congela el documento actual capturando su imagen y pasa el foco
     * al menú soft.
     */
    final void pauseDocument() {
        // Pausing freezes the current screen into an image, so the soft menu can take over input.
        if(currentNode.isValid()) {
            captureCurrentImage();
        }

        paused = true;
    }

    /**
     * Devuelve el foco al documento actual y lo reactiva.
     */
    final void resumeDocument() {
        try {
            paused = false;

            if(currentNode.isValid()) {
                if (transition == null && !resetPending) {
                    activateDocument();
                }

                markFullRepaint();
            }
        }
        catch (NullPointerException e) {}
    }

    /**
     * Deshabilita las teclas de navegación del menú soft.
     */
    private void resetNavKeys() {
        for (int i = 0; i < navKeyNames.length; i++) {
            Widget w = softMenu.findNode("navKey_" + navKeyNames[i]);

            if (w != null) {
                w.shown = false;
            }
        }
    }

    /**
     * Activa las teclas de navegación definidas por tecla en el vector del argumento.
     */
    final void setNavKeys(String[] keys, DocumentView doc) {
        for (int i = 0; i < navKeyNames.length; i++) {
            Widget w = softMenu.findNode("navKey_" + navKeyNames[i]);

            if (w != null) {
                if (ArrayUtil.indexOf(navKeyNames[i], keys) == -1) {
                    w.shown = false;
                }
                else {
                    w.shown = true;
                }
            }
        }

        if (doc != null) {
            // The keys are stored on the document so activateDocument can show them again later.
            doc.setProperty("navKeys", keys);
        }

        markFullRepaint();
    }

    /**
     * Elimina el documento actual de la pila y lo detiene.
     */

    private boolean popNode() {
        // Removes the top layer and moves down to the one under it. Returns false only when the
        // stack is already empty, which is what stops the loop in showDocument.
        if (currentNode != null) {
            ListItem node = currentNode;

            currentNode = currentNode.next;
            node.image = null;
            node.model.reset();
            node.model = null;
            node.frozen = false;
            Runtime.getRuntime().gc();

            node.parent = null;
            node.next = null;

            // Popping the last layer also clears rootNode. Otherwise the new top has nothing above
            // it.
            if (currentNode == null) {
                rootNode = null;
            }
            else {
                currentNode.parent = null;
            }

            return true;
        }

        return false;
    }

    private DocumentView getActiveDocument() {
        // While paused, input goes to the soft menu. A frozen layer receives no input at all.
        if (paused) return softMenu;
        if (currentNode != null && !currentNode.frozen) return currentNode.model;

        return null;
    }

    public final DocumentView getRootDocument() {
        return rootNode == null ? null : rootNode.model;
    }

    public final DocumentView getCurrentDocument() {
        return currentNode == null ? null : currentNode.model;
    }

    public final DocumentView getPreviousDocument() {
        return (currentNode == null || currentNode.next == null)
            ? null : currentNode.next.model;
    }

    /**
     * Inicia la transición de carga entre la imagen anterior y la nueva.
     */
    private void startTransition(String name, Image oldScreen, Image newScreen, boolean reverse) {
        Transition trans = Transition.create(name);
        trans.setOldScreen(oldScreen);
        trans.setNewScreen(newScreen);

        if (reverse) {
            trans.reverse();
        }

        // The new transition takes over from the next frame. updateDocuments steps it instead of
        // running document timers.
        trans.reset();
        transition = trans;
    }

    /**
     * Agrega el evento 'dirty' o sucio al área de repintado.
     */
    public final void addDirtyArea(Rect area) {
        // Dirty areas are skipped when update areas are off, because every frame is then painted
        // in full.
        if(!useUpdateAreas) return;

        if (area != null && !area.isEmpty()) {
            synchronized (dirtyAreas) {
                int i = 0;

                // Incluye el cuadrado en un área existente que lo intersecte
                for (Enumeration e = dirtyAreas.elements(); e.hasMoreElements(); i++) {
                    Rect tArea = (Rect)e.nextElement();

                    // An area is merged into the first area it intersects. Example: [0,0,10,10]
                    // plus [5,5,10,10] becomes [0,0,15,15]. The merged result is not checked
                    // against the other areas.
                    if (tArea.intersects(area)) {
                        tArea.union(area);
                        break;
                    }
                }

                // Si no se ha unido a ninguna, se agrega como nueva área
                if (i == dirtyAreas.size()) {
                    // No area matched, so the Rect object passed in is stored as it is. A later
                    // union may enlarge it.
                    dirtyAreas.addElement(area);
                }
            }
        }
    }

    /**
     * Solicitar la actualización del área de visualización en el widget.
     */
    public final void invalidate(Widget w) {
        addDirtyArea(w.getClipBounds());
    }

    /**
     * Solicita un repintado completo de todos los documentos, incluido el fondo.
     */
    public final void markFullRepaint() {
        // A full repaint paints everything anyway, so the pending dirty areas are no longer
        // needed.
        repaintPending = true;
        dirtyAreas.removeAllElements();
    }

    /** Recarga el documento actual. */
    final void reload() {
        if (currentUrl != null) {
            try
        	{
        	    // The current URL is looked up in the cache before it is loaded again with a
        	    // reset.
        	    CacheManager cacheManager = CacheManager.getInstance();
        	    cacheManager.lookup(currentUrl);
        	}
            catch (ChainedException e1) {}

            navigateWithFlags(currentUrl, 1);
        }
    }

    /**
     * Permite regresar al documento anterior de la historia.
     */
    public final void back() {
        goBack(true);
    }

    /**
     * Elimina el historial de la cola.
     */
    public final void clearHistory() {
        history.removeAllElements();
    }

    /**
     * Vacia el historial y navega al URL de inicio.
     */
    public final void goHome() {
        if (homeUrl != null) {
            history.removeAllElements();
            navigateWithFlags(homeUrl, 1);
        }
    }

    /** Regresa a la última entrada del historial. */
    public final void goBack(boolean reset) {
        if (!history.isEmpty()) {
            restoredEntry = (HistoryEntry)history.pop();
            // navigatingBack stops showDocument from pushing the page being left. It also makes
            // the transition run in reverse.
            navigatingBack = true;

            int navFlags = 0;

            if (reset) navFlags |= 1;

            if (freeDocsOnLoad) navFlags |= 8;

            Event ev = new LoadEvent(restoredEntry.url, restoredEntry.focusIndex, navFlags);
            postEvent(ev);
        }
    }

    /**
     * Regresa a la entrada del historial que termine con el destino indicado,
     * o navega a él si no está en el historial.
     */
    public final void navigateTo(String target, boolean reset) {
        target = resolveUrl(target);
        int depSize = -1;
        String dest = target;

        // Buscar el destino en el historial, desde la entrada más reciente
        int size = history.size();

        // Search from the newest entry. The first URL that ends with the target wins, so a short
        // target can match longer URLs.
        for (int i = size - 1; i >= 0; i--) {
            HistoryEntry entry = (HistoryEntry)history.elementAt(i);

            if (entry.url.endsWith(dest)) {
                // Example: for history [a, b, c] where b matches at i = 1, depSize = 3 - 1 = 2. c
                // and then b are popped, and restoredEntry ends as b.
                depSize = size - i;
                break;
            }
        }

        if(depSize > 0) {
            for(int i = 0; i < depSize; i++) {
                restoredEntry = (HistoryEntry)history.pop();
            }

            navigatingBack = true;

            // Cargar el nuevo nodo
            int navFlags = 0;

            if(reset) navFlags |= 1;

            if (freeDocsOnLoad) navFlags |= 8;

            Event ev = new LoadEvent(restoredEntry.url, restoredEntry.focusIndex, navFlags);
            postEvent(ev);
        }
        else {
            // No hay ninguna equivalencia en el historial, usar el url que nos
            // ha llegado
            int navFlags = 0;

            if (reset) navFlags |= 1;

            // A target not found in history is loaded as a new page, with no focus index. Flag 8
            // is not added here.
            Event ev = new LoadEvent(target, -1, navFlags);
            postEvent(ev);
        }
    }

    /** Muestra el documento de salida (o de confirmación), o cierra el MIDlet si ya se está saliendo. */
    public final void exit(boolean confirm, int navFlags) {
        // Exiting takes two steps: the first call shows the end (or confirmation) document, and a
        // later call, or one made while on end.mcd, closes the MIDlet.
        if (!exiting && (currentUrl == null || !currentUrl.equals("resource:///end.mcd"))) {
            if(confirm) {
                navigateWithFlags("resource:///exit_confirm.mcd", navFlags);
            }
            else {
                navigateWithFlags("resource:///end.mcd", navFlags);
                history.removeAllElements();
                exiting = true;
            }
        }
        else {
            midlet.exitApp();
        }
    }

    /**
     * Guarda el estado del historial de navegación en el RMS.
     *
     * @param timeout tiempo en milisegundos tras el cual el estado expira;
     * 0 indica que el estado no expira.
     */
    public final void saveState(long timeout) {
        // eliminar el Store en el RMS
        String[] stores = RecordStore.listRecordStores();

        // Only one saved state is kept. Any earlier NAV_STATE store is deleted before writing.
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                if ("NAV_STATE".equals(stores[i])) {
                    try {
                        RecordStore.deleteRecordStore(stores[i]);
                    }
                    catch (RecordStoreException e) {}
                }
            }
        }

        // compone el Store como un RMS

        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("NAV_STATE", true);
        }
        catch (RecordStoreException e) {
            return; // No hay RMS
        }

        try {
            // Record layout: an expiry time as a long (0 means it never expires), then one entry
            // per history item from oldest to newest, then the current root document.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);

            // momento de expiración
            out.writeLong(timeout == 0 ? 0 : (System.currentTimeMillis() + timeout));

            // incluir la pila completa con el estado de la historia
            for (Enumeration e = history.elements(); e.hasMoreElements(); ) {
                out.write(((HistoryEntry)e.nextElement()).toBytes());
            }

            // incluye el documento raíz actual si existe
            if (rootNode != null) {
                // The current page is written last. restoreState returns the last entry as the
                // page to open instead of putting it back in history.
                HistoryEntry cr = new HistoryEntry(currentUrl, rootNode.model.getFocusIndex());
                out.write(cr.toBytes());
            }

            out.flush();

            byte[] byteArray = byteOut.toByteArray();
            recordStore.addRecord(byteArray, 0, byteArray.length);

            out.close();
        }
        catch (IOException e) {
        }
        catch (RecordStoreException e) {
        }
        finally {
            try {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreException e) {}
        }
    }

    /**
     * Recupera el estado del historial guardado en el RMS y lo sustituye por el
     * actual. Después de leerlo, el store RMS se elimina.
     *
     * @return la entrada del último documento, o null si no hay estado válido.
     */
    private HistoryEntry restoreState() {
        RecordStore recordStore = null;

        try {
            // A missing store (RecordStoreNotFoundException) simply means there is no saved state.
            recordStore = RecordStore.openRecordStore("NAV_STATE", false);
        }
        catch (RecordStoreNotFoundException e) {
            return null;
        }
        catch (RecordStoreException e) {
            return null;
        }

        try {
            // Se lee el primer registro del store
            RecordEnumeration en = recordStore.enumerateRecords(null, null, false);

            if(!en.hasNextElement()) return null;

            byte[] record = recordStore.getRecord(en.nextRecordId());
            en.destroy();

            // decodifica la lista desde el arreglo
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

            // comprueba la expiración
            long timeout = in.readLong();

            // An expiry of 0 never expires. An expired record is ignored, and null is returned
            // further down.
            if (timeout == 0 || System.currentTimeMillis() <= timeout) {
                // compone los documentos desde la lista RMS
                history.removeAllElements();
                HistoryEntry currentEntry = null;

                // Each entry is read as a UTF string followed by an int. Every entry except the
                // last goes back into history. Example: stored A, B, C restores history [A, B] and
                // returns C.
                while (in.available() > 0) {
                    currentEntry = new HistoryEntry(in.readUTF(), in.readInt());
                    if (in.available() > 0) history.push(currentEntry);
                }

                in.close();

                return currentEntry;
            }
        }
        catch (IOException e) {
            return null;
        }
        catch (RecordStoreException e) {
            return null;
        }
        finally {
            try {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreException e) {}

            // borrar el RMS de la lista
            try {
                // The saved state can be read only once. The store is deleted whether it was
                // valid, expired or empty.
                RecordStore.deleteRecordStore("NAV_STATE");
            }
            catch (RecordStoreException e) {}
        }

        return null;
    }


    /** Convierte un alias de documento en su URL. */
    private String resolveUrl(String url) {
        // Aliases are matched ignoring case. "home" maps to homeUrl, which may be null. Anything
        // else is returned unchanged.
        String name = url.toLowerCase();

        for (int i = 0; i < documentAliases.length; i++) {
            if (name.equals(documentAliases[i][0])) {
                return documentAliases[i][1];
            }
        }

        if ("home".equals(name)) {
            return homeUrl;
        }

        return url;
    }

    public final void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public final Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Precarga en la caché los bloques indicados (separados por '@').
     */
    public final void prefetch(String blocks, boolean wait) {
        // Convert the block ids into String[]
        String[] blockIds = StringUtil.split(blocks, '@');
        CacheManager cacheManager = CacheManager.getInstance();

        if (prefetchListener == null) {
            prefetchListener = new PrefetchListener(this);
        }
        else {
            // One listener is reused. A new prefetch clears any earlier cancellation.
            prefetchListener.cancelled = false;
        }

        cacheManager.setListener(prefetchListener);
        cacheManager.prefetch(blockIds, wait);
    }

    public final void cancelPrefetch() {
        if (prefetchListener != null) {
            prefetchListener.cancelled = true;
        }
    }

    static void clearCache() {
        try {
            CacheManager cacheManager = CacheManager.getInstance();
        	cacheManager.clear();
        }
        catch (ChainedException e) {}
    }

    /**
     * Agregar el evento en la cola.
     */
    public final void postEvent(Event event) {
        synchronized (eventQueue) {
            eventQueue.addElement(event);
        }
    }

    /**
     * Manejar el evento para teclas presionadas, mandando eventos a las periféricos
     */
    private void handleKey(int type, int keyCode) {
        if (navKeysRotated && !KeyCodes.isSoftKey(keyCode)) {
            // Rotar las flechas de navegación según la rotación de la pantalla.

            switch(getGameAction(keyCode)) {
                // The picture is rotated, so the arrow keys are rotated too, to match what the
                // user sees. Soft keys are never remapped.
                case UP: keyCode = getKeyCode(Canvas.RIGHT); break;
                case DOWN: keyCode = getKeyCode(Canvas.LEFT); break;
                case RIGHT: keyCode = getKeyCode(Canvas.DOWN); break;
                case LEFT: keyCode = getKeyCode(Canvas.UP); break;
            }

        }

	// When this option is on, a key event is dropped if an event with the same type and key code
	// is still waiting in the queue.
	if (avoidDuplicateKeys) {
               synchronized (eventQueue) {
                        for (Enumeration e = eventQueue.elements(); e.hasMoreElements(); ) {
                                Object queued = e.nextElement();

                                if (!(queued instanceof KeyEvent)) continue;

                                KeyEvent ke = (KeyEvent)queued;
			       
                                if (ke.type == type && ke.keyCode == keyCode) {
                                        return;
                                }
                        }
        
                        postEvent(new KeyEvent(type, keyCode));
                }
        }
	else {
        	postEvent(new KeyEvent(type, keyCode));
	}
    }

    /**
     * Ejecuta la acción con el código indicado en el documento especificado.
     */
    public final boolean invokeAction(String code, DocumentView doc) {
      return invokeOn(code, doc);
    }

    public static boolean invokeOn(String code, DocumentView doc) {
      boolean used = false;

      try {
        // Exceptions thrown by the action are ignored, and the event then counts as not used.
        used = doc.fireEvent(code);
      }
      catch (AppException ate) {}

      return used;
    }

    /**
     * Procesar la lista de eventos en el orden en que llegaron.
     */
    private void processEvents() {
        // Events run in arrival order while the queue lock is held. Input callbacks calling
        // postEvent wait until the whole batch is processed.
        synchronized (eventQueue) {
            if (eventQueue.size() > 0) {
                // showDocument empties this queue. Any events queued after a LoadDocumentEvent in
                // the same batch are discarded and never handled.
                while (eventQueue.size() > 0) {
                    Event ev = (Event)eventQueue.elementAt(0);
                    eventQueue.removeElementAt(0);

                    if (ev instanceof KeyEvent) {
                        KeyEvent ke = (KeyEvent)ev;
                        boolean handled = false;

                        // las teclas soft se envían primero al menú soft
                        if (ke.keyCode == KeyCodes.SOFT_LEFT ||
                            ke.keyCode == KeyCodes.SOFT_RIGHT ||
                            ke.keyCode == KeyCodes.CLEAR ||
                            ke.keyCode == KeyCodes.BACK ||
                            ke.keyCode == KeyCodes.SOFT_MIDDLE)
                        {
                            // Soft, clear and back keys go to the soft menu first. Only keys the
                            // menu does not use reach the active document.
                            handled = handleKeyEvent(ke, softMenu);
                        }

                        // si el menú soft no la usa, se envía al documento activo

                        DocumentView target = getActiveDocument();

                        // getActiveDocument gives null while the current layer is frozen. Key
                        // events are then dropped unless the soft menu took them.
                        if (!handled && target != null && !target.isDisposed()) {
                            handleKeyEvent(ke, target);
                        }
                    }
                    else if (ev instanceof LoadEvent) {
                        LoadEvent navEvent = (LoadEvent)ev;
                        loadUrl(navEvent.url, navEvent.focusIndex, navEvent.flags);
                    }
                    else if (ev instanceof LoadDocumentEvent) {
                        LoadDocumentEvent navEvent = (LoadDocumentEvent)ev;
                        showDocument(navEvent.document, navEvent.url, navEvent.focusIndex, navEvent.overlay);
                    }
                    else if (ev instanceof ReleaseMemoryEvent) {
                        boolean allDocuments = ((ReleaseMemoryEvent)ev).allDocuments;

                        // Captura el documento actual si es necesario y fuerza a la remociòn de contenido
                        // de memoria.

                        synchronized (stateLock) {
                            if (currentNode != null) {
                                captureCurrentImage();

                                // allDocuments walks from the root upwards through parent and
                                // releases every layer.
                                if (allDocuments) {
                                    ListItem node = rootNode;

                                    do {
                                        node.releaseMemory();
                                        node = node.parent;
                                    } while (node != null);
                                }
                                else {
                                    ListItem node = currentNode;

                                    // Otherwise only layers at depth maxDocLayers - 1 or above are
                                    // released, walking down through next. With maxDocLayers = 2
                                    // that is only the overlay at depth 1.
                                    while (node.depth >= maxDocLayers - 1) {
                                        node.releaseMemory();
                                        node = node.next;
                                    }
                                }

                                Runtime.getRuntime().gc();
                            }
                        }
                    }
                    else if (ev instanceof CloseEvent) {
                        // A close is ignored unless there is an overlay to remove, meaning the
                        // current layer has a layer under it.
                        if (currentNode == null || currentNode.next == null) {
                            continue;
                        }

                        AudioManager.getInstance().releaseAll();

                        String oldTransitionName = currentNode.model.transition;
                        Image oldCapture = null;

                        // The closing animation uses the transition of the document being closed.
                        // It is captured before that document is popped.
                        if (oldTransitionName != null) {
                            oldCapture = captureCurrentImage();
                        }

                        // Quita el nodo activo y activa el anterior
                        popNode();

                        // A document that was disposed while it was under the overlay is rebuilt
                        // with restore. A live one is only reactivated.
                        if (currentNode.model.isDisposed()) {
                            currentNode.restore();
                        }
                        else {
                            activateDocument();
                        }

                        // Despliega el efecto popup para la transición actual
                        if (oldTransitionName != null && oldCapture != null) {
                            startTransition(oldTransitionName, oldCapture, captureScreen(), navigatingBack);
                        }
                        else {
                            markFullRepaint();
                        }
                    }
                    else if (ev instanceof TouchEvent) {
                        TouchEvent te = (TouchEvent)ev;
                        boolean handled = false;

                        // Primero se manda el evento a las teclas softKeys.

                        handled = handlePointerEvent(te, softMenu);

                        // Si el evento no es tomado entonces se manda al documento

                        DocumentView target = getActiveDocument();

                        if (!handled && target != null && !target.isDisposed()) {
                            handlePointerEvent(te, target);
                        }
                    }
                }
            }
        }
    }

    /**
     * Manda un key event a un objetivo document
     */
    private boolean handleKeyEvent(KeyEvent ke, DocumentView target) {
        boolean used = false;

        try {
            switch (ke.type) {
                // Type codes used throughout: 1 is press, 2 is release and 3 is repeat. The
                // pointer events below use 1 for press, 2 for release and 3 for drag.
                case 1: {
                  used = target.forwardKeyPress(ke.keyCode); break;
                }
                case 2: {
                  used = target.forwardKeyUp(ke.keyCode); break;
                }
	        case 3: {
                  used = target.forwardKeyDown(ke.keyCode); break;
                }
            }
        }
        catch (Exception ate) {}

        if (!used) {
          // Primero: la acción asociada al código de la tecla

          used = invokeOn(ClipParser.eventName(ke), target);

          if(!used) {
            // Segundo: la acción asociada a la acción de juego de la tecla

            int gameAction = getGameAction(ke.keyCode);
            // Fallback order: the document's own key handling, then an action named for the key
            // code, then an action named for the game action.
            used = invokeOn(ClipParser.keyEventName(ke.type, gameAction), target);
          }
        }

        return used;
    }

    /**
     * Manda un PointerEvent al objetivo document
     */
    private static boolean handlePointerEvent(TouchEvent te, DocumentView target) {
        boolean used = false;

        try {
            switch (te.type) {
                case 1: {
                  used = target.pressAt(te.posX, te.posY); break;
                }
                case 2: {
                  used = target.releaseAt(te.posX, te.posY); break;
                }
	        case 3: {
                  used = target.dragAt(te.posX, te.posY, te.incX, te.incY); break;
                }
            }
        }
        catch (AppException ate) {}

        if (!used) {
            try {
                String eventName = ClipParser.eventName(te);
                // If no widget used the pointer event, the document is asked to activate whatever
                // sits at that point, under the event's name.
                used = target.activateAt(eventName, te.posX, te.posY);
            }
            catch (AppException ate) {
                ate.printStackTrace();
            }
        }

        return used;
    }

    /** Presionar los eventos KeyCodes y generar eventos */
    protected final void keyPressed(int keyCode) {
        lastInputTime = lastKeyTime = System.currentTimeMillis();
        handleKey(1, keyCode);
    }

    /** Arrastrar los eventos PointerEvent y generar eventos (solo para pantallas sensibles) */
    protected final void pointerDragged(int x, int y) {
        // Se ignoran arrastres separados por menos de 20 ms
        if (System.currentTimeMillis() - lastPointerTime <= 20) return;

        TouchEvent te;
        lastInputTime = lastPointerTime = System.currentTimeMillis();

        // The screen is drawn turned by TRANS_ROT270, so the touch point is turned back: x' =
        // screenHeight - y and y' = x. Example: on a 320x240 display, a press at (10, 30) becomes
        // (210, 10).
        if (rotated) {
            te = new TouchEvent(3, super.getHeight() - y, x, lastPointerEvent);
        }
        else {
            te = new TouchEvent(3, x, y, lastPointerEvent);
        }

        postEvent(te);
        lastPointerEvent = te;
    }

    /** Presionar los eventos PointerEvent y generar eventos (solo para pantallas sensibles) */
    protected final void pointerPressed(int x, int y) {
        TouchEvent te;
        lastInputTime = lastPointerTime = System.currentTimeMillis();

        if (rotated) {
            te = new TouchEvent(1, super.getHeight() - y, x, lastPointerEvent);
        }
        else {
            te = new TouchEvent(1, x, y, lastPointerEvent);
        }

        postEvent(te);
        lastPointerEvent = te;
    }

    /** Liaberar los eventos PointerEvent y generar eventos (solo para pantallas sensibles) */
    protected final void pointerReleased(int x, int y) {
        lastInputTime = lastPointerTime = System.currentTimeMillis();

        if(rotated) {
            postEvent(new TouchEvent(2, super.getHeight() - y, x, lastPointerEvent));
        }
        else {
            postEvent(new TouchEvent(2, x, y, lastPointerEvent));
        }

        // The drag chain ends on release. The next press starts without a previous pointer event.
        lastPointerEvent = null;
    }

    /**
     * Repeticiones de tecla, ignorando la tecla de disparo y las que lleguen
     * con menos de 100 ms de separación.
     * @see #keyPressed
     */

    protected final void keyRepeated(int keyCode) {
        try {
            // Repeats of the fire key are ignored. Keys the platform cannot map are treated as
            // having no game action.
            if (getGameAction(keyCode) == Canvas.FIRE) return;
        }
        catch (IllegalArgumentException e) {
            // ignorar valores desconocidos;
        }

        if (hasRepeatEvents()) {
            // Repeats closer than 100 ms to the last key event are dropped.
            if (System.currentTimeMillis() - lastKeyTime <= 100) return;

            lastInputTime = lastKeyTime = System.currentTimeMillis();
            handleKey(3, keyCode);
        }
    }

    /**
     * Se ejecuta el evento key released
     * @see #keyPressed
     */
    protected final void keyReleased(int keyCode) {
        lastInputTime = lastKeyTime = System.currentTimeMillis();
        handleKey(2, keyCode);
    }

    protected final void hideNotify() {
        super.hideNotify();

        // Hide and show scripts go to the active document, which is the soft menu while paused.
        DocumentView target = getActiveDocument();

        if (target != null && target.onHideScript != null) {
            try {
                ActionEvaluator.evaluate(target.onHideScript, target);
            }
            catch (ActionException e) {}
        }
    }

    protected final void showNotify() {
        super.showNotify();

        DocumentView target = getActiveDocument();

        if (target != null && target.onShowScript != null) {
            try {
                ActionEvaluator.evaluate(target.onShowScript, target);
            }
            catch (ActionException e) {}
        }

        // Returning to the screen always forces a full repaint.
        markFullRepaint();
    }

    /**
     * Procesa la respuesta de una petición de documento, mostrando el documento
     * recibido o el documento de error que corresponda.
     */
    public final void handleResponse(LoadTask request) {
        Object result = null;
        int status = request.getState();
        String url = request.getUri();
        Integer num = (Integer)request.getParam("modifiers");
        int navFlags = (num == null) ? 0 : num.intValue();
        num = (Integer)request.getParam("focusIndex");
        int focusIndex = (num == null) ? -1 : num.intValue();

        // States 3, 4 and 6 are the ones handled here. State 4 carries an error. State 3 always
        // counts as a content error, even if a result exists.
        if (status == 4 || status == 6 || status == 3) {
            if (request.isCompleted() && (result = request.getResult()) != null &&
                result instanceof DocumentView) {

                // Flag 4 means immediate loading: the document is shown on the calling thread.
                // Otherwise it is queued so it is shown from the main loop. Flag 2 makes it an
                // overlay.
                if ((navFlags & 4) == 0) {
                    postEvent(new LoadDocumentEvent((DocumentView)result, url, focusIndex,
                        (navFlags & 2) != 0));
                }
                else {
                    showDocument((DocumentView)result, url, focusIndex,
                        (navFlags & 2) != 0);
                }

                // The request is cancelled once its result has been taken. It is cleared only if
                // it is still the pending one, because a newer load may have replaced it.
                request.cancel();

                if (request == pendingRequest) {
                    pendingRequest = null;
                }

                return;
            }

            Throwable error = null;

            if (status == 4) {
                error = request.getError();

                if (error instanceof LoadException) {
                    LoadException rle = (LoadException)error;
                    if (rle.cause != null) {
                        error = rle.cause;
                    }
                }
            }
            else if (result instanceof DocumentView == false) {
                error = new AppException("Formato de datos incorrecto (tipo: " + request.getContentType() + ")");
            }

            String docUrl;
            boolean isContentError = (error instanceof ContentException) ||
                (error instanceof OutOfMemoryError) || status == 3;

            if (isContentError) {
                if (error instanceof OutOfMemoryError) {
                    // Flag 0x10 marks a request already retried after running out of memory. The
                    // first OutOfMemoryError frees memory, waits 500 ms and retries once. A second
                    // one shows sys_error.
                    if((navFlags & 0x10) == 0) {
                        request.cancel();
                        System.gc();
                        try {
                            Thread.sleep(500);
                        }
                        catch (Exception e1) {}

                        // Se reintenta una sola vez tras liberar memoria
                        postEvent(new LoadEvent(url, focusIndex, navFlags | 0x10));
                        return;
                    }
                    else {
                     docUrl = "resource:///sys_error.mcd";
                    }
                }
                else {
                    docUrl = "resource:///content_error.mcd";
                }
            }
            else if (request.isRemote()) {
                int responseCode = 0;

                // A response code of 0 means no HTTP answer was received, so the error is a
                // connection error.
                if ((responseCode = request.getResponseCode()) == 0) {
                    boolean firstConnection = request.isFirstConnection();

                    // A failed first connection with a SecurityException shows comm_reject. Any
                    // other failed first connection shows comm_error1.
                    if (firstConnection) {
                        if (error instanceof SecurityException) {
                            docUrl = "resource:///comm_reject.mcd"; }
                        else {
                            docUrl = "resource:///comm_error1.mcd";
                        }
                    }
                    else if (connectErrorCount < maxConnectAttempts) {
                        // connectErrorCount is kept across requests. With the default of 2, the
                        // first two later failures show comm_error2 and every failure after that
                        // shows comm_error3.
                        docUrl = "resource:///comm_error2.mcd";
                        connectErrorCount++;
                    }
                    else {
                        docUrl = "resource:///comm_error3.mcd";
                    }
                }
                else {
                    // documento de error configurado para el código
                    docUrl = (String)errorDocuments.get(String.valueOf(responseCode));
                    // A response code with no configured player.errorDoc<code> entry, or with an
                    // empty one, falls back to not_available.
                    if (docUrl == null || docUrl.length() == 0) {
                        docUrl = "resource:///not_available.mcd"; // NOT_AVAIL
                    }
                }
            }
            else if (error != null && error instanceof LoadException &&
                ((LoadException)error).code == 2) {
                // LoadException code 2 on a local request is shown as not found.
                docUrl = "resource:///not_found.mcd"; // NOT_FOUND
            }
            else {
                docUrl = "resource:///not_available.mcd"; // NOT_AVAIL
            }

            request.cancel();

            if (request == pendingRequest) {
                pendingRequest = null;
            }

            // Error documents are loaded as overlays (flag 2), on top of the document that was
            // showing.
            navigateWithFlags(docUrl, 2);
        }  
    }

    /**
     * Hilo principal: espera a la inicialización, carga el primer documento y
     * ejecuta el ciclo de pintado, actualización y eventos.
     */
    public final void run() {
        try {
        running = true;

        // esperar hasta que el hilo de etapa de inicio este listo
        synchronized (startLock) {
            // readyFlag is checked under the lock, so a notify sent before this thread waits is
            // not missed.
            if (!readyFlag) {

                try {
                    startLock.wait();
                }
                catch (InterruptedException e) {}
            }
        }

        // resetear los documentos esenciales

        try {
            // The loading document is null when it is disabled. The soft menu must exist, or the
            // player cannot start.
            if (loadingDocument != null) {
                loadingDocument.start(0);
            }

            softMenu.start(0);
        }
        catch (AppException ate) {
            throw new IllegalStateException("Error reseteando documentos esenciales: " + ate);
        }

        resetNavKeys();

        // inicializando la primera pantalla

        String url = "resource:///intro.mcd";
        int focusIndex = -1;

        if (recoverNavState) {
            HistoryEntry restored = restoreState();

            if (restored != null) {
                url = restored.url;
                focusIndex = restored.focusIndex;
            }
        }

        // The first screen is loaded immediately (flag 4), so it is ready before the splash screen
        // is removed.
        loadUrl(url, focusIndex, 4);

        // remover la pantalla "Splash"
        splashScreen.dispose();
        splashScreen = null;

        // reproduciendo el ciclo mientras el juego a través del parámetro running sea igual a true

        long sleepTime = 1000 / frameRate;

        // With an off-screen buffer, drawing goes into GameCanvas's own Graphics and every frame
        // has to be flushed.
        if(useOffScreenBuffer) {
            screenBuffer.setGraphics(getGraphics());
            needsFlush = true;
        }

        while (running) {
            try {
                long startTime = System.currentTimeMillis();

                // While the canvas is hidden, painting, timers and events all stop. Only the frame
                // timing keeps running.
                if (isShown()) {
                    repaint();
                    serviceRepaints();

                    synchronized (stateLock) {
                        updateDocuments();
                        processEvents();
                    }
                }

                // determinar la cantidad de tiempo que este thread puede
                // descansar por mantener la tasa de cuadros.

                long elapsedTime = System.currentTimeMillis() - startTime;
                // Frame budget in whole milliseconds. At 24 fps it is 1000 / 24 = 41 ms: a frame
                // that took 30 ms sleeps 11 ms, and one that took 50 ms does not sleep.
                sleepTime = 1000 / frameRate - elapsedTime;

                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    }
                    catch (InterruptedException e) {}
                }
            }
            catch (Throwable e) {
                // cualquier error en el ciclo muestra el documento de error del sistema
                navigateWithFlags("resource:///sys_error.mcd", 2);
            }
        }
        }
        catch (Throwable e) {
        }

        // Leaving the loop for any reason, including an uncaught error, releases the buffer and
        // exits the MIDlet.
        screenBuffer.graphics = null;
        screenBuffer = null;

        // Cierra el midlet si se sale del hilo.
        midlet.exitApp();
    }

    /** Devuelve el propio código si la tecla no tiene acción de juego. */
    public final int getGameAction(int keyCode) {
        try {
            return super.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) {
            // Keys with no game action return their own code. Code comparing against game actions
            // must allow for raw key codes.
            return keyCode;
        }
    }

    /*
     * Configurar los manejadores de script, la caché y los documentos esenciales.
     */
    static void setup(MultimediaPlayer player) {

        // manejadores de script

        ActionEvaluator.registerHandler("player", new ActionDispatcher(player));
        // Registers the script handlers, configures the cache, loads the required documents and
        // starts the inactivity watcher. Readiness is signalled last, so run sees all of this.
        ActionEvaluator.registerHandler("history", new BackActionHandler(player));

        // manejadores de documentos

        ActionExecutor documentHandler = new ActionExecutor();
        ActionEvaluator.registerHandler("document", documentHandler);
        ActionEvaluator.setDefaultHandler(documentHandler);
        ActionEvaluator.registerHandler("top", new CurrentDocumentHandler(player, documentHandler));
        ActionEvaluator.registerHandler("base", new RootDocumentHandler(player, documentHandler));
        ActionEvaluator.registerHandler("parent", new PreviousDocumentHandler(player, documentHandler));
        ActionEvaluator.registerHandler("menu", new ActivationHandler(player, documentHandler));

        // registrar otros controladores

        ActionEvaluator.registerHandler("cache", new PrefetchCommandHandler(player));
        player.audioHandler = new AudioCommandHandler();
        ActionEvaluator.registerHandler("audio", player.audioHandler);

        // configurar la caché con los valores del MIDlet

        CacheManager cacheManager = CacheManager.getInstance();

        if(player.midlet.resourceRoot != null) {
            cacheManager.setResourceRoot(player.midlet.resourceRoot);
        }

        if(player.midlet.portingId != null) {
            cacheManager.setStartPath("/" + player.midlet.portingId);
        }

        if(player.midlet.prefetchServiceUrl != null) {
            cacheManager.setPrefetchServiceUrl(player.midlet.prefetchServiceUrl);
        }

        // documents

        if (!player.disableLoadingDocument) {
            LoadTask request = player.clipLoader.newRequest("resource:///loading.mcd");
            request.schedule();

            // The loading document is required unless it is disabled. A failed load stops the
            // start with an IllegalStateException.
            if (!request.isCompleted()) {
                Throwable error = request.getError();
                throw new IllegalStateException(error.getMessage());
            }

            player.loadingDocument = (DocumentView)request.getResult();
            player.loadingDocument.setSurface(player);
            request.cancel();
        }

        // menú soft

        LoadTask request = player.clipLoader.newRequest("resource:///soft_menu.mcd");
        request.schedule();

        if (request.isCompleted()) {
            player.softMenu = (DocumentView)request.getResult();
            player.softMenu.setSurface(player);
            request.cancel();
        }
        else {
            Throwable error = request.getError();
            throw new IllegalStateException(error.getMessage());
        }

        // el controllador

        String ctrlName = player.settings.getProperty("player.controllerClass");

        // The controller is optional. If the class cannot be found or created, it is skipped and
        // no "control" handler is registered.
        if (ctrlName != null && ctrlName.length() > 0) {
            Class ctrlClass = null;

            try {
                ctrlClass = Class.forName(ctrlName);
            }
            catch( Throwable e2 ) {
            }

            if( ctrlClass != null ) {
                try {
                    player.controller = (BaseController)ctrlClass.newInstance();
                }
                catch (Throwable e) {}

                if (player.controller != null) {
                    player.controller.attach(player);
                    ActionEvaluator.registerHandler("control", player.controller);
                }
            }
        }

        // tiempo de tick

        player.lastInputTime = System.currentTimeMillis();
        player.timerThread = new TimeoutWatcher(player);
        player.timerThread.setPriority(Thread.MIN_PRIORITY);
        player.timerThread.start();

        // thread listo
        synchronized (player.startLock) {
            // This releases run, which is waiting on startLock.
            player.readyFlag = true;
            player.startLock.notify();
        }
    }

    static DocumentView getSoftMenu(MultimediaPlayer player) {
        return player.softMenu;
    }

    static long getLastInputTime(MultimediaPlayer player) {
        return player.lastInputTime;
    }

    static long getMaxInactivityTime(MultimediaPlayer player) {
        return player.maxInactivityTime;
    }

    static long getMinInactivityTime(MultimediaPlayer player) {
        return player.minInactivityTime;
    }
}
