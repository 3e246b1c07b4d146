// Replacement for the servers' services: the program's and the libraries' JSON endpoints, answered from stubs/server-data.json.
package com.sysaren.linkme.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.secure.ILibSecureContract;
import com.sysaren.linkme.lib.secure.ILibSecureContract.SingleKeyType;

import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data file holds users (session, connect right, compensation balance per activity), the
 * compensation activities, hotspots (type, credentials, portal and online flags, whether the router
 * is safe), the CMS columns, the pages, the download files and the line rates. What the requests
 * change (balances, portal logins, reports kept) lives in memory.
 *
 * Codes of the program's endpoints: 200 done, 400 a parameter missing or wrong, 401 the session is
 * unknown, 403 the signature does not match, 600 the hotspot is unknown, 1004 nothing left to
 * obtain. The libraries' endpoints answer code 0 when done.
 */
final class Services {

    static final String DATA_FILE = "stubs/server-data.json";
    private static final String CORE = "/pawf-core/rest";
    private static final String OP = "/pawf-op/rest";
    private static final String PORTAL_HOST = "http://staging-b.example:10080";

    private final JsonObject data;
    private final Set<String> portalLoggedIn = new HashSet<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();

    Services(JsonObject data) {
        this.data = data;
    }

    static JsonObject load() throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** Answers a JSON endpoint (or the probe); false when the path is none of them. */
    synchronized boolean answer(StubServer.Call call) throws IOException {
        switch (call.path) {
            case CORE + "/uclogin/userConnectRight":
                call.json(userConnectRight(call));
                return true;
            case CORE + "/verifySafety":
                call.json(verifySafety(call));
                return true;
            case CORE + "/showPwd":
                call.json(showPwd(call));
                return true;
            case OP + "/sharejoin/feedback/V2/record":
                call.json(feedback(call));
                return true;
            case OP + "/uclogin/vpn/v2/obtainFlag":
                call.json(obtainFlag(call));
                return true;
            case OP + "/uclogin/vpn/obtainV3":
                call.json(obtain(call));
                return true;
            case "/biswifi/hotspots":
                call.json(hotspots());
                return true;
            case "/biswifi/credential":
                call.json(credential(call));
                return true;
            case "/biswifi/portal/login":
                call.json(portalLogin(call));
                return true;
            case "/biswifi/probe":
                probe(call);
                return true;
            case "/biscms/config":
                call.json(cms(call));
                return true;
            default:
                return false;
        }
    }

    private String userConnectRight(StubServer.Call call) {
        JsonObject user = userBySession(call.param("jsessionid"));
        if (user == null) {
            return expired();
        }
        JsonObject right = new JsonObject();
        right.addProperty("right", user.get("connectRight").getAsString());
        return reply(200, "", right);
    }

    /** Safe ("Y") when the data file says the hotspot's router is safe and its DNS resolved. */
    private String verifySafety(StubServer.Call call) {
        String ssid = unquote(call.param("ssid"));
        if (ssid.isEmpty()) {
            return reply(400, "缺少ssid", null);
        }
        JsonObject hotspot = hotspot(ssid);
        if (hotspot == null) {
            return reply(600, "未知热点", null);
        }
        String parsedIP = call.param("parsedIP");
        boolean safe = hotspot.get("safe").getAsBoolean() && parsedIP != null && !parsedIP.isEmpty();
        JsonObject reply = JsonParser.parseString(reply(200, safe ? "Y" : "N", null)).getAsJsonObject();
        reply.addProperty("exparam", call.param("exparm"));
        return reply.toString();
    }

    private String showPwd(StubServer.Call call) {
        String ssid = unquote(call.param("ssid"));
        if (hotspot(ssid) == null) {
            return reply(600, "未知热点", null);
        }
        return reply(200, "", null);
    }

