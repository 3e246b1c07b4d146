/*
 * Fetches a user's connect right from the server, caches the returned string in shared preferences
 * under a key built from the openid, and answers later checks from that cache. fetchUserRight runs
 * one request and saves a non-empty result on the main thread. pollUserRight repeats that fetch on
 * a timer until the cached value is "1" or the ticks run out. lacksUserRight reads only the cache,
 * so it reflects whatever the last saved fetch stored.
 */
package com.sysaren.linkme.app.w.manager.right;

import android.content.Context;
import android.text.TextUtils;

import com.sysaren.linkme.app.w.api.UserRightRequest;
import com.sysaren.linkme.app.w.api.UserRightResponse;
import com.sysaren.linkme.app.wifi.connect.AuthInfo;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.storage.ILibStorageContract;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * title: UserRightManager
 * description:用户连接WiFi权限管理
 */
public class UserRightManager {

    /**
     * Volatile so that a thread seeing a non-null instance in the unlocked check also sees a fully
     * built object; the second null check inside the lock stops two threads from each creating
     * one.
     */
    private static volatile UserRightManager instance = null;
    private static final Object lock = new Object();

    public static UserRightManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new UserRightManager();
                }
            }
        }
        return instance;
    }

    private void saveUserRight(Context context, String openid, String right) {
        if (context == null) {
            Lg.d("UserRightMgr context is null and will return user right nothing");
            return;
        }

        // Key and preference file name must match those in getSavedUserRight exactly; a null
        // openid becomes the text "null" in the key, so every null-openid call shares one entry.
        String prefKey = openid + "_hasUserRightsForConnectWiFi";
        ILibStorageContract.Factory.getSingleInstance(context)
                .getSharedPreference(context, "com.sysaren.linkme.app.wifi")
                .put(prefKey, right);
    }

    /**
     * Returns "" when the context is null or nothing has been stored, so lacksUserRight is then
     * false.
     */
    private String getSavedUserRight(Context context, String openid) {
        String right;
        if (context == null) {
            Lg.d("UserRightMgr context is null and return user right false");
            right = "";
        } else {
            String prefKey = openid + "_hasUserRightsForConnectWiFi";
            right = ILibStorageContract.Factory.getSingleInstance(context)
                    .getSharedPreference(context, "com.sysaren.linkme.app.wifi")
                    .get(prefKey, "");
        }
        return right;
    }

    public void fetchUserRight(final Context context, final String openid) {
        Lg.i("UserRightMgr get user right from net start at time : " + System.currentTimeMillis());
        // The OnSubscribe body runs on an io thread because of subscribeOn, while onNext and
        // onError below run on the main thread because of observeOn.
        Observable.create(new Observable.OnSubscribe<UserRightResponse>() {

            @Override
            public void call(Subscriber<? super UserRightResponse> subscriber) {
                requestUserRight(subscriber);
            }

            void requestUserRight(final Subscriber<? super UserRightResponse> subscriber) {
                UserRightRequest request = new UserRightRequest(new IRequestCallBack<UserRightResponse>() {

                    @Override
                    public void onResponse(BaseStatus status, UserRightResponse response) {
                        // Drops a late reply once the subscriber has unsubscribed, so nothing is
                        // emitted to a finished subscription.
                        if (subscriber.isUnsubscribed()) {
                            return;
                        }

                        // A failed status becomes onError with the status throwable, which the
                        // subscriber below only logs; nothing is saved, so the cache keeps its
                        // previous value.
                        if (status.isSuccessful()) {
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(status.getThrowable());
                        }
                    }
                });
                request.jsessionid = AuthInfo.getSessionId();
                request.exec();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) //主线程
                .subscribe(new Subscriber<UserRightResponse>() {

                    @Override
                    public void onNext(UserRightResponse response) {
                        Lg.i("UserRightMgr get user right from net end at time : " + System.currentTimeMillis());

                        // Only a non-null, OK response with a non-null data object and a non-empty
                        // right is saved; every other case is logged and leaves the cache as it
                        // was, so a reply with right "" keeps an earlier cached "0".
                        if (null != response) {
                            if (response.isOK()) {
                                if (null != response.data) {
                                    String right = response.data.right;
                                    if (!TextUtils.isEmpty(right)) {
                                        Lg.d("UserRightMgr get user right from net right = " + right);
                                        saveUserRight(context, openid, right);
                                    } else {
                                        Lg.d("UserRightMgr get user right from net error right = " + right);
                                    }
                                } else {
                                    Lg.d("UserRightMgr get user right from net error msg = " + response.msg);
                                }
                            } else {
                                Lg.d("UserRightMgr get user right from net error code = " + response.code);
                            }
                        } else {
                            Lg.d("UserRightMgr get user right from net response = null");
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable t) {
                        Lg.d("UserRightMgr get user right from net onError throwable = " + t);
                    }

                });
    }

    /**
     * Only an exact cached "0" means lacking; "", "1" or any other stored text gives false, so a
     * user with no cached answer counts as having the right.
     */
    public boolean lacksUserRight(Context context, String openid) {
        String right = getSavedUserRight(context, openid);
        return "0".equals(right);
    }

    /**
     * Checks the cache at 0, interval, 2*interval and so on milliseconds, for a total of times
     * ticks; with interval 2000 and times 3 the checks run at 0, 2000 and 4000 ms, and then the
     * stream completes.
     */
    public void pollUserRight(final Context context, final String openid, long interval, int times) {
        Lg.i("UserRightMgr get user right from net interval start at time : " + System.currentTimeMillis());

        Observable.interval(0, interval, TimeUnit.MILLISECONDS)
                .take(times)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()) //主线程
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Each tick re-reads the cache, so a fetch that saved "1" on an earlier
                        // tick stops later fetches, while a cached "0" or empty value keeps
                        // fetching. With a null context the read is always "" and the save does
                        // nothing, so every tick fetches. Fetches are not awaited, so with an
                        // interval shorter than the reply time several requests can be in flight
                        // at once.
                        String savedRight = getSavedUserRight(context, openid);
                        if (!"1".equals(savedRight)) {
                            Lg.i("UserRightMgr get user right from net interval onNext start at time : " + System.currentTimeMillis());
                            fetchUserRight(context, openid);
                        } else {
                            Lg.i("UserRightMgr get user right from net interval onNext success at time : " + System.currentTimeMillis());
                        }
                    }
                });
    }
}
