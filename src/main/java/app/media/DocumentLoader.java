package app.media;

import com.nokia.mid.iapinfo.AccessPoint;
import com.nokia.mid.iapinfo.IAPInfo;
import com.syravik.micro.util.load.ImageLoadHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Implementation of HTTP resource loading using MIDP standard methods.
 */
public class DocumentLoader {

    /**
     * Valor de conexiones
     */
    private static int connectionCount = 0;

    /**
     * Cookies por host: "nombre=valor; nombre2=valor2"
     */
    private static Hashtable cookies = new Hashtable();

    /**
     * Instancia del pool
     */
    private static ResourcePool requestFactory = ResourcePool.getInstance();

    /**
     * Referencia al objeto
     */
    private static DocumentLoader instance;

    /**
     * Mapa con los parseadores
     */
    private static Hashtable parsers = new Hashtable();

    /**
     * Types by file extension
     */
    private static Hashtable contentTypesByExtension = new Hashtable();

    /** Size in bytes of the buffer used when reading data. */
    private static int bufferSize = 8192;

    /** Time-out (in miliseconds) for opening a first connection. */
    private static long firstTimeout = 30000;

    /** Time-out (in miliseconds) for opening a non-first connection. */
    private static long defaultTimeout = 30000;

    /**
     * Number of retries when some IOException happens (0 = no retries).
     */
    private static int retryCount = 0;

    /** Pause (in miliseconds) between consequent retries for a same connection. */
    private static long retryInterval = 200;

    /** Indica si se agrega la propiedad Content-Length al realizar writeBody(). */
    private static boolean sendContentLength = true;

    /**
     * Mode for checking whether some content is modified before getting it from
     * cache. 0 = none; 1 = all; 2 = only those URLs that not associated with
     * 'default' cache block.
     */
    private static int checkModifiedMode = 2;

    /** Indica si los datos con encoding gzip se guardan tal y como vienen. */
    public static boolean cacheGzipData = true;

    /**
     * Sufijo de la URL para las conexiones.
     */
    private static String connectionSuffix;

    /**
     * Access point to be used
     */
    private static AccessPoint accessPoint;

    /** Indica si no se puede realizar la conexion. */
    public static boolean connectionBlocked = false;

    /**
     * Load settings from <code>AppConfig</code>.
     */
    static {
        // Settings are read once, when the class is loaded; later configuration changes are not
        // picked up.
        loadSettings();
    }

    /**
     * Get an instance of this object.
     * @return singleton instance
     */
    public static synchronized DocumentLoader getInstance() {
        // Verifica si no existe el manejador
        if (instance == null) {
            // Crea un manejador de request
            instance = new DocumentLoader();
        }

        // Retorna una referencia al manejador de Request
        return instance;
    }

    /**
     * Regresa el valor de Cookie para el host que la envio
     */
    public static String getCookie(String host) {
        // Retorna el valor de cookie
        return (String) cookies.get(host);
    }

    /**
     * Registers a parser for a given content type.
     * @param contentType Content type that identifies this parser
     * @param parser      protocol parser
     */
    public static void registerParser(String contentType, StreamReader parser) {
        // Mete el parser en el mapa
        parsers.put(contentType, parser);
    }

    /**
     * Registers a content type for a given file extension.
     * @param contentType Content type for the given extension
     * @param extension   file extension of the URLs, in lower case
     */
    public static void registerContentType(String contentType, String extension) {
        // Asigna el contentType con la extension
        contentTypesByExtension.put(extension, contentType);
    }

    /**
     * Get a parser for a given content type.
     * @param contentType content type to match
     */
    public static StreamReader getParser(String contentType) {
        // Regresa el parser
        return (StreamReader) parsers.get(contentType);
    }

    /**
     * Read the bytes of the given stream.
     * @param in     stream to be readed
     * @param length number of expected bytes (-1 for unknown length)
     */
    private static byte[] readBytes(InputStream in, int length)
            throws IOException {
        // Revisa la longitud
        if (length > 0) {
            // La longitud es conocida
            byte[] buf = new byte[length];
            // With a known length the buffer is exactly that size; only a DataInputStream is read
            // with readFully.
            if (in instanceof DataInputStream) {
                ((DataInputStream) in).readFully(buf);
            } else {
                in.read(buf);
            }
            return buf;
        } else {
            // La longitud es desconocida
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // A length of zero or less means unknown, so the stream is read until it ends, in
            // chunks of bufferSize.
            byte[] buf = new byte[bufferSize];
            int read;

            // Lee el buffer
            while ((read = in.read(buf)) > 0) {
                // Escribe el buffer en el archivo
                bout.write(buf, 0, read);
            }
            // Pasa el buffer a byte
            return bout.toByteArray();
        }
    }

