// Stand-in for the location's server and its socket.io server. It serves HTTPS on
// 127.0.0.1:443 for the fixed hosts (mapped there by stubs/server/hosts), plain HTTP on
// 127.0.0.1:18080 for the location API, and socket.io on 127.0.0.1:18081. Data: Store, seeded
// from stubs/server/seed.json. Started in-process by tests and the start command, or standalone.
package stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static final String SOCKET_KEY = "SOCKET_KEY_PLACEHOLDER";
    public static final String APP_KEY = "APP_KEY_PLACEHOLDER";
    private static final int HTTP_PORT = 18080, HTTPS_PORT = 443, SOCKET_PORT = 18081;

    private static StubServer instance;

    private final Store store;
    private HttpServer http;
    private HttpsServer https;
    private SocketIOServer io;
    /** socket.io client -> the access point it registered for. */
    private final Map<UUID, String> clients = new ConcurrentHashMap<>();
    private final List<JsonObject> registrations = new ArrayList<>();

    private StubServer() {
        store = new Store(Paths.get(System.getProperty("stub.seed", "stubs/server/seed.json")));
    }

    public static synchronized StubServer start() {
        if (instance != null) return instance;
        System.setProperty("java.awt.headless", "true");
        StubServer s = new StubServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
            s.http.createContext("/", s::serve);
            s.http.setExecutor(Executors.newCachedThreadPool());
            s.http.start();

            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.jks"))) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
            s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.https.createContext("/", s::serve);
            s.https.setExecutor(Executors.newCachedThreadPool());
            s.https.start();

            Configuration cfg = new Configuration();
            cfg.setHostname("127.0.0.1");
            cfg.setPort(SOCKET_PORT);
            SocketConfig sc = new SocketConfig();
            sc.setReuseAddress(true);
            cfg.setSocketConfig(sc);
            s.io = new SocketIOServer(cfg);
            s.io.addEventListener("register-access-point-client", String.class, (client, data, ack) -> s.register(client, data));
            s.io.addDisconnectListener(client -> s.clients.remove(client.getSessionId()));
            s.io.start();
        } catch (Exception e) {
            s.stop();
            throw new IllegalStateException("stub server did not start", e);
        }
        System.out.println("Stub server: http://127.0.0.1:" + HTTP_PORT + ", https://127.0.0.1:" + HTTPS_PORT
                + ", socket.io http://127.0.0.1:" + SOCKET_PORT);
        instance = s;
        return s;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (io != null) io.stop();
        synchronized (StubServer.class) {
            if (instance == this) instance = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    private static final String[] NO_AUTH = {"/api/trans/get", "/api/mobicoorgusers/login", "/api/accessrequests/newrequestv2",
            "/api/mobicoorgusers/removesession", "/api/appconfigs/getimage"};

    private void serve(HttpExchange ex) {
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            if (path.equalsIgnoreCase("/img/company-logo.png")) {
                send(ex, 200, "image/png", Kit.logo());
                return;
            }
            String text = new String(in, StandardCharsets.UTF_8).trim();
            JsonElement body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            boolean open = false;
            for (String p : NO_AUTH) open |= p.equalsIgnoreCase(path);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Store.Reply r = !open && (auth == null || auth.trim().isEmpty() || store.ended(auth))
                    ? new Store.Reply(401, Kit.of("error", Kit.of("statusCode", 401, "message", "Authorization Required")))
                    : store.handle(path, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
            send(ex, r.code, "application/json; charset=utf-8", r.body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "application/json; charset=utf-8",
                        Kit.of("error", Kit.of("statusCode", 500, "message", String.valueOf(e))).toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] out) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    private void register(SocketIOClient client, String data) {
        try {
            JsonObject reg = JsonParser.parseString(Kit.decrypt(data, SOCKET_KEY)).getAsJsonObject();
            String queryToken = client.getHandshakeData().getSingleUrlParam("token");
            reg.addProperty("queryToken", queryToken == null ? "" : queryToken);
            synchronized (registrations) {
                registrations.add(reg);
            }
            clients.put(client.getSessionId(), Kit.str(reg, "accessPoint"));
        } catch (Exception e) {
            System.out.println("Stub server: unreadable socket registration: " + e);
        }
    }

    /** Sends openAccessPoint (a JSON String) to the clients of that access point and of "ALL"; returns how many. */
    private int emit(String accessPoint, String json) {
        int n = 0;
        for (SocketIOClient c : io.getAllClients()) {
            String ap = clients.get(c.getSessionId());
            if (ap != null && (ap.equals(accessPoint) || ap.equalsIgnoreCase("ALL"))) {
                c.sendEvent("openAccessPoint", json);
                n++;
            }
        }
        return n;
    }

    /** Emits a granted (1) or refused (0, 4) image to the access point's kiosks. */
    public int emitOpenAccessPoint(String accessPoint, int status) {
        String key = status == 1 ? "responseBase64" : "errorBase64";
        String png = status == 1 ? Kit.card(Kit.GREEN, "Access Granted") : Kit.card(Kit.RED, "Access Denied");
        return emit(accessPoint, Kit.of("status", status, key, png).toString());
    }

    /**
     * What the visitor's phone app and the server do when the phone scans the kiosk's on-screen QR:
     * decrypt it ("serial|accessPoint|lat,lng|millis|1"), decide the user's access to that access
     * point and emit openAccessPoint to its kiosks. Returns the decision
     * ({status, responseBase64|errorBase64, error?}).
     */
    public JsonObject phoneScan(String kioskQrText, String userId) throws Exception {
        String[] parts = Kit.decrypt(kioskQrText, APP_KEY).split("\\|");
        JsonObject d;
        synchronized (store) {
            JsonObject ap = store.apByNo(parts[1]);
            if (ap == null) ap = store.apBySerial(parts[0]);
            d = store.decide(ap, store.userById(userId), "APP", false, 0);
        }
        JsonObject msg = Kit.of("status", Integer.parseInt(Kit.str(d, "status")));
        if (d.has("responseBase64")) msg.add("responseBase64", d.get("responseBase64"));
        if (d.has("errorBase64")) msg.add("errorBase64", d.get("errorBase64"));
        emit(parts[1], msg.toString());
        return d;
    }

    /** Back to the seed: data, sessions, OTPs and the suspended flag. */
    public void reset() {
        store.reset();
        synchronized (registrations) {
            registrations.clear();
        }
    }

    /** Ends every open login session; requests with their tokens then get HTTP 401. */
    public void expireSessions() {
        store.expireSessions();
    }

    public void setSuspended(boolean suspended) {
        synchronized (store) {
            store.suspended = suspended;
        }
    }

    /** The last OTP sent to a mobile number (with or without country code) or e-mail, or null. */
    public String lastOtp(String to) {
        synchronized (store) {
            return store.lastOtp.get(to);
        }
    }

    public String locationCode() { return Kit.str(store.location, "locationCode"); }
    public String locationId() { return Kit.str(store.location, "locationId"); }
    public String adminUsername() { return Kit.str(store.admin, "username"); }
    public String adminPassword() { return Kit.str(store.admin, "password"); }
    public String masterOtp() { return Kit.str(store.seed, "masterOtp"); }

    // Live views of the stored data (Gson objects; changes affect the server).
    public JsonObject location() { return store.location; }
    public JsonObject settings() { return store.settings; }
    public JsonObject admin() { return store.admin; }
    public JsonArray accessPoints() { return store.accessPoints; }
    public JsonArray outPassTypes() { return store.outPassTypes; }
    /** App users: GetUserModel.Response plus the stub's own access, assets (vehicles) and faces. */
    public JsonArray users() { return store.appUsers; }
    public JsonArray employees() { return store.orgUsers; }
    public JsonArray events() { return store.events; }
    public JsonArray outPasses() { return store.outPasses; }
    public JsonArray meetings() { return store.meetings; }
    public JsonArray tickets() { return store.tickets; }
    public JsonArray docs() { return store.docs; }
    /** Every access decision: {accPoi, userId, type, status, itemCount, time}. */
    public JsonArray accessLog() { return store.accessLog; }

    public JsonObject user(String id) {
        synchronized (store) {
            return store.userById(id);
        }
    }

    public JsonObject userByMobile(String mobileNo) {
        synchronized (store) {
            return store.userByMobile(mobileNo, "");
        }
    }

    /** The face images kept for a user. */
    public JsonArray faces(String userId) {
        return Kit.arr(user(userId), "faces");
    }

    /** The decrypted socket registrations (SocketConnectionModel JSON, plus the connection's query token as queryToken), oldest first. */
    public List<JsonObject> registrations() {
        synchronized (registrations) {
            return new ArrayList<>(registrations);
        }
    }
}
