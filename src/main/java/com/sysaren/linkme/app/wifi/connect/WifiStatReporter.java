/*
 * Turns named app events into tracking calls. Each public method picks one Actions constant and,
 * where the event has details, passes them to recordKeyValues as alternating key and value
 * strings, with ints converted by String.valueOf. Both private helpers fetch the tracking
 * library's data record again on every call, so no state is held here. Only the three
 * COMMON_ANYDOOR events are gated, and they record nothing below Lollipop.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.os.Build;

import com.sysaren.linkme.lib.tracking.IDataRecord;
import com.sysaren.linkme.lib.tracking.ILibTrackingContract;
import com.sysaren.linkme.lib.tracking.entity.DataRecordType.Actions;

public class WifiStatReporter {

  /**
   * With no details, an empty varargs array goes to the recorder.
   */
  public static void openMobileBtnClick() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_OPEN_MOBILE_BTN_CLICK);
  }

  /**
   * Skipped entirely below Lollipop, like the other anyDoor events.
   */
  public static void anyDoorPlugin() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      WifiStatReporter.recordKeyValues(Actions.COMMON_ANYDOOR_PLUGIN);
    }
  }

  public static void userRightsShow() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_USER_RIGHTS_SHOW);
  }

  public static void userRightsClick() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_USER_RIGHTS_CLK);
  }

  private static IDataRecord dataRecord() {
    return ILibTrackingContract.Factory.getSingleInstance().getDataRecord();
  }

  public static void topBannerClick() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_TOP_EXTERNAL_BANNER_CLK);
  }

  /**
   * type is sent as decimal text under key type; for example, 2 becomes "2".
   */
  public static void clickAcWifi(int type) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_AC_WIFI, "type", String.valueOf(type));
  }

  /**
   * Sends two pairs in order: source, then type.
   */
  public static void locationPermissionShow(int source, int type) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_LOCATION_PERMISSION_SHOW, "source", String.valueOf(source), "type", String.valueOf(type));
  }

  /**
   * Single-value form used only by speedTestResult, which sends one value with no key.
   */
  private static void recordAction(Actions actions, String value) {
    dataRecord().recordAction(actions, value);
  }

  /**
   * keyValues is passed on as is; every caller here gives an even count with keys at even
   * positions, for example ("src", src).
   */
  private static void recordKeyValues(Actions action, String... keyValues) {
    dataRecord().recordActionKeyValue(action, keyValues);
  }

  /**
   * statisticId is passed through unchanged, with no null or empty check.
   */
  public static void remainTimeHistoryClick(String statisticId) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_REMAIN_TIME_HISTORY, "statisticId", statisticId);
  }

  /**
   * The url is recorded under source and targetPage under statisticId.
   */
  public static void jumpToActivity(String url, String targetPage) {
    WifiStatReporter.recordKeyValues(Actions.JUMP_TO_ACTIVITY, "source", url, "statisticId", targetPage);
  }

  /**
   * The arp argument is recorded under the bssid key, and none of the strings are checked.
   */
  public static void autoAuthStart(String ssid, String arp, String appid) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_AUTO_AUTH_START, "ssid", ssid, "bssid", arp, "appid", appid);
  }

  /**
   * Uses the same three keys as autoAuthStart and adds the int result as text under result.
   */
  public static void autoAuthEnd(String ssid, String arp, String appid, int result) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_AUTO_AUTH_END, "ssid", ssid, "bssid", arp, "appid", appid, "result", String.valueOf(result));
  }

  public static void speedTestClick() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_SPEED_TEST);
  }

  /**
   * count is recorded under total.
   */
  public static void fastConnectLuckWifiShow(int count) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_SHOW_FAST_CONNECT_LUCK_WIFI, "total", String.valueOf(count));
  }

  /**
   * Keys differ from the parameter names: type goes under source and status under type, the same
   * key set as locationPermissionShow.
   */
  public static void locationPermissionOpen(int type, int status) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_LOCATION_PERMISSION_OPEN, "source", String.valueOf(type), "type", String.valueOf(status));
  }

  /**
   * The result count already arrives as a string and is sent unchanged.
   */
  public static void reScanWifiResult(String resultCount) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_RE_SCAN_WIFI, "result", resultCount);
  }

  /**
   * Both caller-supplied strings are recorded under rym and random_value, and only from Lollipop
   * on.
   */
  public static void anyDoorProbability(String rym, String randomValue) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      WifiStatReporter.recordKeyValues(Actions.COMMON_ANYDOOR_PROBABILITY, "rym", rym, "random_value", randomValue);
    }
  }

  public static void securityTestClick() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_SECURITY_TEST);
  }

  /**
   * The int status is sent as text under the status key, as in noWifiOpen.
   */
  public static void noWifi(int status) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_NO_WIFI, "status", String.valueOf(status));
  }

  /**
   * goType is sent under source and type under status.
   */
  public static void goWifiListType(int goType, int type) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_GO_WIFI_LIST_TYPE, "source", String.valueOf(goType), "status", String.valueOf(type));
  }

  public static void securityTestRetryShow(String src) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_SECURITY_TEST_RETRY_SHOW, "src", src);
  }

  public static void reportClick() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_REPORT);
  }

  public static void noWifiOpen(int status) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_NO_WIFI_OPEN, "status", String.valueOf(status));
  }

  public static void securityTestRetryClick(String src) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_SECURITY_TEST_RETRY_CLICK, "src", src);
  }

  public static void securityTestOk() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_SECURITY_TEST_OK);
  }

  /**
   * The status code is recorded under the source key, not status.
   */
  public static void wifiListShowError(int status) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_WIFI_LIST_SHOW_ERROR_STAUS, "source", String.valueOf(status));
  }

  /**
   * Shares WIFI_CLICK_CONNECT with connectClickSource2. Only page_source differs, fixed at 1 here
   * and 2 there, while landing carries clickSource.
   */
  public static void connectClickSource1(String clickSource) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_CONNECT, "page_source", "1", "landing", clickSource);
  }

  public static void securityTestGotoNetwork() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_SECURITY_TEST_GOTO_NETWORK);
  }

  public static void wifiListHowToDoClick(int type) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_WIFI_LIST_HOW_TO_DO_CLICK, "type", String.valueOf(type));
  }

  /**
   * Same action as connectClickSource1, but with page_source fixed at 2.
   */
  public static void connectClickSource2(String clickSource) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_CONNECT, "page_source", "2", "landing", clickSource);
  }

  public static void whatIsLuckWifi() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_WHAT_IS_LUCK_WIFI);
  }

  /**
   * status is recorded under status, the same shape as openWifiClick.
   */
  public static void openWifiShow(int status) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_OPEN_WIFI_SHOW, "status", String.valueOf(status));
  }

  public static void openMobileDataOkClick(String source) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_SHOW_OPEN_MOBILE_DATA_OK, "src", source);
  }

  public static void connectLuckWifi() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CONNECT_LUCK_WIFI);
  }

  public static void openWifiClick(int status) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_OPEN_WIFI_CLICK, "status", String.valueOf(status));
  }

  public static void openMobileDataCancelClick(String source) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_SHOW_OPEN_MOBILE_DATA_CANCEL, "src", source);
  }

  public static void fastConnectLuckWifi() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_FAST_CONNECT_LUCK_WIFI);
  }

  /**
   * The int status goes out as text under status, for example 0 becomes "0".
   */
  public static void connWifiClick(int status) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CONN_WIFI_CLICK, "status", String.valueOf(status));
  }

  public static void connectFailedPage(String source) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_PAGE_OF_CONNECT_FAILED, "source", source);
  }

  public static void reportClickPosition() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_REPORT_CLICK_POSITION);
  }

  /**
   * status goes under the type key here, as in locationBtnClick.
   */
  public static void locationBtnShow(int status) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_LOCATION_BTN_SHOW, "type", String.valueOf(status));
  }

  public static void flowOfConnectFailedClick(String source) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_GET_FLOW_OF_CONNECT_FAILED, "source", source);
  }

  public static void reportSubmitClick() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_REPORT_CLICK_SUBMIT);
  }

  public static void locationBtnClick(int status) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_LOCATION_BTN_CLICK, "type", String.valueOf(status));
  }

  public static void viewStatusOfBuyClick(String source) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_VIEW_STATUS_OF_BUY, "source", source);
  }

  public static void reportQuestionClick() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_REPORT_CLICK_QUESTION);
  }

  /**
   * The source string is recorded unchanged under source, like the other source-string events
   * below.
   */
  public static void usePaFlowClick(String source) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_USE_PA_FLOW, "source", source);
  }

  public static void switchFlowOpenOneConnectClick() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_SWITCH_FLOW_OPEN_ONE_CONNECT);
  }

  public static void openWifiSourceClick(String source) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_OPEN_WIFI, "source", source);
  }

  public static void cancelFlowOpenOneConnectClick() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_CANCEL_FLOW_OPEN_ONE_CONNECT);
  }

  public static void reScanWifiClick(String source) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_RE_SCAN_WIFI, "source", source);
  }

  public static void guestGuideOpenDataClick() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_GUEST_GUIDE_OPEN_DATA);
  }

  /**
   * Push events pass the caller's statisticId straight through under statisticId.
   */
  public static void pushWifiEnabled(String statisticId) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_PUSH_WIFI_ENABLED, "statisticId", statisticId);
  }

  public static void openMobileDataShow() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_SHOW_OPEN_MOBILE_DATA);
  }

  public static void pushConnectPaWifi(String statisticId) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_PUSH_CONNECT_PA_WIFI, "statisticId", statisticId);
  }

  public static void pushGoWifiTab1Click() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_PUSH_GO_WIFI_TAB_1);
  }

  public static void pushScoreUnderLevel(String statisticId) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_PUSH_CONNECT_WIFI_SCORE_UNDER_LEVEL, "statisticId", statisticId);
  }

  public static void pushGoConnectClick() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_PUSH_GO_CONNECT_ACTIVITY);
  }

  public static void pushApResultAboveLevel(String statisticId) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_PUSH_CONNECT_WIFI_AP_RESULT_ABOVE_LEVEL, "statisticId", statisticId);
  }

  public static void pushDisconnectClick() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_PUSH_DISCONNECT_WIFI);
  }

  /**
   * Uses recordAction, so the score is a bare value rather than a keyed pair.
   */
  public static void speedTestResult(String score) {
    WifiStatReporter.recordAction(Actions.WIFI_SPEED_TEST_RESULT, score);
  }

  public static void pushGoPortalClick() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_PUSH_GO_PORTAL);
  }

  public static void mobileConnShow(String source) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_MOBILE_CONN_SHOW, "source", source);
  }

  public static void pushGoWifiTab2Click() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_CLICK_PUSH_GO_WIFI_TAB_2);
  }

  /**
   * The source string is recorded under source; noSimOpen uses the same key.
   */
  public static void noSimShow(String source) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_NO_SIM_SHOW, "source", source);
  }

  public static void speedTestGoInternet() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_SPEED_TEST_GO_INTENRENT);
  }

  public static void noSimOpen(String source) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_NO_SIM_OPEN, "source", source);
  }

  public static void speedTestRetest() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_SPEED_TEST_RETEST);
  }

  /**
   * The source string is recorded under source, as in noUserGoLogin.
   */
  public static void noUserShow(String source) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_NO_USER_SHOW, "source", source);
  }

  public static void topBannerShow() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_TOP_EXTERNAL_BANNER_SHOW);
  }

  public static void noUserGoLogin(String source) {
    WifiStatReporter.recordKeyValues(Actions.WIFI_NO_USER_GO_LOGIN, "source", source);
  }

  public static void reScanWifiShow() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_RE_SCAN_WIFI_SHOW);
  }

  /**
   * showInfo is recorded under show, and only from Lollipop on.
   */
  public static void anyDoorShow(String showInfo) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      WifiStatReporter.recordKeyValues(Actions.COMMON_ANYDOOR_SHOW, "show", showInfo);
    }
  }

  /**
   * Recorded with no key-value details, like openMobileBtnClick.
   */
  public static void openMobileBtnShow() {
    WifiStatReporter.recordKeyValues(Actions.WIFI_OPEN_MOBILE_BTN_SHOW);
  }
}