    /**
     * Load configuration settings.
     */
    private static void loadSettings() {
        // Obtiene la referencia al manejador de configuraciones
        AppConfig config = AppConfig.getInstance();

        // Verifica si contiene el setting para ver el tamano del buffer
        if (config.containsKey("loader.bufferSize")) {
            // Lee el tamano del buffer
            bufferSize = config.getInt("loader.bufferSize");
        }

        // Verifica si contiene el setting para ver el tamano del first timeout
        if (config.containsKey("loader.firstTimeout")) {
            // Lee el timeout para cargar el primer recurso
            firstTimeout = config.getInt("loader.firstTimeout");
        }

        // Verifica si contiene el setting para ver el tamano del default
        // timeout
        if (config.containsKey("loader.defaultTimeout")) {
            // Lee el timeout por default que se debe usar
            defaultTimeout = config.getInt("loader.defaultTimeout");
        }

        // Verifica si lo configura para ver si envia el header de content
        // length
        if (config.containsKey("loader.sendContentLength")) {
            // Lee si lo debe enviar
            sendContentLength = config.getBoolean("loader.sendContentLength");
        }

        // Verifica si se debe checar el header de ultima modificacion
        if (config.containsKey("loader.checkModified")) {
            // Obtiene el tipo de modificacion para ver si es reconocida
            String mode = config.getProperty("loader.checkModified");

            // Verifica el tipo ver si es ninguno
            if (mode.equals("none")) {
                // No se debe checar el header de ultima modificacion
                checkModifiedMode = 0;
            } else if (mode.equals("all")) {
                // Siempre se debe checar la ultima modificacion
                checkModifiedMode = 1;
            } else if (mode.equals("blockless")) {
                // Unicamente se debe checar los items que se les corresponde
                // un bloque
                checkModifiedMode = 2;
            }
        }

        // Cantidad de retries por la conexion
        if (config.containsKey("loader.httpRetries")) {
            // Lee la cantidad definida
            retryCount = config.getInt("loader.httpRetries");
        }

        // Tiempo entre retries por la conexion
        if (config.containsKey("loader.httpRetriesInterval")) {
            // Lee el tiempo definido
            retryInterval = config.getLong("loader.httpRetriesInterval");
        }

        // Si se salva el cache gzip
        if (config.containsKey("loader.cacheGZIPEncodedData")) {
            // Lee la bandera de guardado de archivos
            cacheGzipData = config.getBoolean("loader.cacheGZIPEncodedData");
        }

        // Suffix que se le pondra al connection
        if (config.containsKey("loader.stringConnection")) {
            // Lee el suffix
            connectionSuffix = config.getProperty("loader.stringConnection");
        }

        // Instancia del manejador de Imagenes
        ImageLoadHandler handler = new ImageLoadHandler();
        // The image handler is created only to load its settings and is not kept.
        handler.loadSettings();

        // Carga los handlers de la configuracion
        String className;
        // Handler classes are read from loader.handler0, loader.handler1 and so on, stopping at
        // the first missing index, so a gap ends the list; classes that fail to load are skipped.
        for (int i = 0; (className = config.getProperty("loader.handler" + i)) != null; i++) {
            // Trata de cargar la clase
            try {
                // Cargador de los handlers
                Class type = Class.forName(className);

                // Instancia el handler de carga
                StreamReader handlerLoader = (StreamReader) type.newInstance();

                // Se manda llamar al metodo para cargar los valore
                handlerLoader.loadSettings();
            } catch (Exception ignored) {
            }
        }

        // Lee el apn para ser usado la conexiones
        String apnName = AppConfig.getInstance()
                .getProperty("loader.apnName", 0);

        // Without loader.apnName, accessPoint stays null and URLs are used unchanged.
        if (apnName == null) {
            return;
        }

        // Hace los datos en minusculas
        apnName = apnName.toLowerCase();

        // Any error here, including a missing IAPInfo API, is swallowed and leaves accessPoint
        // null.
        try {
            IAPInfo iapInfo = IAPInfo.getIAPInfo();
            AccessPoint[] aps = iapInfo.getAccessPoints();

            // Busca el indice del access point que contiene el nombre
            // introducido
            for (int i = 0; i < aps.length; i++) {
                // The match is a case-insensitive substring of the access point name, and the
                // first match wins.
                if (aps[i].getName().toLowerCase().indexOf(apnName) >= 0) {
                    // Se lee el acces point que se debe usar
                    accessPoint = aps[i];
                    break;
                }
            }
        } catch (Throwable e) {

        }
    }

