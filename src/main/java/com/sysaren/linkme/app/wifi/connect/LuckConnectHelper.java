/*
 * Starts a lucky connect through the shared BisWifi library instance and forwards its start,
 * progress, connected ssid and failure to a WifiPushListener on the main thread. Library callbacks
 * are filtered by the connecting flag and turned into Messages. LuckConnHandler receives them and
 * hands them to dispatchMessage, which calls the listener. The helper, as the handler's owner, and
 * the listener are both held weakly, so a collected one just drops messages. connectLuck starts an
 * attempt, and cancel stops queued delivery and releases the listener.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sysaren.linkme.app.core.notification.WifiStats;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.conn.ISmartConnCallback;
import com.sysaren.linkme.lib.biswifi.conn.WCompositeConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnEvent;
import com.sysaren.linkme.lib.biswifi.entity.WItem;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Relays the library's connectLuck callbacks to a WifiPushListener on the main thread. Message
 * what values: 0 start, 1 stats, 2 connected ssid, 3 failure.
 */
public class LuckConnectHelper extends ConnectController {
    /**
     * Bound to the main Looper, so dispatchMessage and every listener call run on the main thread
     * whichever thread the library calls back on.
     */
    private static class LuckConnHandler extends Handler {
        private WeakReference<LuckConnectHelper> ownerRef;

        LuckConnHandler(WeakReference<LuckConnectHelper> ownerRef) {
            super(Looper.getMainLooper());
            this.ownerRef = ownerRef;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A helper that has already been garbage-collected gets nothing, and the message is
            // simply dropped.
            if (ownerRef != null) {
                LuckConnectHelper owner = ownerRef.get();
                if (owner != null) owner.dispatchMessage(msg);
            }
        }
    }

    /**
     * Set by connectLuck and cleared on success or cancel; callbacks are ignored while it is
     * false.
     */
    private boolean connecting;
    private LuckConnHandler handler;
    /**
     * Held weakly so this helper does not keep the listener alive; cancel clears it and sets it to
     * null, after which no message reaches a listener.
     */
    private WeakReference<WifiPushListener> viewRef;

    public LuckConnectHelper(WifiPushListener listener) {
        viewRef = new WeakReference<>(listener);
        handler = new LuckConnHandler(new WeakReference<>(this));
    }

    /**
     * The check callbacks are left empty; only the connect stages are relayed.
     */
    private ISmartConnCallback callback = new ISmartConnCallback() {
        @Override
        public void onCheckStart(String ssid) {
        }

        @Override
        public void onCheckSuccess(String ssid) {
        }

        @Override
        public void onCheckFail(String ssid, int code, String message) {
        }


        @Override
        public void onConnectStart(List<WItem> items, WCompositeConnDetail compositeDetail) {
            if (connecting) {
                handler.sendMessage(handler.obtainMessage(0, null));
            }
        }

        @Override
        public void onConnectProgress(List<WItem> items, WCompositeConnDetail compositeDetail, WItem item, WConnDetail detail) {
            if (connecting) {
                if (compositeDetail != null && detail != null) {
                    if (WConnEvent.ConnectEvent.isValid(detail.event)) {
                        int total = compositeDetail.size;
                        int current = compositeDetail.current;

                        int lightSpeed = 0;
                        int speed = 0;

                        // extraString is read as [lightSpeed, speed]. With fewer than two entries
                        // both stay 0, and a non-numeric entry leaves that field and later ones at
                        // 0. For example, {"12","x"} gives lightSpeed 12 and speed 0.
                        String extraStrings[] = detail.extra.extraString;
                        if (extraStrings != null && extraStrings.length > 1) {
                            try {
                                lightSpeed = Integer.parseInt(extraStrings[0]);
                                speed = Integer.parseInt(extraStrings[1]);
                            } catch (NumberFormatException e) {
                                Lg.w("wf_OneKeyLuckConnectHelper onConnectProgress exception ", e);
                            }
                        }

                        // The constructor takes speed before lightSpeed, the reverse of the
                        // extraString order, and carries the composite size and current as total
                        // and current.
                        WifiStats stats = new WifiStats(item.ssid, total, current, speed, lightSpeed);

                        handler.sendMessage(handler.obtainMessage(1, stats));
                    }
                }
            }
        }

        @Override
        public void onConnectSuccess(List<WItem> items, WCompositeConnDetail compositeDetail, WItem item, WConnDetail detail) {
            if (connecting) {
                // The flag is cleared before posting, so callbacks that arrive after success are
                // ignored. The connected message is posted only for a valid event.
                resetConnecting();

                if (detail != null) {
                    if (WConnEvent.ConnectEvent.isValid(detail.event)) {
                        handler.sendMessage(handler.obtainMessage(2, item.ssid));
                    }
                }
            }
        }

        @Override
        public void onConnectFail(List<WItem> items, WCompositeConnDetail compositeDetail) {
            // The flag is left set here, so later library callbacks are still relayed until cancel
            // or a success.
            if (connecting) {
                handler.sendMessage(handler.obtainMessage(3, null));
            }
        }
    };

    /**
     * Looks the listener up again for each message, so once the listener is collected or cancel
     * has cleared it, each message does nothing. A stats message passes its WifiStats fields
     * through unchanged.
     */
    private void dispatchMessage(Message msg) {
        WifiPushListener listener = null;
        if (viewRef != null) {
            listener = viewRef.get();
        }
        int what = msg.what;
        if (what == 0) {
            if (listener != null) listener.onConnectStart();
        } else if (what == 1) {
            if (listener != null) {
                WifiStats stats = (WifiStats) msg.obj;
                listener.onConnectProgress(stats.ssid, stats.total, stats.current, stats.speed, stats.lightSpeed);
            }
        } else if (what == 2) {
            if (listener != null) listener.onConnected((String) msg.obj);
        } else if (what == 3) {
            if (listener != null) listener.onConnectFailed();
        }
    }

    private void resetConnecting() {
        connecting = false;
    }

    /**
     * ConnectController.onPrepare runs before the flag is raised. The flag is set before the
     * library call, so callbacks that arrive at once are not discarded. duration and timeout go to
     * the library unchanged, along with the shared callback.
     */
    public void connectLuck(int duration, int timeout) {
        super.onPrepare();

        connecting = true;

        ILibBisWifiContract.Factory.getSingleInstance().connectLuck(duration, timeout, callback);

    }

    @Override
    public void cancel() {
        // The flag is captured first, so ConnectController.cancel runs only when an attempt was
        // still live. Queued messages are removed, so nothing posted earlier reaches the listener
        // after cancel.
        boolean isConnecting = connecting;

        connecting = false;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
        if (isConnecting) {
            super.cancel();
        }
    }
}
