/*
 * STAND-IN for the mobile operator's server (not part of MMClient, not shipped): one small JDK program
 * (com.sun.net.httpserver) on a loopback port that serves what MMClient fetches over HTTP.
 *
 *   java -cp target/classes operator.OperatorServer [port=8765] [contentDir=stubs/content] [accounts=<contentDir>/../accounts.properties]
 *   In-process (tests): HttpServer s = OperatorServer.start(0, new File("stubs/content")); ... s.stop(0);
 *
 * URL layout (JAD keys): resourceRoot=http://127.0.0.1:PORT/res, portingId=generic,
 * homeURL=http://127.0.0.1:PORT/res/generic/home.mcd, serviceURLBase=http://127.0.0.1:PORT/svc/,
 * prefetchServiceURL=http://127.0.0.1:PORT/prefetch. A ";nokia_apnid=N" suffix (APN) is stripped.
 *
 * GET /res/<path>   file <contentDir>/res/<path>; Content-Type by extension, Last-Modified, 304 on If-Modified-Since.
 * /svc/<name>.do    transactions, GET query or POST x-www-form-urlencoded; every one needs TM_user_msisdn (an
 *                   account of the store). Reply 200 text/xml: <transaction id result codAct msg ...>; result "OK"
 *                   codAct "0", or "KO" with codAct 1 unknown/missing msisdn, 2 missing/invalid parameter, 3 not
 *                   possible for this account. An extra parameter delayMs=N delays the reply (timeouts).
 *   welcome.do      Welcome       <customer type name><show-banner><banner id mcd title msg phone/>..</customer>
 *   saldo.do        GetSaldo      saldo, caducidad (YYYYMMDD)
 *   bankdata.do     GetBankData   codBanco, codSucursal, digControl, codCuenta (KO 3 if the account has none)
 *   setbankdata.do  SetBankData   params codBanco(4) codSucursal(4) digControl(2, CCC check) codCuenta(10)
 *   favorito.do     MiFavorito    phone
 *   setfavorito.do  SetMiFavorito param phone (9 digits)
 *   puntos.do       GetPointsInfo puntos, puntosCaducables ("" when none), fechaCaducidad
 *   opcode.do       GetOpCode     opActiva (y|n)
 *   setopcode.do    SetOpCode     param opCode (4 digits) -> opActiva=y
 *   tarifas.do      TarifasInfo   <customer service serviceName><list max><phone id="i">n</phone>..</list></customer>
 *                                 <transfer phone/> (list only for service mi_gente)
 *   settarifa.do    SetTarifa     param service (t_movistar|mi_gente|t_libre|unica|unico; KO 3 if already)
 *   setmigente.do   SetMiGente    params phone1..phone<max> (9 digits or empty; KO 3 unless service mi_gente)
 *   billing.do      Billing       params state, value (custType): the billing mark, logged
 * /prefetch         block <x-ymobile-block-id> = <contentDir>/blocks/<id>.txt (lines "release=", "priority=",
 *                   "delay=ms", "/path" of <contentDir>/res<x-ymobile-start-path>/path); multipart/mixed reply,
 *                   empty when x-ymobile-block-release is the current release; resumes past "/path" body lines.
 */
