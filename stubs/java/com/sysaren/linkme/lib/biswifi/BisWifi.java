// Replacement for the maker's Wi-Fi library: the library itself, over WifiManager, ConnectivityManager and the service.
package com.sysaren.linkme.lib.biswifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.immutable.utils.PermissionUtils;
import com.sysaren.linkme.lib.bisauth.ILibBisAuthContract;
import com.sysaren.linkme.lib.biswifi.conn.ISmartConnCallback;
import com.sysaren.linkme.lib.biswifi.conn.WCompositeConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnError;
import com.sysaren.linkme.lib.biswifi.conn.WConnEvent;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.list.IListListener;
import com.sysaren.linkme.lib.biswifi.module.checknet.ICheckListener;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectCallback;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetState;
import com.sysaren.linkme.lib.biswifi.state.IStateListener;
import com.sysaren.linkme.lib.biswifi.state.States;
import com.sysaren.linkme.lib.biswifi.tool.map.WLocation;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class BisWifi implements ILibBisWifiContract {

    private static final long REGISTRY_TTL_MS = 10 * 60 * 1000L;
    private static final int DEFAULT_DURATION_MS = 30 * 1000;
    private static final int PROBE_TIMEOUT_MS = 8000;

    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> daemon(r, "biswifi-timer"));
    private final ExecutorService worker = Executors.newCachedThreadPool(r -> daemon(r, "biswifi"));
    private final Object scanLock = new Object();
    private final Object detectLock = new Object();

    private final List<IListListener> listListeners = new CopyOnWriteArrayList<>();
    private final List<NetDetectCallback> detectCallbacks = new CopyOnWriteArrayList<>();
    private final List<IStateListener> stateListeners = new CopyOnWriteArrayList<>();

    private volatile Context context;
    private volatile Handler main;
    private BroadcastReceiver receiver;
    private ScheduledFuture<?> scanTask;
    private ScheduledFuture<?> checkTask;

    private volatile List<WItem> list = Collections.emptyList();
    private volatile Map<String, BisServer.Hotspot> registry;
    private volatile long registryTime;
    /** Keys fetched from the service in this session, by SSID, and the SSIDs asked for. */
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final Set<String> keysAsked = ConcurrentHashMap.newKeySet();
    private volatile NetInfo netInfo;
    private volatile Boolean radioOn;
    private Attempt.Job job;

    private volatile String deviceId;
    private volatile String openId;
    private volatile String mobile;
    private volatile String sessionId;
    private volatile WLocation location;
    private volatile boolean supportPreShared = true;
    private volatile boolean supportDecisionTree = true;
    private volatile boolean supportTelecom3A = true;

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------ start

    @Override
    public synchronized void init(Context ctx) {
        // a new start of the app: what an earlier one left is dropped
        setScanInterval(0);
        setCheckInterval(0);
        cancelConnect();
        if (receiver != null && context != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // that context is gone
            }
        }
        listListeners.clear();
        detectCallbacks.clear();
        stateListeners.clear();
        list = Collections.emptyList();
        registry = null;
        keys.clear();
        keysAsked.clear();
        netInfo = null;
        userLogOff();

        context = ctx.getApplicationContext();
        main = new Handler(Looper.getMainLooper());
        radioOn = wifiManager().isWifiEnabled();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    radioChanged();
                } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    worker.execute(() -> scan(false));
                } else {
                    refreshDetectNet(false);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }

    WifiManager wifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private static WifiManager wifiManager(Context c) {
        return (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private void post(Runnable r) {
        Handler h = main;
        if (h == null) {
            h = main = new Handler(Looper.getMainLooper());
        }
        h.post(r);
    }

    /** Posts a call to one of listeners; it reaches l only if l is still registered when it runs. */
    private <L> void postTo(List<L> listeners, L l, Consumer<L> call) {
        post(() -> {
            if (listeners.contains(l)) {
                call.accept(l);
            }
        });
    }

    /** The radio was switched: listeners hear of it, the list and the detected state follow. */
    void radioChanged() {
        boolean on = wifiManager().isWifiEnabled();
        Boolean was = radioOn;
        radioOn = on;
        if (was == null || was != on) {
            for (IListListener l : listListeners) {
                postTo(listListeners, l, x -> x.onWifiEnable(on));
            }
            if (on) {
                updateList();
            } else {
                publishList(Collections.<WItem>emptyList());
            }
        }
        refreshDetectNet(false);
    }

    // ------------------------------------------------------------------ the list

    @Override
    public synchronized void setScanInterval(long intervalMs) {
        if (scanTask != null) {
            scanTask.cancel(false);
            scanTask = null;
        }
        if (intervalMs > 0 && context != null) {
            scanTask = timer.scheduleWithFixedDelay(() -> scan(true), 0, intervalMs, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void updateList() {
        worker.execute(() -> scan(true));
    }

    /** Reads the scan results (after starting a scan when start) and joins them with the registry. */
    private void scan(boolean start) {
        Context c = context;
        if (c == null) {
            return;
        }
        synchronized (scanLock) {
            try {
                WifiManager wm = wifiManager();
                if (!wm.isWifiEnabled()) {
                    publishList(Collections.<WItem>emptyList());
                    return;
                }
                if (!PermissionUtils.hasLocationPermission(c)) {
                    publishList(Collections.<WItem>emptyList());
                    for (IListListener l : listListeners) {
                        postTo(listListeners, l, IListListener::onListPermission);
                    }
                    return;
                }
                if (start) {
                    wm.startScan();
                }
                List<ScanResult> results = wm.getScanResults();
                Map<String, BisServer.Hotspot> reg = registry();
                Map<String, WItem> bySsid = new LinkedHashMap<>();
                if (results != null) {
                    for (ScanResult r : results) {
                        if (TextUtils.isEmpty(r.SSID)) {
                            continue;
                        }
                        WItem old = bySsid.get(r.SSID);
                        if (old == null || r.level > old.level) {
                            bySsid.put(r.SSID, item(r.SSID, r.BSSID, r.level, securityOf(r.capabilities), reg));
                        }
                    }
                }
                List<WItem> items = new ArrayList<>(bySsid.values());
                Collections.sort(items, (a, b) -> b.level - a.level);
                publishList(items);
                fetchKeys(items);
            } catch (RuntimeException e) {
                Lg.w("biswifi scan failed", e);
            }
        }
    }

    private WItem item(String ssid, String bssid, int level, int security, Map<String, BisServer.Hotspot> reg) {
        WItem item = new WItem(ssid, bssid, level, security);
        BisServer.Hotspot h = reg == null ? null : reg.get(item.ssid);
        if (h != null && (supportTelecom3A || !WifiType.Telecom.name().equals(h.wifiType))) {
            item.join(h.wifiType, h.paSupport, h.security, h.gradeType, h.appId);
        }
        item.preShared = item.security != 0 && usesSaved(item.ssid);
        return item;
    }

    private static int securityOf(String capabilities) {
        String c = capabilities == null ? "" : capabilities;
        if (c.contains("EAP")) {
            return 3;
        }
        if (c.contains("PSK") || c.contains("SAE")) {
            return 2;
        }
        return c.contains("WEP") ? 1 : 0;
    }

    private void publishList(List<WItem> items) {
        list = Collections.unmodifiableList(items);
        postListUpdate();
    }

    private void postListUpdate() {
        for (IListListener l : listListeners) {
            postTo(listListeners, l, IListListener::onListUpdate);
        }
    }

    /** The registry by SSID, asked of the service again after REGISTRY_TTL_MS. */
    private Map<String, BisServer.Hotspot> registry() {
        Map<String, BisServer.Hotspot> reg = registry;
        if (reg != null && Attempt.now() - registryTime < REGISTRY_TTL_MS) {
            return reg;
        }
        try {
            WLocation loc = location;
            Map<String, BisServer.Hotspot> fresh = new HashMap<>();
            for (BisServer.Hotspot h : BisServer.hotspots(loc == null ? null : loc.toQuery())) {
                fresh.put(h.ssid, h);
            }
            registry = fresh;
            registryTime = Attempt.now();
            return fresh;
        } catch (IOException | RuntimeException e) {
            Lg.w("biswifi registry not read", e);
            return reg;
        }
    }

    BisServer.Hotspot hotspot(String ssid) {
        Map<String, BisServer.Hotspot> reg = registry();
        return reg == null || ssid == null ? null : reg.get(WItem.unquote(ssid));
    }

    /** Asks the service for the keys of the hotspots in range, so they are ready to join. */
    private void fetchKeys(List<WItem> items) {
        String session = sessionId;
        String uid = uid();
        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(uid)) {
            return;
        }
        boolean got = false;
        for (WItem it : items) {
            if (it.isSupport() && it.security != 0 && !it.preShared && !keys.containsKey(it.ssid)
                    && keysAsked.add(it.ssid)) {
                try {
                    BisServer.Reply r = BisServer.credential(it.ssid, uid, session, openId, deviceId, PROBE_TIMEOUT_MS);
                    if (r.code == 0 && r.password != null && session.equals(sessionId)) {
                        keys.put(it.ssid, r.password);
                        got = true;
                    }
                } catch (IOException e) {
                    keysAsked.remove(it.ssid);
                }
            }
        }
        if (got) {
            postListUpdate();
        }
    }

    /** The key of ssid: the one fetched before, else the service's reply. */
    BisServer.Reply key(String ssid, int timeoutMs) throws IOException {
        String k = keys.get(ssid);
        if (k != null) {
            BisServer.Reply r = new BisServer.Reply();
            r.code = 0;
            r.password = k;
            return r;
        }
        String session = sessionId;
        BisServer.Reply r = BisServer.credential(ssid, uid(), session, openId, deviceId, timeoutMs);
        if (r.code == 0 && r.password != null && session != null && session.equals(sessionId)) {
            keys.put(ssid, r.password);
        }
        return r;
    }

    @Override
    public void addListListener(IListListener listener) {
        if (listener != null && !listListeners.contains(listener)) {
            listListeners.add(listener);
        }
    }

    @Override
    public void removeListListener(IListListener listener) {
        listListeners.remove(listener);
    }

    @Override
    public List<WItem> getList() {
        return list;
    }

    @Override
    public List<WItem> getSupportList() {
        List<WItem> out = new ArrayList<>();
        for (WItem it : list) {
            if (it.isSupport()) {
                out.add(it);
            }
        }
        return out;
    }

    @Override
    public int getListSize() {
        return list.size();
    }

    @Override
    public int getSupportListSize() {
        return getSupportList().size();
    }

    @Override
    public int getSupportListSize(int gradeMask) {
        int n = 0;
        for (WItem it : getSupportList()) {
            if (inGrade(it, gradeMask)) {
                n++;
            }
        }
        return n;
    }

    private static boolean inGrade(WItem it, int gradeMask) {
        int grade = Math.max(1, it.gradeType);
        return grade <= 31 && (gradeMask & (1 << (grade - 1))) != 0;
    }

    @Override
    public int getReadyListSize() {
        int n = 0;
        for (WItem it : list) {
            if (isReady(it)) {
                n++;
            }
        }
        return n;
    }

    @Override
    public boolean isReady(WItem item) {
        WItem it = item == null ? null : find(list, item.ssid);
        return it != null && it.isSupport() && (it.security == 0 || it.preShared || keys.containsKey(it.ssid));
    }

    private static WItem find(List<WItem> items, String ssid) {
        for (WItem it : items) {
            if (WItem.equalsSSID(it.ssid, ssid)) {
                return it;
            }
        }
        return null;
    }

    @Override
    public WItem getItemBySSID(String ssid) {
        if (ssid == null) {
            return null;
        }
        WItem it = find(list, ssid);
        if (it != null) {
            return it;
        }
        WItem current = getCurrentItem();
        return current != null && WItem.equalsSSID(current.ssid, ssid) ? current : null;
    }

    @Override
    public WItem getCurrentItem() {
        Context c = context;
        WifiInfo info = c == null ? null : getValidWifiInfo(c);
        if (info == null) {
            return null;
        }
        WItem it = find(list, info.getSSID());
        if (it != null) {
            return it;
        }
        Map<String, BisServer.Hotspot> reg = registry;
        return item(info.getSSID(), info.getBSSID(), info.getRssi(), 0, reg);
    }

    // ------------------------------------------------------------------ the device

    @Override
    public boolean isWifiEnabled(Context c) {
        return wifiManager(c).isWifiEnabled();
    }

    @Override
    public boolean setWifiEnabled(Context c, boolean enabled) {
        @SuppressWarnings("deprecation")
        boolean done = wifiManager(c).setWifiEnabled(enabled);
        radioChanged();
        return done;
    }

    @Override
    public boolean isWifiConnected(Context c) {
        return getValidWifiInfo(c) != null;
    }

    @Override
    public String getCurrentSSID(Context c) {
        WifiInfo info = getValidWifiInfo(c);
        return info == null ? null : WItem.unquote(info.getSSID());
    }

    /** The connection info while the platform reports a network joined (supplicant done). */
    @Override
    public WifiInfo getValidWifiInfo(Context c) {
        WifiManager wm = wifiManager(c);
        if (!wm.isWifiEnabled()) {
            return null;
        }
        WifiInfo info = wm.getConnectionInfo();
        if (info == null || info.getNetworkId() == -1 || info.getSupplicantState() != SupplicantState.COMPLETED) {
            return null;
        }
        String ssid = info.getSSID();
        return TextUtils.isEmpty(ssid) || "<unknown ssid>".equals(ssid) ? null : info;
    }

    boolean isJoined(String ssid) {
        WifiInfo info = getValidWifiInfo(context);
        return info != null && WItem.equalsSSID(info.getSSID(), ssid);
    }

    boolean inRange(String ssid) {
        List<ScanResult> results = wifiManager().getScanResults();
        if (results != null) {
            for (ScanResult r : results) {
                if (WItem.equalsSSID(r.SSID, ssid)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<String> getDnsConfig() {
        List<String> dns = new ArrayList<>();
        Context c = context;
        if (c == null) {
            return dns;
        }
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm == null ? null : cm.getAllNetworks();
        if (networks != null) {
            for (Network n : networks) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                LinkProperties lp = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        ? cm.getLinkProperties(n) : null;
                if (lp != null) {
                    for (InetAddress a : lp.getDnsServers()) {
                        dns.add(a.getHostAddress());
                    }
                }
            }
        }
        if (dns.isEmpty()) {
            @SuppressWarnings("deprecation")
            DhcpInfo dhcp = wifiManager().getDhcpInfo();
            if (dhcp != null) {
                for (int a : new int[]{dhcp.dns1, dhcp.dns2}) {
                    if (a != 0) {
                        dns.add(Formatter.formatIpAddress(a));
                    }
                }
            }
        }
        return dns;
    }

    @Override
    public boolean checkPreSharedKey(Context c, String ssid) {
        return saved(wifiManager(c), ssid) != null;
    }

    WifiConfiguration saved(String ssid) {
        return saved(wifiManager(), ssid);
    }

    @SuppressWarnings("deprecation")
    private static WifiConfiguration saved(WifiManager wm, String ssid) {
        List<WifiConfiguration> configs = wm.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration c : configs) {
                if (WItem.equalsSSID(c.SSID, ssid)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** A saved configuration of ssid is joined with, instead of a key from the service. */
    boolean usesSaved(String ssid) {
        return supportPreShared && saved(ssid) != null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void disconnectWifi(Context c, String ssid) {
        WifiManager wm = wifiManager(c);
        WifiInfo info = getValidWifiInfo(c);
        if (info != null && WItem.equalsSSID(info.getSSID(), ssid)) {
            wm.disableNetwork(info.getNetworkId());
            wm.disconnect();
        }
        refreshDetectNet(false);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void forgetWifi(Context c, String ssid) {
        WifiManager wm = wifiManager(c);
        if (isJoined(ssid)) {
            wm.disconnect();
        }
        for (WifiConfiguration saved; (saved = saved(wm, ssid)) != null; ) {
            if (!wm.removeNetwork(saved.networkId)) {
                break;
            }
        }
        worker.execute(() -> scan(false));
        refreshDetectNet(false);
    }

    // ------------------------------------------------------------------ detection

    @Override
    public synchronized void setCheckInterval(long intervalMs) {
        if (checkTask != null) {
            checkTask.cancel(false);
            checkTask = null;
        }
        if (intervalMs > 0 && context != null) {
            checkTask = timer.scheduleWithFixedDelay(() -> detect(true), intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void refreshDetectNet(boolean force) {
        if (context != null) {
            worker.execute(() -> detect(force));
        }
    }

    /** The link as the device reports it now, with the capability not yet known. */
    private NetInfo readState() {
        Context c = context;
        if (c == null || !wifiManager().isWifiEnabled()) {
            return new NetInfo(NetState.Disabled, null, NetCapability.UnKnown);
        }
        WifiInfo info = getValidWifiInfo(c);
        if (info != null) {
            return new NetInfo(NetState.Connected, WItem.unquote(info.getSSID()), NetCapability.UnKnown);
        }
        NetInfo prev = netInfo;
        boolean justOn = prev != null && (prev.netState == NetState.Disabled || prev.netState == NetState.Enabled);
        return new NetInfo(justOn ? NetState.Enabled : NetState.Disconnected, null, NetCapability.UnKnown);
    }

    private static boolean sameLink(NetInfo a, NetInfo b) {
        return a != null && b != null && a.netState == b.netState && TextUtils.equals(a.ssid, b.ssid);
    }

    private void detect(boolean force) {
        synchronized (detectLock) {
            try {
                NetInfo now = readState();
                NetInfo cur = netInfo;
                boolean same = sameLink(cur, now);
                if (now.netState != NetState.Connected) {
                    publish(now);
                    return;
                }
                if (same && !force && cur.netCapability != NetCapability.UnKnown) {
                    return;
                }
                if (!same) {
                    publish(now);
                }
                publishCapability(now.ssid, BisServer.probe(now.ssid, PROBE_TIMEOUT_MS));
            } catch (RuntimeException e) {
                Lg.w("biswifi detection failed", e);
            }
        }
    }

    /** Records what a probe of ssid found, while that network is still the one joined. */
    void publishCapability(String ssid, NetCapability cap) {
        NetInfo now = readState();
        if (now.netState == NetState.Connected && WItem.equalsSSID(now.ssid, ssid)) {
            publish(new NetInfo(NetState.Connected, now.ssid, cap));
        }
    }

    private synchronized void publish(NetInfo info) {
        if (info.same(netInfo)) {
            return;
        }
        netInfo = info;
        for (NetDetectCallback cb : detectCallbacks) {
            postTo(detectCallbacks, cb, x -> x.onNetDetectChange(info));
        }
    }

    @Override
    public NetInfo getDetectNetInfo() {
        NetInfo now = readState();
        NetInfo cur = netInfo;
        if (sameLink(cur, now)) {
            return cur;
        }
        publish(now);
        if (now.netState == NetState.Connected) {
            refreshDetectNet(false);
        }
        return now;
    }

    @Override
    public void addNetDetectCallback(NetDetectCallback callback) {
        if (callback != null && !detectCallbacks.contains(callback)) {
            detectCallbacks.add(callback);
            refreshDetectNet(false);
        }
    }

    @Override
    public void removeNetDetectCallback(NetDetectCallback callback) {
        detectCallbacks.remove(callback);
    }

    @Override
    public void checkNetWifi(Context c, String ssid, ICheckListener listener) {
        worker.execute(() -> {
            int code = ICheckListener.NOT_CONNECTED;
            WifiInfo info = getValidWifiInfo(c);
            if (info != null && WItem.equalsSSID(info.getSSID(), ssid)) {
                NetCapability cap = BisServer.probe(WItem.unquote(ssid), PROBE_TIMEOUT_MS);
                publishCapability(ssid, cap);
                code = cap == NetCapability.Success ? ICheckListener.ONLINE : ICheckListener.NO_INTERNET;
            }
            int result = code;
            post(() -> listener.onResult(result));
        });
    }

    // ------------------------------------------------------------------ connecting

    @Override
    public void addStateListener(IStateListener listener) {
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    @Override
    public void removeStateListener(IStateListener listener) {
        stateListeners.remove(listener);
    }

    private synchronized Attempt.Job newJob() {
        if (job != null) {
            job.cancelled = true;
        }
        job = new Attempt.Job();
        return job;
    }

    @Override
    public synchronized void cancelConnect() {
        if (job != null) {
            job.cancelled = true;
            job = null;
        }
    }

    private static Runnable guarded(Runnable r) {
        return () -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                Lg.w("biswifi connection failed", e);
            }
        };
    }

    private static long deadline(int durationMs) {
        return Attempt.now() + (durationMs > 0 ? durationMs : DEFAULT_DURATION_MS);
    }

    @Override
    public void connect(WItem item, int durationMs) {
        Attempt.Job j = newJob();
        long deadline = deadline(durationMs);
        Attempt.Sink sink = d -> post(() -> {
            if (!j.cancelled) {
                for (IStateListener l : stateListeners) {
                    l.onStateChange(item, new States(d));
                }
            }
        });
        worker.execute(guarded(() -> {
            if (new Attempt(this, j, item, deadline, sink).run()) {
                sink.emit(new WConnDetail(WConnEvent.ConnectEvent.CONNECTED, WConnError.NONE));
            }
            refreshDetectNet(false);
        }));
    }

    @Override
    public void connectSmart(int gradeMask, int durationMs, int intervalMs, List<WItem> candidates,
                             List<WItem> excluded, ISmartConnCallback callback) {
        smart(gradeMask, durationMs, intervalMs, candidates, excluded, false, callback);
    }

    @Override
    public void connectSmartSwitch(int gradeMask, int durationMs, int intervalMs, List<WItem> candidates,
                                   List<WItem> excluded, ISmartConnCallback callback) {
        smart(gradeMask, durationMs, intervalMs, candidates, excluded, true, callback);
    }

    private void smart(int gradeMask, int durationMs, int intervalMs, List<WItem> candidates, List<WItem> excluded,
                       boolean switchAway, ISmartConnCallback cb) {
        Attempt.Job j = newJob();
        long deadline = deadline(durationMs);
        worker.execute(guarded(() -> {
            String current = getCurrentSSID(context);
            List<WItem> items = new ArrayList<>();
            for (WItem it : candidates != null ? candidates : getSupportList()) {
                if (inGrade(it, gradeMask) && (excluded == null || !excluded.contains(it))
                        && !(switchAway && WItem.equalsSSID(it.ssid, current))) {
                    items.add(it);
                }
            }
            if (supportDecisionTree) {
                // hotspots that need no key from the service first, each group strongest first
                Collections.sort(items, (a, b) -> isReady(a) != isReady(b) ? (isReady(a) ? -1 : 1) : b.level - a.level);
            }
            if (!switchAway && current != null) {
                String ssid = current;
                post(() -> cb.onCheckStart(ssid));
                NetCapability cap = BisServer.probe(ssid, PROBE_TIMEOUT_MS);
                publishCapability(ssid, cap);
                WItem joined = find(items, ssid);
                if (cap == NetCapability.Success) {
                    post(() -> cb.onCheckSuccess(ssid));
                    if (joined != null && !j.cancelled) {
                        WCompositeConnDetail detail = composite(items.size(), items.indexOf(joined), 0);
                        post(() -> cb.onConnectStart(items, detail));
                        WConnDetail done = new WConnDetail(WConnEvent.ConnectEvent.CONNECTED, WConnError.NONE);
                        post(() -> cb.onConnectSuccess(items, detail, joined, done));
                        return;
                    }
                } else {
                    post(() -> cb.onCheckFail(ssid, cap.ordinal(), cap.name()));
                }
            }
            runAll(j, items, deadline, -1, intervalMs, cb);
        }));
    }

    @Override
    public void connectLuck(int durationMs, int timeoutMs, ISmartConnCallback callback) {
        Attempt.Job j = newJob();
        long deadline = deadline(timeoutMs);
        worker.execute(guarded(() -> {
            List<WItem> open = new ArrayList<>();
            for (WItem it : list) {
                if (it.security == 0) {
                    open.add(it);
                }
            }
            runAll(j, open, deadline, durationMs, 0, callback);
        }));
    }

    private static WCompositeConnDetail composite(int size, int current, int failCode) {
        WCompositeConnDetail d = new WCompositeConnDetail(size);
        d.current = current;
        if (failCode != 0) {
            d.extra = new WCompositeConnDetail.Extra(failCode);
        }
        return d;
    }

    /** Tries items in order until one connects; each gets eachMs at most (0 or less: all the time left). */
    private void runAll(Attempt.Job j, List<WItem> items, long deadline, int eachMs, int intervalMs,
                        ISmartConnCallback cb) {
        List<WItem> all = Collections.unmodifiableList(new ArrayList<>(items));
        post(() -> {
            if (!j.cancelled) {
                cb.onConnectStart(all, composite(all.size(), 0, 0));
            }
        });
        int failCode = WCompositeConnDetail.FAIL_ALL;
        for (int i = 0; i < all.size(); i++) {
            if (j.cancelled) {
                return;
            }
            if (Attempt.now() >= deadline) {
                failCode = WCompositeConnDetail.FAIL_TIMEOUT;
                break;
            }
            WItem item = all.get(i);
            WCompositeConnDetail detail = composite(all.size(), i, 0);
            long until = eachMs > 0 ? Math.min(deadline, Attempt.now() + eachMs) : deadline;
            boolean joined = new Attempt(this, j, item, until, d -> post(() -> {
                if (!j.cancelled) {
                    cb.onConnectProgress(all, detail, item, d);
                }
            })).run();
            if (joined) {
                WConnDetail done = new WConnDetail(WConnEvent.ConnectEvent.CONNECTED, WConnError.NONE);
                post(() -> {
                    if (!j.cancelled) {
                        cb.onConnectSuccess(all, detail, item, done);
                    }
                });
                refreshDetectNet(false);
                return;
            }
            if (Attempt.now() >= deadline) {
                failCode = WCompositeConnDetail.FAIL_TIMEOUT;
                break;
            }
            if (intervalMs > 0 && i + 1 < all.size()) {
                pause(intervalMs);
            }
        }
        WCompositeConnDetail failed = composite(all.size(), Math.max(0, all.size() - 1), failCode);
        post(() -> {
            if (!j.cancelled) {
                cb.onConnectFail(all, failed);
            }
        });
        refreshDetectNet(false);
    }

    // ------------------------------------------------------------------ the user and the switches

    /** The signed-in user's id, which the service's key and portal calls name. */
    String uid() {
        return TextUtils.isEmpty(sessionId) ? null : ILibBisAuthContract.Factory.getSingleInstance().getUid();
    }

    String session() {
        return sessionId;
    }

    String mobile() {
        return mobile;
    }

    @Override
    public void setLocation(WLocation location) {
        this.location = location;
    }

    @Override
    public void setUserGuestToken(String token) {
        // the service replacement has no guest users
    }

    @Override
    public void setUserDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void setUserOpenId(String openId) {
        this.openId = openId;
    }

    @Override
    public void setUserMobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    public void setUserSecurity(String secretKey) {
        // the service replacement's key calls go by the session and are not signed
    }

    @Override
    public void setUserSessionId(String sessionId) {
        if (!TextUtils.equals(sessionId, this.sessionId)) {
            keys.clear();
            keysAsked.clear();
        }
        this.sessionId = sessionId;
    }

    @Override
    public void userLogOff() {
        openId = null;
        mobile = null;
        setUserSessionId(null);
        postListUpdate();
    }

    @Override
    public void setSupportPreShared(boolean support) {
        supportPreShared = support;
    }

    @Override
    public void setSupportDecisionTree(boolean support) {
        supportDecisionTree = support;
    }

    @Override
    public void setSupportTelecom3A(boolean support) {
        supportTelecom3A = support;
    }
}
