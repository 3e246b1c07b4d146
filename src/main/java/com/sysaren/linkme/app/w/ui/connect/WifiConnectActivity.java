/*
 * Runs a full-screen Wi-Fi connect page. It starts one connect task chosen by the intent's connect
 * type, shows each reported step on a bottom progress view and in a looping ring animation, then
 * leaves through a success page jump or a failure page or result. The task's ConnectCallback
 * writes mainStep, currentStep and the four stepStates slots, and the animation chain reads
 * stepStates[currentStep] after every spin, so the listener and the animation meet through these
 * fields. A delayed handler message shows the cancel button, and the result callbacks finish the
 * page after a short delay posted on the same handler. CmsConfig notifications are switched off in
 * onCreate and back on in onDestroy, which also cancels the task, the handler work and the tracked
 * animators.
 */
package com.sysaren.linkme.app.w.ui.connect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.core.push.NotificationHelper;
import com.sysaren.linkme.app.w.d.ConnectStats;
import com.sysaren.linkme.app.w.d.WifiScanController;
import com.sysaren.linkme.app.wifi.connect.CmsConfig;
import com.sysaren.linkme.app.wifi.connect.ConnectController;
import com.sysaren.linkme.app.wifi.connect.ConnectListener;
import com.sysaren.linkme.app.wifi.connect.SmartConnectHelper;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.wifi.connect.WifiConnector;
import com.sysaren.linkme.app.wifi.ui.list.FailResultActivity;
import com.sysaren.linkme.app.w.ui.widget.connect.ConnectBottomView;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
import com.sysaren.linkme.lib.bisnav.ILibBisNavContract;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectCallback;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetState;
import com.sysaren.linkme.lib.widget.ToastUtil;
import com.sysaren.linkme.lib.widget.activity.BasicActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds at most one running connect task and one ConnectCallback per page. All views used by the
 * callbacks and animations are looked up in initComp, so those paths need initComp to have run
 * first.
 */
public class WifiConnectActivity extends BasicActivity {
    private TextView mainTitle;
    private TextView subTitle;
    private TextView cancelButton;
    private ConnectBottomView progressView;
    private ImageView resultIcon;
    private ImageView outerRing;
    private ImageView innerRing;
    private RelativeLayout stepView;
    /**
     * Whichever task startConnectFlow created, a SmartConnectHelper or a WifiConnector. It stays
     * null when no task could start, and stopConnect sets it back to null after cancelling.
     */
    private ConnectController connectTask;

    private String ssid;
    /**
     * Read from the intent with a default of 1: 0 connects the given SSID, 1 and 2 run the smart
     * connect. It also picks the cancel delay, the stats calls and the titles.
     */
    private int connectType;
    /**
     * When this is 1, the outcome is handed back with setResult. Any other value, including the
     * default 0, opens FailResultActivity on failure instead.
     */
    private int connectFrom;
    /**
     * Created once in initListener and registered with the shared wifi contract instance.
     * onDestroy removes it through unregisterNetCallback.
     */
    private NetDetectCallback netDetectCallback;
    private ConnectCallback callback;
    /**
     * Set to this in onCreate and used for toasts, string lookups and the notification cancel.
     */
    private Context context;

    // result of a step as shown by the animation
    final int STATUS_NONE = -1;
    final int STATUS_FAIL = 0;
    final int STATUS_SUCCESS = 1;

    // indices into stepStates
    final int STEP_1 = 0;
    final int STEP_2 = 1;
    final int STEP_3 = 2;
    final int STEP_4 = 3;

    /**
     * The listener's step plus two, read by onConnectFailed.
     */
    private int mainStep;
    /**
     * Code of the last onConnectFailed. finishConnectFail reads it 1500 ms later to pick the
     * reason text through getFailReason.
     */
    private int failCode;

    /**
     * Step 1 starts as success. If the intro ends before any listener event, the first spin
     * therefore flips the step 1 icon to its check and moves on. A later (0, 0) event clears all
     * four slots to STATUS_NONE.
     */
    private int[] stepStates = {STATUS_SUCCESS, STATUS_NONE, STATUS_NONE, STATUS_NONE};
    /**
     * Index 0 to 3 of the step the animation shows. updateStepIcon sets it from listener events,
     * and advanceStep raises it as the animation moves on, so both paths change it.
     */
    private int currentStep = 0;

