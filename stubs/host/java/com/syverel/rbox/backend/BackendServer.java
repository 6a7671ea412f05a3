// Stand-in for the RBox server, which commands the players (play data, schedules, commands) and
// serves the music and the ads. That server is not rebuilt: this plain Java program answers, over
// HTTPS on 127.0.0.1, every path the app requests, from a data folder of INI text and audio files
// that the user fills (see stubs/backend-data/README.txt). Nothing it serves is written in code.
//
//   java com.syverel.rbox.backend.BackendServer DATA_DIR PORT KEYSTORE.p12     (keystore password: changeit,
//   made by stubs/tls/mkcert.sh; another password: -Drbox.tls.password=...)
//   mvn -q test-compile exec:java@backend                                     (the pom's defaults)
// Tests: BackendServer s = BackendServer.start(dataDir, 0, keystore); ... s.getPort() ... s.stop();
package com.syverel.rbox.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    // the paths the app requests (rboxapp's subs: GetNext, ScheduleTimer_Tick, AdsTimer_Tick,
    // DownloadTimer_Tick / LoadNextTrack, SendStatus, SendHistory, TracelogTimer_Tick,
    // GetUTCDateTime, GetUpdate)
    static final String PLAY = "/str/play.cfm";
    static final String SCHEDULE = "/str/scheduleini.cfm";
    static final String ADS = "/str/adsini.cfm";
    static final String TRACK = "/rsc/module/syverel/play/get/authTrack.cfm";
    static final String STATUS = "/rsc/module/acmemusic/monitor/status/update.cfm";
    static final String HISTORY = "/rsc/str/histlogging.cfm";
    static final String TRACE = "/module/acmemusic/trace/log_data.cfm";
    static final String STATUS_CHECK = "/str/statusCheck.cfm";
    static final String APK = "/str/app/rbox.apk";

    /** Header carrying the refusal subcode of a non-200 answer (GetNext reads it for 427). */
    public static final String SUBCODE_HEADER = "X-Subcode";
    /** Header carrying the one-line status text of a non-200 answer (also sent as the body). */
    public static final String DESCRIPTION_HEADER = "X-Status-Description";

    private final Path data;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final Object fileLock = new Object();

    private BackendServer(Path data, HttpsServer server, ExecutorService executor) {
        this.data = data;
        this.server = server;
        this.executor = executor;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: BackendServer DATA_DIR PORT KEYSTORE.p12");
            System.exit(2);
        }
        BackendServer s = start(args[0], Integer.parseInt(args[1]), args[2]);
        CountDownLatch forever = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        forever.await();
    }

    /** Starts serving dataDir on https://127.0.0.1:port (port 0: any free port, see getPort). */
    public static BackendServer start(String dataDir, int port, String keystorePath) throws Exception {
        Path data = new File(dataDir).getAbsoluteFile().toPath();
        if (!Files.isDirectory(data)) throw new IOException("no data folder " + data);
        char[] pass = System.getProperty("rbox.tls.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        BackendServer s = new BackendServer(data, server, executor);
        server.createContext("/", s::handle);
        server.start();
        log("RBox backend stand-in on https://127.0.0.1:" + s.getPort() + " serving " + data);
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        log("stopped");
    }

    // ------------------------------------------------------------------ dispatch

    /** One answer: status, content type, body (null: no body), extra headers. */
    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String body = "";
        Answer a;
        try {
            body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            a = route(method, decode(path), body, ex.getRequestHeaders());
        } catch (Exception e) {
            a = refusal(500, 0, "Server error: " + e);
            e.printStackTrace(System.out);
        }
        try {
            send(ex, method, a);
        } finally {
            log(method + " " + mask(path) + (body.isEmpty() ? "" : " (" + body.length() + " chars posted)")
                    + " -> " + a.status + (a.headers.containsKey(SUBCODE_HEADER) ? " subcode " + a.headers.get(SUBCODE_HEADER) : "")
                    + " " + (a.body == null ? 0 : a.body.length) + " bytes");
        }
    }

    private Answer route(String method, String path, String body, Headers rq) throws IOException {
        String host = rq.getFirst("Host");
        if (host == null || host.isEmpty()) host = "127.0.0.1:" + getPort();
        Map<String, String> p = params(path);
        if (path.startsWith(STATUS_CHECK)) return new Answer(200, "text/plain; charset=UTF-8", null);
        if (path.startsWith(APK)) return apk();
        if (path.startsWith(TRACE)) {
            record("trace.log", formValue(body, "did"), path, body);
            // the app's trace log, as the player posts it, is shown here
            for (String line : formValue(body, "traceData").split("[\r\n]+"))
                if (!line.isEmpty()) System.out.println("[app] " + line);
            return text(200, "OK");
        }
        boolean adPath = isAdFile(path);
        if (!adPath && !(path.startsWith(PLAY) || path.startsWith(SCHEDULE) || path.startsWith(ADS)
                || path.startsWith(TRACK) || path.startsWith(STATUS) || path.startsWith(HISTORY)))
            return refusal(404, 0, "Not found");
        // every other path names the device: an unknown one is refused as GetNext expects (427 + subcode)
        Answer refused = checkDevice(p);
        if (refused != null) return refused;
        String did = p.get("did");
        if (path.startsWith(PLAY)) return play(did, host);
        if (path.startsWith(SCHEDULE)) return iniFile("schedule.ini", host);
        if (path.startsWith(ADS)) return ads("true".equalsIgnoreCase(p.get("onlyiads")), host);
        if (path.startsWith(TRACK)) return track(p.get("uuid"));
        if (path.startsWith(STATUS)) return status(did, p.get("status"));
        if (path.startsWith(HISTORY)) {
            record("history.log", did, path, body);
            return text(200, "OK");
        }
        return adFile(path);
    }

    // ------------------------------------------------------------------ answers

    /** GetNext: the play answer chosen by the device's Mode (devices.ini) or backend.ini's Mode. */
    private Answer play(String did, String host) throws IOException {
        Ini devices = Ini.load(data.resolve("devices.ini"));
        Ini settings = Ini.load(data.resolve("backend.ini"));
        // a refusal the user configured for this device: Status=427|512 Subcode=N Message=text
        int st = devices.getInt(did, "Status", 200);
        if (st != 200) return refusal(st, devices.getInt(did, "Subcode", 0), devices.get(did, "Message", "Refused"));
        String mode = devices.get(did, "Mode", settings.get("BACKEND", "Mode", "streaming")).toLowerCase(Locale.ROOT);
        String file = mode.startsWith("cache") || mode.equals("saf") ? "play-cache.ini" : "play-streaming.ini";
        return iniFile(file, host);
    }

    /** AdsTimer_Tick: the whole ads schedule, or with onlyiads.true only the interrupting ads. */
    private Answer ads(boolean onlyIads, String host) throws IOException {
        Path f = data.resolve("ads.ini");
        if (!Files.isRegularFile(f)) return refusal(404, 0, "No ads schedule");
        String text = fill(new String(Files.readAllBytes(f), StandardCharsets.UTF_8), host);
        if (!onlyIads) return text(200, text);
        Ini all = Ini.parse(text);
        Ini out = new Ini();
        int n = all.getInt("ADS", "NumberOfAds", 0);
        int k = 0;
        Map<String, String> head = all.section("ADS");
        if (head != null) for (Map.Entry<String, String> e : head.entrySet()) out.put("ADS", e.getKey(), e.getValue());
        for (int i = 1; i <= n; i++) {
            Map<String, String> ad = all.section("AD_" + i);
            if (ad == null || !"1".equals(all.get("AD_" + i, "Interruptor", "0"))) continue;
            k++;
            for (Map.Entry<String, String> e : ad.entrySet()) out.put("AD_" + k, e.getKey(), e.getValue());
        }
        out.put("ADS", "NumberOfAds", String.valueOf(k));
        return text(200, out.toText());
    }

    /** DownloadTimer_Tick / streaming: media/<uuid> (or <uuid>.wav); 204 when there is no such file. */
    private Answer track(String uuid) throws IOException {
        Path f = media(uuid);
        if (f == null) return refusal(204, 0, "No content");
        return new Answer(200, audioType(f), Files.readAllBytes(f));
    }

    /** True when ads.ini names this path (without the /filetype.N/did.D/tok.T the app adds) as an AD_n File. */
    private boolean isAdFile(String path) throws IOException {
        String bare = stripParams(path);
        Ini ads = Ini.load(data.resolve("ads.ini"));
        for (String s : ads.sectionNames()) {
            String file = ads.get(s, "File", "");
            if (!file.isEmpty() && stripParams(file).equals(bare)) return true;
        }
        return false;
    }

    /** An ad file: media/<last segment of the path ads.ini names>; 204 when there is no such file. */
    private Answer adFile(String path) throws IOException {
        String bare = stripParams(path);
        Path f = media(bare.substring(bare.lastIndexOf('/') + 1));
        if (f == null) return refusal(204, 0, "No content");
        return new Answer(200, audioType(f), Files.readAllBytes(f));
    }

    /** SendStatus: records the status and answers with the first line of commands.txt, once. */
    private Answer status(String did, String status) throws IOException {
        String command = "";
        synchronized (fileLock) {
            Path f = data.resolve("commands.txt");
            if (Files.isRegularFile(f)) {
                List<String> lines = new ArrayList<>(Files.readAllLines(f, StandardCharsets.UTF_8));
                while (!lines.isEmpty() && lines.get(0).trim().isEmpty()) lines.remove(0);
                if (!lines.isEmpty()) {
                    command = lines.remove(0).trim();
                    if (lines.isEmpty()) Files.delete(f);
                    else Files.write(f, lines, StandardCharsets.UTF_8);
                }
            }
        }
        record("status.log", did, "status." + status, command.isEmpty() ? "" : "command sent: " + command);
        if (!command.isEmpty()) log("command for " + did + ": " + command);
        return text(200, command);
    }

    /** GetUpdate: rbox.apk from the data folder. */
    private Answer apk() throws IOException {
        Path f = data.resolve("rbox.apk");
        if (!Files.isRegularFile(f)) return refusal(404, 0, "No update available");
        return new Answer(200, "application/vnd.android.package-archive", Files.readAllBytes(f));
    }

    private Answer iniFile(String name, String host) throws IOException {
        Path f = data.resolve(name);
        if (!Files.isRegularFile(f)) return refusal(404, 0, "Not ready: " + name + " is missing");
        return text(200, fill(new String(Files.readAllBytes(f), StandardCharsets.UTF_8), host));
    }

    /** null when did/tok are listed in devices.ini ([did] Token=tok), else the refusal of backend.ini. */
    private Answer checkDevice(Map<String, String> p) throws IOException {
        Ini devices = Ini.load(data.resolve("devices.ini"));
        String did = p.get("did");
        String tok = p.get("tok");
        if (did != null && tok != null && devices.hasSection(did) && tok.equals(devices.get(did, "Token", null)))
            return null;
        Ini settings = Ini.load(data.resolve("backend.ini"));
        return refusal(settings.getInt("BACKEND", "RefuseStatus", 427), settings.getInt("BACKEND", "RefuseSubcode", 5019),
                settings.get("BACKEND", "RefuseMessage", "Device not registered"));
    }

    // ------------------------------------------------------------------ helpers

    private static Answer text(int status, String text) {
        return new Answer(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** A non-200 answer: subcode and status text in headers, the text as the body (none for 204). */
    private static Answer refusal(int status, int subcode, String message) {
        String msg = message.replace('\r', ' ').replace('\n', ' ');
        Answer a = status == 204 ? new Answer(204, "text/plain; charset=UTF-8", null) : text(status, msg);
        a.headers.put(SUBCODE_HEADER, String.valueOf(subcode));
        a.headers.put(DESCRIPTION_HEADER, msg);
        return a;
    }

    private static void send(HttpExchange ex, String method, Answer a) throws IOException {
        Headers h = ex.getResponseHeaders();
        SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
        h.set("Date", rfc1123.format(new Date()));
        h.set("Content-Type", a.type);
        for (Map.Entry<String, String> e : a.headers.entrySet()) h.set(e.getKey(), e.getValue());
        boolean noBody = a.body == null || a.body.length == 0 || "HEAD".equalsIgnoreCase(method) || a.status == 204;
        if (noBody && a.body != null && "HEAD".equalsIgnoreCase(method)) h.set("Content-Length", String.valueOf(a.body.length));
        // a fixed length (never chunked): DownloadTimer_Tick compares it with the bytes it got
        ex.sendResponseHeaders(a.status, noBody ? -1 : a.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(a.body);
            }
        }
        ex.close();
    }

    /** Appends one post or status report to received/<name> in the data folder. */
    private void record(String name, String did, String what, String body) throws IOException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String entry = "=== " + f.format(new Date()) + " UTC did=" + did + " " + mask(what) + " ===\n"
                + (body.isEmpty() ? "" : body + (body.endsWith("\n") ? "" : "\n"));
        synchronized (fileLock) {
            Path dir = data.resolve("received");
            Files.createDirectories(dir);
            Files.write(dir.resolve(name), entry.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    /** Placeholders in served INI text: {host} (the Host the app used), {date} MM/dd/yyyy, {time} HH:mm:ss, {now} = "{date} {time}" (UTC). */
    private static String fill(String text, String host) {
        Date now = new Date();
        SimpleDateFormat d = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        SimpleDateFormat t = new SimpleDateFormat("HH:mm:ss", Locale.US);
        d.setTimeZone(TimeZone.getTimeZone("UTC"));
        t.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = d.format(now), time = t.format(now);
        return text.replace("{host}", host).replace("{now}", date + " " + time).replace("{date}", date).replace("{time}", time);
    }

    /** Path segments "name.value" (split at the first dot): /did.D1/tok.T1 gives did=D1, tok=T1. */
    static Map<String, String> params(String path) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String seg : path.split("/")) {
            int dot = seg.indexOf('.');
            if (dot > 0 && !seg.endsWith(".cfm")) m.put(seg.substring(0, dot).toLowerCase(Locale.ROOT), seg.substring(dot + 1));
        }
        return m;
    }

    /** The path without the /filetype.N, /did.D and /tok.T segments the app appends. */
    static String stripParams(String path) {
        return path.replaceAll("/(filetype|did|tok)\\.[^/]*", "").replaceAll("/+$", "");
    }

    private Path media(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        Path dir = data.resolve("media");
        for (String n : new String[] {name, name + ".wav"}) {
            Path f = dir.resolve(n);
            if (Files.isRegularFile(f)) return f;
        }
        return null;
    }

    private static String audioType(Path f) {
        String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    private static String formValue(String body, String key) {
        for (String part : body.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(key)) return part.substring(eq + 1).trim();
        }
        return "";
    }

    private static String decode(String rawPath) {
        try {
            return URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return rawPath;
        }
    }

    private static String mask(String s) {
        return s.replaceAll("/tok\\.[^/]*", "/tok.***");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void log(String msg) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        System.out.println("[backend " + f.format(new Date()) + "] " + msg);
        System.out.flush();
    }
}
