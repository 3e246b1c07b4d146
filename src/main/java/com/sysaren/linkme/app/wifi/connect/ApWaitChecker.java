/*
 * Waits on the main thread for the Wi-Fi list to report supported networks, then tells the
 * listener once. startCheck requests a list update and polls the supported count once a second for
 * six ticks. If none appear by the last tick, it hands over to a second six-tick poll of the whole
 * list and the connection state. Both polls end through finishAfterDelay, which notifies only
 * while checking is set and checkCount still matches the check that scheduled it, and then cancels
 * both subscriptions. stop or a new startCheck cancels both polls, and a new startCheck also turns
 * any finish still pending from the earlier check into a no-op.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.content.Context;

import com.sysaren.linkme.immutable.log.Lg;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ApWaitChecker {
    /**
     * The per-second poll of the supported count, replaced on each startCheck.
     */
    private Subscription apWaitSubscription;
    /**
     * The fallback poll of the whole list, started only from the last tick of the first poll.
     */
    private Subscription allApSubscription;

    /**
     * True from startCheck until the first matching finish or stop; isChecking reports it.
     */
    private boolean checking;
    /** Counts the checks started, so a delayed finish acts only for the check that scheduled it. */
    private int checkCount;
    private ShowStateListener listener;
    private Context context;

    public ApWaitChecker(Context context, ShowStateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Cancels any earlier wait, on the supported list or on the whole list, first so only one
     * wait subscription is live. The given state is passed back unchanged to the listener.
     */
    public void startCheck(final boolean state) {
        cancelApWait();
        cancelAllApCheck();
        checking = true;
        checkCount++;
        // Requests a list refresh before polling begins; each tick then reads whatever counts the
        // library reports at that moment.
        WifiBridge.updateList();
        // interval emits 0 to 5, one per second, so tick 0 arrives after about one second and tick
        // 5 after about six.
        apWaitSubscription = Observable.interval(1, TimeUnit.SECONDS)
                .take(6).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                    @Override
                    public void call(final Long times) {
                        Lg.i("wf_WiFiAPListHelper wait checking ap at times : " + times);
                        if(WifiBridge.getSupportCount() > 0 ){
                            // The delays make an early find land at about the same time: a hit at
                            // tick 0 (about 1 s) finishes near 1 s + 1.2 s = 2.2 s, and a hit at
                            // tick 1 (about 2 s) near 2 s + 0.2 s = 2.2 s; later hits finish at
                            // once.
                            if (times < 1) {
                                finishAfterDelay(1200, state);
                            } else if (times < 2) {
                                finishAfterDelay(200, state);
                            } else {
                                finishAfterDelay(0, state);
                            }
                        }else if(times >= 5){
                            startAllApCheck(state);
                        }else if(times >= 4){
                            // At tick 4 with nothing supported, location reported as not enabled
                            // ends the wait early instead of going to the fallback; with location
                            // enabled, this tick does nothing.
                            if((null != context) && !SettingsNavigator.isLocationEnabled(context)){
                                Lg.i("wf_WiFiAPListHelper wait checking ap have no location permission");
                                finishAfterDelay(0, state);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Lg.w("start check exception.", throwable);
                    }
                });
    }

    /**
     * Polls once a second for six ticks and finishes when Wi-Fi is enabled and the detected
     * network is connected, or when the whole list has any entry, or at the latest on tick 5, so
     * unless it is cancelled a check handed here ends within about six seconds.
     */
    private void startAllApCheck(final boolean state){
        cancelAllApCheck();
        allApSubscription = Observable.interval(1,TimeUnit.SECONDS).take(6)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long times) {
                        Lg.i("wf_WiFiAPListHelper wait checking all wifi ap at times : " + times);
                        if((null != context) && (WifiBridge.isWifiEnabled(context)) && WifiBridge.isConnected(WifiBridge.getDetectNetInfo())){
                            Lg.i("wf_WiFiAPListHelper wait checking all wifi ap already connected wifi");
                            finishAfterDelay(0, state);
                        }else if(WifiBridge.getListCount() > 0){
                            finishAfterDelay(0, state);
                        }else if(times >= 5){
                            finishAfterDelay(0, state);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Lg.w("start check all wifi exception.", throwable);
                    }
                });
    }

    /**
     * Later ticks may call this again while a finish is pending. The checking flag lets only the
     * first finish notify, and that finish then cancels both waits. A finish still pending from an
     * earlier check does nothing.
     */
    private void finishAfterDelay(int delayMillis, final boolean state) {
        // Snapshot of the check number; if startCheck runs again before the delay ends, checkCount
        // moves on and this finish is ignored.
        final int check = checkCount;
        Observable.just("").delay(delayMillis, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(final String res) {
                        // Only the first finish notifies the listener.
                        if (checking && check == checkCount) {
                            checking = false;
                            if (null != listener) {
                                listener.onStateChanged(state);
                            }
                            // Cancelling both polls here stops later ticks of this check from
                            // scheduling more finishes.
                            cancelAllApCheck();
                            cancelApWait();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Lg.w("finish check exception.", throwable);
                    }
                });
    }

    public boolean isChecking() {
        return checking;
    }

    public void stop() {
        cancelApWait();
        cancelAllApCheck();
        // Clearing checking also makes any finish still pending do nothing.
        checking = false;
    }

    private void cancelApWait() {
        if (null != apWaitSubscription && !apWaitSubscription.isUnsubscribed()) {
            apWaitSubscription.unsubscribe();
        }
    }
    private void cancelAllApCheck(){
        if(null != allApSubscription && !allApSubscription.isUnsubscribed()){
            allApSubscription.unsubscribe();
        }
    }
}
