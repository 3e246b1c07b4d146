/*
 * Connects to one fixed WItem through the shared BisWifi library and reports start, speed,
 * connected ssid and failure to a WifiPushListener on the main thread. Instead of a per-call
 * callback, connect registers an IStateListener. That listener keeps only state changes for its
 * own item while the connecting flag is set. Matching events become Messages with what 0 start, 1
 * stats, 2 connected and 3 failure, which SingleConnHandler passes to dispatchMessage. cancel
 * unregisters the listener, drops queued messages and releases the WifiPushListener.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sysaren.linkme.app.core.notification.WifiStats;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.conn.WConnError;
import com.sysaren.linkme.lib.biswifi.conn.WConnEvent;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.state.IStateListener;
import com.sysaren.linkme.lib.biswifi.state.States;

import java.lang.ref.WeakReference;

public class SingleConnectHelper extends ConnectController {
    /**
     * Main-Looper handler that holds its owner weakly, so messages for a collected helper are
     * dropped.
     */
    private static class SingleConnHandler extends Handler {
        private WeakReference<SingleConnectHelper> ownerRef;

        SingleConnHandler(WeakReference<SingleConnectHelper> ownerRef) {
            super(Looper.getMainLooper());
            this.ownerRef = ownerRef;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ownerRef != null) {
                SingleConnectHelper owner = ownerRef.get();
                if (owner != null) owner.dispatchMessage(msg);
            }
        }
    }

    /**
     * Raised by connect and lowered by an uncontinuable error, the 1011 event or cancel. State
     * changes are ignored while it is false.
     */
    private boolean connecting;
    /**
     * The target of the attempt. State changes for any other WItem, compared with equals, are
     * ignored.
     */
    private WItem item;
    private SingleConnHandler handler;
    private WeakReference<WifiPushListener> viewRef;

    public SingleConnectHelper(WItem item, WifiPushListener listener) {
        this.item = item;

        viewRef = new WeakReference<>(listener);
        handler = new SingleConnHandler(new WeakReference<>(this));
    }

    /**
     * Added in connect and removed only in cancel, so it stays registered with the library after
     * success or failure until cancel is called.
     */
    private IStateListener stateListener = new IStateListener() {
        @Override
        public void onStateChange(WItem item, States states) {
            if (connecting) {
                if (SingleConnectHelper.this.item.equals(item)) {
                    if (states.connDetail != null) {
                        if (WConnEvent.ConnectEvent.isValid(states.connDetail.event)) {
                            // An uncontinuable error ends the attempt and posts failure.
                            if (WConnError.isUnContinuable(states.connDetail.error)) {
                                resetConnecting();

                                handler.sendMessage(handler.obtainMessage(3, null));
                            } else {
                                // 1010 posts start, 1120 posts stats and 1011 ends the attempt as
                                // connected. Other valid events post nothing.
                                if (states.connDetail.event == 1010) {
                                    // The ssid rides in obj, but dispatchMessage calls
                                    // onConnectStart without it.
                                    handler.sendMessage(handler.obtainMessage(0, item.ssid));

                                } else if (states.connDetail.event == 1120) {
                                    // Parsed as [lightSpeed, speed], as in LuckConnectHelper. For
                                    // example, {"5","8"} gives lightSpeed 5 and speed 8, and a
                                    // short or null array keeps both at 0.
                                    String items[] = states.connDetail.extra.extraString;
                                    int lightSpeed = 0;
                                    int speed = 0;
                                    if (items != null && items.length > 1) {
                                        try {
                                            lightSpeed = Integer.parseInt(items[0]);
                                            speed = Integer.parseInt(items[1]);
                                        } catch (NumberFormatException e) {
                                            Lg.w("wf_OneLuckConnectHelper onStateChange exception ", e);
                                        }
                                    }

                                    // total and current are passed as 0, so only the ssid and the
                                    // two speeds vary between stats messages.
                                    WifiStats stats = new WifiStats(item.ssid, 0, 0, speed, lightSpeed);

                                    handler.sendMessage(handler.obtainMessage(1, stats));

                                } else if (states.connDetail.event == 1011) {
                                    // The flag is cleared before posting, so later states for this
                                    // item are dropped.
                                    resetConnecting();

                                    handler.sendMessage(handler.obtainMessage(2, item.ssid));
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs on the main thread and fetches the listener for each message, so after cancel or
     * collection every message does nothing.
     */
    private void dispatchMessage(Message msg) {
        WifiPushListener listener = null;
        if (viewRef != null) listener = viewRef.get();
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
     * The state listener is added before the connect call, so no state change from this attempt
     * can arrive before it is registered.
     */
    public void connect(int duration) {
        super.onPrepare();
        connecting = true;

        ILibBisWifiContract.Factory.getSingleInstance().addStateListener(stateListener);
        ILibBisWifiContract.Factory.getSingleInstance().connect(item, duration);
    }

    @Override
    public void cancel() {
        // The flag is captured before it is cleared, so ConnectController.cancel runs only for a
        // live attempt. The state listener is removed and queued messages are dropped before the
        // listener is released.
        boolean isConnecting = connecting;
        connecting = false;

        ILibBisWifiContract.Factory.getSingleInstance().removeStateListener(stateListener);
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
