// Replacement for the servers the program and the maker's libraries reach: one in-process HTTP(S) server on loopback.
package com.sysaren.linkme.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on 127.0.0.1: 61443 and 31443 over TLS (key in stubs/server-keystore.p12), 61080, 10080
 * and 80 over plain HTTP; every port serves every path. The JSON services answer from
 * stubs/server-data.json (see {@link Services}); this class adds the speed-test files, the upload
 * sink and the web pages.
 */
public final class StubServer {

    static final String KEYSTORE = "stubs/server-keystore.p12";
    static final String KEYSTORE_PASSWORD = "linkme-stub";
    private static final int[] TLS_PORTS = {61443, 31443};
    private static final int[] HTTP_PORTS = {61080, 10080, 80};
    /** Set in the JVM's properties once the ports are bound, so a second class loader binds nothing. */
    private static final String RUNNING = "linkme.stub.server.running";
    /** Set while the line is down; in the JVM's properties, so it reaches whichever instance bound the ports. */
    private static final String LINE_DOWN = "linkme.stub.server.lineDown";

    private static StubServer instance;

    private final Services services;

    private StubServer(Services services) {
        this.services = services;
    }

    /** Starts the server once per JVM and returns the running instance. */
    public static StubServer start() {
        synchronized (System.getProperties()) {
            if (instance == null) {
                try {
                    Services services = new Services(Services.load());
                    StubServer server = new StubServer(services);
                    if (System.getProperties().get(RUNNING) == null) {
                        server.bind();
                        System.getProperties().put(RUNNING, "true");
                    }
                    instance = server;
                } catch (Exception e) {
                    throw new IllegalStateException("stub server did not start", e);
                }
            }
            return instance;
        }
    }

    /**
     * While the line is down, the speed-test files and the upload sink end each connection with no
     * answer, as a broken line does; the other paths answer as before.
     */
    public void setLineDown(boolean down) {
        System.setProperty(LINE_DOWN, String.valueOf(down));
    }

    /** The feedback reports kept so far (the fields of each as sent), oldest first. */
    public List<Map<String, String>> keptFeedback() {
        return services.keptFeedback();
    }

