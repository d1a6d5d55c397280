/*
 * Stand-in replacement of the school diary web service, for local runs and tests.
 * DiaryServer: HTTPS on loopback (JDK com.sun.net.httpserver), request parsing (form and multipart)
 * and routing of /ajax/ws_phone/<action> and /1/<lang>/ajax/<service>/<action>[/name/value...].
 */
package diaryservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DiaryServer {

    static final List<String> SERVICES = Arrays.asList("ws_phone", "ws_phone_login", "ws_phone_mail",
            "ws_phone_gradebook", "ws_phone_settings", "ws_phone_store", "ws_phone_remarks", "ws_phone_nfgroup",
            "ws_phone_recommendations", "ws_phone_helpdesk", "ws_phone_gps");

    /** One uploaded file of a multipart request. */
    static class Part {
        String name, fileName, contentType;
        byte[] data;
    }

    /** A parsed request: where it went and what it carried (path name/value pairs are in params too). */
    static class Req {
        String service, action, lang;
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();

        String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
        }

        void add(String name, String value) {
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        /** Values of an array field: name[0], name[1], ... (in index order), then name[] and name. */
        List<String> list(String name) {
            List<String> out = new ArrayList<>();
            for (int i = 0; param(name + "[" + i + "]") != null; i++) out.add(param(name + "[" + i + "]"));
            for (String k : new String[]{name + "[]", name}) if (params.containsKey(k)) out.addAll(params.get(k));
            return out;
        }
    }

    /** What goes back: an HTTP code, a content type and the body. */
    static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpsServer server;
    private final ExecutorService pool;
    private volatile DiaryState state;
    private volatile DiaryActions actions;

    private DiaryServer(HttpsServer server, ExecutorService pool, DiaryState state) {
        this.server = server;
        this.pool = pool;
        this.state = state;
        this.actions = new DiaryActions(state);
    }

    /** Starts the service on 127.0.0.1 (port 0 = a free one), seeded from the diary.seed file. */
    public static DiaryServer start(int port) throws IOException {
        DiaryState state = DiaryState.load(System.getProperty("diary.seed", "stubs/server/seed.json"));
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "diary-service");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(pool);
        DiaryServer ds = new DiaryServer(https, pool, state);
        https.createContext("/", ds::handle);
        https.start();
        return ds;
    }

    private static SSLContext sslContext() throws IOException {
        char[] pass = System.getProperty("diary.keystore.password", "changeit").toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("diary.keystore", "target/stub-keystore.p12")))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("cannot use the keystore", e);
        }
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** The service's data; tests read and change it directly. */
    public DiaryState state() {
        return state;
    }

    /** Starts again from the seed, for the next test. */
    public void reset() throws IOException {
        state = DiaryState.load(System.getProperty("diary.seed", "stubs/server/seed.json"));
        actions = new DiaryActions(state);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("diary.port", "8443"));
        DiaryServer ds = start(port);
        System.out.println("Diary service stand-in listening on " + ds.url());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String[] s = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/+");
        Req r = new Req();
        int rest;
        if (s.length >= 3 && s[0].equals("ajax") && s[1].equals("ws_phone")) {
            r.service = "ws_phone";
            r.action = s[2];
            r.lang = "lt";
            rest = 3;
        } else if (s.length >= 5 && s[0].equals("1") && s[2].equals("ajax") && SERVICES.contains(s[3])) {
            r.lang = s[1];
            r.service = s[3];
            r.action = s[4];
            rest = 5;
        } else if (s.length == 5 && s[0].equals("1") && String.join("/", s).endsWith("public/public/diaryiumplius")) {
            return actions.plusPage();
        } else {
            return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
        readParams(ex, r);
        for (int i = rest; i + 1 < s.length; i += 2) r.params.put(decode(s[i]), new ArrayList<>(Arrays.asList(decode(s[i + 1]))));
        return actions.handle(r);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Query string and body: urlencoded, or multipart when declared so. */
    private static void readParams(HttpExchange ex, Req r) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) readForm(query, r);
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        byte[] body = buffer.toByteArray();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            String boundary = type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            readMultipart(body, boundary, r);
        } else if (body.length > 0) {
            readForm(new String(body, StandardCharsets.UTF_8), r);
        }
    }

    private static void readForm(String form, Req r) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            r.add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static void readMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = headerValue(head, "name"), fileName = headerValue(head, "filename");
            if (fileName != null) {
                Part p = new Part();
                p.name = name;
                p.fileName = fileName;
                p.contentType = head.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1");
                p.data = data;
                r.files.put(name, p);
            } else if (name != null) {
                r.add(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerValue(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
