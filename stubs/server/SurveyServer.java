/*
 * Stand-in for the survey server (https://survey.example) and the push servers
 * (https://push.survey.example, https://push.petsurvey.example) the app talks to: the real ones are
 * not available here. Written from what the app sends and reads back; every figure it answers is
 * counted from what it was sent, kept in memory.
 *
 * Listens on 127.0.0.1:80 (HTTP) and, when javax.net.ssl.trustStore names a PKCS12 key store
 * (password javax.net.ssl.trustStorePassword), on 127.0.0.1:443 (HTTPS) with that store's key.
 * Answers and keys travel over TLS only: over plain HTTP every request is refused.
 * Run: java -Djavax.net.ssl.trustStore=stub-tls.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *      stubs/server/SurveyServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SurveyServer {

    private static final Pattern ANSWER = Pattern.compile("q[0-9]+_(\\w+)");
    private static final Pattern SCORE = Pattern.compile("h[0-9]+_\\w+");
    private static final Object LOCK = new Object();

    private static boolean started;

    /** One kept section: the user, the animal ("" for the user's home), the section, its fields. */
    private static final class Submission {
        String uid;
        String animal;
        String section;
        Map<String, String> fields;
    }

    private static final class Picture {
        String uid;
        String animal;
        String key;
        byte[] data;
    }

    private static final List<Submission> SUBMISSIONS = new ArrayList<>();
    private static final List<Picture> PICTURES = new ArrayList<>();
    /** Graph id -> every score value ever sent for it, so bars that lose their last answer show 0. */
    private static final Map<String, TreeSet<String>> SEEN = new TreeMap<>();
    /** device_id -> pet name -> push token. */
    private static final Map<String, Map<String, String>> PUSH = new TreeMap<>();

    /** Score values in numeric order when both are numbers. */
    private static final Comparator<String> BY_VALUE = (a, b) -> {
        try {
            int c = Double.compare(Double.parseDouble(a), Double.parseDouble(b));
            return c != 0 ? c : a.compareTo(b);
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    };

    private SurveyServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("SurveyServer: http://127.0.0.1:80"
                + (System.getProperty("javax.net.ssl.trustStore") != null ? " and https://127.0.0.1:443" : ""));
        Thread.currentThread().join();
    }

    /** Starts the servers once per JVM; returns quietly when another instance holds the ports. */
    public static synchronized void ensureStarted() {
        if (started) {
            return;
        }
        HttpServer http = null;
        HttpsServer https = null;
        try {
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            String store = System.getProperty("javax.net.ssl.trustStore");
            if (store != null) {
                https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tlsContext(store)));
                https.createContext("/", SurveyServer::handle);
                https.start();
            }
            http.createContext("/", SurveyServer::handle);
            http.start();
        } catch (BindException e) {
            // Another instance (another class loader or process) serves these ports.
            stop(http, https);
        } catch (IOException | GeneralSecurityException e) {
            stop(http, https);
            throw new IllegalStateException("SurveyServer could not start", e);
        }
        started = true;
    }

    private static void stop(HttpServer http, HttpServer https) {
        if (https != null) {
            https.stop(0);
        }
        if (http != null) {
            http.stop(0);
        }
    }

    private static SSLContext tlsContext(String store) throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        // Under Robolectric, Conscrypt comes first among the providers, and SunJSSE cannot build
        // its static tables through it: build them once with Conscrypt set aside.
        Provider conscrypt = Security.getProvider("Conscrypt");
        int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        if (conscrypt != null) {
            Security.removeProvider(conscrypt.getName());
        }
        try {
            context.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, position);
            }
        }
        return context;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            boolean get = "GET".equals(ex.getRequestMethod());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> query = form(ex.getRequestURI().getRawQuery(), "UTF-8");
            synchronized (LOCK) {
                if (!(ex instanceof HttpsExchange)) {
                    send(ex, 403, "{\"status\":\"ERROR\",\"message\":\"TLS required\"}");
                } else if (path.equals("/accept_result.php") && post) {
                    send(ex, 200, acceptResult(form(new String(body, StandardCharsets.ISO_8859_1), charset(type))));
                } else if (path.equals("/get_stat.php") && get) {
                    send(ex, 200, "{\"General\":" + json(count(new ArrayList<>(SEEN.keySet()), null)) + "}");
                } else if (path.equals("/accept_raz.php") && post) {
                    send(ex, 200, erase(form(new String(body, StandardCharsets.ISO_8859_1), charset(type))));
                } else if (path.equals("/accept_picture.php") && post) {
                    send(ex, 200, acceptPicture(body, type));
                } else if (path.equals("/RegisterPush") && get) {
                    register(ex, query);
                } else if (path.equals("/UnregisterPush") && get) {
                    unregister(ex, query);
                } else if (path.matches("/(accept_result|get_stat|accept_raz|accept_picture)\\.php|/(Register|Unregister)Push")) {
                    send(ex, 405, "{\"error\":\"method not allowed\"}");
                } else {
                    send(ex, 404, "{\"error\":\"not found\"}");
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, "{\"error\":" + quote(String.valueOf(e)) + "}");
        } finally {
            ex.close();
        }
    }

    private static String acceptResult(Map<String, String> fields) {
        String uid = fields.get("UID");
        String section = null;
        for (String key : fields.keySet()) {
            Matcher m = ANSWER.matcher(key);
            if (m.matches()) {
                section = m.group(1);
                break;
            }
        }
        if (uid == null || uid.isEmpty()) {
            return "{\"Resultat\":\"error\",\"Message\":\"UID manquant\"}";
        }
        if (section == null) {
            return "{\"Resultat\":\"error\",\"Message\":\"aucune reponse\"}";
        }
        Submission s = new Submission();
        s.uid = uid;
        s.section = section;
        s.fields = fields;
        s.animal = fields.containsKey("nom") ? fields.get("nom") : isProfile(section) ? value(fields, "q1_" + section) : "";
        // A section sent again for the same animal replaces the earlier one.
        for (Iterator<Submission> it = SUBMISSIONS.iterator(); it.hasNext();) {
            Submission old = it.next();
            if (old.uid.equals(uid) && old.animal.equals(s.animal) && old.section.equals(section)) {
                it.remove();
            }
        }
        SUBMISSIONS.add(s);

        List<String> graphs = new ArrayList<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (SCORE.matcher(field.getKey()).matches() && !field.getValue().isEmpty()) {
                graphs.add(field.getKey());
                SEEN.computeIfAbsent(field.getKey(), g -> new TreeSet<>(BY_VALUE)).add(field.getValue());
            }
        }
        String breed = breed(uid, s.animal);
        return "{\"Resultat\":\"success\",\"Statistiques\":{\"General\":" + json(count(graphs, null))
                + ",\"specific\":" + (breed == null ? "{}" : json(count(graphs, breed))) + "}}";
    }

    private static String erase(Map<String, String> fields) {
        String uid = fields.get("UID");
        if (uid == null || uid.isEmpty()) {
            return "{\"Resultat\":\"error\",\"Message\":\"UID manquant\"}";
        }
        int submissions = 0;
        for (Iterator<Submission> it = SUBMISSIONS.iterator(); it.hasNext();) {
            if (it.next().uid.equals(uid)) {
                it.remove();
                submissions++;
            }
        }
        int pictures = 0;
        for (Iterator<Picture> it = PICTURES.iterator(); it.hasNext();) {
            if (it.next().uid.equals(uid)) {
                it.remove();
                pictures++;
            }
        }
        return "{\"Resultat\":\"success\",\"submissions\":" + submissions + ",\"pictures\":" + pictures + "}";
    }

    private static String acceptPicture(byte[] body, String type) {
        String boundary = param(type, "boundary");
        Map<String, String> fields = new LinkedHashMap<>();
        Picture p = new Picture();
        if (boundary != null) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + boundary))) {
                int end = part.indexOf("\r\n\r\n");
                String name = end < 0 ? null : param(part.substring(0, end), "name");
                if (name == null) {
                    continue;
                }
                String content = part.substring(end + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (name.equals("photo")) {
                    String file = param(part.substring(0, end), "filename");
                    p.key = file == null ? "" : file.replaceFirst("\\.[^.]*$", "");
                    p.data = bytes;
                } else {
                    fields.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
        if (p.data == null || p.data.length == 0) {
            return "{\"Resultat\":\"error\",\"Message\":\"photo manquante\"}";
        }
        p.uid = value(fields, "UID");
        p.animal = value(fields, "nom");
        for (Iterator<Picture> it = PICTURES.iterator(); it.hasNext();) {
            Picture old = it.next();
            if (old.uid.equals(p.uid) && old.animal.equals(p.animal) && old.key.equals(p.key)) {
                it.remove();
            }
        }
        PICTURES.add(p);
        return "{\"Resultat\":\"success\",\"key\":" + quote(p.key) + ",\"size\":" + p.data.length + "}";
    }

    private static void register(HttpExchange ex, Map<String, String> query) throws IOException {
        String device = value(query, "device_id");
        String token = value(query, "token");
        if (value(query, "auth").isEmpty() || device.isEmpty() || value(query, "device_type").isEmpty()
                || token.isEmpty()) {
            send(ex, 400, "{\"status\":\"ERROR\",\"message\":\"auth, device_id, device_type and token are required\"}");
            return;
        }
        PUSH.computeIfAbsent(device, d -> new TreeMap<>()).put(value(query, "petname"), token);
        send(ex, 200, "{\"status\":\"CREATED\"}");
    }

    private static void unregister(HttpExchange ex, Map<String, String> query) throws IOException {
        String device = value(query, "device_id");
        if (value(query, "auth").isEmpty() || device.isEmpty() || value(query, "device_type").isEmpty()) {
            send(ex, 400, "{\"status\":\"ERROR\",\"message\":\"auth, device_id and device_type are required\"}");
            return;
        }
        Map<String, String> pets = PUSH.get(device);
        int removed = 0;
        if (pets != null && query.containsKey("petname")) {
            removed = pets.remove(query.get("petname")) != null ? 1 : 0;
        } else if (pets != null) {
            removed = pets.size();
            pets.clear();
        }
        if (pets != null && pets.isEmpty()) {
            PUSH.remove(device);
        }
        send(ex, 200, "{\"status\":\"DELETED\",\"removed\":" + removed + "}");
    }

    private static boolean isProfile(String section) {
        return section.equals("S1_C0") || section.equals("S1_D0");
    }

    /** The main breed of a user's animal, from its profile (q4 of S1_C0 / S1_D0), or null. */
    private static String breed(String uid, String animal) {
        for (Submission s : SUBMISSIONS) {
            if (s.uid.equals(uid) && isProfile(s.section) && value(s.fields, "q1_" + s.section).equals(animal)) {
                String breed = value(s.fields, "q4_" + s.section);
                return breed.isEmpty() ? null : s.section + ":" + breed;
            }
        }
        return null;
    }

    /**
     * Per graph, every score value ever sent, with the number of kept submissions giving it: all of
     * them, or (breed not null) those about animals of that breed.
     */
    private static Map<String, Map<String, Integer>> count(List<String> graphs, String breed) {
        Map<String, Map<String, Integer>> result = new TreeMap<>();
        for (String graph : graphs) {
            Map<String, Integer> bars = new TreeMap<>(BY_VALUE);
            for (String v : SEEN.get(graph)) {
                bars.put(v, 0);
            }
            for (Submission s : SUBMISSIONS) {
                String v = s.fields.get(graph);
                if (v != null && bars.containsKey(v) && (breed == null || breed.equals(breed(s.uid, s.animal)))) {
                    bars.put(v, bars.get(v) + 1);
                }
            }
            result.put(graph, bars);
        }
        return result;
    }

    private static String json(Map<String, Map<String, Integer>> graphs) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Map<String, Integer>> graph : graphs.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(quote(graph.getKey())).append(":{\"titre\":").append(quote("Scores " + graph.getKey()));
            for (Map.Entry<String, Integer> bar : graph.getValue().entrySet()) {
                sb.append(',').append(quote("b" + bar.getKey()))
                        .append(":{\"legende\":").append(quote("Score " + bar.getKey()))
                        .append(",\"value\":").append(quote(String.valueOf(bar.getValue()))).append('}');
            }
            sb.append('}');
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String value(Map<String, String> map, String key) {
        String v = map.get(key);
        return v == null ? "" : v;
    }

    /** Parses a=b&c=d (a query or a form body); a name without '=' gets "". */
    private static Map<String, String> form(String text, String charset) {
        Map<String, String> result = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
                result.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    /** The charset of a form body: as declared, else ISO-8859-1 as HTTP/1.1 says. */
    private static String charset(String contentType) {
        String charset = param(contentType, "charset");
        return charset == null ? "ISO-8859-1" : charset;
    }

    /** A name=value or name="value" parameter of a header, or null. */
    private static String param(String header, String name) {
        if (header == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
