/*
 * Runs a smart connect, or a smart switch, through the shared BisWifi library and reports it to a
 * ConnectListener on the main thread. Messages with what 1 carry the outcome in arg1: 0 start, 1
 * connected with the ssid, and 2 failed with a code in arg2. Messages with what 2 pass arg1, arg2
 * and the ssid unchanged to onEvent. Progress events become these stage messages, and an
 * uncontinuable error records its stage in lastErrorCode. onConnectFail then turns the library's
 * extra code into the failure code.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.conn.ISmartConnCallback;
import com.sysaren.linkme.lib.biswifi.conn.WCompositeConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnError;
import com.sysaren.linkme.lib.biswifi.conn.WConnEvent;
import com.sysaren.linkme.lib.biswifi.entity.WItem;

import java.lang.ref.WeakReference;
import java.util.List;

public class SmartConnectHelper extends ConnectController {
    /**
     * Main-Looper handler that holds its owner weakly, so messages for a collected helper are
     * dropped.
     */
    private static class SmartConnHandler extends Handler {
        private WeakReference<SmartConnectHelper> ownerRef;

        SmartConnHandler(WeakReference<SmartConnectHelper> ownerRef) {
            super(Looper.getMainLooper());
            this.ownerRef = ownerRef;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ownerRef != null) {
                SmartConnectHelper owner = ownerRef.get();
                if (owner != null) owner.dispatchMessage(msg);
            }
        }
    }

    /**
     * Set by connectSmart and cleared on success, failure or cancel. Every callback checks it, so
     * library callbacks that come after the attempt has ended are ignored.
     */
    private boolean connecting;
    /**
     * Stage of the last uncontinuable error: 1, 2 or 3, or -1 when the erroring event is none of
     * the listed ones. onConnectFail reads it for library code 3000. connectSmart does not reset
     * it, and before any such error it holds Java's default 0.
     */
    private int lastErrorCode;
    private SmartConnHandler handler;
    /**
     * Held weakly and cleared by cancel, after which no message reaches a listener.
     */
    private WeakReference<ConnectListener> viewRef;

    public SmartConnectHelper(ConnectListener listener) {
        viewRef = new WeakReference<>(listener);
        handler = new SmartConnHandler(new WeakReference<>(this));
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
                handler.sendMessage(handler.obtainMessage(1, 0, 0, null));
            }
        }

        @Override
        public void onConnectProgress(List<WItem> items, WCompositeConnDetail compositeDetail, WItem item, WConnDetail detail) {
            if (connecting) {
                if (detail != null) {
                    if (WConnEvent.ConnectEvent.isValid(detail.event)) {
                        // Several stage messages are posted in a fixed order. 1010 gives (arg1,
                        // arg2) pairs (0,0), (0,1) and (1,0), 1070 gives (1,1) and (2,0), and 1090
                        // gives (3,0). For each stage in arg1, arg2 goes 0 then 1, or 2 when an
                        // uncontinuable error hits that stage.
                        if (detail.event == 1010) {
                            handler.sendMessage(handler.obtainMessage(2, 0, 0, item.ssid));
                            handler.sendMessage(handler.obtainMessage(2, 0, 1, item.ssid));
                            handler.sendMessage(handler.obtainMessage(2, 1, 0, item.ssid));
                        } else if (detail.event == 1070) {
                            handler.sendMessage(handler.obtainMessage(2, 1, 1, item.ssid));
                            handler.sendMessage(handler.obtainMessage(2, 2, 0, item.ssid));
                        } else if (detail.event == 1090) {
                            handler.sendMessage(handler.obtainMessage(2, 3, 0, item.ssid));
                        }

                        // code starts at -1 and becomes 1, 2 or 3 only for the listed events. An
                        // uncontinuable error on any other event still overwrites lastErrorCode
                        // with -1.
                        int code = -1;
                        if (WConnError.isUnContinuable(detail.error)) {
                            // remember the failed stage, reported later by onConnectFail
                            if (detail.event == 1041
                                    || detail.event == 1051
                                    || detail.event == 1061) {
                                code = 1;

                                handler.sendMessage(handler.obtainMessage(2, 1, 2, item.ssid));
                            } else if (detail.event == 1071) {
                                code = 2;

                                handler.sendMessage(handler.obtainMessage(2, 2, 2, item.ssid));
                            } else if (detail.event == 1091) {
                                code = 3;

                                handler.sendMessage(handler.obtainMessage(2, 3, 2, item.ssid));
                            }
                            lastErrorCode = code;
                        } else {
                            // With no uncontinuable error, 1071 and 1091 post arg2 1 for stages 2
                            // and 3.
                            if (detail.event == 1071) {
                                handler.sendMessage(handler.obtainMessage(2, 2, 1, item.ssid));
                            } else if (detail.event == 1091) {
                                handler.sendMessage(handler.obtainMessage(2, 3, 1, item.ssid));
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onConnectSuccess(List<WItem> items, WCompositeConnDetail compositeDetail, WItem item, WConnDetail detail) {
            if (connecting) {
                // The flag is cleared first. Stage 3 then gets arg2 1 before the connected
                // outcome, as (2,3,1,ssid) followed by (1,1,0,ssid), even when a 1091 event has
                // already posted it.
                resetConnecting();

                handler.sendMessage(handler.obtainMessage(2, 3, 1, item.ssid));
                handler.sendMessage(handler.obtainMessage(1, 1, 0, item.ssid));
            }
        }

        @Override
        public void onConnectFail(List<WItem> items, WCompositeConnDetail compositeDetail) {
            if (connecting) {
                resetConnecting();

                // A missing extra gives -1, which falls through to a failure code of -1.
                int errorCode = compositeDetail.extra != null ? compositeDetail.extra.code : -1;

                // 3001 maps to 4 and 3000 to the stage recorded in lastErrorCode. Any other code
                // gives -1, which is delivered through onConnectFailed.
                int code = -1;
                if (errorCode == 3001) {
                    code = 4;
                } else if (errorCode == 3000) {
                    code = lastErrorCode;
                }
                // For example, an uncontinuable 1071 error sets lastErrorCode to 2. A later
                // extra.code 3000 then sends (1,2,2), which dispatchMessage turns into
                // onConnectFailed(2).
                handler.sendMessage(handler.obtainMessage(1, 2, code, null));
            }
        }
    };


    /**
     * obj is cast to String for every message. Start and failure messages carry null, so ssid is
     * null there.
     */
    private void dispatchMessage(Message msg) {
        ConnectListener connectListener = null;
        if (viewRef != null) {
            connectListener = viewRef.get();
        }
        int what = msg.what;
        int arg1 = msg.arg1;
        int arg2 = msg.arg2;
        String ssid = msg.obj != null ? (String) msg.obj : null;
        if (what == 1) {
            if (arg1 == 0) {
                if (connectListener != null) connectListener.onConnectStart();
            } else if (arg1 == 1) {
                if (connectListener != null) connectListener.onConnected(ssid);
            } else if (arg1 == 2) {
                if (connectListener != null) connectListener.onConnectFailed(arg2);
            }
        } else if (what == 2) {
            if (connectListener != null) connectListener.onEvent(ssid, arg1, arg2);
        }
    }

    private void resetConnecting() {
        connecting = false;
    }

    /**
     * limit selects mode 1 when true and 3 when false. sw chooses connectSmartSwitch over
     * connectSmart, and both get the same arguments and the shared callback. The flag is raised
     * before the library call, so early callbacks are not discarded.
     */
    public void connectSmart(Context context, boolean limit, boolean sw, int duration, int interval) {
        super.onPrepare();

        connecting = true;
        if (sw) {
            ILibBisWifiContract.Factory.getSingleInstance().connectSmartSwitch(limit ? 1 : 3,
                    duration, interval, null, null, callback);
        } else {
            ILibBisWifiContract.Factory.getSingleInstance().connectSmart(limit ? 1 : 3,
                    duration, interval, null, null, callback);
        }

    }

    @Override
    public void cancel() {
        // The flag is captured before it is cleared, so ConnectController.cancel runs only for a
        // live attempt. Queued messages are removed so none reach the listener afterward.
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
