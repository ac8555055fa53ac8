/*
 * Stand-in for the app's own web server (the host DOWebServicesConstantes.kFluxHostMooring with its
 * /oauth, /quamevik-app and /api paths, and the files under kUrlImage and kUrlMeteo), which can't
 * be had. An HTTPS server on 127.0.0.1 with the state in memory, answering with the JSON the app's
 * DOCompteWebServices and its callers parse.
 *
 * Use:
 *   Backend.trustIt();                      // once per JVM: HttpsURLConnection trusts backend.p12
 *   Backend backend = Backend.start(dataFolder);
 *   (set the host fields of DOWebServicesConstantes to getBaseUrl(): launcher.Device.startBackend)
 *   ...
 *   backend.stop();
 * Under Robolectric the app's classes are loaded by the sandbox class loader; a Robolectric test
 * runs inside that sandbox itself, so it sets the DOWebServicesConstantes fields directly.
 * Tests seed state with addUser (then the User's fields), issueToken, and
 * area(Chat.class).addCompany / companyWrites.
 *
 * Each area (Accounts, Friends, Chat ...) is a class whose constructor adds its routes with
 * route(); start() creates them, one line per area. Answers are JSON with status 200, also for the
 * errors the app reads (its HttpsURLConnection calls read no error stream); a missing or unknown
 * Bearer token gives 401. GET of a path no route takes serves dataFolder/<path> when that file
 * exists.
 */
