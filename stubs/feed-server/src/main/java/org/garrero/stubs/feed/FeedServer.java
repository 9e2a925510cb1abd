/*
 * Stands in for the app's outside servers: the feeds at feeds.example (areas, seasons),
 * programs-feed.example, area-rules.example and updates.example, and the area PDFs at mdc.mo.gov.
 * One HTTPS server on 127.0.0.1:443 answers by the Host header from the files under
 * <files>/<host>/<path> (stubs/feeds), 404 where nothing is. Dates are filled first, from the day
 * it starts in America/Chicago (the feeds' time zone): "${day:<offset>}" is that day moved by the
 * offset, as yyyy-MM-dd; "${day:<offset> <HH:mm>}" that local time on it, as a UTC instant;
 * "${stamp:<offset> <HH:mm>}" the same instant as a compact yyyyMMdd'T'HHmmss'Z' stamp. The offset
 * is +N or -N days from today, or sat+N from the Saturday of this weekend (yesterday on a Sunday,
 * the coming one on a weekday). Then a manifest holding "${sha256}",
 * "${byteSize}" or "${count:<key>}" is filled at start from the payload its "payloadPath" (or
 * "path") names beside it: the sha256 and byte size of the exact bytes served, and the number of
 * elements of the payload's top-level array <key>. The key store (self-signed, valid for those
 * names) is made by this module's build with keytool; the app's JVM reaches the server through
 * -Djdk.net.hosts.file=stubs/feed-server/hosts and -Djavax.net.ssl.trustStore=<target/feed-trust.p12>.
 * Run: java -cp stubs/feed-server/target/classes org.garrero.stubs.feed.FeedServer <files> <key store> [seconds]
 * It stops on a line "stop" on stdin, a request for /__stop, or after the given seconds.
 */
