/*
 * Waits on a background thread for a result pushed in through setResult, then hands it to the
 * callback. start resets the result to -1 and polls it every 500 ms under a lock shared by every
 * instance. The poll ends when a result arrives, when stop is called or when the timeout passes. A
 * result reached after a long poll is delivered at once on the pool thread, while one reached
 * quickly is delayed and delivered on the main thread. stop clears running so the poll delivers
 * nothing, and drops any delayed delivery.
 */
package com.sysaren.linkme.app.wifi.connect;

import com.sysaren.linkme.immutable.log.Lg;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class WifiCheckTask {
    /**
     * One cached pool serves all tasks; each start takes or creates a thread for its poll.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Static, so every task's poll and stop use this one lock; wait inside the poll releases it,
     * so polls of several tasks can interleave.
     */
    private static final Object LOCK = new Object();

    /**
     * A value of -1 disables the timeout; the poll then runs until a result arrives or stop is
     * called.
     */
    private long timeoutMillis;
    private boolean running;
    /**
     * -1 means no result yet; any negative value keeps the poll waiting, and it is what the
     * callback receives on timeout.
     */
    private int result = -1;
    private CheckCallback callback;
    private Subscription finishSubscription;

    public WifiCheckTask(long timeoutMillis, final CheckCallback callback) {
        this.timeoutMillis = timeoutMillis;
        this.callback = callback;
    }

    public void start() {
        running = true;
        result = -1;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    long beginTime = System.currentTimeMillis();
                    long duration = 0;
                    // Poll until a result is set, the task is stopped or the timeout passes.
                    while (running && (result < 0) && !isTimeout(duration)) {
                        // Measured before each wait, so the value tested by isTimeout and below
                        // trails real time by up to one wait; with a 3000 ms timeout the loop ends
                        // between about 3.5 s and 4 s.
                        duration = (System.currentTimeMillis() - beginTime);
                        try{
                            // No code calls notify on this private lock, so each wait runs its
                            // full 500 ms unless interrupted, and a result from setResult is seen
                            // on the next round.
                            LOCK.wait(500);
                        }catch (Exception e){
                            Lg.i("wf_WiFiCheckTask detect check task running Exception, " + e.toString());
                        }
                    }
                    Lg.i("wf_WiFiCheckTask detect check task notifyCheckNetInfo: " + result);
                    // A stopped task delivers nothing; a timeout delivers the current result,
                    // which is -1 when none was set.
                    if(running){
                        Lg.i("wf_WiFiCheckTask detect check task duration: " + duration);
                        // A result set 300 ms after start exits with duration 0, so it is sent
                        // 1200 ms later; one set at about 2 s exits with duration 1500, which is
                        // over 1000, so it is sent at once.
                        if(duration > 1000){
                            if(null != callback){
                                callback.onResult(result);
                            }
                        }else{
                            notifyResultDelayed(1200,result);
                        }
                    }
                }
            }
        });
    }

    private void notifyResultDelayed(int delayMillis, final int result) {
        // Replaces any earlier pending delivery, so only the latest result is sent.
        cancelFinish();
        finishSubscription = Observable.just("").delay(delayMillis, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(final String res) {
                        if(null != callback){
                            callback.onResult(result);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Lg.w("finish check task exception.", throwable);
                    }
                });
    }

    public void stop() {
        // Also drops a delayed result that has not been delivered yet. Taken under the poll's
        // lock, so the poll either sees the stop or has already scheduled the result dropped here.
        synchronized (LOCK) {
            cancelFinish();
            running = false;
            result = -1;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setResult(int netState) {
        // Not synchronized and does not wake the poll; the poll picks the value up after its
        // current wait.
        this.result = netState;
    }
    
    private boolean isTimeout(long duration) {
        // Strictly greater, so a duration equal to the timeout still polls once more.
        return (timeoutMillis != -1L) && (duration > timeoutMillis);
    }

    private void cancelFinish() {
        if (null != finishSubscription && !finishSubscription.isUnsubscribed()) {
            finishSubscription.unsubscribe();
        }
    }

    public interface CheckCallback {
        void onResult(int result);
    }
}