package fr.quamevik.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Backend {

    /** The certificate (CN and SAN 127.0.0.1), relative to the project root. */
    public static final String KEYSTORE = "stubs/run/fr/quamevik/backend/backend.p12";
    private static final char[] KEYSTORE_PASSWORD = "backend".toCharArray();

    /** What a route answers: a value Json writes (status 200), or a Reply. */
    public interface Route {
        Object answer(Request request) throws Exception;
    }

    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public Reply(int status, Object json) {
            this(status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Thrown by Request.me() when no valid Bearer token came; answered with 401. */
    public static class Unauthorized extends RuntimeException {
    }

    public static class Part {
        public final String name, filename, type;
        public final byte[] data;

        Part(String name, String filename, String type, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    public static class Request {
        /** GET, POST, PATCH or DELETE; a POST carrying _method takes that method. */
        public String method;
        public final String path;
        /** The {name} parts of the route's path. */
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> query = new LinkedHashMap<>();
        /** Fields of a form-encoded or multipart body. */
        public final Map<String, String> form = new LinkedHashMap<>();
        public final List<Part> files = new ArrayList<>();
        public final Map<String, List<String>> headers;
        /** The user of the Authorization token, or null. */
        public final User user;

        Request(HttpExchange exchange, Backend backend) throws IOException {
            method = exchange.getRequestMethod().toUpperCase();
            path = exchange.getRequestURI().getRawPath();
            headers = exchange.getRequestHeaders();
            parseForm(exchange.getRequestURI().getRawQuery(), query);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), form, files);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), form);
            }
            if (method.equals("POST") && form.containsKey("_method")) {
                method = form.get("_method").toUpperCase();
            }
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            if (token != null && token.startsWith("Bearer ")) {
                token = token.substring(7);
            }
            user = token == null ? null : backend.tokens.get(token);
        }

        public User me() {
            if (user == null) throw new Unauthorized();
            return user;
        }

        public String form(String name) {
            return form.get(name);
        }

        public int formInt(String name, int fallback) {
            try {
                return Integer.parseInt(form.get(name).trim());
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /** The areas, each made once by start(); area(Class) finds one. */
    final List<Object> areas = new ArrayList<>();
    public final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    public final File dataFolder;
    private final List<Object[]> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1, nextBoatId = 1001;
    private HttpsServer server;
    private ExecutorService executor;

    private Backend(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    public static Backend start(File dataFolder) throws Exception {
        Backend backend = new Backend(dataFolder);
        backend.areas.add(new Accounts(backend));
        backend.areas.add(new Friends(backend));
        backend.areas.add(new Chat(backend));
        backend.areas.add(new Mooring(backend));
        backend.areas.add(new Spots(backend));
        backend.areas.add(new Charts(backend));
        backend.areas.add(new MapData(backend));
        backend.areas.add(new Positions(backend));
        backend.areas.add(new Anchorage(backend));
        backend.areas.add(new Sos(backend));
        backend.areas.add(new Areas(backend));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), KEYSTORE_PASSWORD);
        backend.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.server.setHttpsConfigurator(new HttpsConfigurator(context(kmf.getKeyManagers(), null)));
        backend.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        backend.server.setExecutor(backend.executor);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "https://127.0.0.1:PORT", without a trailing slash, as kFluxHostMooring. */
    public String getBaseUrl() {
        return "https://127.0.0.1:" + getPort();
    }

    /** Makes every HttpsURLConnection of this JVM trust the certificate of backend.p12. */
    public static void trustIt() throws Exception {
        final Certificate certificate = keyStore().getCertificate("backend");
        TrustManager trust = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("No client certificates here.");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain.length == 0 || !chain[0].equals(certificate)) throw new CertificateException("Not the backend's certificate.");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{(X509Certificate) certificate};
            }
        };
        HttpsURLConnection.setDefaultSSLSocketFactory(context(null, new TrustManager[]{trust}).getSocketFactory());
    }

    /**
     * A TLS context of the first provider. Under Robolectric that is Conscrypt, and the JDK's own
     * TLS classes then fail to initialise (Conscrypt refuses some of their EC curves): so the
     * trust manager above is plain, and creating an engine here makes the JDK's classes
     * initialise now when they are the ones in use, before Robolectric adds Conscrypt.
     */
    private static SSLContext context(KeyManager[] keyManagers, TrustManager[] trustManagers) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, trustManagers, null);
        context.createSSLEngine();
        return context;
    }

    @SuppressWarnings("unchecked")
    public <T> T area(Class<T> type) {
        for (Object area : areas) {
            if (type.isInstance(area)) return (T) area;
        }
        return null;
    }

    /** Adds a route; path parts written {name} match any one part, found in Request.params. */
    public void route(String method, String path, Route route) {
        routes.add(new Object[]{method, path.split("/", -1), route});
    }

    /** Creates an account with its boat (tests may call it to seed users). */
    public synchronized User addUser(String login, String password, String email) {
        User user = new User(nextUserId++, nextBoatId++, newToken());
        user.login = login;
        user.password = password;
        user.email = email;
        users.put(user.id, user);
        return user;
    }

    /** A new access token for user, as a log-in gives. */
    public synchronized String issueToken(User user) {
        String token = newToken();
        tokens.put(token, user);
        return token;
    }

    public synchronized void removeUser(User user) {
        users.remove(user.id);
        tokens.values().removeIf(u -> u == user);
    }

    String newToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange, this);
            Object answer;
            synchronized (this) {
                answer = dispatch(request);
            }
            reply = answer instanceof Reply ? (Reply) answer : new Reply(200, answer);
        } catch (Unauthorized e) {
            reply = new Reply(401, Json.obj("message", "Unauthenticated."));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, Json.obj("message", e.toString()));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Object dispatch(Request request) throws Exception {
        String[] parts = request.path.split("/", -1);
        for (Object[] route : routes) {
            String[] pattern = (String[]) route[1];
            if (!route[0].equals(request.method) || pattern.length != parts.length) continue;
            Map<String, String> params = new HashMap<>();
            boolean match = true;
            for (int i = 0; i < parts.length && match; i++) {
                String part = URLDecoder.decode(parts[i].replace("+", "%2B"), StandardCharsets.UTF_8);
                if (pattern[i].startsWith("{") && pattern[i].endsWith("}")) {
                    params.put(pattern[i].substring(1, pattern[i].length() - 1), part);
                } else {
                    match = pattern[i].equals(part);
                }
            }
            if (match) {
                request.params.putAll(params);
                return ((Route) route[2]).answer(request);
            }
        }
        if (request.method.equals("GET") && dataFolder != null) {
            Path root = dataFolder.toPath().toAbsolutePath().normalize();
            Path file = root.resolve(URLDecoder.decode(request.path.substring(1).replace("+", "%2B"), StandardCharsets.UTF_8)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
                if (type == null) type = file.toString().endsWith(".json") ? "application/json" : "application/octet-stream";
                return new Reply(200, type, Files.readAllBytes(file));
            }
        }
        return new Reply(404, Json.obj("message", "Not found."));
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        File file = new File(KEYSTORE);
        try (InputStream in = file.exists() ? new FileInputStream(file) : Backend.class.getResourceAsStream("backend.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        return keyStore;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?im)^Content-Type:\\s*(.+?)\\s*$");

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> form, List<Part> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String partHeaders = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = NAME.matcher(partHeaders);
            Matcher filename = FILENAME.matcher(partHeaders);
            Matcher type = TYPE.matcher(partHeaders);
            if (name.find()) {
                if (filename.find()) {
                    files.add(new Part(name.group(1), filename.group(1), type.find() ? type.group(1) : null, data));
                } else {
                    form.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