package org.garrero.stubs.feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FeedServer implements AutoCloseable {
    /** The password of the build's key and trust stores (nothing secret: a self-signed test key). */
    private static final String PASSWORD = "feed-stub";
    private static final Pattern PAYLOAD = Pattern.compile("\"(?:payloadPath|path)\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern FIELD = Pattern.compile("\"\\$\\{(sha256|byteSize|count:(\\w+))}\"");
    private static final Pattern DATE = Pattern.compile("\\$\\{(day|stamp):(sat)?([+-]\\d+)(?: (\\d\\d:\\d\\d))?}");
    private static final ZoneId FEED_ZONE = ZoneId.of("America/Chicago");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private HttpsServer server;

    /** Loads the files as read fills them and listens on 127.0.0.1:443 (waiting while another server holds it). */
    public static FeedServer start(Path files, Path keyStore) throws Exception {
        FeedServer feeds = new FeedServer();
        feeds.files.putAll(read(files));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keyStore)) {
            keys.load(input, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        for (int attempt = 1; feeds.server == null; attempt++) {
            try {
                feeds.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
            } catch (BindException busy) {
                if (attempt == 120) throw busy;
                Thread.sleep(1000);
            }
        }
        feeds.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        feeds.server.createContext("/", feeds::answer);
        feeds.server.start();
        return feeds;
    }

    /** Serves body at url instead of the file there (null: the file again); manifests keep what they were filled from. */
    public void serve(String url, byte[] body) {
        URI uri = URI.create(url);
        if (body == null) served.remove(uri.getHost() + uri.getPath());
        else served.put(uri.getHost() + uri.getPath(), body);
    }

    /** Serves the file at url with its last byte changed: same size, another sha256. */
    public void tamper(String url) {
        URI uri = URI.create(url);
        byte[] body = files.get(uri.getHost() + uri.getPath()).clone();
        body[body.length - 1] = (byte) (body[body.length - 1] == ' ' ? '\n' : ' ');
        serve(url, body);
    }

    @Override
    public synchronized void close() {
        if (stopped.getCount() == 0) return;
        server.stop(0);
        stopped.countDown();
    }

    /** The files under <files> by "<host>/<path>" as the server serves them: dates filled from today, then manifests. */
    public static Map<String, byte[]> read(Path files) throws Exception {
        Map<String, byte[]> read = new HashMap<>();
        LocalDate today = LocalDate.now(FEED_ZONE);
        try (Stream<Path> paths = Files.walk(files)) {
            for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                byte[] bytes = Files.readAllBytes(file);
                String text = new String(bytes, StandardCharsets.UTF_8);
                if (DATE.matcher(text).find()) bytes = fillDates(text, today).getBytes(StandardCharsets.UTF_8);
                read.put(files.relativize(file).toString().replace('\\', '/'), bytes);
            }
        }
        for (Map.Entry<String, byte[]> file : read.entrySet()) {
            String text = new String(file.getValue(), StandardCharsets.UTF_8);
            if (text.contains("\"${")) file.setValue(fill(read, file.getKey(), text).getBytes(StandardCharsets.UTF_8));
        }
        return read;
    }

    private static String fillDates(String text, LocalDate today) {
        LocalDate saturday = today.getDayOfWeek() == DayOfWeek.SUNDAY ? today.minusDays(1)
            : today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
        return DATE.matcher(text).replaceAll(field -> {
            LocalDate day = (field.group(2) == null ? today : saturday).plusDays(Long.parseLong(field.group(3)));
            if (field.group(4) == null) return day.toString();
            Instant instant = day.atTime(LocalTime.parse(field.group(4))).atZone(FEED_ZONE).toInstant();
            return field.group(1).equals("stamp") ? STAMP.format(instant) : instant.toString();
        });
    }

    private static String fill(Map<String, byte[]> files, String name, String manifest) throws Exception {
        Matcher payload = PAYLOAD.matcher(manifest);
        if (!payload.find()) throw new IllegalStateException(name + " names no payload");
        String payloadName = name.substring(0, name.lastIndexOf('/') + 1) + payload.group(1);
        byte[] bytes = files.get(payloadName);
        if (bytes == null) throw new IllegalStateException(name + ": no " + payloadName);
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha256.append(String.format("%02x", b));
        Map<String, Integer> counts = arrayCounts(new String(bytes, StandardCharsets.UTF_8));
        return FIELD.matcher(manifest).replaceAll(field -> switch (field.group(1)) {
            case "sha256" -> "\"" + sha256 + "\"";
            case "byteSize" -> String.valueOf(bytes.length);
            default -> String.valueOf(counts.get(field.group(2)));
        });
    }

    /** The element count of each array directly under the root object, by a scan that skips strings. */
    private static Map<String, Integer> arrayCounts(String json) {
        Map<String, Integer> counts = new HashMap<>();
        String key = null;
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (Character.isWhitespace(c) || c == ':') continue;
            // The first thing inside an empty-so-far root array is its first element.
            if (depth == 2 && c != ']' && Integer.valueOf(0).equals(counts.get(key))) counts.put(key, 1);
            if (c == '"') {
                int start = i + 1;
                for (i = start; json.charAt(i) != '"'; i++) if (json.charAt(i) == '\\') i++;
                if (depth == 1) key = json.substring(start, i);
            } else if (c == '[' || c == '{') {
                if (c == '[' && depth == 1) counts.put(key, 0);
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 2 && counts.containsKey(key)) {
                counts.merge(key, 1, Integer::sum);
            }
        }
        return counts;
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/__stop")) {
                exchange.sendResponseHeaders(200, -1);
                new Thread(this::close).start();
                return;
            }
            byte[] body = served.getOrDefault(host + path, files.get(host + path));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".pdf") ? "application/pdf"
                : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        FeedServer feeds = start(Path.of(args[0]), Path.of(args[1]));
        System.out.println("Feed stand-in listening on https://127.0.0.1:443");
        Thread input = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    if (line.trim().equals("stop")) feeds.close();
                }
            } catch (IOException ignored) {
                // No stdin: the other ways to stop remain.
            }
        });
        input.setDaemon(true);
        input.start();
        if (args.length > 2) {
            if (!feeds.stopped.await(Long.parseLong(args[2]), TimeUnit.SECONDS)) feeds.close();
        } else {
            feeds.stopped.await();
        }
    }
}