    /** feedbackType 1 unstable, 2 hidden danger, 3 other (which needs its text); openid empty or a known user. */
    private String feedback(StubServer.Call call) {
        String feedbackType = call.param("feedbackType");
        String msg = call.param("msg");
        if (!"1".equals(feedbackType) && !"2".equals(feedbackType) && !"3".equals(feedbackType)) {
            return reply(400, "反馈类型错误", null);
        }
        if ("3".equals(feedbackType) && (msg == null || msg.isEmpty())) {
            return reply(400, "请填写反馈内容", null);
        }
        String openid = call.param("openid");
        if (openid != null && !openid.isEmpty() && user("openId", openid) == null) {
            return expired();
        }
        feedback.add(params(call, "type", "feedbackType", "ssid", "bssid", "firstCategory", "secondCategory",
                "lat", "lng", "addr", "msg", "appid", "openid", "version"));
        return reply(200, "提交成功", null);
    }

    /** The compensation left to the session's user, signed over activityName, timestamp, nonce. */
    private String obtainFlag(StubServer.Call call) {
        JsonObject user = userBySession(call.param("jsessionid"));
        if (user == null) {
            return expired();
        }
        String activityName = call.param("activityName");
        if (!signed(call.param("signature"), SingleKeyType.LINKME,
                activityName, call.param("timestamp"), call.param("nonce"))) {
            return badSignature();
        }
        JsonObject activity = activity(activityName);
        if (activity == null) {
            return reply(400, "活动不存在", null);
        }
        JsonObject flag = new JsonObject();
        flag.addProperty("userTotalLeft", left(user, activityName));
        flag.add("titleNotice", activity.get("titleNotice"));
        flag.add("notObtainNotice", activity.get("notObtainNotice"));
        return reply(200, "", flag);
    }

    /** Takes one compensation, signed over activityName, imsi, timestamp, nonce. */
    private String obtain(StubServer.Call call) {
        JsonObject user = userBySession(call.param("jsessionid"));
        if (user == null) {
            return expired();
        }
        String activityName = call.param("activityName");
        if (!signed(call.param("signature"), SingleKeyType.LINKME,
                activityName, call.param("imsi"), call.param("timestamp"), call.param("nonce"))) {
            return badSignature();
        }
        JsonObject activity = activity(activityName);
        if (activity == null) {
            return reply(400, "活动不存在", null);
        }
        int left = left(user, activityName);
        if (left <= 0) {
            return reply(1004, activity.get("noneLeftMsg").getAsString(), null);
        }
        user.getAsJsonObject("compensation").addProperty(activityName, left - 1);
        JsonObject obtained = new JsonObject();
        obtained.add("successNotice", activity.get("successNotice"));
        obtained.add("titleNotice", activity.get("titleNotice"));
        obtained.add("buttonNotice", activity.get("buttonNotice"));
        return reply(200, "", obtained);
    }

    /** Accepted only when the signature matches the deviceType and product headers. */
    synchronized String uploadReceived(long bytes, String signature, String deviceType, String product,
                                       String nonce, String timestamp) {
        if (!signed(signature, SingleKeyType.APP_NEW, deviceType, product, nonce, timestamp)) {
            return badSignature();
        }
        JsonObject received = new JsonObject();
        received.addProperty("bytes", bytes);
        return reply(200, "", received);
    }