    /**
     * Every animator started by the helpers below is added here, so cancelAnimators can stop them
     * all on destroy.
     */
    private List<Animator> animators = new ArrayList<>();
    /**
     * Bound to the main looper, so handleMessage and every posted runnable run on the UI thread.
     * It carries message 1000 for the cancel button, the delayed finish runnables and the 100 ms
     * re-spin. removeCallbacksAndMessages(null) drops all of them at once.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1000 is only sent by scheduleTimeout, after a delay that depends on the
            // connect type.
            if (msg.what == 1000) {
                showCancelButton();
            }
        }
    };

    @Override
    public void onBackPressed() {
        ToastUtil.toastWithIcon(context,
                context.getString(R.string.wifi_connect_back_press_tip),
                1560412178);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_connect);
        context = this;
        // The Wi-Fi notifications stay muted while this page connects.
        CmsConfig.setEnabled(false);
        // Clears any notification already posted before the connect starts.
        NotificationHelper.cancelNotification(context);
        startConnectFlow();
    }

    @Override
    protected void initComp() {
        navigationBar.hidden();

        mainTitle = findViewById(R.id.wf_connect_main_title);
        subTitle = findViewById(R.id.wf_connect_sub_title);
        cancelButton = findViewById(R.id.wifi_connect_cancel_button);
        outerRing = findViewById(R.id.v_outer);
        innerRing = findViewById(R.id.v_innter);
        resultIcon = findViewById(R.id.v_result);
        stepView = findViewById(R.id.rlStepView);
        bindProgressView();
    }

    @Override
    protected void initData() {
        ssid = getIntent().getStringExtra("connect_ssid");
        connectType = getIntent().getIntExtra("connect_type", 1);
        connectFrom = getIntent().getIntExtra("connect_from", 0);

        Lg.d("wf_WifiConnectActivity wifi connect status ssid: " + ssid
                + " type: " + connectType + " from: " + connectFrom);
        String title = "";
        if (connectType == 1
                || connectType == 2) {
            title = "优先连接最佳免费WiFi";
        }

        mainTitle.setText(title);
        mainTitle.setVisibility(View.VISIBLE);
        subTitle.setText(connectType == 0 ? "正在连接" + ssid : "正在确定连接顺序");
        subTitle.setVisibility(View.VISIBLE);
        // The intro starts here on its own timer, not in answer to any connect event. Its end
        // starts the step loop in playStepAnimation.
        playIntroAnimation();
    }

    @Override
    protected void enterAnim() {
        overridePendingTransition(2131034128, 2131034132);
    }

    @Override
    protected void exitAnim() {
        overridePendingTransition(2131034132, 2131034129);
    }

    @Override
    protected void initListener() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        if (netDetectCallback == null) {
            netDetectCallback = new NetDetectCallback() {
                @Override
                public void onNetDetectChange(NetInfo netInfo) {
                    onNetStateChanged(netInfo);
                }
            };
        }

        ILibBisWifiContract.Factory
                .getSingleInstance()
                .addNetDetectCallback(netDetectCallback);
    }

    @Override
    protected void onDestroy() {
        stopConnect();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        unregisterNetCallback();
        ILibBisWifiContract.Factory
                .getSingleInstance()
                .refreshDetectNet(true);
        resetProgressView();
        // Cancels every tracked animator with its listeners removed, so no chained step can start
        // after destroy.
        resetAnimations();
        // Re-enables the notifications that onCreate muted.
        CmsConfig.setEnabled(true);
        super.onDestroy();
    }

    private void startConnectFlow() {
        // Scheduled before any task starts, so the cancel button delay counts from the start of
        // the flow. For types other than 0, 1 and 2 nothing is scheduled and the button stays
        // hidden.
        scheduleTimeout();
        // One listener instance is shared by whichever task starts below.
        callback = new ConnectCallback();

        // Types 1 and 2 run a SmartConnectHelper differing only in the third start argument. Type 0
        // connects the single SSID from the intent. Other values start no task.
        if (connectType == 1) {
            startConnect(callback);
        } else if (connectType == 2) {
            startConnectRetry(callback);
        } else if (connectType == 0) {
            connectSsid(ssid, callback);
        }

        // Puts the bottom view on step 1 begun right away. onEvent skips the first (0, 0) event
        // for this reason. This still runs when connectSsid has already called finish.
        updateProgress(0, 0);
    }

    /**
     * The task is stored before connectSmart is called, so stopConnect can cancel it from any
     * later point. The timeout comes from CmsConfig, and the other arguments are passed as
     * written.
     */
    private void startConnect(ConnectListener listener) {
        SmartConnectHelper task = new SmartConnectHelper(listener);
        connectTask = task;
        task.connectSmart(context, false, false,
                CmsConfig.getSmartConnectTimeout(), -1);
    }