package operator;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class OperatorServer {
    private static final String BOUNDARY = "MMCB-stand-in";
    private static final String[] TARIFAS = {"t_movistar", "mi_gente", "t_libre", "unica", "unico"};
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    private static final int[] CCC_WEIGHTS = {6, 3, 7, 9, 10, 5, 8, 4, 2, 1};

    private final File content;
    private final Properties accounts = new Properties();

    private OperatorServer(File content, File accountsFile) throws IOException {
        this.content = content;
        if (accountsFile.isFile()) {
            try (InputStream in = new FileInputStream(accountsFile)) {
                accounts.load(in);
            }
        }
        log("accounts " + accountsFile.getAbsolutePath() + " (" + accounts.size() + " keys)");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File content = new File(args.length > 1 ? args[1] : "stubs/content");
        HttpServer server = start(port, content, args.length > 2 ? new File(args[2]) : null);
        log("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ content " + content.getAbsolutePath());
    }

    public static HttpServer start(int port, File contentDir) throws IOException {
        return start(port, contentDir, null);
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port, see getAddress().getPort()); stop with stop(0). */
    public static HttpServer start(int port, File contentDir, File accountsFile) throws IOException {
        if (accountsFile == null) {
            accountsFile = new File(contentDir.getAbsoluteFile().getParentFile(), "accounts.properties");
        }
        OperatorServer op = new OperatorServer(contentDir, accountsFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", op::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "operator-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) {
        String path = stripApn(ex.getRequestURI().getPath());
        String query = ex.getRequestURI().getRawQuery();
        query = query == null ? null : stripApn(query);
        String note;
        try {
            if (path.startsWith("/res/")) {
                note = content(ex, path);
            } else if (path.startsWith("/svc/")) {
                note = transaction(ex, path.substring(5), query);
            } else if (path.equals("/prefetch")) {
                note = prefetch(ex);
            } else {
                note = send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            note = "failed: " + e;
            try {
                send(ex, 500, "text/plain", e.toString().getBytes());
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
        StringBuilder line = new StringBuilder(ex.getRequestMethod()).append(' ').append(ex.getRequestURI());
        ex.getRequestHeaders().forEach((k, v) -> {
            String key = k.toLowerCase();
            if (key.startsWith("x-ymobile") || key.equals("if-modified-since") || key.equals("cookie")
                    || key.equals("channel") || key.equals("content-encoding") || key.equals("content-type")) {
                line.append(" [").append(k).append(": ").append(String.join(",", v)).append(']');
            }
        });
        log(line.append(" -> ").append(ex.getResponseCode()).append(' ').append(note).toString());
    }

    // ---- content ----

    private String content(HttpExchange ex, String path) throws IOException {
        File f = new File(content, path);
        if (path.contains("..") || !f.isFile()) {
            return send(ex, 404, "text/plain", "not found".getBytes());
        }
        long modified = f.lastModified() / 1000 * 1000;
        String lastModified = httpDate(modified);
        ex.getResponseHeaders().set("Last-Modified", lastModified);
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && (since.equals(lastModified) || parseDate(since) >= modified)) {
            ex.sendResponseHeaders(304, -1);
            return "not modified";
        }
        return send(ex, 200, typeOf(f.getName()), Files.readAllBytes(f.toPath()));
    }

    // ---- transactions ----

    private String transaction(HttpExchange ex, String name, String query) throws IOException, InterruptedException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(query, p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), p);
        }
        String id = switch (name) {
            case "welcome.do" -> "Welcome";
            case "saldo.do" -> "GetSaldo";
            case "bankdata.do" -> "GetBankData";
            case "setbankdata.do" -> "SetBankData";
            case "favorito.do" -> "MiFavorito";
            case "setfavorito.do" -> "SetMiFavorito";
            case "puntos.do" -> "GetPointsInfo";
            case "opcode.do" -> "GetOpCode";
            case "setopcode.do" -> "SetOpCode";
            case "tarifas.do" -> "TarifasInfo";
            case "settarifa.do" -> "SetTarifa";
            case "setmigente.do" -> "SetMiGente";
            case "billing.do" -> "Billing";
            default -> null;
        };
        if (id == null) {
            return send(ex, 404, "text/plain", "unknown transaction".getBytes());
        }
        Reply r = new Reply(id);
        String msisdn = p.getOrDefault("TM_user_msisdn", "");
        synchronized (accounts) {
            if (msisdn.isEmpty() || acc(msisdn, "type").isEmpty()) {
                r.ko("1", msisdn.isEmpty() ? "Falta TM_user_msisdn" : "Cliente desconocido: " + msisdn);
            } else {
                run(ex, id, msisdn, p, r);
            }
        }
        if (p.containsKey("delayMs")) {
            Thread.sleep(Long.parseLong(p.get("delayMs")));
        }
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        send(ex, 200, "text/xml; charset=ISO-8859-1", r.xml().getBytes(StandardCharsets.US_ASCII));
        return r.id + " " + r.result + "/" + r.codAct + (r.msg.isEmpty() ? "" : " \"" + r.msg + "\"") + " " + p;
    }

    private void run(HttpExchange ex, String id, String msisdn, Map<String, String> p, Reply r) {
        switch (id) {
            case "Welcome" -> {
                String name = acc(msisdn, "name");
                r.msg = name.isEmpty() ? "Bienvenido" : "Bienvenido, " + name;
                StringBuilder banners = new StringBuilder();
                String prefix = msisdn + ".banner.";
                for (String key : new java.util.TreeSet<>(accounts.stringPropertyNames())) {
                    if (key.startsWith(prefix)) {
                        String[] b = (accounts.getProperty(key) + "|||").split("\\|", -1);
                        String mcd = b[0].startsWith("/") ? "http://" + host(ex) + b[0] : b[0];
                        banners.append("<banner").append(attr("id", key.substring(prefix.length()))).append(attr("mcd", mcd))
                                .append(attr("title", b[1])).append(attr("msg", b[2])).append(attr("phone", b[3])).append("></banner>");
                    }
                }
                r.child("<customer" + attr("type", acc(msisdn, "type")) + attr("name", name) + ">"
                        + (banners.length() > 0 ? "<show-banner>" + banners + "</show-banner>" : "") + "</customer>");
                String update = accounts.getProperty("server.updateURL", "");
                if (!update.isEmpty()) {
                    ex.getResponseHeaders().set("x-update-url", update);
                }
            }
            case "GetSaldo" -> r.attr("saldo", acc(msisdn, "saldo")).attr("caducidad", acc(msisdn, "caducidad"));
            case "GetBankData" -> {
                String[] b = acc(msisdn, "bank").split(",");
                if (b.length != 4) {
                    r.ko("3", "No hay datos bancarios");
                } else {
                    r.attr("codBanco", b[0]).attr("codSucursal", b[1]).attr("digControl", b[2]).attr("codCuenta", b[3]);
                }
            }
            case "SetBankData" -> {
                String e = p.getOrDefault("codBanco", ""), s = p.getOrDefault("codSucursal", "");
                String d = p.getOrDefault("digControl", ""), c = p.getOrDefault("codCuenta", "");
                if (!digits(e, 4) || !digits(s, 4) || !digits(d, 2) || !digits(c, 10)
                        || !d.equals("" + ccc(Long.parseLong(e + s)) + ccc(Long.parseLong(c)))) {
                    r.ko("2", "Datos bancarios no válidos");
                } else {
                    accounts.setProperty(msisdn + ".bank", e + "," + s + "," + d + "," + c);
                    r.msg = "Datos bancarios modificados";
                    r.attr("codBanco", e).attr("codSucursal", s).attr("digControl", d).attr("codCuenta", c);
                }
            }
            case "MiFavorito" -> r.attr("phone", acc(msisdn, "favorito"));
            case "SetMiFavorito" -> {
                String phone = p.getOrDefault("phone", "");
                if (!digits(phone, 9)) {
                    r.ko("2", "Número no válido: " + phone);
                } else {
                    accounts.setProperty(msisdn + ".favorito", phone);
                    r.msg = "Número favorito modificado";
                    r.attr("phone", phone);
                }
            }
            case "GetPointsInfo" -> r.attr("puntos", acc(msisdn, "puntos"))
                    .attr("puntosCaducables", acc(msisdn, "puntosCaducables")).attr("fechaCaducidad", acc(msisdn, "puntosCaducidad"));
            case "GetOpCode" -> r.attr("opActiva", acc(msisdn, "opActiva").isEmpty() ? "n" : acc(msisdn, "opActiva"));
            case "SetOpCode" -> {
                String code = p.getOrDefault("opCode", "");
                if (!digits(code, 4)) {
                    r.ko("2", "Código de operación no válido");
                } else {
                    accounts.setProperty(msisdn + ".opCode", code);
                    accounts.setProperty(msisdn + ".opActiva", "y");
                    r.msg = "Código de operación activado";
                    r.attr("opActiva", "y");
                }
            }
            case "TarifasInfo" -> {
                String name = acc(msisdn, "tarifaNombre"); // absent unless set: the client prefers it to its own label
                r.child("<customer" + attr("service", acc(msisdn, "tarifa")) + (name.isEmpty() ? "" : attr("serviceName", name)) + ">"
                        + ("mi_gente".equals(acc(msisdn, "tarifa")) ? miGenteList(msisdn) : "") + "</customer>");
                r.child("<transfer" + attr("phone", accounts.getProperty("server.transferPhone", "1004")) + "></transfer>");
            }
            case "SetTarifa" -> {
                String service = p.getOrDefault("service", "");
                if (!List.of(TARIFAS).contains(service)) {
                    r.ko("2", "Tarifa no válida: " + service);
                } else if (service.equals(acc(msisdn, "tarifa"))) {
                    r.ko("3", "Ya tiene contratada esa tarifa");
                } else {
                    accounts.setProperty(msisdn + ".tarifa", service);
                    accounts.remove(msisdn + ".tarifaNombre");
                    if (acc(msisdn, "migente.max").isEmpty()) {
                        accounts.setProperty(msisdn + ".migente.max", "5");
                    }
                    r.msg = "Tarifa contratada";
                    r.child("<customer" + attr("service", service) + "></customer>");
                }
            }
            case "SetMiGente" -> {
                if (!"mi_gente".equals(acc(msisdn, "tarifa"))) {
                    r.ko("3", "No tiene contratada Mi Gente");
                    return;
                }
                List<String> phones = new ArrayList<>();
                for (int i = 1; i <= maxMiGente(msisdn); i++) {
                    String phone = p.getOrDefault("phone" + i, "").trim();
                    if (!phone.isEmpty() && !digits(phone, 9)) {
                        r.ko("2", "Número no válido: " + phone);
                        return;
                    }
                    phones.add(phone);
                }
                accounts.setProperty(msisdn + ".migente", String.join(",", phones));
                r.msg = "Números de Mi Gente guardados";
                r.child("<customer" + attr("service", "mi_gente") + ">" + miGenteList(msisdn) + "</customer>");
            }
            case "Billing" -> {
                if (!p.containsKey("state") || !p.containsKey("value")) {
                    r.ko("2", "Faltan state/value");
                }
            }
            default -> throw new IllegalStateException(id);
        }
    }

    private String miGenteList(String msisdn) {
        StringBuilder list = new StringBuilder("<list").append(attr("max", "" + maxMiGente(msisdn))).append('>');
        String[] phones = acc(msisdn, "migente").split(",");
        int n = 0;
        for (int i = 0; i < phones.length; i++) {
            if (!phones[i].trim().isEmpty()) {
                list.append("<phone").append(attr("id", "" + ++n)).append('>').append(phones[i].trim()).append("</phone>");
            }
        }
        return list.append("</list>").toString();
    }

    private int maxMiGente(String msisdn) {
        String max = acc(msisdn, "migente.max");
        return max.isEmpty() ? 5 : Integer.parseInt(max);
    }

    private String acc(String msisdn, String key) {
        return accounts.getProperty(msisdn + "." + key, "").trim();
    }

    private static boolean digits(String s, int n) {
        return s.length() == n && s.chars().allMatch(Character::isDigit);
    }

    /** Spanish CCC check digit (as app.media.CheckDigit computes it). */
    private static int ccc(long number) {
        int sum = 0;
        for (int i = 0; number > 0; i++, number /= 10) {
            sum += (int) (number % 10) * CCC_WEIGHTS[i];
        }
        int d = 11 - sum % 11;
        return d == 11 ? 0 : d == 10 ? 1 : d;
    }

    private static final class Reply {
        final String id;
        String result = "OK", codAct = "0", msg = "";
        final StringBuilder attrs = new StringBuilder(), children = new StringBuilder();

        Reply(String id) {
            this.id = id;
        }

        void ko(String code, String message) {
            result = "KO";
            codAct = code;
            msg = message;
        }

        Reply attr(String name, String value) {
            attrs.append(OperatorServer.attr(name, value));
            return this;
        }

        void child(String xml) {
            children.append(xml);
        }

        String xml() {
            return "<transaction" + OperatorServer.attr("id", id) + OperatorServer.attr("result", result)
                    + OperatorServer.attr("codAct", codAct) + OperatorServer.attr("msg", msg) + attrs + ">" + children + "</transaction>";
        }
    }

    /** name="value", XML-escaped, non-ASCII as &#N; (the client reads the reply in its default encoding). */
    private static String attr(String name, String value) {
        StringBuilder b = new StringBuilder(" ").append(name).append("=\"");
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                default -> {
                    if (ch > 126) {
                        b.append("&#").append((int) ch).append(';');
                    } else {
                        b.append(ch);
                    }
                }
            }
        }
        return b.append('"').toString();
    }

    // ---- prefetch ----

    private String prefetch(HttpExchange ex) throws IOException, InterruptedException {
        Headers h = ex.getRequestHeaders();
        byte[] body = ex.getRequestBody().readAllBytes();
        if ("deflate".equalsIgnoreCase(h.getFirst("Content-Encoding")) && body.length > 0) {
            body = inflate(body);
        }
        String blockId = h.getFirst("x-ymobile-block-id");
        File list = new File(content, "blocks/" + blockId + ".txt");
        if (blockId == null || blockId.contains("/") || blockId.contains("..") || !list.isFile()) {
            return send(ex, 404, "text/plain", ("unknown block " + blockId).getBytes());
        }
        String release = "1.0", priority = "1";
        long delay = 0;
        List<String> paths = new ArrayList<>();
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.ISO_8859_1)) {
            line = line.trim();
            if (line.startsWith("release=")) {
                release = line.substring(8).trim();
            } else if (line.startsWith("priority=")) {
                priority = line.substring(9).trim();
            } else if (line.startsWith("delay=")) {
                delay = Long.parseLong(line.substring(6).trim());
            } else if (line.startsWith("/")) {
                paths.add(line);
            }
        }
        Set<String> cached = new HashSet<>();
        for (String line : new String(body, StandardCharsets.ISO_8859_1).split("\n")) {
            if (line.trim().startsWith("/")) {
                cached.add(line.trim());
            }
        }
        boolean upToDate = release.equals(h.getFirst("x-ymobile-block-release")) && cached.isEmpty();
        String startPath = h.getFirst("x-ymobile-start-path") == null ? "" : h.getFirst("x-ymobile-start-path");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int total = 0, parts = 0;
        long modified = list.lastModified();
        for (String path : upToDate ? List.<String>of() : paths) {
            File f = new File(content, "res" + startPath + path);
            if (cached.contains(path) || path.contains("..") || !f.isFile()) {
                continue;
            }
            byte[] data = Files.readAllBytes(f.toPath());
            out.write(("--" + BOUNDARY + "\r\nContent-Type: " + typeOf(f.getName()) + "\r\nx-ymobile-resource-path: " + path
                    + "\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(data);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            total += data.length;
            parts++;
            modified = Math.max(modified, f.lastModified());
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        Thread.sleep(delay);
        Headers rh = ex.getResponseHeaders();
        rh.set("x-ymobile-up-release", release);
        rh.set("x-ymobile-total-length", "" + total);
        rh.set("x-ymobile-block-priority", priority);
        rh.set("Last-Modified", httpDate(modified / 1000 * 1000));
        send(ex, 200, "multipart/mixed; boundary=" + BOUNDARY, out.toByteArray());
        return "block " + blockId + " release " + release + (upToDate ? " up to date" : ": " + parts + " parts, " + total + " bytes")
                + (cached.isEmpty() ? "" : ", client has " + cached) + (body.length > 0 ? ", body " + new String(body, StandardCharsets.ISO_8859_1).replace("\n", "\\n") : "");
    }

    /** zlib (as the client's CompressingStream writes it), or raw deflate. */
    private static byte[] inflate(byte[] data) throws IOException {
        for (boolean raw : new boolean[] {false, true}) {
            Inflater inflater = new Inflater(raw);
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try {
                while (!inflater.finished()) {
                    int n = inflater.inflate(buf);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    out.write(buf, 0, n);
                }
                if (inflater.finished() || raw) {
                    return out.toByteArray();
                }
            } catch (DataFormatException e) {
                if (raw) {
                    throw new IOException("body is neither zlib nor deflate", e);
                }
            } finally {
                inflater.end();
            }
        }
        throw new IOException("unreachable");
    }

    // ---- helpers ----

    private static String send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        return body.length + " bytes " + type;
    }

    private static String typeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return switch (ext) {
            case "mcd" -> "application/vnd.syravik.multimedia-content-descriptor";
            case "mcdz" -> "application/vnd.syravik.multimedia-content-descriptor-z";
            case "mbf" -> "application/vnd.syravik.multimedia-bitmap-font";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "wav" -> "audio/x-wav";
            case "amr" -> "audio/amr";
            case "mid", "midi" -> "audio/midi";
            case "txt" -> "text/plain";
            case "xml" -> "text/xml";
            default -> "application/octet-stream";
        };
    }

    private static String stripApn(String s) {
        return s.replaceAll(";nokia_apnid=[^;&]*", "");
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    /** application/x-www-form-urlencoded, leniently: the client does not encode every extra k=v argument. */
    private static void parseForm(String s, Map<String, String> into) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String httpDate(long millis) {
        return HTTP_DATE.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    private static long parseDate(String s) {
        try {
            return ZonedDateTime.parse(s.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static synchronized void log(String s) {
        System.out.println("[operator] " + java.time.LocalTime.now().withNano(0) + " " + s);
    }
}