    /** The registry as the Wi-Fi library reads it: no passwords, no router verdicts. */
    private String hotspots() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("hotspots")) {
            JsonObject h = e.getAsJsonObject().deepCopy();
            h.remove("password");
            h.remove("safe");
            list.add(h);
        }
        return libReply(0, null, list);
    }

    private String credential(StubServer.Call call) {
        JsonObject user = userBySession(call.param("jsessionid"));
        if (user == null || !user.get("uid").getAsString().equals(call.param("uid"))) {
            return libReply(401, "登录已过期，请重新登录", null);
        }
        JsonObject hotspot = hotspot(unquote(call.param("ssid")));
        if (hotspot == null) {
            return libReply(404, "未知热点", null);
        }
        JsonObject reply = JsonParser.parseString(libReply(0, null, null)).getAsJsonObject();
        reply.add("password", hotspot.get("password"));
        return reply.toString();
    }

    private String portalLogin(StubServer.Call call) {
        String ssid = unquote(call.param("ssid"));
        if (hotspot(ssid) == null) {
            return libReply(404, "未知热点", null);
        }
        if (user("uid", call.param("uid")) == null) {
            return libReply(401, "用户不存在", null);
        }
        portalLoggedIn.add(ssid);
        return libReply(0, null, null);
    }

    /** 204 with internet, 302 to the portal page while a portal hotspot is not logged in, else 503. */
    private void probe(StubServer.Call call) throws IOException {
        String ssid = unquote(call.param("ssid"));
        JsonObject hotspot = hotspot(ssid);
        if (hotspot == null || !hotspot.get("online").getAsBoolean()) {
            call.status(503, null);
        } else if (hotspot.get("portal").getAsBoolean() && !portalLoggedIn.contains(ssid)) {
            call.status(302, PORTAL_HOST + portalPage() + "?ssid="
                    + URLEncoder.encode(ssid, StandardCharsets.UTF_8));
        } else {
            call.status(204, null);
        }
    }

    private String cms(StubServer.Call call) {
        JsonElement module = data.getAsJsonObject("cms").get(String.valueOf(call.param("module")));
        if (module == null) {
            return libReply(404, "没有该模块", null);
        }
        return libReply(0, null, module);
    }

    /** The feedback reports kept, oldest first. */
    synchronized List<Map<String, String>> keptFeedback() {
        return new ArrayList<>(feedback);
    }

    long downloadSize(String path) {
        JsonElement size = data.getAsJsonObject("downloads").get(path);
        return size == null ? -1 : size.getAsLong();
    }

    String pageTitle(String path) {
        JsonElement title = data.getAsJsonObject("pages").get(path);
        return title == null ? null : title.getAsString();
    }

    String portalPage() {
        return data.get("portalPage").getAsString();
    }

    long downlinkRate() {
        return data.get("downlinkBytesPerSecond").getAsLong();
    }

    long uplinkRate() {
        return data.get("uplinkBytesPerSecond").getAsLong();
    }

    private JsonObject userBySession(String jsessionid) {
        return jsessionid == null || jsessionid.isEmpty() ? null : user("jsessionid", jsessionid);
    }

    private JsonObject user(String key, String value) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject hotspot(String ssid) {
        for (JsonElement e : data.getAsJsonArray("hotspots")) {
            if (e.getAsJsonObject().get("ssid").getAsString().equals(ssid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject activity(String activityName) {
        JsonElement activity = activityName == null ? null : data.getAsJsonObject("compensations").get(activityName);
        return activity == null ? null : activity.getAsJsonObject();
    }

    private static int left(JsonObject user, String activityName) {
        JsonElement left = user.getAsJsonObject("compensation").get(activityName);
        return left == null ? 0 : left.getAsInt();
    }

    private static Map<String, String> params(StubServer.Call call, String... names) {
        Map<String, String> kept = new HashMap<>();
        for (String name : names) {
            kept.put(name, call.param(name));
        }
        return kept;
    }

    /** An SSID as the platform reports it may come in quotes. */
    private static String unquote(String ssid) {
        return ssid == null ? "" : WItem.unquote(ssid);
    }

    /** Recomputes the signature the caller made over these values, in the caller's order. */
    private static boolean signed(String signature, SingleKeyType type, String... values) {
        return signature != null
                && signature.equals(ILibSecureContract.Factory.getSingleInstance().getSignature(type, values));
    }

    private static String badSignature() {
        return reply(403, "签名错误", null);
    }

    private static String expired() {
        return reply(401, "登录已过期，请重新登录", null);
    }

    static String reply(int code, String msg, JsonElement payload) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        if (payload != null) {
            reply.add("data", payload);
        }
        return reply.toString();
    }

    private static String libReply(int code, String msg, JsonElement payload) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        if (msg != null) {
            reply.addProperty("msg", msg);
        }
        if (payload != null) {
            reply.add("data", payload);
        }
        return reply.toString();
    }
}