    /** Binds every port from a daemon thread, so the servers' own threads do not hold the JVM open. */
    private void bind() throws Exception {
        final Exception[] failure = new Exception[1];
        Thread binder = new Thread(() -> {
            try {
                SSLContext tls = tlsContext();
                InetAddress loopback = InetAddress.getByName("127.0.0.1");
                for (int port : TLS_PORTS) {
                    HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
                    server.setHttpsConfigurator(new HttpsConfigurator(tls));
                    serve(server);
                }
                for (int port : HTTP_PORTS) {
                    serve(HttpServer.create(new InetSocketAddress(loopback, port), 0));
                }
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "StubServer-bind");
        binder.setDaemon(true);
        binder.start();
        binder.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static SSLContext tlsContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void serve(HttpServer server) {
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", exchange -> {
            try {
                handle(new Call(exchange));
            } catch (Exception e) {
                Call.plain(exchange, 500, String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    private void handle(Call call) throws IOException {
        String path = call.path;
        boolean speedTest = path.equals("/pawf-core/rest/luck/testUploadSpeed") || services.downloadSize(path) >= 0;
        if (speedTest && Boolean.getBoolean(LINE_DOWN)) {
            call.exchange.close();
        } else if (path.equals("/pawf-core/rest/luck/testUploadSpeed")) {
            upload(call);
        } else if (services.downloadSize(path) >= 0) {
            download(call, services.downloadSize(path));
        } else if (services.pageTitle(path) != null) {
            call.html(page(services.pageTitle(path), ""));
        } else if (path.equals(services.portalPage())) {
            portalPage(call);
        } else if (!services.answer(call)) {
            Call.plain(call.exchange, 404, "no such path: " + path);
        }
    }

    /** The file's bytes (generated from its path) at the line rate of the data file. */
    private void download(Call call, long size) throws IOException {
        byte[] block = new byte[64 * 1024];
        new Random(call.path.hashCode()).nextBytes(block);
        String path = call.path;
        call.exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".apk") ? "application/vnd.android.package-archive"
                        : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
        call.exchange.sendResponseHeaders(200, size);
        long start = System.nanoTime();
        long rate = services.downlinkRate();
        try (OutputStream out = call.exchange.getResponseBody()) {
            for (long sent = 0; sent < size; ) {
                int n = (int) Math.min(block.length, size - sent);
                out.write(block, 0, n);
                sent += n;
                pace(sent, start, rate);
            }
        }
    }

    /**
     * The upload speed test: a multipart body of the text parts timestamp, nonce and signature and
     * one file part, read to its end at the line rate; the signature is checked against the
     * deviceType and product headers.
     */
    private void upload(Call call) throws IOException {
        String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            call.json(Services.reply(400, "缺少分隔符", null));
            return;
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).trim();
        InputStream in = call.exchange.getRequestBody();
        Map<String, String> fields = new HashMap<>();
        long fileBytes = -1;
        String line = readLine(in);
        while (line != null && line.equals(boundary)) {
            String name = null;
            boolean file = false;
            for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    int n = header.indexOf("name=\"");
                    name = n < 0 ? null : header.substring(n + 6, header.indexOf('"', n + 6));
                    file = header.contains("filename=");
                }
            }
            if (file) {
                long total = drain(in, services.uplinkRate());
                fileBytes = Math.max(0, total - ("\r\n" + boundary + "--\r\n").length());
                break;
            }
            fields.put(name, readLine(in));
            line = readLine(in);
        }
        if (fileBytes < 0) {
            drain(in, services.uplinkRate());
            call.json(Services.reply(400, "缺少上传文件", null));
            return;
        }
        String deviceType = call.exchange.getRequestHeaders().getFirst("deviceType");
        String product = call.exchange.getRequestHeaders().getFirst("product");
        call.json(services.uploadReceived(fileBytes, fields.get("signature"),
                deviceType, product, fields.get("nonce"), fields.get("timestamp")));
    }

    private void portalPage(Call call) throws IOException {
        String ssid = call.param("ssid");
        String safeSsid = escape(ssid == null ? "" : ssid);
        call.html(page("WiFi认证", "<p>" + safeSsid + "</p>"
                + "<form method=\"post\" action=\"/biswifi/portal/login\">"
                + "<input type=\"hidden\" name=\"ssid\" value=\"" + safeSsid + "\">"
                + "<input name=\"uid\" placeholder=\"账号\"><button type=\"submit\">登录上网</button></form>"));
    }

    private static String page(String title, String body) {
        String t = escape(title);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><h1>"
                + t + "</h1>" + body + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads a line ending in LF (CR dropped) as ISO-8859-1; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.append((char) c);
        }
        if (c == -1 && line.length() == 0) {
            return null;
        }
        int end = line.length();
        return end > 0 && line.charAt(end - 1) == '\r' ? line.substring(0, end - 1) : line.toString();
    }

    /** Reads the stream to its end no faster than rate bytes a second; returns the bytes read. */
    private static long drain(InputStream in, long rate) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        long start = System.nanoTime();
        for (int n; (n = in.read(buffer)) != -1; ) {
            total += n;
            pace(total, start, rate);
        }
        return total;
    }

    private static void pace(long bytes, long startNanos, long rate) throws IOException {
        long due = startNanos + bytes * 1_000_000_000L / rate;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
    }

    /** One exchange: its path and its parameters from the query and a form body. */
    static final class Call {
        final HttpExchange exchange;
        final String path;
        private final Map<String, List<String>> params = new HashMap<>();

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getPath();
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }

        /** The parameter's first value, null when it was not sent. */
        String param(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }

        void json(String json) throws IOException {
            send(exchange, 200, "application/json; charset=utf-8", json);
        }

        void html(String html) throws IOException {
            send(exchange, 200, "text/html; charset=utf-8", html);
        }

        /** A reply with no body (the probe's 204, 302 and 503). */
        void status(int code, String location) throws IOException {
            if (location != null) {
                exchange.getResponseHeaders().set("Location", location);
            }
            exchange.sendResponseHeaders(code, -1);
        }

        static void plain(HttpExchange exchange, int code, String text) throws IOException {
            send(exchange, code, "text/plain; charset=utf-8", text);
        }

        private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
