/*
 * Declares the model, view and presenter roles of the Wi-Fi list screen. View collects the calls
 * that update the screen: dialogs, the network list, connection and network status, and connect
 * and auth actions. Presenter collects the screen's calls for setup, permissions and settings,
 * connecting, refreshing and checking net results, ending with release. Model adds nothing to
 * IModel, and Presenter extends IModel as well as IPresenter.
 */
package com.sysaren.linkme.app.wifi.ui.wlist;

import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.widget.activity.IModel;
import com.sysaren.linkme.lib.widget.activity.IPresenter;
import com.sysaren.linkme.lib.widget.activity.IView;

import java.util.List;

public interface WifiListContract {
  interface Model extends IModel{

  }
  interface View extends IView{

    void showOpenNetworkDialog();

    void showRequestRightDialog();

    void connectLuckWifi(String ssid);

    void showOpenWifiTimeout();

    void setPortalLoading(boolean loading);

    void showLoginDialog();

    void resetList();

    void dismissPasswordDialog();

    void showPasswordDialog(WItem wItem);

    void showPortalPage();

    void showState(int status);

    void dismissTipDialog();

    void showWifiList(List<WItem> list);

    void showNetStatus(String ssid, int status);

    void showConnected(String ssid);

    void showConnecting(String ssid);

    void connectPinganWifi(WItem wItem);

    void authPinganWifi(WItem wItem);

    void connectWifi(final WItem wItem, String passedName, String passedKey);
  }
  interface Presenter extends IModel, IPresenter{

    /**
     * Returns a Model; WifiListModelImpl is the shown implementation and has no members.
     */
    Model createModel();

    void start();

    void openSettings();

    void enableWifiAndWait();

    void openWifiWithTimeout();

    void recheckState();

    void updateViewState();

    void openLocationSettings();

    void requestLocationPermission();

    void connect(WItem wItem, int type);

    void connectWithPassword(WItem wItem, String username, String password);

    void refreshWifiList();

    void refreshCurrentStatus();

    void checkNetResult(NetInfo netInfo);

    void resetNetCheckSkip();

    void delayWifiOpenCheck();

    void registerListeners();

    void release();
  }
}
