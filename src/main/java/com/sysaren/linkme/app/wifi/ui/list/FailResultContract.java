/*
 * Declares the contract for the screen shown after a WiFi connection fails. The view exposes the
 * UI operations the presenter drives: list display, timers, connect actions, and status, title and
 * hint updates. The model exposes a compensation query and an obtain call as RxJava observables.
 * The presenter interface adds nothing to IPresenter.
 */
package com.sysaren.linkme.app.wifi.ui.list;

import com.sysaren.linkme.app.w.api.FailObtainResponse;
import com.sysaren.linkme.app.w.api.FailQueryResponse;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.widget.activity.IModel;
import com.sysaren.linkme.lib.widget.activity.IPresenter;
import com.sysaren.linkme.lib.widget.activity.IView;

import java.util.List;

import rx.Observable;
import rx.Subscription;

public interface FailResultContract {

    interface FailResultView extends IView {

        void showResult(String result, String resultNotice, String actionButton);

        /**
         * The presenter passes action 1 when the user has flow or has just obtained it, and action
         * 2 when compensation can still be obtained, together with the notice texts from the model
         * responses.
         */
        void showActionButton(String button, int action, String notice, String titleNotice);

        void showWifiList(List<WItem> list);

        void showConnectingSsid(String ssid);

        void disconnectWifi();

        void lockItems(String ssid);

        void resetList();

        /**
         * Timers are keyed by id, with the delay given in milliseconds. The presenter uses 1000
         * after enabling WiFi, 1001 while scanning and 1002 while retrying.
         */
        void stopTimer(int what);

        void connectLuckWifi(String ssid);

        void startTimer(int what, int time);

        void clearLockedSsid();

        void unlockItems();

        void showAutoConnect(WItem item);

        void showConnectedSsid(String ssid);

        void showPasswordInput(WItem item);

        void showMessage(String msg);

        void showErrorMessage(String errorMsg);

        void showOpenDataDialog();

        void connectWifi(WItem item, String username, String password);

        void showPortalLogin();

        void showStatusImage(int status);

        void setButtonVisible(boolean visible);

        void setTopIcon(boolean connectFailed);

        void setTitleText(String titleText);

        void showHint(boolean visible, String hint);

        void setPortalLoading(boolean loading);

        /**
         * The presenter hands over the compensation-query subscription here, because it is created
         * inside delayed work and is not kept by the presenter.
         */
        void trackSubscription(Subscription subscription);

        void postDelayed(Runnable runnable, int time);
    }

    interface FailResultModel extends IModel {
        Observable<FailQueryResponse> fetchFailQuery();

        Observable<FailObtainResponse> fetchFailObtain(String deviceId, String imsi);
    }

    interface FailResultPresenterContract extends IPresenter {
    }
}
