/*
 * Ties a dialog's lifetime to network-state detection. Construction creates the handler and
 * registers a net-detect callback with the shared bis-wifi instance. `show` then calls
 * `startConnect`, and `dismiss` unregisters the callback and calls `release`. If a detected state
 * is `Disabled`, the handler posts `abort` followed by `dismiss`. Subclasses provide
 * `startConnect`, `abort` and `release`.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.content.Context;
import android.os.Handler;

import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectCallback;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetState;
import com.sysaren.linkme.lib.widget.SpecialDialog;

public abstract class BaseWifiDialog extends SpecialDialog {

    /**
     * Milliseconds subclasses wait before delivering a result; `WifiConnectDialog` posts its
     * callbacks this long after the finish animation.
     */
    protected final int delayMs = 1000;
    protected final int noValue = -1;
    protected Handler handler;
    private NetDetectCallback netDetectCallback;
    /**
     * Mirrors the flag given to `setCancelable`, because `onBackPressed` reads it here.
     */
    private boolean cancelable = true;

    public BaseWifiDialog(Context context) {
        super(context);
        initDetect();
    }

    protected abstract void startConnect();
    public abstract void abort();
    protected abstract void release();

    private void onNetChanged(NetInfo info){
        if(info.netState == NetState.Disabled){
            // Runs on the thread the handler was created on. `abort` comes before `dismiss` so a
            // subclass can report the abort before `release` clears its state.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    abort();
                    dismiss();
                }
            });
        }
    }

    private void initDetect() {
        handler = new Handler();
        if (netDetectCallback == null){
            netDetectCallback = new NetDetectCallback() {
                @Override
                public void onNetDetectChange(NetInfo netInfo) {
                    onNetChanged(netInfo);
                }

            };
        }
        ILibBisWifiContract.Factory.getSingleInstance().addNetDetectCallback(netDetectCallback);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Unregistering on every dismiss stops a dismissed dialog from reacting to later network
        // changes.
        ILibBisWifiContract.Factory.getSingleInstance().removeNetDetectCallback(netDetectCallback);
        release();
    }

    @Override
    public void setCancelable(boolean on) {
        this.cancelable = on;
        super.setCancelable(on);
    }

    @Override
    public void onBackPressed() {
        if (cancelable) {
            // `cancel` ends in `dismiss`, so a back press also unregisters and releases.
            this.cancel();
        }
    }

    @Override
    public void show(){
        super.show();
        // Called after `super.show` so the connect attempt starts with the dialog already visible.
        startConnect();
    }

}
