/*
 * Runs a three-stage Wi-Fi test (latency, then download speed, then upload speed) and shows each
 * stage as a loading animation, a styled value or a failure icon. Each stage starts the next one
 * from its callbacks. When the upload stage finishes, the page rates the connection from the
 * download task's average speed, swaps the gauge for a result image and reports the speed together
 * with SSID and BSSID. A network-detect callback registered in initListener reruns the test,
 * resets it or closes the page when Wi-Fi drops, changes or reconnects. Boolean tags on the three
 * value labels record which stages produced a value, and the control button's String tag decides
 * what a tap does.
 */
package com.sysaren.linkme.app.w.ui.test;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.network.test.NetDelayData;
import com.sysaren.linkme.app.network.test.NetDelayTest;
import com.sysaren.linkme.app.network.test.NetDownloadSpeedTest;
import com.sysaren.linkme.app.network.test.NetTestCallback;
import com.sysaren.linkme.app.network.test.SpeedResult;
import com.sysaren.linkme.app.network.test.UploadSpeedTester;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.wifi.connect.WifiStatReporter;
import com.sysaren.linkme.app.w.ui.test.security.WifiUtils;
import com.sysaren.linkme.app.wifi.ui.widget.DotLoadingView;
import com.sysaren.linkme.app.wifi.ui.widget.NewNetSpeedTestView;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
import com.sysaren.linkme.lib.bisnav.ILibBisNavContract;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectCallback;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetState;
import com.sysaren.linkme.lib.widget.ToastUtil;
import com.sysaren.linkme.lib.widget.activity.BasicActivity;

import java.math.BigDecimal;

import org.json.JSONObject;

public class NetSpeedTestActivity extends BasicActivity implements View.OnClickListener {
    /**
     * The three tags are stored on the control button by setControlState and compared in onClick.
     * STOP_TEST hides the button, and the other two show it with a tap action.
     */
    private static final String TAG_RESTART = "RETEST";
    private static final String TAG_STOP_TEST = "STOP_TEST";
    private static final String TAG_SURF_INTERNET = "SURF_INTERNET";