    /* ----------------------------- Instance data ----------------------------- */

    /**
     * Obtain a request object for the given URI.
     * @param uri Request URI.
     * @return request instance, initialized with the given URI
     */
    public final LoadTask newRequest(String uri) {
        // Crea un request
        LoadTask request = requestFactory.acquire();

        // Agrega el uri al request
        request.uri = uri;

        // Agrega el loader
        request.loader = this;

        // Regresa el request
        return request;
    }

    /**
     * Obtain a request object for the given URI and listener.
     * @param uri Request URI.
     * @return request instance, initialized with the given URI and listener
     */
    public final LoadTask newRequestWithListener(String uri,
            HttpListener listener) {
        // Crea un request
        LoadTask request = requestFactory.acquire();

        // Agrega el uri al request
        request.uri = uri;

        // Agrega el listener
        request.listener = listener;

        // El proceso ira de forma asyncrona
        request.async = true;

        // Agrega el loader
        request.loader = this;

        // Regresa el request
        return request;
    }

    /**
     * Obtain the default content type used by this loader (content type as
     * specified in &lt;bind&gt; DSML element).
     * @return null
     */
    public String getDefaultContentType() {
        // No se definira un content type por default
        return null;
    }

    /**
     * Execute this request (a network call will be performed).
     * @return result content. It will be parsed by a StreamReader depending on
     * the HTTP content type.
     */
    public Object load(LoadTask request) throws IOException, LoadException {
        // Entrada del cache
        CacheRecord entry = null;

        // Datos del archivo
        byte[] data;

        // Sabe que no tiene datos a comprimir
        byte[] gzipData = null;

        // Content-Type
        String contentType;

        // File encoding
        String encoding = null;

        // Obtiene una instancia del cache manager
        CacheManager cm = CacheManager.getInstance();

        // Revisa si la url apunta a la cache de internet
        if (request.uri.startsWith("resource://")) {
            // Es una referencia a un recurso
            String resUri = request.uri.substring("resource://".length());

            // Revisa si existe la entrada en el cache
            String cacheUri;

            // Sabe si existe el recurso en la cache
            if ((cacheUri = cm.resolveUrl(resUri)) != null) {
                // A failed cache read is treated as a miss.
                try {
                    // Obtiene la entrada del cache
                    entry = cm.getEntry(cacheUri);
                } catch (ChainedException e1) {
                    // Error al cargar
                }
            }

            // Sabe si lo debe cargar
            if (entry == null) {
                // Intenta cargar el recurso del file
                data = loadResource(resUri);

                // Sabe si se cargaro el recurso
                if (data == null) {
                    // Revisa si no es un URI relativo
                    if (cacheUri == null || cacheUri.startsWith("resource://")) {
                        // Recurso no encontrado
                        throw new LoadException("Recurso no encontrado: "
                                + request.uri, 2);
                    }

                    // Carga nuevamente el archivo pero con la redireccion
                    request.originalUri = request.uri;
                    // The resource is missing from the jar but the cache maps it to another URI,
                    // so loading restarts on that URI and the old one is kept in originalUri.
                    request.uri = cacheUri;
                    return load(request);
                }
            } else {
                // Sabe cuales son los datos
                data = entry.getData();
                // The content type comes from the cache entry, because no response headers exist
                // here.
                request.contentType = entry.getType();
            }
        } else if (request.uri.startsWith("http://")) {
            // Apunta a una pagina en internet
            request.remote = true;

            // A failed cache read is treated as a miss, and the URL is fetched.
            try {
                // Obtiene la entrada del cache
                entry = cm.getEntry(request.uri);
            } catch (ChainedException e2) {
                // Error al cargar
            }
            // With a cached entry, mode 0 always uses the cache, mode 1 always revalidates, and
            // mode 2 revalidates only entries in the "default" block. A null fetch result (304)
            // falls back to the cached data.
            boolean retrieve = true;

            // Obtiene la entrada en el cache
            if (entry != null) {
                // Obtiene el valor del content type
                contentType = entry.getType();

                // Revisa si va a checar el update
                retrieve = false;

                // Verifica si debe checar si ya se actualizo del servidor
                if (checkModifiedMode == 1) {
                    // Siempre checa si se actualizo
                    retrieve = true;
                } else if (checkModifiedMode == 2) {
                    // Verifica si el Bloque se debe descargar siempre
                    retrieve = "default".equals(entry.block);
                }

                // Revisa si lo descarga puesto que ya tiene una entrada
                if (retrieve) {
                    // Revisa si existe la entrada en el cache
                    request.putHeader("If-Modified-Since", entry.getDate());

                    // Recupera el archivo htp
                    data = fetchHttp(request);

                    // Sabe si regreso datos nuevos
                    if (data != null) {
                        // No se utilizara el cache
                        entry = null;
                    } else {
                        // Continua usando el cache
                        data = entry.getData();

                        // Guarda en request
                        request.contentType = contentType;
                    }
                } else {
                    // Obtiene los datos del cache
                    data = entry.getData();

                    // Guarda en request
                    request.contentType = contentType;
                }
            } else {
                // No tiene una entrada en el cache
                data = fetchHttp(request);
            }
        } else {
            throw new LoadException("Esquema o protocolo de URI no reconocido: "
                    + request.uri, 1);
        }

        // Sabe si se redirecciona el contenido
        if (request.location != null) {
            // Corta un ciclo de redirecciones
            Integer redirects = (Integer) request.getParam("redirects");
            // Redirects are counted in the "redirects" param: five redirects are followed, and a
            // sixth throws.
            int count = redirects == null ? 1 : redirects.intValue() + 1;
            if (count > 5) {
                throw new LoadException("Demasiadas redirecciones: " + request.uri);
            }
            request.setParam("redirects", new Integer(count));

            // Carga nuevamente pero con la nueva ubicacion (relativa a la actual)
            request.uri = UrlUtils.resolve(request.location, request.uri);
            // location is cleared before loading again, otherwise the next load would redirect
            // once more; the new URI is resolved against the current one.
            request.location = null;
            return load(request);
        }

        // Verifica si no regreso nulo
        if (data == null) {
            // Sale del proceso puesto que no existe ningun dato
            return null;
        }

        // Verifica si regreso sin datos
        if (data.length == 0) {
            // Los datos regresaron sin contenido
            return null;
        }

        // Verifica si debe tratar el format como gzip porque viene del cache y
        // no tiene el encoding
        contentType = request.contentType;
        // Parameters after ';' are searched for "encoding". For example "text/xml; encoding=gzip"
        // gives the type text/xml and the encoding gzip, which is how a cached gzip body keeps its
        // encoding.
        if (contentType != null) {
            // Verifica el tipo de encoding que se debe agregar al content type
            String[] contentTypeParts = StringUtil.split(contentType, ';');

            // El content es el primer parte
            contentType = contentTypeParts[0].trim();

            // Revisa si sabe si es diferente de null y contiene el encoding
            if (contentTypeParts.length > 1) {
                // Revisa cada linea para agregarlo al Hash
                for (int i = 1; i < contentTypeParts.length; i++) {
                    // Lee una linea
                    String value = contentTypeParts[i].trim();
                    String propName;

                    // Revisa la posicion del igual que indica el valor del
                    // header
                    int index = contentTypeParts[i].indexOf("=");
                    // A parameter without '=' is taken as a name with a null value.
                    if (index == -1) {
                        // El valor lo contiene el mismo
                        propName = value;
                        value = null;
                    } else {
                        // El valor esta despues del separador
                        propName = contentTypeParts[i].substring(0, index)
                                .trim();
                        value = contentTypeParts[i].substring(index + 1).trim();
                    }

                    // Nombre de la propiedad
                    if (propName.toLowerCase().equals("encoding")) {
                        // Salva el valor del encoding
                        encoding = value;
                        break;
                    }
                }
            }
        }

        // Revisa si tenia un encoding definido
        String valueEncoding = request.getHeader("Content-Encoding");

        // Revisa si el encoding estaba en los headers
        // Revisa si tenia un valor diferente por parte del servidor
        if (valueEncoding != null) {
            // Agrega el encoding
            encoding = valueEncoding;
        }

        // Sabe si se debe desempacar con zip
        if ("gzip".equals(encoding)) {
            // Sabe si los datos del zip se debe salvar por cache
            if (cacheGzipData) {
                // Only gzip is decoded; a Content-Encoding header overrides the type parameter,
                // and the raw compressed bytes are kept so the cache can store them as received.
                gzipData = data;
            }
            // Desempaca con zip
            data = GzipDecoder.inflate(data);
        }

        // Regresa el resultado
        Object result;

        // Revisa si viene en formato multipart
        if (request.contentType != null && request.contentType.startsWith("multipart")) {
            // Crea entrada para el multipart
            ByteArrayInputStream decodedInput = new ByteArrayInputStream(data);

            // Procesa el multipart
            result = parseMultipart(decodedInput, request.contentType, request);

            // Cierra el stream
            try {
                decodedInput.close();
            } catch (IOException ignored) {
            }
        } else {
            // Obtiene el parseador para cada tipo
            StreamReader parser = null;

            // Sabe si le indicaron un tipo MIME especial
            if (request.mimeType == null) {
                // Revisa si tiene un content type
                if (contentType == null) {
                    // Sabe si lo obtiene por URL
                    String extension;

                    // Es una URL con extension
                    if ((extension = UrlUtils.getExtension(request.uri)) != null) {
                        // Obtiene el content type de la lista mantenida
                        // con la extension de la URL especificada
                        contentType = (String) contentTypesByExtension.get(extension);
                    }

                    // Sabe si el content aun es nulo
                    if (contentType == null) {
                        // Sabe si usa el content de default
                        contentType = getDefaultContentType();
                    }
                }
            } else {
                // Toma el tipo MIME definido en el request
                contentType = request.mimeType;
            }

            // Obtiene el parser a partir del content type
            // Se lee el tipo de parser para obtener el tipo
            // realizar el reader del tipo de objecto que regresa
            if (contentType != null) {
                // The type is taken from request.mimeType, then the response or cached type, then
                // the URL extension, then getDefaultContentType. With no parser the raw bytes are
                // returned.
                parser = getParser(contentType);
            }

            // Sabe si tiene un parser especifico para cargar el
            // archivo o el buffer puro
            if (parser == null) {
                // Regresa el resultado puro
                result = data;
            } else {
                // Abre un stream para leer los datos del archivo
                InputStream decodedInput = openStream(data, contentType);

                // Lee la respuesta del request con el reader ya definido
                result = parser.read(decodedInput, request);

                // Cierra el flujo de los datos
                try {
                    decodedInput.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Verifica si debe salvar los datos en el cache
        if (entry == null) {
            // Verifica si se debe salvar el archivo
            boolean storeFile = false;

            // Revisa si es un archivo explicito
            if (request.remote) {
                // Obtiene el header sobre si se debe salvar por cache
                String cacheControl = request.getHeader("Cache-Control");

                // Revisa si el request permite guardarlo en el cache
                if (!request.noStore) {
                    // Only remote data that did not come from the cache is stored, and only when
                    // the request allows storing and Cache-Control has no "no-cache".
                    if (cacheControl == null
                            || cacheControl.toLowerCase().indexOf("no-cache") == -1) {
                        // Guarda el archivo
                        storeFile = true;
                    }
                }
            }

            // Revisa si debe salvar el archivo
            if (storeFile) {
                // Hace una copia de los bytes para salvar
                if (gzipData != null && cacheGzipData) {
                    // Crea un buffer para meter el content type
                    StringBuffer buffer = new StringBuffer();

                    // Revisa si tiene valor lo agrega
                    if (contentType != null) {
                        buffer.append(contentType);
                    }

                    // A compressed body is stored with its encoding in the type, for example
                    // "text/xml; encoding=gzip", so a later cache hit decodes it. With no type the
                    // string starts with "; ".
                    buffer.append("; ");
                    buffer.append("encoding");
                    buffer.append('=');
                    buffer.append(encoding);

                    // Content type que tendra el archivo
                    contentType = buffer.toString();

                    // Toma en cuenta los datos sin zip
                    data = gzipData;
                }

                String lastModified = null;

                // Obtiene la fecha del documento
                String date = request.getHeader("Date");

                // Obtiene la fecha de ultima modificacion
                lastModified = request.getHeader("Last-Modified");
                // Without Last-Modified the Date header is used, and the value may still be null.
                if (lastModified == null) {
                    lastModified = date;
                }

                // Obtiene los headers disponibles
                String block = request.getHeader("x-ymobile-block-id");
                String priority = request.getHeader("x-ymobile-block-priority");

                // Verifica si trae algun tag para ver si tiene un block y un
                // priority
                String tag;

                // Revisa si la priority y los blocks son nulos
                if (block == null && priority == null) {
                    // Obtiene los tags para ver si le permite interactuar con
                    // otros blocks
                    tag = request.getHeader("x-ymobile-resource-tag");
                } else {
                    // Verifica si no tiene el id del bloque
                    if (block == null) {
                        // Se pondra el id del bloque como el default
                        block = "default";
                    }

                    // Crea un tag que indique el id del bloque
                    StringBuffer tagValues = new StringBuffer();

                    // Agrega el indicador del bloque
                    tagValues.append('\u00ac');

                    // Agrega el id del bloque
                    tagValues.append(block);

                    // Agrega el delimitador para que el grupo sea unico
                    tagValues.append('!');

                    // Agrega la prioridad, si la trae
                    if (priority != null) {
                        tagValues.append(priority);
                    }

                    // Convierte el buffer en el tag
                    tag = tagValues.toString();
                }

                // A failure to store is ignored, and the parsed result is still returned.
                try {
                    // Almacena el recurso en el cache
                    cm.put(request.uri, contentType, lastModified, tag,
                            data, true);
                } catch (ChainedException e) {
                    // Error al descargar el archivo
                }
            }
        }

        return result;
    }

    /**
     * Open a stream from the given data.
     * @param data        content
     * @param contentType optional content type
     */
    protected InputStream openStream(byte[] data, String contentType) {
        // Subclasses can override this to wrap the data according to its content type.
        return new ByteArrayInputStream(data);
    }

    /**
     * Open the HTTP connection (send the request), and block.
     * @param request contiene los datos del request a realizar
     * @return array of response bytes, or null if the response was not modified
     * @exception LoadException if the HTTP response code is not 200, 301, 302
     *            or 304
     */
    private static byte[] fetchHttp(LoadTask request) throws IOException,
            LoadException {
        // URL a consultar
        StringBuffer url = new StringBuffer(request.uri);

        // Agrega el sufijo al connection
        if (connectionSuffix != null && connectionSuffix.length() > 0) {
            // Agrega el suffix al connect
            url.append(connectionSuffix);
        }

        // Verifica si no se puede realizar la conexion
        if (connectionBlocked) {
            // La conexion fue bloqueada
            throw new SecurityException("Connection not allowed");
        }

        // Revisa si el telefono no tiene conexion
        if ("unavailable".equals(System
                .getProperty("com.nokia.mid.networkavailability"))) {
            // No hay conexion disponible
            throw new IOException("Network unavailable");
        }

        // Verifica si el telefono se debe conectar a un APN
        if (accessPoint != null) {
            // The access point rewrites the whole URL after the suffix has been appended.
            url = new StringBuffer(accessPoint.getURL(url.toString()));
        }

        // Conexion realizada
        HttpConnection connection = null;

        // Regresa el resultado de la consulta
        byte[] result = null;

        // Contiene el codigo de respuesta de la consulta
        int responseCode = 0;

        // Makes at most retryCount + 1 attempts. A failed attempt is retried only if retries
        // remain and it was not the very first connection; otherwise the IOException is thrown.
        // The timeout is the request's own when positive, otherwise firstTimeout for the first
        // connection opened and defaultTimeout after that.
        try {
            // Mientras se tenga retry
            for (int retry = 0; retry <= retryCount; retry++) {
                // If the first connection fails with message "-1" while the network reports
                // "available", connectionBlocked is set, and from then on every fetch throws
                // SecurityException.
                try {
                    // Sabe si es la primera conexion
                    request.firstConnection = connectionCount == 0;

                    // Realiza la conexion a http
                    connection = (HttpConnection) Connector.open(url.toString());

                    // Incrementa el contador
                    connectionCount++;

                    // Obtiene el delay para el siguiente timeout
                    request.reschedule(request.timeout > 0 ? request.timeout
                            : connectionCount == 1 ? firstTimeout
                            : defaultTimeout);

                    // Verifica si ya hizo el primer intento
                    if (retry == 0) {
                        // Es la primera conexion, inicia el timer
                        request.notifyConnected(true);
                    }

                    // Verifica si el request cuenta con un metodo diferente
                    if (request.method != null) {
                        // Agrega el metodo del request
                        connection.setRequestMethod(request.method);
                    }

                    // Obtiene los valores de configuracion de la cache
                    CacheManager cm = CacheManager.getInstance();

                    // Verifica si no tiene un accept encoding default
                    if (cm.prefetchAcceptEncoding != null) {
                        // Agrega el encoding definido
                        connection.setRequestProperty(
                                "Accept-Encoding", cm.prefetchAcceptEncoding);
                    }

                    // Verifica si contiene el header
                    String cookie = getCookie(connection.getHost());
                    // Only the cookie stored for this host is sent.
                    if (cookie != null) {
                        // Agrega la cookie
                        connection.setRequestProperty("Cookie", cookie);
                    }

                    // Obtiene el valor del header de release
                    String upRelease = CacheManager.getInstance()
                            .getUpRelease();

                    // Verifica si obtuvo el valor del header
                    if (upRelease != null) {
                        // Agrega el valor en el bloque de los headers
                        connection.setRequestProperty("x-ymobile-up-release",
                                upRelease);
                    }

                    // Agrega los headers de la peticion
                    if (request.requestHeaders != null) {
                        // Agrega los datos que no tiene la cache
                        Enumeration keys = request.requestHeaders.keys();

                        // Agrega los headers
                        while (keys.hasMoreElements()) {
                            // Headers key
                            String property = (String) keys.nextElement();

                            // Agrega el header como propiedad
                            connection.setRequestProperty(property,
                                    (String) request.requestHeaders.get(property));
                        }
                    }

                    // Revisa si contiene el body del POST
                    if (request.body != null) {
                        // Verifica si no contiene un metodo pero tiene el body
                        if (request.method == null) {
                            // Request es tipo POST
                            connection.setRequestMethod("POST");
                        }

                        // Agrega el body al POST
                        writeBody(connection, request.body.getBytes(), false);
                    }

                    // Obtiene el response code de la consulta
                    responseCode = connection.getResponseCode();
                    // The loop ends on the first attempt that reaches a response code.
                    break;
                } catch (IOException e) {
                    // Revisa si quedan reintentos
                    if (retry < retryCount && !request.firstConnection) {
                        // Error al tratar de conectarse
                        try {
                            // Verifica si ya tiene una conexion abierta
                            if (connection != null) {
                                // Cierra la conexion
                                Thread.sleep(retryInterval);
                                // The pause before retrying happens only when a connection had
                                // been opened.
                                connection.close();
                            }
                        } catch (Throwable ignored) {
                        }
                    } else {
                        // Verifica si fallo la primera conexion con el
                        // mensaje "-1"
                        if (request.firstConnection && "-1".equals(e.getMessage())) {
                            // Hay red disponible pero la conexion fue rechazada
                            if ("available".equals(
                                    System.getProperty(
                                            "com.nokia.mid.networkavailability"))) {
                                // Marca que la conexion fue bloqueada
                                connectionBlocked = true;

                                // La conexion fue bloqueada y se lanza la
                                // excepcion
                                throw new SecurityException(
                                        "Connection not allowed");
                            }

                            // Genera un retry si no lo tiene
                            request.setParam("retryCount", new Integer(10));
                        }

                        // No quedan reintentos
                        throw e;
                    }
                }
            }

            // Guarda el codigo de respuesta
            request.responseCode = responseCode;
            // obtiene el content type
            request.contentType = connection.getType();

            // Revisa cada una de las cabeceras para guardarla en request
            for (int i = 0; true; i++) {
                // Obtiene el valor
                String key = connection.getHeaderFieldKey(i);

                // Header reading stops at the first missing key.
                if (key == null) {
                    break;
                }
                // Obtiene el valor de la cabecera
                String value = connection.getHeaderField(i);
                // Headers with a null value are skipped.
                if (value != null) {
                    // Agrega el par llave/valor
                    request.putResponseHeader(key, value);
                }
            }

            // Sabe si la conexion fue satisfactoria
            if (responseCode == HttpConnection.HTTP_OK) {

                // Lee la cookie
                String cookieHeader = connection.getHeaderField("Set-Cookie");
                // Verifica si trae algun cookie
                if (cookieHeader != null) {
                    // Solo se guarda el par nombre=valor, sin los atributos
                    int end = cookieHeader.indexOf(';');
                    // Only the name=value part is kept, so "sid=ab; Path=/" is stored as "sid=ab".
                    cookieHeader = (end == -1 ? cookieHeader
                            : cookieHeader.substring(0, end)).trim();
                    String cookie = getCookie(connection.getHost());

                    // Verifica si no ha obtenido alguna cookie previamente
                    if (cookie == null) {
                        // Guarda la cookie
                        cookie = cookieHeader;
                    } else {
                        // Quita la cookie previa del mismo nombre
                        int eq = cookieHeader.indexOf('=');
                        // An older cookie with the same name is replaced. For example, the jar
                        // "a=1; b=2" plus "a=3" becomes "b=2; a=3". The '=' is part of the match,
                        // so "ab=1" is kept.
                        String name = (eq == -1 ? cookieHeader
                                : cookieHeader.substring(0, eq)) + '=';
                        String[] previous = StringUtil.split(cookie, ';');
                        StringBuffer jar = new StringBuffer();
                        for (int i = 0; i < previous.length; i++) {
                            if (!previous[i].trim().startsWith(name)) {
                                jar.append(previous[i].trim()).append("; ");
                            }
                        }

                        // Agrega la nueva cookie
                        cookie = jar.append(cookieHeader).toString();
                    }

                    // La cookie solo se envia al host que la envio
                    cookies.put(connection.getHost(), cookie);
                }

                // Cantidad de caracteres a leer
                int length = (int) connection.getLength();

                InputStream in = null;
                // A length of -1 means unknown and reads to the end; a length of 0 opens no stream
                // and leaves the result null.
                if (length == -1) {
                    // se obtiene el stream de respuesta
                    in = connection.openInputStream();
                } else if (length > 0) {
                    // stream con tipos.
                    in = connection.openDataInputStream();
                }

                // Se carga el archivo
                // Obtiene el delay para el siguiente timeout
                request.reschedule(0);

                try {
                    // Verifica si contiene datos
                    if (in != null) {
                        // Lee el response
                        result = readBytes(in, length);
                    }

                } finally {

                    if (in != null) {
                        // Cierra el stream de entrada
                        try {
                            in.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } else if (responseCode == HttpConnection.HTTP_NOT_MODIFIED) {
                // No modificado, no hay datos nuevos
            } else if (responseCode == HttpConnection.HTTP_MOVED_PERM
                    || responseCode == HttpConnection.HTTP_MOVED_TEMP) {
                // URL Redirection
                request.location = connection.getHeaderField("Location");
            } else {
                // Error al conectar al servidor
                throw new LoadException("Código de respuesta HTTP no válido: "
                        + connection.getResponseMessage() + " (" + responseCode
                        + "), uri: " + request.getUri());
            }
        } finally {
            // The connection is closed on every path, including after an exception.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable ignored) {
                }
            }
        }

        // Regresa el resultado de la consulta
        return result;
    }

    /**
     * Load a resource from the MIDlet's jar file.
     */
    private byte[] loadResource(String path) throws IOException {
        // Clase para leer el archivo
        InputStream in = null;

        // Obtiene el cargador de recursos registrado
        ResourceLoader resourceLoader = (ResourceLoader) ImplementationRegistry
                .getInstance()
                .get(ResourceLoader.class);

        // Obtiene el recurso del manejador
        if ((in = resourceLoader.openResource(getClass(), path)) == null) {
            // No pudo localizar el archivo
            return null;
        }

        // A length of 0 makes readBytes read until the stream ends.
        try {
            // Lee el archivo desde el stream
            return readBytes(in, 0);
        } finally {
            // Cierra el archivo
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Write the given body into the given connection.
     */
    public static void writeBody(HttpConnection connection, byte[] body,
            boolean flush) throws IOException {
        // Sabe si debe agregar el Content-Length
        if (sendContentLength) {
            // Agrega el header Content-Length
            connection.setRequestProperty("Content-Length",
                    String.valueOf(body.length));
        }

        // Contiene los datos que se envian
        OutputStream out = null;

        // The output stream is closed even when the write fails, and close errors are ignored.
        try {
            // Obtiene el stream para enviar datos
            out = connection.openOutputStream();

            // Escribe el body en el connect
            out.write(body, 0, body.length);

            // Hace el flush del stream
            if (flush) {
                out.flush();
            }
        } finally {
            // Verifica si tiene un stream para cerrarlo
            if (out != null) {
                // Cierra el stream
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Comprime la entrada de bytes
     */
    public static byte[] compress(byte[] in) throws IOException {
        // Buffer para el resultado final del proceso
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Obtiene la referencia para pasar los datos a input stream
        CompressingStream stream = new CompressingStream(baos, -1);

        // Pone los datos en el stream
        stream.write(in);

        // Agrega el paquete final
        stream.finish();

        // Regresa la informacion comprimida
        return baos.toByteArray();
    }

    /**
     * Parse a multipart response.
     */
    private static Object parseMultipart(InputStream in, String contentType,
            LoadTask request) throws IOException, LoadException {
        // Procesa un multipart
        MultipartReader multipartReader = new MultipartReader(in, contentType);

        // Respuesta
        Object result = null;

        // Parte del mensaje multiparte
        int part = 0;
        // Every part is read, and parts that have a parser go through it, but only the first
        // part's value is returned.
        while (multipartReader.nextPart()) {
            // Contenido del archivo
            Object data;

            // Get parser for this content type
            String partContentType = multipartReader.getPartType();
            StreamReader parser = getParser(partContentType);

            // Se carga el archivo web
            if (parser == null) {
                // Obtiene el archivo puro
                data = multipartReader.getBody();
            } else {
                // Obtiene los datos puestos en el parser
                data = parser.read(multipartReader.getPartStream(), request);
            }

            // Store first part as default response
            if (part == 0) {
                result = data;
            }
            part++;
        }
        return result;
    }
}
