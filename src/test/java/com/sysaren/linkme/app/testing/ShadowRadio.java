package com.sysaren.linkme.app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's Wi-Fi radio (registered for every test in robolectric.properties): near routers of the server
 * replacement's hotspots (stubs/server-data.json), it joins the network the program enables when that router is
 * in range and the key configured is the router's, as a device would.
 */
@Implements(WifiManager.class)
public class ShadowRadio extends ShadowWifiManager {

    private static Map<String, JsonObject> routers;

    private final List<ScanResult> inRange = new ArrayList<>();
    private final Map<String, JsonObject> own = new HashMap<>();

    public static ShadowRadio of(Context context) {
        return Shadow.extract(context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }

    /** The hotspots of the server replacement's data file, each a router of the world. */
    public static synchronized Map<String, JsonObject> routers() {
        if (routers == null) {
            routers = new HashMap<>();
            try (Reader in = new FileReader("stubs/server-data.json")) {
                for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("hotspots")) {
                    routers.put(e.getAsJsonObject().get("ssid").getAsString(), e.getAsJsonObject());
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return routers;
    }

    /** A router of the user's own that the service does not know (WPA2 with that key), for near to bring in range. */
    public ShadowRadio router(String ssid, String bssid, String key) {
        JsonObject h = new JsonObject();
        h.addProperty("bssid", bssid);
        h.addProperty("security", 2);
        h.addProperty("password", key);
        own.put(ssid, h);
        return this;
    }

    private JsonObject router(String ssid) {
        return own.containsKey(ssid) ? own.get(ssid) : routers().get(ssid);
    }

    /** Brings that router in range, at that signal level. */
    public ShadowRadio near(String ssid, int level) {
        JsonObject h = router(ssid);
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = h.get("bssid").getAsString();
        r.capabilities = h.get("security").getAsInt() == 0 ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
        r.level = level;
        r.frequency = 2437;
        inRange.add(r);
        setScanResults(new ArrayList<>(inRange));
        return this;
    }

    /** A configuration saved on the device with that key. */
    public ShadowRadio saved(Context context, String ssid, String key) {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        c.preSharedKey = "\"" + key + "\"";
        ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).addNetwork(c);
        return this;
    }

    /** Leaves the network joined, as a device does. */
    @Implementation
    protected boolean disconnect() {
        setConnectionInfo(ShadowWifiInfo.newInstance());
        return true;
    }

    @Override
    @Implementation
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        WifiConfiguration c = getWifiConfiguration(netId);
        String ssid = c == null || c.SSID == null ? null : c.SSID.replace("\"", "");
        JsonObject h = router(ssid);
        if (h == null || inRange.stream().noneMatch(r -> r.SSID.equals(ssid))) {
            return enabled;
        }
        String key = h.get("security").getAsInt() == 0 ? null : "\"" + h.get("password").getAsString() + "\"";
        if (key != null && !key.equals(c.preSharedKey)) {
            return enabled;
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(h.get("bssid").getAsString());
        shadowOf(info).setNetworkId(netId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(-50);
        shadowOf(info).setLinkSpeed(72);
        setConnectionInfo(info);
        return enabled;
    }
}