    /**
     * Same as startConnect except that the third connectSmart argument is true.
     */
    private void startConnectRetry(ConnectListener listener) {
        SmartConnectHelper task = new SmartConnectHelper(listener);
        connectTask = task;
        task.connectSmart(context, false, true,
                CmsConfig.getSmartConnectTimeout(), -1);
    }

    /**
     * Only NetState.Disabled ends the page: it cancels the task and finishes with no result and no
     * failure page. Enabled only logs, and other states are ignored. runOnUiThread is used because
     * the task is stopped and finish is called from inside the callback.
     */
    private void onNetStateChanged(NetInfo netInfo) {
        if (netInfo.netState == NetState.Enabled) {
            Lg.d("wf_WifiConnectActivity detect change wifi enabled");
        } else if (netInfo.netState == NetState.Disabled) {
            Lg.d("wf_WifiConnectActivity detect change wifi disabled");
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopConnect();
                    finish();
                }
            });
        }
    }

    private void setSubTitle(String title) {
        subTitle.setText(title);
    }

    /**
     * Looks the network up by SSID through WifiBridge. If it is found, a WifiConnector is stored
     * and started with -1. If it is not found, the page shows the link error toast and finishes,
     * and connectTask stays null, so stopConnect does nothing later.
     */
    private void connectSsid(String ssid, ConnectListener listener) {
        WItem wItem = WifiBridge.findItemBySsid(ssid);
        if (wItem != null) {
            WifiConnector task = new WifiConnector(wItem, listener);
            connectTask = task;
            task.connect(-1);
        } else {
            ToastUtil.toastWithIcon(context,
                    context.getString(R.string.wifi_connect_error_link),
                    1560412178);
            finish();
        }
    }

    /**
     * Maps a failure code to a string resource: 1 key, 2 link, 3 login, 4 timeout, 5 Wi-Fi
     * switched off. For example, code 4 returns the timeout string. Code 6 returns an empty string
     * without any lookup, and every other code, including 0 and negatives, falls back to the
     * default string.
     */
    private String getFailReason(int code) {
        int resId = R.string.wifi_connect_error_default;
        if (code == 1) {
            resId = R.string.wifi_connect_error_key;
        } else if (code == 2) {
            resId = R.string.wifi_connect_error_link;
        } else if (code == 3) {
            resId = R.string.wifi_connect_error_login;
        } else if (code == 4) {
            resId = R.string.wifi_connect_error_timeout;
        } else if (code == 5) {
            resId = R.string.wifi_switch_closed;
        } else if (code == 6) {
            // cancelled by the user
            return "";
        }
        return context.getString(resId);
    }

    // the bottom view numbers steps and states from 1
    private void updateProgress(int main, int status) {
        if (progressView != null) {
            if (main == 0) {
                if (status == 0) {
                    progressView.setState(1, 1);
                } else if (status == 1) {
                    progressView.setState(1, 2);
                } else if (status == 2) {
                    progressView.setState(1, 3);
                }
            } else if (main == 1) {
                if (status == 0) {
                    progressView.setState(2, 1);
                } else if (status == 1) {
                    progressView.setState(2, 2);
                } else if (status == 2) {
                    progressView.setState(2, 3);
                }
            } else if (main == 2) {
                if (status == 0) {
                    progressView.setState(3, 1);
                } else if (status == 1) {
                    progressView.setState(3, 2);
                } else if (status == 2) {
                    progressView.setState(3, 3);
                }
            } else if (main == 3) {
                if (status == 0) {
                    progressView.setState(4, 1);
                } else if (status == 1) {
                    progressView.setState(4, 2);
                } else if (status == 2) {
                    progressView.setState(4, 3);
                }
            }
        }
    }

    // status: 0 step begins, 1 step succeeded, 2 step failed
    private void updateStepIcon(int step, int status) {
        if (step == 0) {
            resultIcon.setBackgroundResource(R.drawable.step_1);
        } else if (step == 1) {
            resultIcon.setBackgroundResource(R.drawable.step_2);
        } else if (step == 2) {
            resultIcon.setBackgroundResource(R.drawable.step_3);
        } else {
            resultIcon.setBackgroundResource(R.drawable.step_4);
        }
        currentStep = step;
        // The stepStates slots only change once the progress view has been bound; the icon and
        // currentStep above change either way.
        if (progressView == null) {
            return;
        }

        if (step == 0) {
            // A (0, 0) event starts a new attempt, so all four slots go back to STATUS_NONE. A
            // step 1 icon still showing a check or cross then waits again.
            if (status == 0) {
                stepStates[STEP_1] = STATUS_NONE;
                stepStates[STEP_2] = STATUS_NONE;
                stepStates[STEP_3] = STATUS_NONE;
                stepStates[STEP_4] = STATUS_NONE;
            } else if (status == 1) {
                stepStates[STEP_1] = STATUS_SUCCESS;
            } else if (status == 2) {
                stepStates[STEP_1] = STATUS_FAIL;
            }
        } else if (step == 1) {
            if (status == 1) {
                stepStates[STEP_2] = STATUS_SUCCESS;
            } else if (status == 2) {
                stepStates[STEP_2] = STATUS_FAIL;
            }
        } else if (step == 2) {
            if (status == 1) {
                stepStates[STEP_3] = STATUS_SUCCESS;
            } else if (status == 2) {
                stepStates[STEP_3] = STATUS_FAIL;
            }
        } else if (step == 3) {
            if (status == 1) {
                stepStates[STEP_4] = STATUS_SUCCESS;
            } else if (status == 2) {
                stepStates[STEP_4] = STATUS_FAIL;
            }
        }
    }

    private void bindProgressView() {
        progressView = findViewById(R.id.connect_progress_view);
    }

    private void resetProgressView() {
        if (progressView != null) {
            progressView.reset();
        }
    }

    /**
     * Runs when message 1000 arrives. The stats call depends on the connect type, and other types
     * show the button without tracking.
     */
    private void showCancelButton() {
        cancelButton.setVisibility(View.VISIBLE);
        if (connectType == 1 || connectType == 2) {
            ConnectStats.trackPreferredShown();
        } else if (connectType == 0) {
            ConnectStats.trackSavedShown();
        }
    }

    private void hideCancelButton() {
        cancelButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Both delays come from WifiScanController, one for the preferred (smart) types and one for a
     * single saved SSID.
     */
    private void scheduleTimeout() {
        if (connectType == 1 || connectType == 2) {
            uiHandler.sendEmptyMessageDelayed(1000, WifiScanController.getPreferredCancelDelay());
        } else if (connectType == 0) {
            uiHandler.sendEmptyMessageDelayed(1000, WifiScanController.getSavedCancelDelay());
        }
    }

    /**
     * Removes only message 1000, so finish runnables that are already posted still run. It is
     * called when a result arrives, so the cancel button cannot appear after the outcome is known.
     */
    private void cancelTimeout() {
        if (uiHandler != null) {
            uiHandler.removeMessages(1000);
        }
    }

    /**
     * Clearing every handler message and runnable first means a cancel also drops a pending
     * finishConnectSuccess or finishConnectFail. The outcome is then always the cancel path:
     * result code 1 with an empty reason when connectFrom is 1, or the failure page for code 6
     * otherwise.
     */
    private void onCancelClicked() {
        if (connectType == 1 || connectType == 2) {
            ConnectStats.trackPreferredCancel();
        } else if (connectType == 0) {
            ConnectStats.trackSavedCancel();
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        stopConnect();
        if (connectFrom == 1) {
            Intent intent = new Intent(this, FailResultActivity.class);
            intent.putExtra("fail_type", 0);
            intent.putExtra("fail_reason", getFailReason(6));
            setResult(1, intent);
        } else {
            openFailPage(6);
        }
        finish();
        Lg.d("wf_WifiConnectActivity doClickCancelButton");
    }

    /**
     * Setting the field to null after cancel makes a second call, such as the one in onDestroy
     * after a cancel, do nothing.
     */
    private void stopConnect() {
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
    }

    private void unregisterNetCallback() {
        ILibBisWifiContract.Factory
                .getSingleInstance()
                .removeNetDetectCallback(netDetectCallback);
    }

    /**
     * Translates task reports into page state: onEvent moves the step icon, slots and bottom view,
     * and the two result methods mark the final slot and post the matching finish.
     */
    private class ConnectCallback implements
            ConnectListener {
        @Override
        public void onConnectStart() {
            Lg.d("wf_WifiConnectActivity onWifiConnectStart");
        }

        @Override
        public void onConnectFailed(final int code) {
            Lg.d("wf_WifiConnectActivity onWifiConnectFail code:" + code);
            Lg.i("wf_WifiConnectActivity onWifiConnectFail currentStep:" + currentStep
                    + ", currentMainStep:" + mainStep);
            cancelTimeout();
            hideCancelButton();

            if (mainStep == 3) {
                stepStates[STEP_2] = STATUS_FAIL;
            } else if (mainStep == 4) {
                stepStates[STEP_3] = STATUS_FAIL;
            } else if (mainStep == 5) {
                stepStates[STEP_4] = STATUS_FAIL;
            }
            failCode = code;
            setSubTitle("连接失败");
            // The page shows the failure subtitle for 1500 ms before finishConnectFail runs. A
            // cancel click in that window removes this runnable.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishConnectFail();
                }
            }, 1500);
        }

        @Override
        public void onConnected(String ssid) {
            Lg.d("wf_WifiConnectActivity onWifiConnectSuccess ssid:" + ssid);
            cancelTimeout();
            hideCancelButton();
            NotificationHelper.cancelNotification(context);
            stepStates[STEP_4] = STATUS_SUCCESS;
            setSubTitle("连接成功");
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishConnectSuccess();
                }
            }, 2000);
        }

        @Override
        public void onEvent(String ssid, int step, int status) {
            Lg.d("wf_WifiConnectActivity onWifiConnectProgress:: ssid:"
                    + ssid + " step:" + step + " status:" + status);
            if (step == 0 && status == 0) {
                // Replaces the initial subtitle with the network the listener names, which for
                // smart types may differ from the intent's ssid.
                subTitle.setText("正在连接" + ssid);
            }
            // mainStep is still 0 before the first event of the flow.
            boolean firstEvent = mainStep == 0;
            // The listener's step is shifted by two, so progress step 0 gives mainStep 2 and step
            // 3 gives mainStep 5. onConnectFailed relies on this offset to pick the stepStates
            // slot.
            mainStep = step + 2;
            updateStepIcon(step, status);
            // The first pair (0, 0) was already sent in startConnectFlow, so it is not sent again.
            // A later (0, 0), an attempt on another network, puts the bottom view back on step 1.
            if (step != 0 || status != 0 || !firstEvent) {
                updateProgress(step, status);
            }
        }
    }

    private void finishConnectSuccess() {
        // RESULT_OK is set before finish. The page jump then still uses this activity, since
        // finish only schedules the close. Two bus events, 43 and 62, are sent with a null payload
        // after the jump.
        setResult(RESULT_OK);
        finish();
        ILibBisNavContract.Factory.getSingleInstance().newPageJumper()
                .handlePageJump(this, "paxklinkme://open?page=service&jmpsrc=2");
        ILibBisBusContract.Factory.getSingleInstance()
                .send(new BusEvent(43, null));
        ILibBisBusContract.Factory.getSingleInstance()
                .send(new BusEvent(62, null));
    }

    /**
     * Both branches close the page. With connectFrom 1 the reason goes back to the caller as
     * result code 1 with fail_type 0, and otherwise a new failure page is opened.
     */
    private void finishConnectFail() {
        if (connectFrom == 1) { // 失败列表页进入
            Lg.d("wf_WifiConnectActivity 失败列表页进入，失败，仍回到失败页");
            Intent intent = new Intent(this, FailResultActivity.class);
            intent.putExtra("fail_type", 0);
            intent.putExtra("fail_reason", getFailReason(failCode));
            setResult(1, intent);
            finish();
        } else {
            openFailPage(failCode);
            finish();
        }
    }

    /**
     * Starts the failure page as a new activity, with fail_type 0 and the reason text for the
     * given code.
     */
    private void openFailPage(int code) {
        Intent intent = new Intent(this, FailResultActivity.class);
        intent.putExtra("fail_type", 0);
        intent.putExtra("fail_reason", getFailReason(code));
        startActivity(intent);
    }

    /**
     * The icon is set from currentStep, which is normally still 0 here. The outer ring, inner ring
     * and icon then fade and scale in one after another, each waiting 200 ms and taking 300 ms. So
     * the first spin starts about 1500 ms after this call.
     */
    private void playIntroAnimation() {
        Lg.i("wf_WifiConnectActivity connect do step1");
        if (currentStep == 0) {
            resultIcon.setBackgroundResource(R.drawable.step_1);
        } else if (currentStep == 1) {
            resultIcon.setBackgroundResource(R.drawable.step_2);
        } else if (currentStep == 2) {
            resultIcon.setBackgroundResource(R.drawable.step_3);
        } else {
            resultIcon.setBackgroundResource(R.drawable.step_4);
        }
        outerRing.clearAnimation();
        innerRing.clearAnimation();
        resultIcon.clearAnimation();

        fadeScaleIn(outerRing, 300, 200,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        fadeScaleIn(innerRing, 300, 200,
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        fadeScaleIn(resultIcon, 300, 200,
                                                new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        playStepAnimation();
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    /**
     * Called at the end of each slide-in, so the loop continues on the new step.
     */
    private void replayStepAnimation() {
        playStepAnimation();
    }

    /**
     * One spin takes 2000 ms on the outer ring: 0 to 90 degrees in 400 ms accelerating, 90 to 450
     * while growing to 1.3 in 600 ms, then 450 to 720 while shrinking back in 1000 ms
     * decelerating. The inner ring runs the mirror phases at the same times with no listener, so
     * only the outer ring drives the chain.
     */
    void playStepAnimation() {
        animateScaleRotateTimed(outerRing, 0, 90, 400, 1, 1,
                new AccelerateInterpolator(),
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animateScaleRotateTimed(outerRing, 90, 450, 600, 1, 1.3f,
                                null, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        animateScaleRotateTimed(outerRing,
                                                450, 720, 1000, 1.3f, 1,
                                                new DecelerateInterpolator(),
                                                new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        // currentStep and its slot are read only when the
                                                        // spin ends, so events that arrive during a spin
                                                        // decide the branch taken here.
                                                        if (stepStates[currentStep] == STATUS_SUCCESS) {
                                                            flipScaleX(resultIcon, true,
                                                                    new AnimatorListenerAdapter() {
                                                                        @Override
                                                                        public void onAnimationEnd(Animator animation) {
                                                                            super.onAnimationEnd(animation);
                                                                            // The icon swap happens while scaleX is 0, so the
                                                                            // drawable change is hidden between the two halves
                                                                            // of the flip.
                                                                            if (currentStep == 0) {
                                                                                resultIcon.setBackgroundResource(R.drawable.step_1_check);
                                                                            } else if (currentStep == 1) {
                                                                                resultIcon.setBackgroundResource(R.drawable.step_2_check);
                                                                            } else if (currentStep == 2) {
                                                                                resultIcon.setBackgroundResource(R.drawable.step_3_ok);
                                                                            } else {
                                                                                resultIcon.setBackgroundResource(R.drawable.step_3_ok);
                                                                            }
                                                                            flipScaleX(resultIcon, false,
                                                                                    new AnimatorListenerAdapter() {
                                                                                        @Override
                                                                                        public void onAnimationEnd(Animator animation) {
                                                                                            super.onAnimationEnd(animation);
                                                                                            // A success on the last step ends the loop with the
                                                                                            // success animation. Any other success slides the
                                                                                            // rings out, advances, slides them back in and spins
                                                                                            // again.
                                                                                            if (currentStep == 3 &&
                                                                                                    stepStates[currentStep] == STATUS_SUCCESS) {
                                                                                                playSuccessAnimation();
                                                                                            } else {
                                                                                                slideOut(new AnimatorListenerAdapter() {
                                                                                                    @Override
                                                                                                    public void onAnimationEnd(Animator animation) {
                                                                                                        super.onAnimationEnd(animation);
                                                                                                        advanceStep(currentStep,
                                                                                                                new AnimatorListenerAdapter() {
                                                                                                                    @Override
                                                                                                                    public void onAnimationEnd(Animator animation) {
                                                                                                                        super.onAnimationEnd(animation);
                                                                                                                        replayStepAnimation();
                                                                                                                    }
                                                                                                                });
                                                                                                    }
                                                                                                });
                                                                                            }
                                                                                        }
                                                                                    });

                                                                        }
                                                                    });
                                                        } else if (stepStates[currentStep] == STATUS_FAIL) {
                                                            // A failed step flips to its failure drawable and
                                                            // the loop stops here. The page then waits for the
                                                            // delayed finishConnectFail.
                                                            flipScaleX(resultIcon, true,
                                                                    new AnimatorListenerAdapter() {
                                                                        @Override
                                                                        public void onAnimationEnd(Animator animation) {
                                                                            super.onAnimationEnd(animation);
                                                                            if (currentStep == 0) {
                                                                                resultIcon.setBackgroundResource(R.drawable.step_1_fail);
                                                                            } else if (currentStep == 1) {
                                                                                resultIcon.setBackgroundResource(R.drawable.step_2_fail);
                                                                            } else if (currentStep == 2) {
                                                                                resultIcon.setBackgroundResource(R.drawable.step_3_fail);
                                                                            } else {
                                                                                resultIcon.setBackgroundResource(R.drawable.step_3_fail);
                                                                            }

                                                                            flipScaleX(resultIcon, false,
                                                                                    new AnimatorListenerAdapter() {
                                                                                        @Override
                                                                                        public void onAnimationEnd(Animator animation) {
                                                                                            super.onAnimationEnd(animation);
                                                                                        }
                                                                                    });
                                                                        }
                                                                    });
                                                        } else {
                                                            // result not known yet, spin again
                                                            uiHandler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    playStepAnimation();
                                                                }
                                                            }, 100);
                                                        }
                                                    }
                                                });
                                        // Started from the same listener as the last outer phase,
                                        // so both rings run their final 1000 ms phase together.
                                        animateScaleRotateTimed(innerRing, -450,
                                                -720, 1000, 1.1f, 1,
                                                new DecelerateInterpolator(),
                                                null);
                                    }
                                });
                        // Started alongside the middle outer phase; it grows only to 1.1 while the
                        // outer ring reaches 1.3.
                        animateScaleRotateTimed(innerRing, -90, -450, 600,
                                1, 1.1f, null, null);
                    }
                });
        // Runs alongside the first outer phase, with the same 400 ms accelerating curve.
        animateScaleRotateTimed(innerRing, 0, -90, 400, 1, 1,
                new AccelerateInterpolator(), null);

    }

    /**
     * When the current slot holds a success and currentStep is below 3, both currentStep and the
     * local step move up by one and the bottom view shows the new step as begun. For example,
     * currentStep 0 with success becomes 1, setState(2, 1) is sent, and the icon becomes step_2.
     */
    void advanceStep(int step, AnimatorListenerAdapter adapter) {
        if (stepStates[currentStep] == STATUS_SUCCESS) {
            if (currentStep < 3) {
                currentStep++;
                step++;
                updateProgress(currentStep, 0);
            }
        }

        // When the slot was not a success, for example because a (0, 0) event reset it during the
        // slide-out, step keeps its passed value and picks the drawable from that.
        if (step == 1) {
            resultIcon.setBackgroundResource(R.drawable.step_2);
        } else if (step == 2) {
            resultIcon.setBackgroundResource(R.drawable.step_3);
        } else {
            resultIcon.setBackgroundResource(R.drawable.step_4);
        }

        // The views slide in from half of stepView's width on the right back to 0 over 300 ms.
        // This continues from slideOut, which left them half a width to the left.
        ObjectAnimator outerAnimator = ObjectAnimator.ofFloat(outerRing, "translationX", stepView.getWidth() / 2, 0);
        ObjectAnimator innerAnimator = ObjectAnimator.ofFloat(innerRing, "translationX", stepView.getWidth() / 2, 0);
        ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(resultIcon, "translationX", stepView.getWidth() / 2, 0);
        outerAnimator.setDuration(300);
        innerAnimator.setDuration(300);
        iconAnimator.setDuration(300);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(outerAnimator).with(innerAnimator).with(iconAnimator);
        animatorSet.setInterpolator(new LinearInterpolator());
        if (adapter != null) {
            animatorSet.addListener(adapter);
        }

        trackAnimator(animatorSet);
        animatorSet.start();
    }

    /**
     * Waits 500 ms, so the check or cross stays on screen, then moves all three views left by half
     * of stepView's width over 300 ms. The views keep that offset until advanceStep sets them from
     * the right side.
     */
    void slideOut(AnimatorListenerAdapter adapter) {
        ObjectAnimator outerAnimator = ObjectAnimator.ofFloat(outerRing, "translationX", 0, -stepView.getWidth() / 2);
        ObjectAnimator innerAnimator = ObjectAnimator.ofFloat(innerRing, "translationX", 0, -stepView.getWidth() / 2);
        ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(resultIcon, "translationX", 0, -stepView.getWidth() / 2);
        outerAnimator.setDuration(300);
        innerAnimator.setDuration(300);
        iconAnimator.setDuration(300);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(outerAnimator).with(innerAnimator).with(iconAnimator);
        animatorSet.setStartDelay(500);
        animatorSet.setInterpolator(new LinearInterpolator());
        if (adapter != null) {
            animatorSet.addListener(adapter);
        }
        trackAnimator(animatorSet);
        animatorSet.start();
    }

    /**
     * Scales both axes and changes alpha together over one duration after startDelay. The int
     * alpha values are widened to floats, so 0 and 1 mean fully hidden and fully shown.
     */
    void animateScaleFade(View view, float scaleStart, float scaleEnd,
                            int alphaStart, int alphaEnd,
                            int duration, int startDelay, AnimatorListenerAdapter adapter) {
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", scaleStart, scaleEnd);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", scaleStart, scaleEnd);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", alphaStart, alphaEnd);
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(view, "rotation", 0.0f, 360.0f);
        scaleXAnimator.setDuration(duration);
        scaleYAnimator.setDuration(duration);
        alphaAnimator.setDuration(duration);
        rotateAnimator.setDuration(duration);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleXAnimator).with(scaleYAnimator).with(alphaAnimator);
        animatorSet.setStartDelay(startDelay);
        if (adapter != null) {
            animatorSet.addListener(adapter);
        }

        trackAnimator(animatorSet);
        animatorSet.start();
    }

    /**
     * Scale and rotation run together for the same duration. A null interpolator means linear.
     * Each phase sets its start angle and scale explicitly, so chained phases continue from the
     * exact values given here.
     */
    void animateScaleRotateTimed(View view, int rotation, int rotationEnd,
                                 int duration, float scale, float scaleEnd,
                                 Interpolator interpolator, AnimatorListenerAdapter adapter) {
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", scale, scaleEnd);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", scale, scaleEnd);
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(view, "rotation", rotation, rotationEnd);
        scaleXAnimator.setDuration(duration);
        scaleYAnimator.setDuration(duration);
        rotateAnimator.setDuration(duration);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleXAnimator).with(scaleYAnimator).with(rotateAnimator);
        if (interpolator != null) {
            animatorSet.setInterpolator(interpolator);
        } else {
            animatorSet.setInterpolator(new LinearInterpolator());
        }
        if (adapter != null) {
            animatorSet.addListener(adapter);
        }
        trackAnimator(animatorSet);
        animatorSet.start();
    }

    /**
     * Brings a view from half size and hidden to full size and fully shown.
     */
    void fadeScaleIn(View view, int duration, int startDelay, AnimatorListenerAdapter adapter) {
        animateScaleFade(view, 0.5f, 1, 0, 1, duration, startDelay, adapter);
    }

    /**
     * collapse true shrinks scaleX from 1 to 0, and false expands it from 0 to 1; each takes 300 ms.
     */
    void flipScaleX(View view, boolean collapse, AnimatorListenerAdapter adapter) {
        // The flip only changes scaleX, so the view narrows to a line and widens again without
        // moving.
        ObjectAnimator animator;
        if (collapse) {
            animator = ObjectAnimator.ofFloat(view, "scaleX", 1, 0);
        } else {
            animator = ObjectAnimator.ofFloat(view, "scaleX", 0, 1);
        }

        animator.setDuration(300);
        if (adapter != null) {
            animator.addListener(adapter);
        }

        trackAnimator(animator);
        animator.start();
    }

    /**
     * Skips null and repeated animators, so the list holds each started animator once.
     */
    private void trackAnimator(Animator animator) {
        if (animators != null && animator != null && !animators.contains(animator)) {
            animators.add(animator);
        }
    }

    /**
     * Called only from onDestroy. Besides the tracked animators, it clears any view animation on
     * the three views.
     */
    private void resetAnimations() {
        outerRing.clearAnimation();
        innerRing.clearAnimation();
        resultIcon.clearAnimation();
        cancelAnimators();
    }

    /**
     * Listeners are removed before cancel because cancel also triggers onAnimationEnd. Otherwise
     * each chained listener would start its next animation while the page is being destroyed.
     */
    private void cancelAnimators() {
        if (animators != null) {
            for (Animator animator : animators) {
                if (animator != null) {
                    animator.removeAllListeners();
                    animator.cancel();
                }
            }
        }
    }

    /**
     * The icon shrinks to half size and fades out in 300 ms. Then the outer ring grows to twice
     * its size and fades after a 200 ms wait, and then the inner ring does the same with no wait.
     * All three views end fully transparent while finishConnectSuccess waits to close the page.
     */
    void playSuccessAnimation() {
        animateScaleFade(resultIcon, 1.0f, 0.5f, 1, 0, 300,
                0, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animateScaleFade(outerRing, 1.0f, 2.0f, 1, 0, 300,
                                200, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        animateScaleFade(innerRing, 1.0f, 2.0f, 1, 0, 300,
                                                0, null);
                                    }
                                });
                    }
                });
    }

}
