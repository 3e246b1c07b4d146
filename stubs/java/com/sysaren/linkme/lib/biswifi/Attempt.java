// Replacement for the maker's Wi-Fi library: one attempt to join one hotspot, step by step (key, link, portal login).
package com.sysaren.linkme.lib.biswifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.sysaren.linkme.lib.biswifi.conn.WConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnError;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;

import java.io.IOException;

import static com.sysaren.linkme.lib.biswifi.conn.WConnEvent.ConnectEvent.CREDENTIAL;
import static com.sysaren.linkme.lib.biswifi.conn.WConnEvent.ConnectEvent.LINK_END;
import static com.sysaren.linkme.lib.biswifi.conn.WConnEvent.ConnectEvent.LINK_START;
import static com.sysaren.linkme.lib.biswifi.conn.WConnEvent.ConnectEvent.LOGIN_END;
import static com.sysaren.linkme.lib.biswifi.conn.WConnEvent.ConnectEvent.LOGIN_START;
import static com.sysaren.linkme.lib.biswifi.conn.WConnEvent.ConnectEvent.RADIO;
import static com.sysaren.linkme.lib.biswifi.conn.WConnEvent.ConnectEvent.SPEED;
import static com.sysaren.linkme.lib.biswifi.conn.WConnEvent.ConnectEvent.START;
import static com.sysaren.linkme.lib.biswifi.conn.WConnEvent.ConnectEvent.USER;

final class Attempt {

    /** A connection under way; cancelConnect (or a newer connection) cancels it. */
    static final class Job {
        volatile boolean cancelled;
    }

    interface Sink {
        void emit(WConnDetail detail);
    }

    private static final long POLL_MS = 200;
    private static final long RADIO_WAIT_MS = 5000;

    private final BisWifi lib;
    private final Job job;
    private final WItem item;
    private final long deadline;
    private final Sink sink;
    private final WifiManager wm;

    /** deadline: on the uptime clock of System.nanoTime, in ms. */
    Attempt(BisWifi lib, Job job, WItem item, long deadline, Sink sink) {
        this.lib = lib;
        this.job = job;
        this.item = item;
        this.deadline = deadline;
        this.sink = sink;
        this.wm = lib.wifiManager();
    }

    static long now() {
        return System.nanoTime() / 1000000L;
    }

