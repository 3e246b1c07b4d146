// Replacement for the maker's Wi-Fi library: its calls to the service (hotspot registry, keys, portal login, internet probe).
package com.sysaren.linkme.lib.biswifi;

import com.google.gson.Gson;
import com.sysaren.linkme.immutable.utils.IoUtil;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class BisServer {

    static final String BASE = "http://lib.example:61080";
    private static final int TIMEOUT_MS = 8000;
    private static final Gson GSON = new Gson();

    /** One entry of the registry. */
    static final class Hotspot {
        String ssid;
        String wifiType;
        int paSupport;
        int security;
        int gradeType;
        String appId;
    }

    static final class HotspotsReply {
        int code;
        String msg;
        List<Hotspot> data;
    }

    /** A reply of the key and portal calls: code 0 when done, else msg says why. */
    static final class Reply {
        int code = -1;
        String msg;
        String password;
    }

    private BisServer() {
    }

    static List<Hotspot> hotspots(String query) throws IOException {
        HttpURLConnection c = open("/biswifi/hotspots" + (query == null ? "" : "?" + query), TIMEOUT_MS);
        try {
            HotspotsReply r = GSON.fromJson(body(c), HotspotsReply.class);
            if (r == null || r.code != 0 || r.data == null) {
                throw new IOException("registry refused: " + (r == null ? null : r.msg));
            }
            return r.data;
        } finally {
            c.disconnect();
        }
    }

    static Reply credential(String ssid, String uid, String jsessionid, String openId, String deviceId, int timeoutMs)
            throws IOException {
        return post("/biswifi/credential", timeoutMs, "ssid", ssid, "uid", uid, "jsessionid", jsessionid,
                "openId", openId, "deviceId", deviceId);
    }

    static Reply portalLogin(String ssid, String uid, int timeoutMs) throws IOException {
        return post("/biswifi/portal/login", timeoutMs, "ssid", ssid, "uid", uid);
    }

    /** Asks for the probe page through the hotspot: 204 is internet, a redirect a portal. */
    static NetCapability probe(String ssid, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            c = open("/biswifi/probe?ssid=" + encode(ssid), timeoutMs);
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            try {
                c.connect();
            } catch (SocketTimeoutException e) {
                return NetCapability.ConnectTimeout;
            }
            int status = c.getResponseCode();
            if (status == 204) {
                return NetCapability.Success;
            }
            if (status == 200 || (status >= 300 && status < 400)) {
                return NetCapability.Portal;
            }
            return NetCapability.Fail;
        } catch (SocketTimeoutException e) {
            return NetCapability.SocketTimeout;
        } catch (IOException e) {
            return NetCapability.Fail;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static Reply post(String path, int timeoutMs, String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < form.length; i += 2) {
            body.append(body.length() == 0 ? "" : "&").append(form[i]).append('=')
                    .append(encode(form[i + 1] == null ? "" : form[i + 1]));
        }
        HttpURLConnection c = open(path, timeoutMs);
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            Reply r = GSON.fromJson(body(c), Reply.class);
            return r == null ? new Reply() : r;
        } finally {
            c.disconnect();
        }
    }

    private static HttpURLConnection open(String path, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        int t = Math.max(1, Math.min(timeoutMs, TIMEOUT_MS));
        c.setConnectTimeout(t);
        c.setReadTimeout(t);
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        if (in == null) {
            throw new IOException("HTTP " + status);
        }
        return new String(IoUtil.readAllBytesAndClose(in), StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