    private ImageButton backButton;
    private NewNetSpeedTestView netTestView;
    private ImageView resultImage;
    private TextView ssidText;
    private TextView stateText, stateSubText;
    private TextView delayValueText;
    private DotLoadingView delayLoading;
    private ImageView delayFailureImage;
    private TextView downloadValueText;
    private DotLoadingView downloadLoading;
    private ImageView downloadFailureImage;
    private TextView uploadValueText;
    private DotLoadingView uploadLoading;
    private ImageView uploadFailureImage;
    private Button controlButton;
    /**
     * Task references are kept so cancelTasks can stop any run still in progress. Each start
     * method replaces its field with a fresh instance.
     */
    private NetDelayTest delayTask;
    private NetDownloadSpeedTest downloadTask;
    private UploadSpeedTester uploadTask;
    /**
     * Created once in initListener and removed in onDestroy, so the same instance must reach both
     * calls.
     */
    private NetDetectCallback netDetectCallback;
    private Context appContext;
    /**
     * Used instead of the download task's own URL, but only for one named hotspot (see
     * startDownloadTest).
     */
    private final String defaultApkUrl = "http://wifi.example/android/prd/WIFI_ANDROID.apk";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept for the SSID lookup and for the download and upload task
        // constructors.
        appContext = this.getApplicationContext();
        navigationBar.setVisibility(View.GONE);
        // The findViewById lookups in initComp depend on this layout already being set.
        setContentView(R.layout.activity_net_speed_test_new);
    }

    @Override
    protected void initComp() {
        backButton = (ImageButton) this.findViewById(R.id.btn_title_back);
        netTestView = (NewNetSpeedTestView) this.findViewById(R.id.net_test_view);
        resultImage = (ImageView) this.findViewById(R.id.iv_test_result);
        ssidText = (TextView) this.findViewById(R.id.tv_test_ssid);
        stateText = (TextView) this.findViewById(R.id.tv_test_state);
        stateSubText = (TextView) this.findViewById(R.id.tv_test_state_sub);

        delayValueText = (TextView) this.findViewById(R.id.tv_delay_value);
        delayLoading = (DotLoadingView) this.findViewById(R.id.view_delay_loading);
        delayFailureImage = this.findViewById(R.id.iv_test_delay_failure);

        downloadValueText = (TextView) this.findViewById(R.id.tv_download_value);
        downloadLoading = (DotLoadingView) this.findViewById(R.id.view_download_loading);
        downloadFailureImage = this.findViewById(R.id.iv_test_download_failure);

        uploadValueText = (TextView) this.findViewById(R.id.tv_upload_value);
        uploadLoading = (DotLoadingView) this.findViewById(R.id.view_upload_loading);
        uploadFailureImage = this.findViewById(R.id.iv_test_upload_failure);

        controlButton = (Button) this.findViewById(R.id.btn_bis_control);
    }


    @Override
    protected void initData() {
        // The live SSID is preferred. The wifiName extra from the caller is shown only when no
        // current SSID is available.
        String wifiName = getIntent().getStringExtra("wifiName");
        String currentSSID = ILibBisWifiContract.Factory.getSingleInstance().getCurrentSSID(appContext);
        if (TextUtils.isEmpty(currentSSID)) {
            ssidText.setText(wifiName);
        } else {
            ssidText.setText(currentSSID);
        }
        // Starts the delay, download, upload chain right away. startTests also sets the value
        // labels' Boolean tags, which allTestsSucceeded later casts.
        startTests();
    }

    @Override
    protected void initListener() {
        backButton.setOnClickListener(this);
        controlButton.setOnClickListener(this);
        // The instance is reused, so removeNetDetectCallback in onDestroy receives the same object
        // that was added.
        if (netDetectCallback == null) {
            netDetectCallback = new NetDetectCallback() {
                @Override
                public void onNetDetectChange(final NetInfo netInfo) {
                    // Posted so that onNetChanged, which updates views, always runs on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onNetChanged(netInfo);
                        }
                    });
                }
            };
        }
        ILibBisWifiContract.Factory.getSingleInstance().addNetDetectCallback(netDetectCallback);
    }

    /**
     * Turns a delay into "number|unit" text. The cast truncates, so seconds are used only from
     * 2000 upward. For example, 1999.9 gives 1 and stays in ms, rounding to "2000|ms". 2500 gives
     * 2 and shows "2|s" with the fraction dropped, and 45.6 gives "46|ms".
     */
    private String formatDelay(double value) {
        int intVal = (int) (value / 1000.0);
        String result = "";
        if (intVal > 1) {
            BigDecimal num = new BigDecimal(intVal);
            num = num.setScale(0, BigDecimal.ROUND_HALF_UP);
            // The '|' marks where the number ends and the unit begins; styleText splits on it.
            result = num + "|s";
        } else {
            BigDecimal num = new BigDecimal(value);
            num = num.setScale(0, BigDecimal.ROUND_HALF_UP);
            result = num + "|ms";
        }
        return result;
    }

    /**
     * Removes the first '|' and sizes each side: the number at 20dip and the unit at 14dip. For
     * "46|ms", index is 2, the text becomes "46ms", [0,2) gets 20 and [2,4) gets 14. A string
     * without '|' is returned with no spans.
     */
    public SpannableString styleText(String value) {
        int index = value.indexOf("|");
        String realText = value.replace("|", "");
        SpannableString ss = new SpannableString(realText);
        if (index != -1) {
            AbsoluteSizeSpan bigSizeSpan = new AbsoluteSizeSpan(20, true);
            ss.setSpan(bigSizeSpan, 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            AbsoluteSizeSpan smallSizeSpan = new AbsoluteSizeSpan(14, true);
            ss.setSpan(smallSizeSpan, index, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /**
     * Multiplies by 1000, divides by 8 and truncates, then picks the unit by magnitude. For
     * example, 2.0 gives 250 and shows "250|KB/s". 16 gives 2000 and shows "2.0|MB/s". 10000 gives
     * 1250000, which rounds half-up to "1.3|GB/s". Only the MB and GB branches keep one decimal.
     */
    private String formatSpeed(float speed) {
        String result = "";
        int intVal = (int) (speed * 1000 / 8);
        if (intVal < 1000) {
            BigDecimal num = new BigDecimal(intVal);
            result = num + "|KB/s";
        } else if (intVal < 1000000) {
            BigDecimal num = new BigDecimal(intVal / 1000.0);
            num = num.setScale(1, BigDecimal.ROUND_HALF_UP);
            result = num + "|MB/s";
        } else {
            BigDecimal num = new BigDecimal((double) intVal / 1000000);
            num = num.setScale(1, BigDecimal.ROUND_HALF_UP);
            result = num + "|GB/s";
        }
        return result;
    }

    /**
     * An empty subText hides the second line with INVISIBLE, so it keeps its space in the layout.
     * A null subText would throw on isEmpty.
     */
    public void showState(String text, String subText) {
        stateText.setText(text);
        if (!subText.isEmpty()) {
            stateSubText.setText(subText);
            stateSubText.setVisibility(View.VISIBLE);
        } else {
            stateSubText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Converts speed the same way as formatSpeed and picks a verdict by range. For example, 1.5
     * gives 187, which falls in (128, 256]. 20 gives 2500, which is above 1024, and that branch
     * shows 2500*8/1000 = 20 as the broadband figure.
     */
    private void showSpeedResult(float speed) {
        int intVal = (int) (speed * 1000 / 8.0);
        if (intVal <= 0) {
            showState("此WiFi不能上网", "");
        } else if (intVal > 0 && intVal <= 64) {
            showState("网速很差，可能影响您的正常上网", "");
        } else if (intVal > 64 && intVal <= 128) {
            showState("您的网速适合聊天", "相当于1M宽带");
        } else if (intVal > 128 && intVal <= 256) {
            showState("您的网速适合上网冲浪", "相当于2M宽带");
        } else if (intVal > 256 && intVal <= 512) {
            showState("您的网速适合上网听音乐", "相当于4M宽带");
        } else if (intVal > 512 && intVal <= 1024) {
            showState("您的网速适合玩游戏", "相当于8M宽带");
        } else if (intVal > 1024) {
            showState("网速超快，看视频要爽翻天", "相当于" + (int) (intVal * 8 / 1000.0) + "M宽带");
        }

        // Zero or less counts as no internet and offers a retest. Any positive value shows the
        // success image and offers the go-online action.
        if (intVal <= 0) {
            resultImage.setImageResource(R.drawable.iv_error_speed_test);
            setControlState(TAG_RESTART);
        } else {
            resultImage.setImageResource(R.drawable.iv_ok_speed_test);
            setControlState(TAG_SURF_INTERNET);
        }

        // The gauge is swapped for the result image; resetResultViews swaps them back before the
        // next run.
        netTestView.setVisibility(View.INVISIBLE);
        resultImage.setVisibility(View.VISIBLE);

        // The speed is reported only when valid Wi-Fi info is available. The SSID is sent without
        // its quotes, and appid is empty when WifiBridge has no item for that SSID.
        WifiInfo wcInfo = ILibBisWifiContract.Factory.getSingleInstance().getValidWifiInfo(this.getApplicationContext());
        if (wcInfo != null) {
            JSONObject info = new JSONObject();
            try {
                WItem item = WifiBridge.findItemBySsid(wcInfo.getSSID());
                info.put("speed", intVal);
                info.put("ssid", WifiUtils.stripQuotes(wcInfo.getSSID()));
                info.put("bssid", wcInfo.getBSSID());
                info.put("appid", item == null ? "" : item.appId);
                WifiStatReporter.speedTestResult(info.toString());
            } catch (Exception e) {
                Lg.e("Exception", e);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_back:
                finish();
                break;
            case R.id.btn_bis_control:
                // The tag last set by setControlState picks the action. A null tag or STOP_TEST
                // does nothing.
                String tag = (String) controlButton.getTag();
                if (tag != null && tag.equals(TAG_RESTART)) {
                    startTests();
                    WifiStatReporter.speedTestRetest();
                } else if (tag != null && tag.equals(TAG_SURF_INTERNET)) {
                    WifiStatReporter.speedTestGoInternet();
                    goToSurfInternet();
                }
                break;
            default:
                break;
        }
    }

    /**
     * First stage. Each stage returns without a message when Wi-Fi is disabled, which ends the
     * chain at that point.
     */
    private void startDelayTest() {
        if (!ILibBisWifiContract.Factory.getSingleInstance().isWifiEnabled(NetSpeedTestActivity.this)) {
            Lg.d("wf_NetSpeedTestActivity delayTest  wifi disabled ");
            return;
        }
        delayTask = new NetDelayTest();
        delayTask.start(new NetTestCallback<NetDelayData>() {
            @Override
            public void onStart() {
                Lg.i("wf_NetSpeedTestActivity delayTest onStart");
                delayFailureImage.setVisibility(View.INVISIBLE);
                delayValueText.setVisibility(View.INVISIBLE);
                delayLoading.setVisibility(View.VISIBLE);
                delayLoading.start();
                // The gauge shows its loading animation only during the delay stage. Both onError
                // and onFinish stop it.
                netTestView.startLoading();
                showState("正在检测网络延时", "");
            }

            @Override
            public void onResult(NetDelayData data) {
                Lg.i("wf_NetSpeedTestActivity delayTest onDataPublish: " + data.toString());
                delayLoading.setVisibility(View.INVISIBLE);
                delayLoading.stop();
                delayFailureImage.setVisibility(View.INVISIBLE);

                delayValueText.setText(styleText(formatDelay(data.avg)));
                delayValueText.setVisibility(View.VISIBLE);
                // A true tag marks that this stage has a value; allTestsSucceeded reads it.
                delayValueText.setTag(Boolean.valueOf(true));
            }

            @Override
            public void onError(String e) {
                Lg.i("wf_NetSpeedTestActivity delayTest onError:" + e);
                delayLoading.setVisibility(View.INVISIBLE);
                delayLoading.stop();
                netTestView.stopLoading();
                // After a delay error, the chain moves on to download only while Wi-Fi is still
                // enabled. Otherwise it stops here and the failure icon stays hidden.
                if (ILibBisWifiContract.Factory.getSingleInstance().isWifiEnabled(NetSpeedTestActivity.this)) {
                    delayValueText.setVisibility(View.INVISIBLE);
                    delayFailureImage.setVisibility(View.VISIBLE);
                    startDownloadTest();
                }
            }

            @Override
            public void onFinish() {
                Lg.i("wf_NetSpeedTestActivity delayTest onSuccess");
                netTestView.stopLoading();
                // The success path hands over to the download stage.
                startDownloadTest();
            }
        });
    }

    private void startDownloadTest() {
        if (!ILibBisWifiContract.Factory.getSingleInstance().isWifiEnabled(NetSpeedTestActivity.this)) {
            Lg.d("wf_NetSpeedTestActivity downloadSpeedTest wifi disabled ");
            return;
        }
        // The shown SSID text is compared with one fixed hotspot name, and only then is the task's
        // URL overridden.
        downloadTask = new NetDownloadSpeedTest(appContext);
        // this hotspot downloads a fixed test file
        if ("示例热点".equals(ssidText.getText())) {
            downloadTask.setUrl(defaultApkUrl);
        }
        downloadTask.start(new NetTestCallback<SpeedResult>() {
            @Override
            public void onStart() {
                Lg.i("wf_NetSpeedTestActivity downloadSpeedTest onStart");
                downloadFailureImage.setVisibility(View.INVISIBLE);
                downloadValueText.setVisibility(View.INVISIBLE);
                downloadLoading.setVisibility(View.VISIBLE);
                downloadLoading.start();
                // Clears the gauge so it can follow download speed through setProgress.
                netTestView.reset();
                showState("正在检测下载速度", "");
            }

            @Override
            public void onResult(SpeedResult result) {
                Lg.i("wf_NetSpeedTestActivity downloadSpeedTest onDataPublish: " + result.toString());
                downloadLoading.setVisibility(View.INVISIBLE);
                downloadLoading.stop();
                downloadFailureImage.setVisibility(View.INVISIBLE);
                downloadValueText.setText(styleText(formatSpeed(result.speed)));
                downloadValueText.setVisibility(View.VISIBLE);
                downloadValueText.setTag(Boolean.valueOf(true));
                // The gauge moves to each published download speed.
                netTestView.setProgress(result.speed);
            }

            @Override
            public void onError(String e) {
                Lg.i("wf_NetSpeedTestActivity downloadSpeedTest onError");
                downloadLoading.setVisibility(View.INVISIBLE);
                downloadLoading.stop();
                if (ILibBisWifiContract.Factory.getSingleInstance().isWifiEnabled(NetSpeedTestActivity.this)) {
                    downloadValueText.setVisibility(View.INVISIBLE);
                    downloadFailureImage.setVisibility(View.VISIBLE);
                    // A failed download still moves on to the upload stage, as long as Wi-Fi is
                    // enabled.
                    startUploadTest();
                    showState("路由器通信失败，请检查后再试", "");
                }
            }

            @Override
            public void onFinish() {
                Lg.i("wf_NetSpeedTestActivity downloadSpeedTest onSuccess");
                startUploadTest();

            }
        });
    }

    private void startUploadTest() {
        if (!ILibBisWifiContract.Factory.getSingleInstance().isWifiEnabled(NetSpeedTestActivity.this)) {
            Lg.d("wf_NetSpeedTestActivity uploadSpeedTest wifi disabled ");
            return;
        }
        uploadTask = new UploadSpeedTester(appContext);
        uploadTask.start(new NetTestCallback<SpeedResult>() {
            @Override
            public void onStart() {
                Lg.i("wf_NetSpeedTestActivity uploadSpeedTest onStart");
                uploadFailureImage.setVisibility(View.INVISIBLE);
                uploadValueText.setVisibility(View.INVISIBLE);
                uploadLoading.setVisibility(View.VISIBLE);
                uploadLoading.start();
                // The gauge is cleared again so it can follow upload speed instead of download
                // speed.
                netTestView.reset();
                showState("正在检测上传速度", "");
            }

            @Override
            public void onResult(SpeedResult result) {
                Lg.i("wf_NetSpeedTestActivity uploadSpeedTest onDataPublish: " + result.toString());
                uploadLoading.setVisibility(View.INVISIBLE);
                uploadLoading.stop();
                uploadFailureImage.setVisibility(View.INVISIBLE);
                uploadValueText.setText(styleText(formatSpeed(result.speed)));
                uploadValueText.setVisibility(View.VISIBLE);
                uploadValueText.setTag(Boolean.valueOf(true));

                netTestView.setProgress(result.speed);
            }

            @Override
            public void onError(String e) {
                Lg.i("wf_NetSpeedTestActivity uploadSpeedTest onError: " + e);
                uploadLoading.setVisibility(View.INVISIBLE);
                uploadLoading.stop();
                if (ILibBisWifiContract.Factory.getSingleInstance().isWifiEnabled(NetSpeedTestActivity.this)) {
                    uploadValueText.setVisibility(View.INVISIBLE);
                    uploadFailureImage.setVisibility(View.VISIBLE);
                    // An upload failure ends the chain. The gauge is marked finished and a retest
                    // is offered, with no verdict or report.
                    netTestView.markFinished();
                    showState("路由器通信失败，请检查后再试", "");
                    setControlState(TAG_RESTART);
                }
            }

            @Override
            public void onFinish() {
                Lg.i("wf_NetSpeedTestActivity uploadSpeedTest onSuccess");
                // The verdict uses the download task's average speed, not the upload result.
                // downloadTask is set here because the upload stage is started only from the
                // download callbacks.
                showSpeedResult(downloadTask.getAverageSpeed());
            }
        });
    }

    /**
     * Ignores null or empty SSIDs, so the label keeps its last value.
     */
    private void showSsid(String ssid) {
        if (ssid != null && !ssid.isEmpty()) {
            ssidText.setText(ssid);
        }
    }

    /**
     * The order matters: running tasks are stopped and labels reset before the new chain starts.
     * STOP_TEST hides the control button while the run is in progress.
     */
    private void startTests() {
        cancelTasks();
        resetResultViews();
        setControlState(TAG_STOP_TEST);
        startDelayTest();
    }

    /**
     * Does the same cleanup as startTests, but starts no run and leaves the control button and
     * state text as they were.
     */
    private void resetTests() {
        cancelTasks();
        resetResultViews();
    }

    /**
     * Stops only the tasks that have been created. The fields are not cleared, so a later call
     * stops the same instances again.
     */
    private void cancelTasks() {
        if (delayTask != null) {
            delayTask.stop();
        }
        if (downloadTask != null) {
            downloadTask.stop();
        }
        if (uploadTask != null) {
            uploadTask.stop();
        }
    }

    /**
     * Returns every stage to its placeholder: a "--" value in that stage's unit, with loading and
     * failure views hidden. The Boolean tag is set to false, so allTestsSucceeded reports the run
     * as incomplete.
     */
    private void resetResultViews() {
        resultImage.setVisibility(View.INVISIBLE);
        netTestView.setVisibility(View.VISIBLE);
        netTestView.markFinished();
        netTestView.stopLoading();

        delayLoading.stop();
        delayLoading.setVisibility(View.INVISIBLE);
        delayFailureImage.setVisibility(View.INVISIBLE);
        delayValueText.setText(styleText("--|ms"));
        delayValueText.setVisibility(View.VISIBLE);
        delayValueText.setTag(Boolean.valueOf(false));

        downloadLoading.stop();
        downloadLoading.setVisibility(View.INVISIBLE);
        downloadFailureImage.setVisibility(View.INVISIBLE);
        downloadValueText.setText(styleText("--|KB/s"));
        downloadValueText.setVisibility(View.VISIBLE);
        downloadValueText.setTag(Boolean.valueOf(false));

        uploadLoading.stop();
        uploadLoading.setVisibility(View.INVISIBLE);
        uploadFailureImage.setVisibility(View.INVISIBLE);
        uploadValueText.setText(styleText("--|KB/s"));
        uploadValueText.setVisibility(View.VISIBLE);
        uploadValueText.setTag(Boolean.valueOf(false));
    }

    /**
     * A null or unknown tag leaves the button unchanged.
     */
    private void setControlState(String tag) {
        if (tag != null) {
            if (TAG_STOP_TEST.equals(tag)) {
                controlButton.setTag(TAG_STOP_TEST);
                controlButton.setText("停止测试");
                controlButton.setVisibility(View.GONE);
            } else if (TAG_RESTART.equals(tag)) {
                controlButton.setTag(TAG_RESTART);
                controlButton.setText("重新测速");
                controlButton.setVisibility(View.VISIBLE);
            } else if (TAG_SURF_INTERNET.equals(tag)) {
                controlButton.setTag(TAG_SURF_INTERNET);
                controlButton.setText("去上网");
                controlButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reacts to network state changes while the test page is open.
     */
    private void onNetChanged(final NetInfo netInfo) {
        // Disabled Wi-Fi and a connection without internet both lead to onWifiDisconnected. Any
        // other state is ignored.
        if (netInfo.netState == NetState.Disabled) {
            Lg.d("wf_NetSpeedTestActivity detect change wifi disabled");
            onWifiDisconnected();
        } else if (netInfo.netState == NetState.Connected) {
            if (netInfo.netCapability == NetCapability.Success) {
                Lg.d("wf_NetSpeedTestActivity detect change wifi internet success, " + netInfo.ssid);
                String ssid = netInfo.ssid;
                // Compares the new SSID with the label's current text. A match reruns the tests;
                // anything else resets them and asks for a retest. showSsid then updates the label
                // either way.
                if (ssid.equals(ssidText.getText())) {
                    startTests();
                } else {
                    onWifiChanged();
                }
                showSsid(ssid);
            } else {
                Lg.d("wf_NetSpeedTestActivity detect change wifi internet error, ");
                onWifiDisconnected();
            }
        }
    }

    /**
     * "WiFi异常断开" stays on screen in both branches, because resetTests does not change the state
     * text.
     */
    private void onWifiDisconnected() {
        showState("WiFi异常断开", "");
        boolean allTestsSuccess = allTestsSucceeded();
        // If all three stages already have values, the results are kept and the page closes after
        // a toast. Otherwise the partial run is cancelled and its views are reset.
        if (allTestsSuccess == true) {
            ToastUtil.toast(this, "WiFi已断开，请重新连接WiFi");
            exitAfterDelay();
        } else {
            resetTests();
        }
    }

    /**
     * Unlike a disconnect, this also sets the retest button, so the user can start a new run on
     * the new network.
     */
    private void onWifiChanged() {
        resetTests();
        setControlState(TAG_RESTART);
        showState("已更换WiFi，请重新检测", "");
    }

    /**
     * Reads the Boolean tags set by resetResultViews and each stage's onResult. The casts require
     * resetResultViews to have run at least once.
     */
    private boolean allTestsSucceeded() {
        boolean delayTestSuccess = ((Boolean) delayValueText.getTag())
                .booleanValue();
        boolean downloadTestSuccess = ((Boolean) downloadValueText.getTag())
                .booleanValue();
        boolean uploadTestSuccess = ((Boolean) uploadValueText.getTag())
                .booleanValue();
        return delayTestSuccess && downloadTestSuccess
                && uploadTestSuccess;
    }

    /**
     * Cancels tasks, then finishes 100 ms later through a Handler bound to the calling thread's
     * looper.
     */
    private void exitAfterDelay() {
        cancelTasks();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 100);
    }

    /**
     * Opens the service page through the navigation module's page jumper, sends bus events 43 and
     * 62, then closes this page.
     */
    private void goToSurfInternet() {
        ILibBisNavContract.Factory.getSingleInstance().newPageJumper().handlePageJump(NetSpeedTestActivity.this, "paxklinkme://open?page=service&jmpsrc=4");
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(43, null));
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(62, null));
        finish();
    }

    private void unregisterNetCallback() {
        ILibBisWifiContract.Factory.getSingleInstance().removeNetDetectCallback(netDetectCallback);
    }

    private void resetLoadingViews() {
        delayLoading.stop();
        downloadLoading.stop();
        uploadLoading.stop();
    }

    @Override
    protected void onDestroy() {
        // Tasks and loading animations are stopped and the detection callback is unregistered
        // before the base class tears down. This way no further detection change is posted to this
        // page.
        cancelTasks();
        resetLoadingViews();
        unregisterNetCallback();
        super.onDestroy();
    }
}
