/*
 * Runs a Wi-Fi speed check screen that chains three testers in a fixed order: delay, then
 * download, then upload. Each test is started from the previous test's onFinish or onError
 * callback, and each one returns early if Wi-Fi is off. The callbacks of each tester drive one
 * row's loading dots, value text and failure icon. A row's value TextView tag holds a Boolean that
 * turns true once that test has published a result. When the upload finishes, the download average
 * speed picks the verdict text, the result icon and the control button state, and it is also
 * reported as a stat. A net-detect callback restarts, clears or closes the page when the network
 * changes or drops, and onDestroy cancels the testers and unregisters that callback.
 */
package com.sysaren.linkme.app.w.ui.test;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.sysaren.linkme.app.network.test.SpeedResult;
import com.sysaren.linkme.app.network.test.NetTestCallback;
import com.sysaren.linkme.app.network.test.UploadSpeedTester;
import com.sysaren.linkme.app.wifi.connect.WifiStatReporter;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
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

/**
 * WiFi测速页面：依次测试网络延迟、下载速度和上传速度
 */
public class NetSpeedTestNewActivity extends BasicActivity implements View.OnClickListener {

    /**
     * Gauge view: it animates during the delay phase, shows each published speed via setProgress,
     * and is hidden while the result icon is shown.
     */
    private NewNetSpeedTestView netTestView;
    private ImageButton btnBack;
    /**
     * The three value views also carry the Boolean completion tags read by isAllResultsValid.
     */
    private TextView delayValue, downloadValue, uploadValue, stateText, stateSubText;
    private ImageView resultIcon;
    private ImageView delayFailureIcon, downloadFailureIcon, uploadFailureIcon;
    private TextView ssidText;
    /**
     * Testers are recreated on every run; the fields keep the latest ones so cancelTests can stop
     * them and the upload callback can read the download average.
     */
    private NetDelayTest delayTester;
    private NetDownloadSpeedTest downloadTester;
    private UploadSpeedTester uploadTester;
    private DotLoadingView delayLoading, downloadLoading, uploadLoading;
    private Button controlButton;
    /**
     * Application context, used for SSID lookup and passed to the download and upload testers.
     */
    private Context appContext;
    /**
     * Created once in initListener and kept so onDestroy removes the same instance that was
     * registered.
     */
    private NetDetectCallback netDetectCallback;
    /**
     * Download target used instead of the tester's default only when the displayed SSID matches
     * the hard-coded name in startDownloadTest.
     */
    private final String apkUrl = "http://downloads.example/android/prd/APP_ANDROID.apk";

