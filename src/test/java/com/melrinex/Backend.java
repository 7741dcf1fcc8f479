/*
 * Controls a separate backend server process for tests. start launches stubs.backend.BackendServer
 * with this JVM's java binary and waits for the line READY. From then on it copies the server's
 * output to stderr and stops the server when the JVM exits; later calls only check the static
 * flag. The other public methods send requests to the control address through call, which returns
 * the body or throws IllegalStateException on any non-200 answer. strings turns JSON array answers
 * into lists.
 */
package com.melrinex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend stand-in (stubs/server) for tests: start() runs it in its own JVM, once per test JVM,
 * and the other methods use its control interface to play the SMS gateway and the push service.
 */
public final class Backend {

    private static final String CONTROL = "http://backend.control/";
    /**
     * Guarded by start being synchronized; once this is true, start returns at once.
     */
    private static boolean started;

    private Backend() {
    }

    /** Starts the server unless it is already answering; it stops when this JVM exits. */
    public static synchronized void start() {
        // A server that already answers, e.g. one started by another test JVM, is reused instead
        // of launching a second one.
        if (started || answers()) {
            started = true;
            return;
        }
        try {
            // Uses the same Java installation that runs the tests.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // backend.address falls back to loopback. backend.classpath and backend.keystore must
            // be set, because ProcessBuilder.start rejects null arguments with
            // NullPointerException, which is not caught below.
            ProcessBuilder pb = new ProcessBuilder(java,
                    "-Dbackend.address=" + System.getProperty("backend.address", "127.0.0.1"),
                    "-cp", System.getProperty("backend.classpath"), "stubs.backend.BackendServer",
                    System.getProperty("backend.keystore"), "changeit");
            // Merged streams let one reader see all output, and the child cannot stall on an
            // unread error pipe.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder log = new StringBuilder();
            // Lines before READY are kept so they can go into the failure message.
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                if (line.equals("READY")) {
                    // The pump keeps draining output so the server never blocks writing. As a
                    // daemon, it does not keep the JVM alive.
                    Thread pump = new Thread(() -> out.lines().forEach(System.err::println), "backend-output");
                    pump.setDaemon(true);
                    pump.start();
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(p)));
                    started = true;
                    return;
                }
                log.append(line).append('\n');
            }
            // Reaching here means the output ended without READY, so waitFor returns the process's
            // exit code.
            throw new IllegalStateException("backend stand-in did not start (exit " + p.waitFor() + "):\n" + log);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    /** Forgets all users, events, files, texts and pushes. */
    public static void reset() {
        // The empty form still makes call send a form-encoded POST with a body.
        call("POST", "reset", "");
    }

    /** The texts the gateway sent to this phone, newest last. */
    public static List<String> smsTo(String phone) {
        // A null form means no request body is written.
        return strings(call("GET", "sms?to=" + enc(phone), null));
    }

    /** A text reaching the gateway, e.g. "User ID: 5" to the registration number. */
    public static void receiveSms(String from, String to, String text) {
        call("POST", "sms", "from=" + enc(from) + "&to=" + enc(to) + "&text=" + enc(text));
    }

    /** The push messages ("message" extras for GCMIntentService) waiting for this id; drains them. */
    public static List<String> pushes(String registrationId) {
        return strings(call("GET", "pushes?registration_id=" + enc(registrationId), null));
    }

    /** An operator's message to the user of this phone; returns its message id. */
    public static String message(String phone, String title, String text) {
        String answer = call("POST", "message", "phone=" + enc(phone) + "&title=" + enc(title) + "&text=" + enc(text));
        try {
            // The answer must be a JSON object with message_id; anything else is reported with the
            // raw answer.
            return new JSONObject(answer).getString("message_id");
        } catch (Exception e) {
            throw new IllegalStateException("message: " + answer, e);
        }
    }

    private static boolean answers() {
        try {
            // Probes with an SMS query. Only connecting is limited to 500 ms; reading the reply
            // uses the default timeout.
            HttpURLConnection c = (HttpURLConnection) new URL(CONTROL + "sms?to=0").openConnection();
            c.setConnectTimeout(500);
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            // Refused or timed-out connections count as not running.
            return false;
        }
    }

    private static void stop(Process p) {
        try {
            // Closes the server's stdin first and gives it 5 seconds to exit before destroy is
            // called.
            p.getOutputStream().close();
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroy();
            }
        } catch (IOException | InterruptedException e) {
            // An I/O error or an interrupt while waiting leads straight to destroy.
            p.destroy();
        }
    }

    private static String call(String method, String path, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(CONTROL + path).openConnection();
            c.setRequestMethod(method);
            // A null form sends no body. Any non-null form, even an empty one, is sent
            // form-urlencoded.
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // Below 400 the body is on the normal stream, otherwise on the error stream, which can
            // be null; hence the empty-string fallback.
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Any other status, e.g. 204 or 404, fails with the method, path, code and body.
                if (code != 200) {
                    throw new IllegalStateException(method + " " + path + ": " + code + " " + body);
                }
                return body;
            }
        } catch (IOException e) {
            // Connection and I/O failures are wrapped with the method and path.
            throw new IllegalStateException(method + " " + path, e);
        }
    }

    private static List<String> strings(String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        } catch (Exception e) {
            // Any parse or element failure reports the raw text.
            throw new IllegalStateException("not a JSON array: " + json, e);
        }
    }

    private static String enc(String s) {
        // Encodes form values in UTF-8, e.g. "+1 555" becomes "%2B1+555".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