    /** True when the hotspot was joined and gives internet; the caller reports CONNECTED. */
    boolean run() {
        if (!end(START, WConnError.NONE)) {
            return false;
        }
        // the key: Wi-Fi on and the hotspot in range, then the key from the service when one is needed
        if (!end(RADIO, radio())) {
            return false;
        }
        boolean needKey = item.security != 0 && !lib.isJoined(item.ssid) && !lib.usesSaved(item.ssid);
        String uid = lib.uid();
        if (!end(USER, needKey && (TextUtils.isEmpty(lib.session()) || TextUtils.isEmpty(uid))
                ? WConnError.NO_USER : WConnError.NONE)) {
            return false;
        }
        String key = null;
        if (needKey) {
            BisServer.Reply reply;
            try {
                reply = lib.key(item.ssid, remaining());
            } catch (IOException e) {
                end(CREDENTIAL, WConnError.SERVER_UNREACHABLE, String.valueOf(e.getMessage()));
                return false;
            }
            if (reply.code != 0 || reply.password == null) {
                end(CREDENTIAL, WConnError.CREDENTIAL_REFUSED, String.valueOf(reply.msg));
                return false;
            }
            key = reply.password;
        }
        if (!end(CREDENTIAL, WConnError.NONE)) {
            return false;
        }
        // the link: the network configured and enabled until the platform reports it joined
        if (!end(LINK_START, WConnError.NONE)) {
            return false;
        }
        if (!lib.isJoined(item.ssid)) {
            int netId = configure(key);
            if (netId == -1) {
                end(LINK_END, WConnError.CONFIG_REJECTED);
                return false;
            }
            wm.enableNetwork(netId, true);
            while (!lib.isJoined(item.ssid)) {
                if (job.cancelled) {
                    return false;
                }
                if (now() >= deadline) {
                    end(LINK_END, WConnError.TIMEOUT);
                    return false;
                }
                BisWifi.pause(POLL_MS);
            }
        }
        if (!end(LINK_END, WConnError.NONE)) {
            return false;
        }
        // the login: a portal the service supports is signed in to, then internet must answer
        if (!end(LOGIN_START, WConnError.NONE)) {
            return false;
        }
        NetCapability cap = BisServer.probe(item.ssid, remaining());
        BisServer.Hotspot hotspot = lib.hotspot(item.ssid);
        if (cap == NetCapability.Portal && hotspot != null && hotspot.paSupport == 1) {
            String msg = null;
            try {
                BisServer.Reply reply = TextUtils.isEmpty(uid) ? null : BisServer.portalLogin(item.ssid, uid, remaining());
                msg = reply == null ? "no user" : reply.msg;
                if (reply != null && reply.code == 0) {
                    cap = BisServer.probe(item.ssid, remaining());
                    msg = null;
                }
            } catch (IOException e) {
                msg = String.valueOf(e.getMessage());
            }
            if (msg != null) {
                lib.publishCapability(item.ssid, cap);
                end(LOGIN_END, WConnError.PORTAL_LOGIN_FAILED, msg);
                return false;
            }
        }
        lib.publishCapability(item.ssid, cap);
        if (cap != NetCapability.Success) {
            end(LOGIN_END, cap == NetCapability.ConnectTimeout || cap == NetCapability.SocketTimeout
                    ? WConnError.TIMEOUT : WConnError.NO_INTERNET, cap.name());
            return false;
        }
        if (!end(LOGIN_END, WConnError.NONE)) {
            return false;
        }
        WifiInfo info = wm.getConnectionInfo();
        int speed = info == null ? 0 : info.getLinkSpeed();
        int rx = info != null && Build.VERSION.SDK_INT >= 29 ? info.getRxLinkSpeedMbps() : speed;
        return end(SPEED, WConnError.NONE, String.valueOf(speed), String.valueOf(rx));
    }

    /** Reports the end of a step; false when the attempt stops there. */
    private boolean end(int event, int error, String... extra) {
        if (job.cancelled) {
            return false;
        }
        if (error == WConnError.NONE && now() > deadline) {
            error = WConnError.TIMEOUT;
        }
        sink.emit(new WConnDetail(event, error, extra));
        return error == WConnError.NONE;
    }

    private int remaining() {
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, deadline - now()));
    }

    private int radio() {
        if (!wm.isWifiEnabled()) {
            wm.setWifiEnabled(true);
            lib.radioChanged();
            long until = Math.min(deadline, now() + RADIO_WAIT_MS);
            while (!wm.isWifiEnabled() && now() < until && !job.cancelled) {
                BisWifi.pause(POLL_MS);
            }
            if (!wm.isWifiEnabled()) {
                return WConnError.WIFI_DISABLED;
            }
        }
        return lib.isJoined(item.ssid) || lib.inRange(item.ssid) ? WConnError.NONE : WConnError.OUT_OF_RANGE;
    }

    /** Adds (or updates) the network's configuration; returns its id, -1 when refused. */
    @SuppressWarnings("deprecation")
    private int configure(String key) {
        WifiConfiguration saved = lib.saved(item.ssid);
        if (key == null && saved != null) {
            return saved.networkId;
        }
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + item.ssid + "\"";
        switch (item.security) {
            case 1:
                c.wepKeys[0] = "\"" + key + "\"";
                c.wepTxKeyIndex = 0;
                c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                c.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                c.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                break;
            case 2:
                c.preSharedKey = "\"" + key + "\"";
                c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            case 3:
                c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                c.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
                c.enterpriseConfig.setIdentity(lib.mobile());
                c.enterpriseConfig.setPassword(key);
                break;
            default:
                c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        if (saved != null) {
            c.networkId = saved.networkId;
            return wm.updateNetwork(c);
        }
        return wm.addNetwork(c);
    }
}
