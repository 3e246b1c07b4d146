/*
 * Runs a four-item security check of the connected Wi-Fi network and shows a pass or fail result
 * with matching follow-up buttons. After the first layout pass, an entrance animation slides the
 * rows and buttons in. When the button bar finishes moving, a chain of steps begins. Each step
 * starts a counter animation, marks its item as in progress, and posts a runnable on the activity
 * handler that ends the counter, records the item result and starts the next step. Step two
 * instead sends a request on an Rx io thread and continues only when the response reaches the main
 * thread. The passed flags, step runnables and subscription are shared by the chain, the stop
 * button and the network callbacks, which cancel pending work and show the result.
 */
package com.sysaren.linkme.app.w.ui.test;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysaren.linkme.app.core.util.AddressUtils;
import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.w.api.SecurityTestRequest;
import com.sysaren.linkme.app.w.api.SecurityTestResponse;
import com.sysaren.linkme.app.w.model.SecurityButtonType;
import com.sysaren.linkme.app.w.presenter.SecurityTestPresenter;
import com.sysaren.linkme.app.w.ui.test.security.WifiUtils;
import com.sysaren.linkme.app.w.ui.widget.connect.ImageViewWithStatus;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.immutable.utils.UiUtil;
import com.sysaren.linkme.lib.bisnav.ILibBisNavContract;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.widget.ToastUtil;
import com.sysaren.linkme.lib.widget.activity.BasicActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SecurityTestActivity extends BasicActivity implements View.OnClickListener,
        SecurityTestPresenter.Callback {

    /**
     * State codes read by updateItemState. A value outside these four still clears the item's
     * passed flag but leaves its icon unchanged.
     */
    private final int stateWaiting = 0;
    private final int stateDoing = 1;
    private final int stateSuccess = 2;
    private final int stateFailed = 3;
    /**
     * Item indices 0 to 3, matching label and icon fields 1 to 4 in updateItemState.
     */
    private final int itemOne = 0;
    private final int itemTwo = 1;
    private final int itemThree = 2;
    private final int itemFour = 3;
    private ImageButton backButton;
    private ImageView scanImage;
    private ImageView stateImage;
    private RelativeLayout wrapperLayout;
    private TextView speedText;
    private TextView speedUnitText;
    private RelativeLayout bottomLayout;
    private RelativeLayout itemsLayout;
    private Button leftButton;
    private Button rightButton;
    /**
     * One counter animator per step, covering 1 to 25, 26 to 50, 51 to 75 and 76 to 100, so the
     * number climbs to 100 across the four steps. They are built in createProgressAnimators before
     * any step can start.
     */
    private ObjectAnimator progressAnim1;
    private ObjectAnimator progressAnim2;
    private ObjectAnimator progressAnim3;
    private ObjectAnimator progressAnim4;
    private TextView statusText;
    private TextView itemLabel1;
    private TextView itemLabel2;
    private TextView itemLabel3;
    private TextView itemLabel4;
    private ImageViewWithStatus statusIcon1;
    private ImageViewWithStatus statusIcon2;
    private ImageViewWithStatus statusIcon3;
    private ImageViewWithStatus statusIcon4;
    /**
     * Number of showFeedbackTips calls for this activity instance. The tips panel is made visible
     * only while this is still zero.
     */
    private int feedbackCount;

    private LinearLayout bottomButtonLayout;
    private RelativeLayout feedbackTipsLayout;
    private TextView feedbackTipsText;
    private TextView feedbackCloseText;
    /**
     * Set to true when onNetworkAvailabilityChange reports a loss, and to false when the SSID
     * changes. updateResult checks it first and shows the failure layout instead of the per-item
     * summary.
     */
    private boolean wifiDisconnected;
    /**
     * Fetched once in initComp and may be null. In that case onWifiStateChange skips its
     * comparison, and building the step-two request throws inside its try block, which produces a
     * code 404 response.
     */
    private WifiInfo wifiInfo;

    /**
     * Each flag is cleared at the start of every updateItemState call for its item and set only by
     * stateSuccess. So a flag is true only when that item's latest state was success.
     */
    private boolean item1Passed, item2Passed, item3Passed, item4Passed;
    private SecurityTestPresenter presenter;

    /**
     * A single rotation shared by every icon in the doing state. It is loaded in
     * startEntranceAnimation, which runs before the button-bar listener calls startStepOne, so it
     * exists before any icon needs it.
     */
    private RotateAnimation rotateAnimation;
    private int itemsHeight;

    /**
     * Endless 1.7 second loop that sets scanImage's rotation from 0 to 360 degrees. It starts when
     * showScanStart's scale-up ends, and is ended by hideScan and the stop button or cancelled in
     * onDestroy.
     */
    private ValueAnimator scanAnimator;
    /**
     * Each runnable is replaced whenever its step starts, so removeCallbacks removes only the most
     * recently posted instance of that step.
     */
    private Runnable step1Runnable, step2Runnable, step3Runnable, step4Runnable;
    /**
     * Subscription for the step-two request. Unsubscribing makes the request callback drop its
     * response, so step three never starts after a stop or a network change.
     */
    private Subscription securityTestSubscription;

    public SecurityTestActivity() {
    }

    @Override
    protected void setStatusBar() {

    }

    /**
     * Needs measured heights, which is why initData calls it from the first global layout
     * callback. The bottom panel is pushed down by its own height and slides back to 0 over 800
     * ms.
     */
    private void startEntranceAnimation() {
        int height = bottomLayout.getHeight();
        UiUtil.setVisibility(bottomLayout, View.VISIBLE);
        bottomLayout.setTranslationY(height);
        bottomLayout.animate().translationY(0.0f).setDuration(800);

        // Each label and icon rises 300 pixels while fading in over 800 ms. The start delay is
        // staggered by 100 ms per row: row 1 starts at once and row 4 after 300 ms.
        animateTranslateFade(itemLabel1, 300f, 0f, 0, 1, 0);
        animateTranslateFade(itemLabel2, 300f, 0f, 0, 1, 100);
        animateTranslateFade(itemLabel3, 300f, 0f, 0, 1, 200);
        animateTranslateFade(itemLabel4, 300f, 0f, 0, 1, 300);
        animateTranslateFade(statusIcon1, 300f, 0f, 0, 1, 0);
        animateTranslateFade(statusIcon2, 300f, 0f, 0, 1, 100);
        animateTranslateFade(statusIcon3, 300f, 0f, 0, 1, 200);
        animateTranslateFade(statusIcon4, 300f, 0f, 0, 1, 300);

        // Loaded here because startStepOne, reached from the listener below, attaches it to item
        // one's icon.
        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getActivity(),
                R.anim.rotate_one);

        rotateAnimation.setInterpolator(new LinearInterpolator());
        // Built before the chain starts, because startStepOne calls showScanStart, whose end
        // listener starts this animator.
        createScanAnimator();
        // The button bar's end listener starts the test chain. The listener is cleared at once
        // because the view's ViewPropertyAnimator keeps it, and resetToIdle animates the same bar
        // again; without clearing, that later animation would start a second chain.
        bottomButtonLayout.animate().translationY(0.0f).alpha(1.0f).setStartDelay(400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        bottomButtonLayout.animate().setListener(null);
                        startStepOne();
                    }
                });
    }

    /**
     * Stops and hides the scanner, then pops the result icon in by scaling and fading it from 0 to
     * 1 over 300 ms.
     */
    private void showStateImage(int resId) {
        hideScan();
        stateImage.setImageResource(resId);
        animateScaleAndAlpha(stateImage, 0, 1, 0, 1, View.VISIBLE);
        UiUtil.setVisibility(stateImage, View.VISIBLE);
    }

    /**
     * 根据状态更新单项测试的进度
     *
     * @param itemIndex 测试项id
     * @param state     测试状态
     */
    private void updateItemState(int itemIndex, int state) {
        // Every branch first clears its item's passed flag and resets the label colour. As a
        // result, marking an item as doing also counts it as not passed until success arrives.
        if (itemIndex == itemOne) {
            item1Passed = false;
            itemLabel1.setTextColor(getResources().getColor(R.color.text_black));
            // Only item one has a waiting branch. It resets all four icons and stops their
            // rotations, which is how startStepOne clears the previous run before marking item one
            // as in progress.
            if (state == stateWaiting) {
                statusIcon1.setImageResource(R.drawable.check_waiting);
                statusIcon2.setImageResource(R.drawable.check_waiting);
                statusIcon3.setImageResource(R.drawable.check_waiting);
                statusIcon4.setImageResource(R.drawable.check_waiting);
                statusIcon1.clearAnimation();
                statusIcon2.clearAnimation();
                statusIcon3.clearAnimation();
                statusIcon4.clearAnimation();
            } else if (state == stateDoing) {
                statusIcon1.setImageResource(R.drawable.check_doing);
                statusIcon1.setAnimation(rotateAnimation);
            } else if (state == stateSuccess) {
                statusIcon1.setImageResource(R.drawable.check_success);
                statusIcon1.clearAnimation();
                item1Passed = true;
            } else if (state == stateFailed) {
                statusIcon1.setImageResource(R.drawable.check_failed);
                statusIcon1.clearAnimation();
            }

        } else if (itemIndex == itemTwo) {
            // Items two to four have no waiting case. Their icons go back to waiting only through
            // item one's waiting branch.
            item2Passed = false;
            itemLabel2.setTextColor(getResources().getColor(R.color.text_black));
            if (state == stateDoing) {
                statusIcon2.setImageResource(R.drawable.check_doing);
                statusIcon2.setAnimation(rotateAnimation);
            } else if (state == stateSuccess) {
                statusIcon2.clearAnimation();
                statusIcon2.setImageResource(R.drawable.check_success);
                item2Passed = true;
            } else if (state == stateFailed) {
                statusIcon2.clearAnimation();
                statusIcon2.setImageResource(R.drawable.check_failed);
            }
        } else if (itemIndex == itemThree) {
            item3Passed = false;
            itemLabel3.setTextColor(getResources().getColor(R.color.text_black));
            if (state == stateDoing) {
                statusIcon3.setImageResource(R.drawable.check_doing);
                statusIcon3.setAnimation(rotateAnimation);
            } else if (state == stateSuccess) {
                statusIcon3.clearAnimation();
                statusIcon3.setImageResource(R.drawable.check_success);
                item3Passed = true;
            } else if (state == stateFailed) {
                statusIcon3.clearAnimation();
                statusIcon3.setImageResource(R.drawable.check_failed);
                item3Passed = false;
            }
        } else if (itemIndex == itemFour) {
            item4Passed = false;
            itemLabel4.setTextColor(getResources().getColor(R.color.text_black));
            if (state == stateDoing) {
                statusIcon4.setImageResource(R.drawable.check_doing);
                statusIcon4.setAnimation(rotateAnimation);
            } else if (state == stateSuccess) {
                statusIcon4.clearAnimation();
                statusIcon4.setImageResource(R.drawable.check_success);
                item4Passed = true;
            } else if (state == stateFailed) {
                statusIcon4.clearAnimation();
                statusIcon4.setImageResource(R.drawable.check_failed);
            }
        }
    }

    /**
     * The close text and back button are identified by view id. The two bottom buttons are routed
     * by the SecurityButtonType in their tag, so one button can stop, retry, send feedback, open
     * the service page or reconnect, depending on the phase of the test.
     */
    private void onButtonClick(View v) {
        if (v.getId() == R.id.tv_security_feedback_close) {
            feedbackTipsLayout.setVisibility(View.GONE);
            return;
        }
        if (v.getId() == R.id.btn_title_back_security) {
            finish();
            return;
        }
        // Any tagged button also hides the feedback tips panel.
        feedbackTipsLayout.setVisibility(View.GONE);
        SecurityButtonType type = (SecurityButtonType) v.getTag();
        // Stop removes the pending step runnables so no later step runs, and unsubscribes so an
        // outstanding response is dropped. It then halts the counters and the scanner and offers
        // retry.
        if (type == SecurityButtonType.BTN_TEST_STOP) {
            // STOP
            handler.removeCallbacks(step1Runnable);
            handler.removeCallbacks(step2Runnable);
            handler.removeCallbacks(step3Runnable);
            handler.removeCallbacks(step4Runnable);
            if (securityTestSubscription != null) {
                securityTestSubscription.unsubscribe();
            }
            statusIcon1.clearAnimation();
            statusIcon2.clearAnimation();
            statusIcon3.clearAnimation();
            statusIcon4.clearAnimation();
            // cancel leaves the counter text at whatever value it last showed rather than jumping
            // to the end of the range.
            progressAnim1.cancel();
            progressAnim2.cancel();
            progressAnim3.cancel();
            progressAnim4.cancel();
            wrapperLayout.clearAnimation();
            // A zero-length reset to full scale with the listener removed, so the scanner wrapper
            // is restored at once and showScanStart's listener cannot restart the rotation.
            wrapperLayout.animate().scaleX(1F).scaleY(1f).setDuration(0)
                    .setListener(null);
            scanImage.clearAnimation();
            if (scanAnimator != null) {
                scanAnimator.end();
            }

            statusText.setText("");

            setButtonAction(leftButton, SecurityButtonType.BTN_TEST_RETRY);
            setButtonAction(rightButton, SecurityButtonType.BTN_TEST_SURF_INTERNET);

            return;
        }

        if (type == SecurityButtonType.BTN_TEST_RETRY) {
            // RETRY
            itemLabel1.setTextColor(Color.parseColor(""));
            itemLabel2.setTextColor(Color.parseColor(""));
            itemLabel3.setTextColor(Color.parseColor(""));
            itemLabel4.setTextColor(Color.parseColor(""));
            // Restores the counter and item rows. resetToIdle then fades out the result icon and
            // grows the scanner, and the chain restarts from step one with the counter text at 1
            // and the left button back to stop.
            speedText.setVisibility(View.VISIBLE);
            speedUnitText.setVisibility(View.VISIBLE);
            itemsLayout.setVisibility(View.VISIBLE);
            resetToIdle();
            speedText.setText("1");
            startStepOne();
            setButtonAction(leftButton, SecurityButtonType.BTN_TEST_STOP);
            setButtonAction(rightButton, SecurityButtonType.BTN_TEST_SURF_INTERNET);
            return;
        }

        // Feedback opens FeedBackActivity. The Wi-Fi info, title and type extras are added only
        // when wifiInfo is non-null, while msg, the four icons' status texts joined in item order,
        // is always added.
        if (type == SecurityButtonType.BTN_TEST_FEEDBACK) {
            // 错误反馈
            Intent intentFeedback = new Intent(SecurityTestActivity.this, FeedBackActivity.class);
            Bundle bundle = new Bundle();
            if (wifiInfo != null) {
                bundle.putParcelable("paScanResult", wifiInfo);
                bundle.putString("title", "");
                bundle.putString("type", "sec");
                String title = "";
                if (wifiInfo != null) {
                    title = wifiInfo.getSSID();
                }
            }
            String description = "";
            description += statusIcon1.getStatusText();
            description += "" + statusIcon2.getStatusText();
            description += "" + statusIcon3.getStatusText();
            description += "" + statusIcon4.getStatusText();
            bundle.putString("msg", description);
            intentFeedback.putExtras(bundle);
            startActivity(intentFeedback);
            return;
        }

        // Opens the service page through the navigation library's page jumper, then closes this
        // screen.
        if (type == SecurityButtonType.BTN_TEST_SURF_INTERNET) {
            // 安全上网
            ILibBisNavContract.Factory.getSingleInstance().newPageJumper().handlePageJump(
                    SecurityTestActivity.this, "paxklinkme://open?page=service");
            this.finish();
            return;
        }

        // Reconnect only closes this screen.
        if (type == SecurityButtonType.BTN_TEST_RECONNECT) {
            finish();
        }
    }

    /**
     * Runs a 300 ms scale and fade on target. finalVisible is applied at the end only when it is
     * GONE, so hide calls remove the view once it has faded, while show callers set visibility
     * themselves, as showStateImage does.
     */
    private void animateScaleAndAlpha(final View target, float scaleFrom, float scaleTo, float alphaFrom,
                                      float alphaTo, final int finalVisible) {
        final ObjectAnimator scaleAndAlphaAnimator = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scaleFrom, scaleTo),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scaleFrom, scaleTo),
                PropertyValuesHolder.ofFloat(View.ALPHA, alphaFrom, alphaTo)).setDuration(300
        );

        scaleAndAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (finalVisible == View.GONE) {
                    UiUtil.setVisibility(target, finalVisible);
                }
            }
        });

        scaleAndAlphaAnimator.start();
    }

    /**
     * The tag written here is what onButtonClick reads to decide the action, so the label and the
     * behaviour change together.
     */
    private void setButtonAction(Button button, SecurityButtonType type) {
        button.setTag(type);
        if (type == SecurityButtonType.BTN_TEST_STOP) {
            button.setText("");
        } else if (type == SecurityButtonType.BTN_TEST_RETRY) {
            button.setText("");
        } else if (type == SecurityButtonType.BTN_TEST_FEEDBACK) {
            button.setText("");
        } else if (type == SecurityButtonType.BTN_TEST_SURF_INTERNET) {
            button.setText(R.string.wifi_connect_start_internet);
        } else if (type == SecurityButtonType.BTN_TEST_RECONNECT) {
            button.setText("");
        }
    }

    /**
     * Blocking DNS lookup of hostName that returns the textual address. It logs and returns the
     * initial empty result when the host cannot be resolved. It is called only from the request
     * builder, which runs on an Rx io thread.
     */
    private String resolveHost(String hostName) {
        String result = "";
        try {
            InetAddress address = InetAddress.getByName(hostName);
            result = address.getHostAddress();
        } catch (UnknownHostException e) {
            Lg.e("getInetAddress Exception", e);
        }
        return result;
    }

    /**
     * Sets the rotation on every frame. With a linear interpolator and endless repeat, the speed
     * stays constant, with no easing at the wrap from 360 back to 0 degrees.
     */
    private void createScanAnimator() {
        scanAnimator = ValueAnimator.ofFloat(0, 360);
        scanAnimator.setDuration(1700);
        scanAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scanAnimator.setInterpolator(new LinearInterpolator());
        scanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                scanImage.setRotation(value);
            }
        });
    }

    /**
     * Shows the tips text only on the first call. Later calls just increase the count, so closing
     * the panel keeps it closed for the rest of this screen.
     */
    private void showFeedbackTips(boolean hadException) {

        if (feedbackCount == 0) {
            feedbackTipsLayout.setVisibility(View.VISIBLE);
            String text = getResources().getString(
                    R.string.wifi_security_test_feedback);
            feedbackTipsText.setText(text);

        }
        feedbackCount++;
    }

    /**
     * Grows the scanner wrapper to full size and opacity over 1 second and starts the rotation
     * loop only when that finishes. The listener stays on the view's animator until hideScan or
     * stop sets it to null.
     */
    private void showScanStart() {
        wrapperLayout.clearAnimation();
        wrapperLayout.animate().scaleX(1.0F).scaleY(1.0f).alpha(1.0f).
                setDuration(1000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                scanAnimator.start();
            }
        });
        UiUtil.setVisibility(wrapperLayout, View.VISIBLE);
    }

    /**
     * Visibility becomes INVISIBLE immediately while the 1 second shrink runs. This leaves the
     * wrapper at scale 0, so the next showScanStart grows it from nothing.
     */
    private void hideScan() {
        wrapperLayout.clearAnimation();
        wrapperLayout.animate().scaleX(0.0F).scaleY(0.0f).setDuration(1000).
                setListener(null);
        scanImage.clearAnimation();
        if (scanAnimator != null) {
            scanAnimator.end();
        }
        UiUtil.setVisibility(wrapperLayout, View.INVISIBLE);
    }

    /**
     * The shown numbers come from the update listeners, which write each animated int into
     * speedText. Only the first animator gets a duration here; steps two to four set theirs when
     * they start.
     */
    private void createProgressAnimators() {
        progressAnim1 = ObjectAnimator.ofInt(speedText, "progress", 1, 25);
        progressAnim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                speedText.setText("" + animation.getAnimatedValue());
            }
        });
        progressAnim2 = ObjectAnimator.ofInt(speedText, "progress", 26, 50);
        progressAnim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                speedText.setText("" + animation.getAnimatedValue());
            }
        });
        progressAnim3 = ObjectAnimator.ofInt(speedText, "progress", 51, 75);
        progressAnim3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                speedText.setText("" + animation.getAnimatedValue());
            }
        });
        progressAnim4 = ObjectAnimator.ofInt(speedText, "progress", 76, 100);
        progressAnim4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                speedText.setText("" + animation.getAnimatedValue());
            }
        });
        progressAnim1.setDuration(5000);
    }

    /**
     * Picks the final screen. A network loss goes to the failure layout. Otherwise the counter is
     * hidden and the success icon is shown only when all four flags are set, else the fail icon.
     */
    private void updateResult() {
        if (wifiDisconnected) {
            showFailureResult();
            return;
        }

        speedText.setVisibility(View.INVISIBLE);
        speedUnitText.setVisibility(View.INVISIBLE);
        if (item1Passed && item2Passed && item3Passed && item4Passed) {
            String note = "上网环境安全，请放心上网";
            statusText.setText(note);
            showStateImage(R.drawable.ic_security_test_success);

        } else {
            // A failed first item gets a note saying the connection may be faulty and asking the
            // user to test again.
            if (!item1Passed) {
                String note = "您的网络可能存在连接异常，请重新检测";
                statusText.setText(note);
            }

            // Item one passed but item two did not, so the note is replaced here.
            if (item1Passed && !item2Passed) {
                String note = "";
                statusText.setText(note);

            }
            showStateImage(R.drawable.ic_security_test_fail);
        }
    }

    /**
     * Restarts the scanner and counter, resets all icons through the waiting state and marks item
     * one in progress. The first run counts over 5000 ms, but this step's runnable sets the
     * duration to 300 ms, so after a retry the 1 to 25 count finishes well before the 1 second
     * post fires.
     */
    private void startStepOne() {
        showScanStart();
        progressAnim1.start();
        statusText.setText("");
        updateItemState(itemOne, stateWaiting);
        updateItemState(itemOne, stateDoing);
        step1Runnable = new Runnable() {
            @Override
            public void run() {
                // end jumps the counter to 25 and fires the final update. Item one is then marked
                // passed with no check of its own, and step two starts.
                progressAnim1.setDuration(300);
                progressAnim1.end();
                updateItemState(itemOne, stateSuccess);
                startStepTwo();
            }
        };
        handler.postDelayed(step1Runnable, 1000);
    }

    /**
     * The counter runs 26 to 50 over 5 seconds but is snapped to 50 after 1 second. Item two's
     * result and the move to step three come only from the response handled in runSecurityTest.
     */
    private void startStepTwo() {
        progressAnim2.setDuration(5000);
        progressAnim2.start();
        updateItemState(itemTwo, stateDoing);

        step2Runnable = new Runnable() {
            @Override
            public void run() {
                progressAnim2.setDuration(300);
                progressAnim2.end();
                runSecurityTest();
            }
        };
        handler.postDelayed(step2Runnable, 1000);

    }

    /**
     * Counts 51 to 75 over 1 second. The runnable posted for the same moment snaps it to 75, marks
     * item three passed with no check of its own and starts step four.
     */
    private void startStepThree() {
        progressAnim3.setDuration(1000);
        progressAnim3.start();
        updateItemState(itemThree, stateDoing);
        step3Runnable = new Runnable() {
            @Override
            public void run() {
                progressAnim3.setDuration(300);
                progressAnim3.end();
                updateItemState(itemThree, stateSuccess);
                startStepFour();
            }
        };
        handler.postDelayed(step3Runnable, 1000);

    }

    /**
     * Last step: counts 76 to 100, then hides the counter, marks item four passed, shows the
     * result and switches the left button to retry. The right button keeps its earlier role.
     */
    private void startStepFour() {
        progressAnim4.setDuration(1000);
        progressAnim4.start();
        updateItemState(itemFour, stateDoing);
        step4Runnable = new Runnable() {
            @Override
            public void run() {
                speedText.setVisibility(View.INVISIBLE);
                speedUnitText.setVisibility(View.INVISIBLE);
                progressAnim4.setDuration(300);
                progressAnim4.end();
                updateItemState(itemFour, stateSuccess);
                updateResult();
                setButtonAction(leftButton, SecurityButtonType.BTN_TEST_RETRY);
                // Runs after updateResult, so this note replaces the one updateResult set.
                if (item1Passed && item2Passed && item3Passed && item4Passed) {
                    String note = "上网环境安全，请放心上网";
                    statusText.setText(note);
                } else {
                    statusText.setText("");
                }
            }
        };
        handler.postDelayed(step4Runnable, 1000);
    }

    /**
     * Fades the result icon out and removes it, puts the button bar back without a listener, and
     * grows the scanner again for a new run.
     */
    private void resetToIdle() {
        animateScaleAndAlpha(stateImage, 1, 0, 1, 0, View.GONE);
        bottomButtonLayout.animate().translationY(0.0f);
        showScanStart();
    }

    private void runSecurityTest() {
        // Random value from AddressUtils.randomInt with bounds 100000 and 999999. It is sent with
        // the request and copied into the substitute response when none arrives.
        final String exParam = AddressUtils.randomInt(100000, 999999) + "";
        subscribe(securityTestSubscription = Observable.create(
                new Observable.OnSubscribe<SecurityTestResponse>() {
                    @Override
                    public void call(final Subscriber<? super SecurityTestResponse> subscriber) {
                        SecurityTestRequest request = new SecurityTestRequest(
                                new IRequestCallBack<SecurityTestResponse>() {
                                    @Override
                                    public void onResponse(BaseStatus status,
                                                           SecurityTestResponse response) {
                                        // Forwards the response only while still subscribed, so a
                                        // stop or network callback that unsubscribed first
                                        // discards it.
                                        if (!subscriber.isUnsubscribed()) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    }
                                }
                        );
                        // Builds the request from the SSID, the integer local address converted by
                        // AddressUtils.longToIp, the resolved address of the first DNS config
                        // entry and the current Wi-Fi item's type name. Any exception here, such
                        // as a null wifiInfo or an empty DNS list, emits null instead.
                        try {
                            request.ssid = wifiInfo.getSSID();
                            request.localIP = AddressUtils.longToIp(wifiInfo.getIpAddress());
                            List<String> dnsConfig =
                                    ILibBisWifiContract.Factory.getSingleInstance().getDnsConfig();
                            request.parsedIP = resolveHost(dnsConfig.get(0));
                            request.operator = ILibBisWifiContract.Factory.getSingleInstance()
                                    .getCurrentItem().wifiType.name();
                            request.exparm = exParam;
                            request.exec();
                        } catch (Exception e) {
                            if (subscriber != null && !subscriber.isUnsubscribed()) {
                                subscriber.onNext(null);
                            }
                            Lg.e("", e);
                        }
                    }
                }).subscribeOn(
                Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).subscribe(
                new Subscriber<SecurityTestResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(SecurityTestResponse response) {
                        // A null response becomes code 404, which matches none of the success
                        // cases below and so marks item two as failed.
                        if (response == null) {
                            response = new SecurityTestResponse();
                            response.code = "404";
                            response.exparam = exParam;
                        }

                        Lg.d("doSecurityTest code=" + response.code + ", msg=" + response.msg);
                        // Maps the code to data: 200 with a matching msg gives 0, 600 gives 3,
                        // anything else gives 1. For example, code 600 gives data 3, and a null
                        // code also gives 1 because equals on null is false. Only data 0 marks
                        // item two as passed.
                        if ((String.valueOf(200)).equals(response.code) &&
                                "".equals(response.msg)) {
                            response.data = 0;
                        } else if ((String.valueOf(200)).equals(response.code) &&
                                "".equals(response.msg)) {
                            response.data = 2;
                        } else if ("600".equals(response.code)) {
                            response.data = 3;
                        } else {
                            response.data = 1;
                        }
                        Lg.i("doSecurityTest callback " + response.data);
                        if (response.data == 0) {
                            updateItemState(itemTwo, stateSuccess);
                        } else {
                            updateItemState(itemTwo, stateFailed);
                        }
                        // Step three starts whatever item two's result was, so the chain always
                        // reaches the final screen.
                        startStepThree();
                    }
                }));
    }

    /**
     * Failure layout after a network loss: fail icon, and item one marked failed, which also
     * clears item1Passed. The buttons become feedback and reconnect, the tips appear on the first
     * call, and the counter is hidden.
     */
    private void showFailureResult() {
        showStateImage(R.drawable.ic_security_test_fail);
        updateItemState(itemOne, stateFailed);
        setButtonAction(leftButton, SecurityButtonType.BTN_TEST_FEEDBACK);
        setButtonAction(rightButton, SecurityButtonType.BTN_TEST_RECONNECT);
        showFeedbackTips(true);
        speedText.setVisibility(View.INVISIBLE);
        speedUnitText.setVisibility(View.INVISIBLE);
        statusText.setText("");
    }

    /**
     * 800 ms slide and fade after delay ms. Used by the entrance animation to stagger the rows.
     */
    public void animateTranslateFade(final View target, float translateFrom, float translateTo,
                                     float alphaFrom, float alphaTo, long delay) {
        final ObjectAnimator translateAndAlphaAnimator = ObjectAnimator.ofPropertyValuesHolder
                (target, PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translateFrom,
                        translateTo), PropertyValuesHolder.ofFloat(View.ALPHA, alphaFrom,
                        alphaTo)).setDuration(800);

        translateAndAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });

        translateAndAlphaAnimator.setStartDelay(delay);
        translateAndAlphaAnimator.start();
    }

    @Override
    public void onWifiSsidUpdate(String ssid) {

    }

    @Override
    public void onWifiStateChange(String ssid, int state) {
        // 可能安全测试还没有完成，wifi发生了网络改变（例如，选择了其他网络）
        Lg.i("onWifiStateChange,SecurityTestActivity:oldSsid: "
                + (wifiInfo != null ? wifiInfo.getSSID() : null) + ":::ssid:" + ssid);
        // Compares SSIDs with surrounding quotes stripped, since WifiInfo reports quoted names. It
        // does nothing when the stored info is null or its SSID is empty.
        if ((wifiInfo != null) && (!TextUtils.isEmpty(wifiInfo.getSSID()))) {
            if (!WifiUtils.stripQuotes(wifiInfo.getSSID()).equals(WifiUtils.stripQuotes(ssid))) {
                // Clearing the flag makes updateResult show the per-item summary rather than the
                // failure layout. For example, a switch during step three shows the fail icon,
                // because marking item three as doing cleared item3Passed.
                wifiDisconnected = false;
                handler.removeCallbacks(step1Runnable);
                handler.removeCallbacks(step2Runnable);
                handler.removeCallbacks(step3Runnable);
                handler.removeCallbacks(step4Runnable);
                if (securityTestSubscription != null) {
                    securityTestSubscription.unsubscribe();
                }
                progressAnim1.cancel();
                progressAnim2.cancel();
                progressAnim3.cancel();
                progressAnim4.cancel();
                updateResult();
            }
        }
    }

    @Override
    public void onNetworkAvailabilityChange(boolean availability) {
        // Only a loss is handled, and regaining the network does nothing. The flag is set before
        // updateResult so the failure layout is chosen.
        if (!availability) {
            wifiDisconnected = true;
            handler.removeCallbacks(step1Runnable);
            handler.removeCallbacks(step2Runnable);
            handler.removeCallbacks(step3Runnable);
            handler.removeCallbacks(step4Runnable);
            if (securityTestSubscription != null) {
                securityTestSubscription.unsubscribe();
            }
            progressAnim1.cancel();
            progressAnim2.cancel();
            progressAnim3.cancel();
            progressAnim4.cancel();
            updateResult();
        }
    }

    @Override
    protected void initComp() {
        backButton = (ImageButton) findViewById(R.id.btn_title_back_security);
        // Read once for the whole screen. A null value only shows a toast, and the screen carries
        // on.
        wifiInfo = ILibBisWifiContract.Factory.getSingleInstance().getValidWifiInfo(getApplicationContext());
        if (wifiInfo == null) {
            ToastUtil.toast(getApplicationContext(), "", Toast.LENGTH_LONG);
        }

        wrapperLayout = (RelativeLayout) findViewById(R.id.rl_wrapper);
        scanImage = (ImageView) findViewById(R.id.iv_security_scan);

        bottomLayout = (RelativeLayout) findViewById(R.id.rl_security_bottom);
        itemsLayout = (RelativeLayout) findViewById(R.id.rl_items);
        speedText = (TextView) findViewById(R.id.tv_speed_now);
        speedUnitText = (TextView) findViewById(R.id.tv_speed_unit);
        statusText = (TextView) findViewById(R.id.tv_current_status);
        itemLabel1 = (TextView) findViewById(R.id.tv_1);
        itemLabel2 = (TextView) findViewById(R.id.tv_2);
        itemLabel3 = (TextView) findViewById(R.id.tv_3);
        itemLabel4 = (TextView) findViewById(R.id.tv_4);

        statusIcon1 = (ImageViewWithStatus) findViewById(R.id.tv_11);
        statusIcon2 = (ImageViewWithStatus) findViewById(R.id.tv_22);
        statusIcon3 = (ImageViewWithStatus) findViewById(R.id.tv_33);
        statusIcon4 = (ImageViewWithStatus) findViewById(R.id.tv_44);
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);

        stateImage = (ImageView) findViewById(R.id.iv_security_test_state);
        bottomButtonLayout = (LinearLayout) findViewById(R.id.ll_security_test_btn);
        feedbackTipsLayout = (RelativeLayout) findViewById(R.id.rl_security_feedback_tips);
        feedbackTipsText = (TextView) findViewById(R.id.tv_security_feedback_tips);
        feedbackCloseText = (TextView) findViewById(R.id.tv_security_feedback_close);
    }

    @Override
    protected void initData() {
        // Animators and the initial stop and surf button roles are set before the entrance
        // animation, because its end listener starts step one, which uses both.
        createProgressAnimators();
        setButtonAction(leftButton, SecurityButtonType.BTN_TEST_STOP);
        setButtonAction(rightButton, SecurityButtonType.BTN_TEST_SURF_INTERNET);

        // 入场动画
        wrapperLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        startEntranceAnimation();

                        // Recorded after startEntranceAnimation, which already read bottomLayout's
                        // height in the same layout pass.
                        itemsHeight = itemsLayout.getHeight();

                        // The listener removes itself so the entrance animation and chain start
                        // only once. API levels below 16 use the older name of the same method.
                        if (Build.VERSION.SDK_INT >= Build
                                .VERSION_CODES.JELLY_BEAN) {
                            wrapperLayout.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            wrapperLayout.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    }
                });

    }

    @Override
    protected void initListener() {
        // All four clickable views route through onClick into onButtonClick.
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        feedbackCloseText.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        onButtonClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_test);
        navigationBar.setVisibility(View.GONE);
        // The presenter receives this activity as its Callback, which declares the Wi-Fi SSID,
        // state and network availability methods implemented above.
        presenter = new SecurityTestPresenter(this, this);
        presenter.start();
    }

    @Override
    protected void onDestroy() {
        // Detaches the scanner listener and animations, cancels the rotation loop and destroys the
        // presenter.
        super.onDestroy();
        wrapperLayout.clearAnimation();
        wrapperLayout.animate().setListener(null);
        scanImage.clearAnimation();
        if (scanAnimator != null) {
            scanAnimator.cancel();
        }
        if (presenter != null) {
            presenter.destroy();
        }
        // Clears every message and runnable on the handler, so no posted step runs after
        // destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


}