    /**
     * Splits a value at '|': the head is drawn at 20dp and the tail at 14dp, and the bar itself is
     * removed. For example, "12|ms" becomes "12ms" with "12" large and "ms" small. Without a bar,
     * no spans are set.
     */
    public SpannableString formatValue(String value) {
        // The index is taken before the bar is removed, so it equals the length of the large part.
        int indexTag = value.indexOf("|");
        value = value.replace("|", "");
        SpannableString span = new SpannableString(value);
        if (indexTag != -1) {
            AbsoluteSizeSpan bigSizeSpan = new AbsoluteSizeSpan(20, true);
            span.setSpan(bigSizeSpan, 0, indexTag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AbsoluteSizeSpan smallSizeSpan = new AbsoluteSizeSpan(14, true);
            span.setSpan(smallSizeSpan, indexTag, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * @param state    扫描状态
     * @param subState 扫描子状态 可以为空
     */
    public void showState(String state, String subState) {
        stateText.setText(state);
        // Callers pass "" rather than null, since isEmpty is called on subState. INVISIBLE hides
        // the sub line but keeps its layout space.
        if (!subState.isEmpty()) {
            stateSubText.setText(subState);
            stateSubText.setVisibility(View.VISIBLE);
        } else {
            stateSubText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 格式化延迟
     *
     * @param delay 延迟ms
     * @return 返回延迟数, ms, s的字符串格式
     */
    private String formatDelay(double delay) {
        String format = "";

        // The cast truncates, and the seconds branch applies only when seconds > 1, so only delays
        // of 2000 ms or more use it. For example, 2600 gives "2|s", 2999 also gives "2|s", and
        // 1500 stays "1500|ms".
        int seconds = (int) (delay / 1000.0);
        if (seconds > 1) {
            BigDecimal bd = new BigDecimal(seconds);
            bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

            format = bd + "|s";
        } else {

            // The millisecond branch rounds half up to a whole number, so 12.5 ms shows "13|ms".
            BigDecimal bd = new BigDecimal(delay);
            bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
            format = bd + "|ms";
        }

        return format;
    }

    /**
     * 展示测速结果
     *
     * @param speed 速度，单位Mb/s
     */
    private void showSpeedResult(float speed) {
        // Converts Mb/s to KB/s (×1000/8, truncated). For example, 2.0 Mb/s gives 250 KB/s, which
        // falls in the 129–256 band below.
        int intSpeed = (int) ((speed * 1000) / 8);
        //速度判断,单位KB/s
        if (intSpeed <= 0) {
            showState("此WiFi不能上网", "");
        } else if (intSpeed > 0 && intSpeed <= 64) {
            showState("网速很差，可能影响您的正常上网", "");
        } else if (intSpeed > 64 && intSpeed <= 128) {
            showState("您的网速适合聊天", "相当于1M宽带");
        } else if (intSpeed > 128 && intSpeed <= 256) {
            showState("您的网速适合上网冲浪", "相当于2M宽带");
        } else if (intSpeed > 256 && intSpeed <= 512) {
            showState("您的网速适合上网听音乐", "相当于4M宽带");
        } else if (intSpeed > 512 && intSpeed <= 1024) {
            showState("您的网速适合玩游戏", "相当于8M宽带");
        } else if (intSpeed > 1024) {
            //网速判断,单位KB/s
            showState("网速超快，看视频要爽翻天", "相当于" + (int) (intSpeed * 8.0 / 1000.0) + "M宽带");
        }

        // A zero or negative speed offers a retest; any positive speed offers the go-online button
        // instead.
        if (intSpeed <= 0) {
            resultIcon.setImageResource(R.drawable.iv_error_speed_test);
            setControlState(STATE_RETEST);
        } else {
            resultIcon.setImageResource(R.drawable.iv_ok_speed_test);
            setControlState(STATE_SURF_INTERNET);
        }

        // Swaps the gauge for the result icon; resetResultViews swaps them back.
        netTestView.setVisibility(View.INVISIBLE);
        resultIcon.setVisibility(View.VISIBLE);

        //保存日志
        WifiInfo info = ILibBisWifiContract.Factory.getSingleInstance().getValidWifiInfo(getApplicationContext());
        // A stat is reported only when a valid WifiInfo exists. The JSON holds the KB/s speed, the
        // unquoted SSID, the BSSID and the appId of the matching WItem, or "" when none matches.
        // Any exception is logged and not rethrown.
        if (info != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The lookup gets the SSID as WifiInfo returns it, while the reported ssid has its
                // quotes stripped by WifiUtils.
                WItem item = WifiBridge.findItemBySsid(info.getSSID());

                jsonObject.put("speed", intSpeed);
                jsonObject.put("ssid", WifiUtils.stripQuotes(info.getSSID()));
                jsonObject.put("bssid", info.getBSSID());
                jsonObject.put("appid", (item == null) ? ("") : (item.appId));

                WifiStatReporter.speedTestResult(jsonObject.toString());
            } catch (Exception e) {
                Lg.e("Exception", e);
            }
        }
    }

    /**
     * Formats a Mb/s speed as KB/s, MB/s or GB/s using steps of 1000, with a '|' before the unit
     * for formatValue. For example, 0.5 Mb/s gives 62 KB/s, shown as "62|KB/s".
     */
    private String formatSpeed(float speed) {
        int netSpeed = (int) ((speed * 1000) / 8);
        String textSpeed;
        //速度判断,单位KB/s
        if (netSpeed < 1000) {
            //0~1000k
            textSpeed = netSpeed + "|KB/s";
        } else if (netSpeed < 1000 * 1000) {
            //1M~1G
            BigDecimal bd = new BigDecimal(netSpeed / 1000.0);
            // One decimal, half up: 20 Mb/s gives 2500 KB/s, shown as "2.5|MB/s", and 1049 KB/s
            // gives "1.0|MB/s".
            bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);

            textSpeed = bd + "|MB/s";
        } else {
            //1G以上
            BigDecimal bd = new BigDecimal(netSpeed / (1000.0 * 1000.0));
            // 8000 Mb/s gives 1,000,000 KB/s, shown as "1.0|GB/s".
            bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);

            textSpeed = bd + "|GB/s";
        }

        return textSpeed;
    }

    /**
     * 根据网络变化更新UI
     */
    private void onNetInfoChanged(final NetInfo netInfo) {
        // Net states other than Disabled and Connected are ignored.
        if (netInfo.netState == NetState.Disabled) {
            Lg.d("wf_NetSpeedTestNewActivity detect change wifi disabled");
            onWifiLost();
        } else if (netInfo.netState == NetState.Connected) {
            if (netInfo.netCapability == NetCapability.Success) {
                Lg.d("wf_NetSpeedTestNewActivity detect change wifi internet success, " + netInfo.ssid);
                final String ssid = netInfo.ssid;
                // A match with the displayed SSID means the same network is back online, so the
                // whole chain reruns. A different network clears the results and asks for a
                // retest.
                if (ssid.equals(ssidText.getText())) {
                    startTest();//只有当前ssid和页面显示的一致才测速
                } else {
                    onWifiChanged();//wifi连接变化时，清空数据
                }
                // The new SSID is shown after the branch, so the next event is compared against
                // it.
                showSsid(ssid);
            } else {
                // A connection without internet capability is handled the same way as a lost
                // Wi-Fi.
                Lg.d("wf_NetSpeedTestNewActivity detect change wifi internet error, ");
                onWifiLost();
            }
        }
    }

    /**
     * Stops the testers, restores the placeholders, and shows the retest button with a prompt to
     * test again.
     */
    private void onWifiChanged() {
        resetViews();
        setControlState(STATE_RETEST);
        showState("已更换WiFi，请重新检测", "");
    }

    /**
     * WiFi断开时：若三项测速均已完成，toast提示并退出当前页面；
     * 否则重置测速结果
     */
    private void onWifiLost() {
        // The state text is set first on both paths. When all three results exist, the toast shows
        // and the page closes shortly after.
        showState("WiFi异常断开", "");
        if (isAllResultsValid()) {//三项测速均已完成
            ToastUtil.toast(NetSpeedTestNewActivity.this, "WiFi已断开，请重新连接WiFi");
            finishAfterDelay();
        } else {
            resetViews();
        }
    }

    /**
     * True only when all three tests published a result. The tags are set to true in onResult
     * and reset to false in resetResultViews. A null tag would fail on unboxing.
     */
    private boolean isAllResultsValid() {
        boolean isDelayValid = (Boolean) (delayValue.getTag());
        boolean isDownloadValid = (Boolean) (downloadValue.getTag());
        boolean isUploadValid = (Boolean) (uploadValue.getTag());
        return isDelayValid && isDownloadValid && isUploadValid;
    }

    /**
     * A null or empty SSID is ignored, so the previous text stays and later comparisons still use
     * it.
     */
    private void showSsid(String ssid) {
        if (ssid != null && !ssid.isEmpty()) {
            ssidText.setText(ssid);
        }
    }

    /**
     * Stops any running testers, then restores every row to its placeholder state.
     */
    private void resetViews() {
        cancelTests();
        resetResultViews();
    }

    /**
     * Testers are cancelled first. finish() then runs 100 ms later through a Handler bound to the
     * calling thread's Looper, which is the main thread for the UI callbacks that call this.
     */
    private void finishAfterDelay() {
        cancelTests();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 100);
    }

    /**
     * Control states, stored as the button's tag and read back in onClick.
     */
    private static final String STATE_STOP_TEST = "STOP_TEST";
    private static final String STATE_RETEST = "RETEST";
    private static final String STATE_SURF_INTERNET = "SURF_INTERNET";

    /**
     * A null or unknown state leaves the button untouched. STOP_TEST hides the button (GONE) while
     * tests run, and the other two states show it.
     */
    private void setControlState(String state) {
        if (state != null) {
            if (STATE_STOP_TEST.equals(state)) {
                controlButton.setTag(STATE_STOP_TEST);
                controlButton.setText("停止测试");
                controlButton.setVisibility(View.GONE);
            } else if (STATE_RETEST.equals(state)) {
                controlButton.setTag(STATE_RETEST);
                controlButton.setText("重新测速");
                controlButton.setVisibility(View.VISIBLE);
            } else if (STATE_SURF_INTERNET.equals(state)) {
                controlButton.setTag(STATE_SURF_INTERNET);
                controlButton.setText("去上网");
                controlButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels old testers, clears the rows, hides the button, and then starts the delay test,
     * which starts the rest of the chain.
     */
    private void startTest() {
        cancelTests();
        resetResultViews();
        setControlState(STATE_STOP_TEST);
        startDelayTest();
    }

    /**
     * Sets every row back to "--" and sets each value tag to false. isAllResultsValid casts these
     * tags, so they must have been set before it runs.
     */
    private void resetResultViews() {
        resultIcon.setVisibility(View.INVISIBLE);
        netTestView.setVisibility(View.VISIBLE);
        netTestView.reset();
        netTestView.stopLoading();

        delayLoading.stop();
        delayLoading.setVisibility(View.INVISIBLE);
        delayFailureIcon.setVisibility(View.INVISIBLE);
        delayValue.setText(formatValue("--|ms"));
        delayValue.setVisibility(View.VISIBLE);
        delayValue.setTag(false);

        downloadLoading.stop();
        downloadLoading.setVisibility(View.INVISIBLE);
        downloadFailureIcon.setVisibility(View.INVISIBLE);
        downloadValue.setText(formatValue("--|KB/s"));
        downloadValue.setVisibility(View.VISIBLE);
        downloadValue.setTag(false);

        uploadLoading.stop();
        uploadLoading.setVisibility(View.INVISIBLE);
        uploadFailureIcon.setVisibility(View.INVISIBLE);
        uploadValue.setText(formatValue("--|KB/s"));
        uploadValue.setVisibility(View.VISIBLE);
        uploadValue.setTag(false);
    }

    /**
     * Opens the service page through the page jumper with a fixed URI, sends BusEvent 43 with a
     * null payload, and then closes this page.
     */
    private void jumpToService() {
        final String JMP_URL = "paxkwificy://open?page=service&jmpsrc=4";
        ILibBisNavContract.Factory.getSingleInstance().newPageJumper().handlePageJump(this, JMP_URL);
        //跳到service页面
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(43, null));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores the application context, hides the base navigation bar, then inflates the layout
        // the later init methods look up.
        appContext = getApplicationContext();
        navigationBar.setVisibility(View.GONE);
        setContentView(R.layout.activity_net_speed_test_new);
    }

    @Override
    protected void initComp() {
        // Binds every view that the other methods dereference.
        btnBack = (ImageButton) findViewById(R.id.btn_title_back);
        netTestView = (NewNetSpeedTestView) findViewById(R.id.net_test_view);
        resultIcon = (ImageView) findViewById(R.id.iv_test_result);
        ssidText = (TextView) findViewById(R.id.tv_test_ssid);

        stateText = (TextView) findViewById(R.id.tv_test_state);
        stateSubText = (TextView) findViewById(R.id.tv_test_state_sub);

        delayValue = (TextView) findViewById(R.id.tv_delay_value);
        delayLoading = (DotLoadingView) findViewById(R.id.view_delay_loading);
        delayFailureIcon = (ImageView) findViewById(R.id.iv_test_delay_failure);

        downloadValue = (TextView) findViewById(R.id.tv_download_value);
        downloadLoading = (DotLoadingView) findViewById(R.id.view_download_loading);
        downloadFailureIcon = (ImageView) findViewById(R.id.iv_test_download_failure);

        uploadValue = (TextView) findViewById(R.id.tv_upload_value);
        uploadLoading = (DotLoadingView) findViewById(R.id.view_upload_loading);
        uploadFailureIcon = (ImageView) findViewById(R.id.iv_test_upload_failure);

        controlButton = (Button) findViewById(R.id.btn_bis_control);
    }

    @Override
    protected void initData() {
        // Prefers the SSID reported by the Wi-Fi library and falls back to the "wifiName" extra
        // when that is null or empty. The displayed text is later compared in onNetInfoChanged and
        // startDownloadTest.
        final String ssid = getIntent().getStringExtra("wifiName");
        final String currentSsid = ILibBisWifiContract.Factory.getSingleInstance().getCurrentSSID(appContext);
        if (TextUtils.isEmpty(currentSsid)) {
            ssidText.setText(ssid);
        } else {
            ssidText.setText(currentSsid);
        }

        startTest();
    }

    @Override
    protected void initListener() {
        btnBack.setOnClickListener(this);
        controlButton.setOnClickListener(this);

        // Creates the callback only once, so the instance removed in onDestroy is the one that was
        // added.
        if (netDetectCallback == null) {
            netDetectCallback = new NetDetectCallback() {
                @Override
                public void onNetDetectChange(final NetInfo netInfo) {
                    // Posts to the main thread, since onNetInfoChanged changes views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onNetInfoChanged(netInfo);
                        }
                    });
                }
            };
        }
        ILibBisWifiContract.Factory.getSingleInstance().addNetDetectCallback(netDetectCallback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_back:
                finish();
                break;
            case R.id.btn_bis_control:
                // Dispatches on the button tag. RETEST reruns the chain, SURF_INTERNET reports a
                // stat and leaves, and a STOP_TEST or null tag does nothing.
                String tag = (String) controlButton.getTag();
                if (tag != null && tag.equals(STATE_RETEST)) {
                    startTest();
                } else if (tag != null && tag.equals(STATE_SURF_INTERNET)) {
                    WifiStatReporter.speedTestGoInternet();
                    jumpToService();
                }
                break;
            default:
                break;
        }
    }

    private void startDelayTest() {
        // With Wi-Fi off, the chain stops here and nothing is shown for any row.
        if (!ILibBisWifiContract.Factory.getSingleInstance().isWifiEnabled(NetSpeedTestNewActivity.this)) {
            Lg.d("wf_NetSpeedTestNewActivity delayTest  wifi disabled ");
            return;
        }

        //1.获得tester并设置监听器
        delayTester = new NetDelayTest();
        delayTester.start(new NetTestCallback<NetDelayData>() {
            @Override
            public void onStart() {
                Lg.i("wf_NetSpeedTestNewActivity delayTest onStart");
                //隐藏错误图标和数值，显示加载动画，设置状态文字
                delayFailureIcon.setVisibility(View.INVISIBLE);
                delayValue.setVisibility(View.INVISIBLE);
                delayLoading.setVisibility(View.VISIBLE);
                delayLoading.start();
                // The gauge animation runs only in the delay phase and is stopped in onError and
                // onFinish.
                netTestView.startLoading();//网络延迟动画
                showState("正在检测网络延时", "");
            }

            @Override
            public void onResult(NetDelayData data) {
                Lg.i("wf_NetSpeedTestNewActivity delayTest onDataPublish: " + data.toString());
                //显示延迟结果
                delayLoading.setVisibility(View.INVISIBLE);
                delayLoading.stop();
                delayFailureIcon.setVisibility(View.INVISIBLE);
                delayValue.setText(formatValue(formatDelay(data.avg)));
                delayValue.setVisibility(View.VISIBLE);
                delayValue.setTag(true);//外部通过设置tag来区分本次延迟测试是否已成功
            }

            @Override
            public void onError(String errCode) {
                Lg.i("wf_NetSpeedTestNewActivity delayTest onError:" + errCode);
                //结束加载动画，显示失败图标
                delayLoading.setVisibility(View.INVISIBLE);
                delayLoading.stop();
                netTestView.stopLoading();
                // With Wi-Fi still enabled, the failure icon shows and the chain moves on to
                // download. With Wi-Fi off, the chain stops, and the net-detect callback handles
                // the page.
                if (ILibBisWifiContract.Factory.getSingleInstance().isWifiEnabled(NetSpeedTestNewActivity.this)) {
                    delayValue.setVisibility(View.INVISIBLE);
                    delayFailureIcon.setVisibility(View.VISIBLE);
                    //进入下载测速
                    startDownloadTest();
                }
            }

            @Override
            public void onFinish() {
                Lg.i("wf_NetSpeedTestNewActivity delayTest onSuccess");
                //延迟测试结束
                netTestView.stopLoading();
                //进入下载测速
                startDownloadTest();
            }
        });
    }

    private void startDownloadTest() {
        //下载测速前判断wifi是否丢失
        if (!ILibBisWifiContract.Factory.getSingleInstance().isWifiEnabled(NetSpeedTestNewActivity.this)) {
            Lg.d("wf_NetSpeedTestNewActivity downloadSpeedTest wifi disabled ");
            return;
        }

        // A new download tester is built for each run; the upload's onFinish reads its average
        // speed.
        downloadTester = new NetDownloadSpeedTest(appContext);
        //特定SSID时使用指定的下载地址测速
        if ("示例商户".equals(ssidText.getText())) {
            downloadTester.setUrl(apkUrl);
        }
        downloadTester.start(new NetTestCallback<SpeedResult>() {
            @Override
            public void onStart() {
                Lg.i("wf_NetSpeedTestNewActivity downloadSpeedTest onStart");
                //隐藏错误图标和数值，显示加载动画，设置状态文字
                downloadFailureIcon.setVisibility(View.INVISIBLE);
                downloadValue.setVisibility(View.INVISIBLE);
                downloadLoading.setVisibility(View.VISIBLE);
                downloadLoading.start();
                // Clears the gauge left over from the delay phase before download readings arrive.
                netTestView.reset();
                showState("正在检测下载速度", "");
            }

            @Override
            public void onResult(SpeedResult data) {
                Lg.i("wf_NetSpeedTestNewActivity downloadSpeedTest onDataPublish: " + data.toString());
                downloadLoading.setVisibility(View.INVISIBLE);
                downloadLoading.stop();
                downloadFailureIcon.setVisibility(View.INVISIBLE);
                downloadValue.setText(formatValue(formatSpeed(data.speed)));
                downloadValue.setVisibility(View.VISIBLE);
                downloadValue.setTag(true);//外部通过设置tag来区分本次下载测试是否已成功

                // The gauge shows each published speed in the tester's Mb/s units.
                netTestView.setProgress(data.speed);
            }

            @Override
            public void onError(String errCode) {
                Lg.i("wf_NetSpeedTestNewActivity downloadSpeedTest onError");
                //结束加载动画，显示失败图标
                downloadLoading.setVisibility(View.INVISIBLE);
                downloadLoading.stop();
                // As with the delay test, the chain continues to upload only while Wi-Fi is
                // enabled.
                if (ILibBisWifiContract.Factory.getSingleInstance().isWifiEnabled(NetSpeedTestNewActivity.this)) {
                    //显示下载失败图标
                    downloadValue.setVisibility(View.INVISIBLE);
                    downloadFailureIcon.setVisibility(View.VISIBLE);

                    //进入上传测试
                    startUploadTest();

                    showState("路由器通信失败，请检查后再试", "");
                }

            }

            @Override
            public void onFinish() {
                Lg.i("wf_NetSpeedTestNewActivity downloadSpeedTest onSuccess");
                //下载测试结束，进入上传测试
                startUploadTest();
            }
        });

    }

    private void startUploadTest() {
        //上传测速前判断wifi是否丢失
        if (!ILibBisWifiContract.Factory.getSingleInstance().isWifiEnabled(NetSpeedTestNewActivity.this)) {
            Lg.d("wf_NetSpeedTestNewActivity uploadSpeedTest wifi disabled ");
            return;
        }

        // A new tester is built per run, with the same Wi-Fi guard as the earlier steps.
        uploadTester = new UploadSpeedTester(appContext);
        uploadTester.start(new NetTestCallback<SpeedResult>() {
            @Override
            public void onStart() {
                Lg.i("wf_NetSpeedTestNewActivity uploadSpeedTest onStart");
                //隐藏错误图标和数值，显示加载动画，设置状态文字
                uploadFailureIcon.setVisibility(View.INVISIBLE);
                uploadValue.setVisibility(View.INVISIBLE);
                uploadLoading.setVisibility(View.VISIBLE);
                uploadLoading.start();
                // Clears the gauge from the download phase before upload readings arrive.
                netTestView.reset();
                showState("正在检测上传速度", "");
            }

            @Override
            public void onResult(SpeedResult data) {
                Lg.i("wf_NetSpeedTestNewActivity uploadSpeedTest onDataPublish: " + data.toString());
                uploadLoading.setVisibility(View.INVISIBLE);
                uploadLoading.stop();
                uploadFailureIcon.setVisibility(View.INVISIBLE);
                uploadValue.setText(formatValue(formatSpeed(data.speed)));
                uploadValue.setVisibility(View.VISIBLE);
                uploadValue.setTag(true);//外部通过设置tag来区分本次上传测试是否已成功

                netTestView.setProgress(data.speed);
            }

            @Override
            public void onError(String errCode) {
                Lg.i("wf_NetSpeedTestNewActivity uploadSpeedTest onError: " + errCode);
                //结束加载动画，显示失败图标
                uploadLoading.setVisibility(View.INVISIBLE);
                uploadLoading.stop();
                //显示上传失败图标
                if (ILibBisWifiContract.Factory.getSingleInstance().isWifiEnabled(NetSpeedTestNewActivity.this)) {
                    uploadValue.setVisibility(View.INVISIBLE);
                    uploadFailureIcon.setVisibility(View.VISIBLE);

                    showState("路由器通信失败，请检查后再试", "");
                    setControlState(STATE_RETEST);
                }
            }

            @Override
            public void onFinish() {
                Lg.i("wf_NetSpeedTestNewActivity uploadSpeedTest onSuccess");
                //上传测试结束，按下载速度展示测速结果
                showSpeedResult(downloadTester.getAverageSpeed());
            }
        });
    }

    /**
     * The null checks cover testers that were never created, such as when the chain stopped early.
     */
    private void cancelTests() {
        if (delayTester != null) {
            delayTester.stop();
        }
        if (downloadTester != null) {
            downloadTester.stop();
        }
        if (uploadTester != null) {
            uploadTester.stop();
        }
    }

    private void stopLoadings() {
        // Stops the dot animations of all three rows.
        delayLoading.stop();
        downloadLoading.stop();
        uploadLoading.stop();
    }

    @Override
    protected void onDestroy() {
        // Stops the testers and animations and removes the net callback before the base class
        // tears down, so no callback reaches a destroyed page.
        cancelTests();
        stopLoadings();
        unregisterNetCallback();
        super.onDestroy();
    }

    private void unregisterNetCallback() {
        // Removes the same instance that initListener registered.
        ILibBisWifiContract.Factory.getSingleInstance().removeNetDetectCallback(netDetectCallback);
    }
}
