/*
 * Shows a sign-in progress dialog for a hotspot the device has already joined. startConnect starts
 * the loading animation and a WifiConnector that reports to connectCallback. On failure or success
 * the callback plays the matching end animation, then swaps the text, asks the listener to hide
 * its cancel control and hands the outcome to notifyResult, which reports it later through the
 * handler. abort and release both cancel the connector: abort reports failure at once, while
 * release stops the animation, drops the listener silently and calls the library's
 * refreshDetectNet(true). Each report nulls the listener, so only the first of abort or a pending
 * notifyResult reaches it.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.w.ui.widget.connect.ConnectLoadingView;
import com.sysaren.linkme.app.wifi.connect.ConnectListener;
import com.sysaren.linkme.app.wifi.connect.WifiConnector;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;

/**
 * 已连接热点去认证
 */
public class WifiAuthDialog extends BaseWifiDialog {

    /**
     * The hotspot whose SSID fills the progress text and which is handed to the connector;
     * initView reads item.ssid, so a null item throws in the constructor.
     */
    private WItem item;

    /**
     * Null once a result has been reported or the dialog released; from then on nothing more is
     * reported.
     */
    private AuthListener listener;

    private TextView ssidView;
    private ConnectLoadingView loadingView;

    /**
     * Null before startConnect and after abort or release have cancelled it.
     */
    private WifiConnector connector;

    public interface AuthListener {
        void onAuthFailed();
        void onAuthSuccess();
        void onHideCancel(boolean hide);
    }

    public WifiAuthDialog(Context context, WItem item, AuthListener listener) {
        super(context);
        this.item = item;
        this.listener = listener;
        initView();
    }

    /**
     * Only failure and success change the screen; start and progress events are only logged.
     */
    private ConnectListener connectCallback = new ConnectListener() {
        @Override
        public void onConnectStart() {
            Lg.d("wf_WifiAuthDialog onAuthStart");
        }

        @Override
        public void onConnectFailed(int state) {
            Lg.d("wf_WifiAuthDialog onAuthFail code:" + state);
            // The text and the result wait for the failure animation's onFinish, so the user sees
            // the animation end before the message changes.
            loadingView.showFailure(new ConnectLoadingView.OnFinishListener() {
                @Override
                public void onFinish() {
                    ssidView.setText(context.getString(R.string.auth_wifi_fail));
                    // The listener may already be null after abort or release, so each use is
                    // guarded; onHideCancel does not clear it, leaving the final report to
                    // notifyResult.
                    if (listener != null) {
                        listener.onHideCancel(true);
                    }
                    notifyResult(false);
                }
            });
        }

        @Override
        public void onConnected(String ssid) {
            Lg.d("wf_WifiAuthDialog onAuthSuccess ssid:" + ssid);
            loadingView.showSuccess(new ConnectLoadingView.OnFinishListener() {
                @Override
                public void onFinish() {
                    ssidView.setText(context.getString(R.string.auth_wifi_success));
                    if (listener != null) {
                        listener.onHideCancel(true);
                    }
                    notifyResult(true);
                }
            });
        }

        @Override
        public void onEvent(String ssid, int event, int error) {
            Lg.d("wf_WifiAuthDialog onAuthProgress ssid:" + ssid + " step:" + event + " status:" + error);
        }
    };

    /**
     * Called from the constructor after item is set, because it reads item.ssid for the progress
     * text.
     */
    private void initView() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.pa_wifi_connect_contian, null, false);
        addContainerView(layout);

        ssidView = (TextView) findViewById(R.id.tv_wifi_ssid);
        // Fills the placeholder of the wifi_authing string with the hotspot's SSID.
        ssidView.setText(String.format(context.getString(R.string.wifi_authing), item.ssid));

        loadingView = (ConnectLoadingView) findViewById(R.id.connect_loading_view);
    }

    /**
     * The library's connect of the hotspot already joined does its portal login.
     */
    @Override
    protected void startConnect() {
        loadingView.start();
        connector = new WifiConnector(item, connectCallback);
        connector.connect(-1);
    }

    /**
     * Cancels the attempt and reports it once as failed.
     */
    @Override
    public void abort() {
        if (connector != null) {
            connector.cancel();
            connector = null;
        }
        // Nulling after reporting means a notifyResult runnable that runs later finds no listener,
        // so the attempt is reported only once.
        if (listener != null) {
            listener.onAuthFailed();
            listener = null;
        }
    }

    @Override
    protected void release() {
        if (connector != null) {
            connector.cancel();
            connector = null;
        }
        if (loadingView != null) {
            loadingView.stop();
        }
        // Clearing the listener first makes any pending notifyResult runnable report nothing, so
        // release never delivers a result.
        listener = null;
        ILibBisWifiContract.Factory.getSingleInstance().refreshDetectNet(true);
    }

    /**
     * The result is reported one second after the animation ends, once, while a listener is set.
     */
    private void notifyResult(final boolean success) {
        // The listener is checked when the runnable runs, not when it is posted, so an abort or
        // release in between suppresses this report.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (success) {
                        listener.onAuthSuccess();
                    } else {
                        listener.onAuthFailed();
                    }
                    listener = null;
                }
            }
        }, delayMs);
    }
}
