/*
 * Runs one Wifi connection through the shared module and turns the module's state callbacks for
 * its own item into ConnectListener calls on the main thread. connect registers a state listener
 * and starts the attempt. Each matching state is turned into Handler messages, and dispatchMessage
 * sends them to the weakly held listener in the order they were sent. The connecting flag is
 * shared by connect, cancel and the state listener: once it is false, later states are ignored.
 * cancel removes the state listener and any queued messages.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.conn.WConnError;
import com.sysaren.linkme.lib.biswifi.conn.WConnEvent;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.state.IStateListener;
import com.sysaren.linkme.lib.biswifi.state.States;

import java.lang.ref.WeakReference;

/**
 * 一个公共的Wifi连接器，方便抽取Wifi连接的各个状态给外部调用者，连接的行为以及成功与否的判断全部由WBis模块实现
 */
public class WifiConnector extends ConnectController {
    /**
     * Only states whose item equals this one are handled.
     */
    private WItem wifiItem;
    /**
     * Held weakly, so the connector does not keep a caller alive; callbacks stop once it is
     * collected or cancel clears it.
     */
    private WeakReference<ConnectListener> listenerRef;
    private ConnectHandler handler;
    /**
     * Set true by connect and false by cancel or any final state; while false the state listener
     * drops everything.
     */
    private boolean connecting;//是否在连接中

    public WifiConnector(WItem wifiItem, ConnectListener listener) {
        this.wifiItem = wifiItem;
        listenerRef = new WeakReference<>(listener);
        handler = new ConnectHandler(new WeakReference<>(this));
    }

    /**
     * With what 0x01, arg1 0 means start, 1 means connected and 2 means a failure carrying
     * arg2. With what 0x02, onEvent receives arg1 and arg2.
     */
    private void dispatchMessage(Message msg) {
        // After cancel the reference is null, so a message still being handled reaches no
        // listener.
        ConnectListener listener = listenerRef != null ? listenerRef.get() : null;
        int what = msg.what;
        int arg1 = msg.arg1;
        int arg2 = msg.arg2;
        String ssid = msg.obj != null ? (String) msg.obj : null;

        if (what == 0x01) {
            if (arg1 == 0x00) {
                if (listener != null) listener.onConnectStart();
            } else if (arg1 == 0x01) {
                if (listener != null) listener.onConnected(ssid);
            } else if (arg1 == 0x02) {
                if (listener != null) listener.onConnectFailed(arg2);
            }
        } else if (what == 0x02) {
            if (listener != null) listener.onEvent(ssid, arg1, arg2);
        }
    }

    /**
     * Static, with a weak back-reference, so queued messages do not keep the connector alive; it
     * is bound to the main looper, which puts every callback on the main thread.
     */
    private static class ConnectHandler extends Handler {
        private WeakReference<WifiConnector> connectorRef;

        ConnectHandler(WeakReference<WifiConnector> connectorRef) {
            super(Looper.getMainLooper());
            this.connectorRef = connectorRef;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WifiConnector connector = connectorRef != null ? connectorRef.get() : null;
            if (connector != null) connector.dispatchMessage(msg);
        }
    }

    private void stopConnecting() {
        connecting = false;
    }

    /**
     * Registers the state listener before starting the attempt, so states that follow the connect
     * call are not missed; it stays registered until cancel.
     */
    public void connect(int duration) {
        super.onPrepare();
        connecting = true;
        ILibBisWifiContract.Factory.getSingleInstance().addStateListener(stateListener);
        ILibBisWifiContract.Factory.getSingleInstance().connect(wifiItem, duration);
    }

    @Override
    public void cancel() {
        // Captured before the reset so that the module's cancel runs only if an attempt was still
        // in progress.
        boolean isConnecting = connecting;
        //停止连接中的环节，若是连接成功也不能再往Handler发消息了
        connecting = false;
        ILibBisWifiContract.Factory.getSingleInstance().removeStateListener(stateListener);
        // Drops queued messages, so no callback arrives after cancel even for states already
        // converted.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (listenerRef != null) {
            listenerRef.clear();
            listenerRef = null;
        }
        //执行取消逻辑
        if (isConnecting) super.cancel();
    }

    private IStateListener stateListener = new IStateListener() {
        @Override
        public void onStateChange(WItem item, States states) {
            // Handles only states while connecting, for this item, with a connection detail whose
            // event is valid; failures are checked before the progress events.
            if (connecting && wifiItem.equals(item) && states.connDetail != null && WConnEvent.ConnectEvent.isValid(states.connDetail.event)) {
                // On an unrecoverable error, connecting stops and a failure event is sent, then
                // the overall failure message. For example, event 1071 sends onEvent(ssid, 2, 2)
                // and then onConnectFailed(2).
                if (WConnError.isUnContinuable(states.connDetail.error)) {
                    stopConnecting();
                    // The failure code is 1 for events 1041, 1051 and 1061, 2 for 1071 and stays 3
                    // for 1091; any other event gives -1 and no step event is sent.
                    int extra = 3;
                    if (states.connDetail.event == 1041 ||
                            states.connDetail.event == 1051 ||
                            states.connDetail.event == 1061) {
                        extra = 1;
                        handler.sendMessage(handler.obtainMessage(0x02, 1, 2, item.ssid));
                    } else if (states.connDetail.event == 1071) {
                        extra = 2;
                        handler.sendMessage(handler.obtainMessage(0x02, 2, 2, item.ssid));
                    } else if (states.connDetail.event == 1091) {
                        handler.sendMessage(handler.obtainMessage(0x02, 3, 2, item.ssid));
                    } else {
                        extra = -1;
                    }
                    handler.sendMessage(handler.obtainMessage(0x01, 0x02, extra, item.ssid));
                } else if (states.connDetail.event == 1010) {
                    // Start sends onConnectStart and three step events in order: (0,0), (0,1) and
                    // (1,0). In these events the second argument is 0 or 1 on the normal path and
                    // 2 only on the failure path.
                    handler.sendMessage(handler.obtainMessage(0x01, 0x00, 0, item.ssid));
                    handler.sendMessage(handler.obtainMessage(0x02, 0x00, 0, item.ssid));
                    handler.sendMessage(handler.obtainMessage(0x02, 0x00, 1, item.ssid));
                    handler.sendMessage(handler.obtainMessage(0x02, 0x01, 0, item.ssid));
                } else if (states.connDetail.event == 1070) {
                    handler.sendMessage(handler.obtainMessage(0x02, 0x01, 1, item.ssid));
                    handler.sendMessage(handler.obtainMessage(0x02, 0x02, 0, item.ssid));
                } else if (states.connDetail.event == 1071) {
                    handler.sendMessage(handler.obtainMessage(0x02, 0x02, 1, item.ssid));
                } else if (states.connDetail.event == 1090) {
                    handler.sendMessage(handler.obtainMessage(0x02, 0x03, 0, item.ssid));
                } else if (states.connDetail.event == 1091) {
                    handler.sendMessage(handler.obtainMessage(0x02, 0x03, 1, item.ssid));
                } else if (states.connDetail.event == 1011) {
                    // Success also clears connecting, so states that come later for this item are
                    // ignored.
                    stopConnecting();
                    handler.sendMessage(handler.obtainMessage(0x01, 0x01, 0, item.ssid));
                }
            }
        }
    };
}
