// Stand-in for the app's backend (not the real one): its API, upload and file hosts over HTTP (80)
// and HTTPS (443), plus a small control interface on http://backend.control/ through which a run
// plays the SMS gateway, reads the pushes meant for the push service and posts operator messages.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    static final String CONTROL_HOST = "backend.control";

    /** The actions each API host answers: POST / with the action in the form. */
    private static final Map<String, Set<String>> ACTIONS = Map.of(
            "api.registration-service.example", Set.of("registerNewUser"),
            "api.service.example", Set.of("getAccessToken", "getPhoneNumberForRegistration",
                    "checkReceiveSmsForRegistration", "registerUserdata"),
            "api.videoapp.example", Set.of("synchronizeContacts", "synchronizeEvents", "createEvent",
                    "loadEventCounts", "hideEvent", "getShortUrlEventVideo", "setEventVideoVisibility",
                    "getMessage", "updateProfile", "deleteAccount"),
            "upload.videoapp.example", Set.of("uploadAvatar", "saveVideo", "saveAnswerVideo"),
            "upload.example", Set.of("saveVideo", "saveAnswerVideo"));

    /** Hosts serving stored files: host to path prefix; avatars and videos are kept apart. */
    private static final Map<String, String> FILE_HOSTS = Map.of(
            "upload.service.example", "/avatars/",
            "upload.eventvideos.example", "/videos/",
            "upload.videogreets.example", "/videos/");

    private final String address;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private volatile State state = new State();

    /** Serves until standard input is closed (the launching process ends or closes the pipe). */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs.backend.BackendServer <keystore.jks> <password>");
            System.exit(2);
        }
        BackendServer server = new BackendServer(System.getProperty("backend.address", "127.0.0.1"), args[0], args[1]);
        System.out.println("READY");
        System.out.flush();
        try {
            while (System.in.read() != -1) {
                // runs until stdin closes
            }
        } finally {
            server.stop();
        }
    }

    BackendServer(String address, String keystore, String password) throws Exception {
        this.address = address;
        char[] pw = password.toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", this::handle);
            server.setExecutor(workers);
            server.start();
        }
    }

    void stop() {
        http.stop(0);
        https.stop(0);
        workers.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = host(ex);
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Wire.Form form = Wire.parse(ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
            if (host.equals(CONTROL_HOST) || host.equals(address) || host.equals("localhost")) {
                control(ex, method, path, form);
                return;
            }
            Set<String> actions = ACTIONS.get(host);
            if (actions != null && method.equals("POST") && path.equals("/") && actions.contains(form.get("action"))) {
                sendJson(ex, 200, state.call(form.get("action"), form));
                return;
            }
            String prefix = FILE_HOSTS.get(host);
            if (prefix != null && method.equals("GET") && path.startsWith(prefix)) {
                String name = path.substring(prefix.length());
                byte[] file = prefix.equals("/avatars/") ? state.avatar(name) : state.video(name);
                if (file != null) {
                    send(ex, 200, prefix.equals("/avatars/") ? "image/jpeg" : "video/mp4", file);
                    return;
                }
            }
            sendText(ex, 404, "no route for " + method + " " + host + path + " action=" + form.get("action"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendText(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /**
     * GET /sms?to=PHONE, POST /sms (from, to, text), GET /pushes?registration_id=ID,
     * POST /message (user_id or phone, title, text, block_device), POST /reset.
     */
    private void control(HttpExchange ex, String method, String path, Wire.Form form) throws IOException {
        String route = method + " " + path;
        if (route.equals("GET /sms")) {
            sendJson(ex, 200, state.textsTo(form.get("to")));
        } else if (route.equals("POST /sms")) {
            state.receiveText(form.get("from"), form.get("to"), form.get("text"));
            sendJson(ex, 200, Wire.obj("result", 1));
        } else if (route.equals("GET /pushes")) {
            sendJson(ex, 200, state.takePushes(form.get("registration_id")));
        } else if (route.equals("POST /message")) {
            int id = state.message(form.get("user_id"), form.get("phone"), form.get("title"), form.get("text"),
                    form.get("block_device").equals("1") ? 1 : 0);
            if (id < 0) {
                sendJson(ex, 404, Wire.obj("result", 0));
            } else {
                sendJson(ex, 200, Wire.obj("result", 1, "message_id", String.valueOf(id)));
            }
        } else if (route.equals("POST /reset")) {
            state = new State();
            sendJson(ex, 200, Wire.obj("result", 1));
        } else {
            sendText(ex, 404, "no control route " + route);
        }
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        host = host.toLowerCase();
        int colon = host.lastIndexOf(':');
        return colon > host.lastIndexOf(']') ? host.substring(0, colon) : host;
    }

    private static void sendJson(HttpExchange ex, int code, Object answer) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Wire.json(answer).getBytes(StandardCharsets.US_ASCII));
    }

    private static void sendText(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
